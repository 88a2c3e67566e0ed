/*
 * Captures the current activity's visible windows into one downscaled ARGB_8888 bitmap.
 * takeScreenshot wraps captureBitmap, which runs the capture on the main thread, posting to it and
 * blocking on a latch when called from another thread. getVisibleRoots reads the window manager's
 * internal root and layout-param lists by reflection, shifts their bounds to start at 0,0 and
 * moves dialogs next to their activity window. drawRootsToBitmap then draws each root in list
 * order, blacking out FLAG_SECURE windows and registered masked views, and pastes map snapshots
 * that static bitmap and timestamp fields fetch asynchronously and throttle. Keyboard and
 * screen-name banners are painted last.
 */
package userx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.server.model.response.VideoQuality;

public class ScreenshotUtils {
    /**
     * Built once at class load; stays null when the snapshot callback interface cannot be found,
     * and every snapshot request then passes null as its callback.
     */
    private static Object googleSnapshotCallback = createSnapshotCallbackProxy();
    /**
     * Latest map snapshots; each draw pastes them over the matching map view, even when a newer
     * snapshot has not arrived yet.
     */
    private static Bitmap googleMapBitmap, yandexMapBitmap;
    /**
     * Zero means not yet computed; isKeyboardVisible fills it on first use and reuses it
     * afterwards.
     */
    private static int keyboardThresholdPx = 0;
    /**
     * Times in milliseconds of the last snapshot requests, compared with the configured intervals
     * so a new snapshot is requested at most once per interval.
     */
    private static long lastGoogleSnapshotTime = 0;
    private static long lastYandexSnapshotTime = 0;

    /**
     * Any Throwable from the capture is logged and turned into a null result, so callers only need
     * to check for null.
     */
    public static Bitmap takeScreenshot(Activity sourceActivity, boolean showKeyboard, boolean showNamesOfActivities, VideoQuality videoQuality, boolean forceInUiThread, boolean checkSecureWindow) {
        try {
            return captureBitmap(sourceActivity, showKeyboard, showNamesOfActivities, videoQuality, forceInUiThread, checkSecureWindow);

        } catch (Throwable error) {
            Logger.log("ScreenshotUtils", "Unable to take screenshot to bitmap of activity " + error.getMessage());
            return null;
        }
    }

    private static Bitmap captureBitmap(Activity activity, boolean showKeyboard, boolean showNamesOfActivities, VideoQuality videoQuality, boolean forceInUiThread, boolean checkSecureWindow) throws InterruptedException {
        // A null argument falls back to the activity that ActivityUtils reports as current; with
        // none, there is nothing to capture.
        if (activity == null) {
            activity = ActivityUtils.getCurrentActivity();
            if (activity == null)
                return null;
        }

        // One-element array so the Runnable posted to the main thread can hand its bitmap back to
        // this thread.
        final Bitmap bitmaps[] = {null};
        final Activity mainActivity = activity;

        // View drawing and window internals are read on the main thread: when already there, or
        // when the caller forces it, capture runs inline; otherwise it is posted to the main
        // looper and this thread waits.
        if (Looper.myLooper() == Looper.getMainLooper() || forceInUiThread) {
            try {
                captureRootsIntoBitmap(mainActivity, bitmaps, videoQuality, showKeyboard, showNamesOfActivities, checkSecureWindow);
            } catch (Throwable ignore) {
            }
        } else {
            // The overlay is refreshed before the capture is queued, so the drawing in
            // captureRootsIntoBitmap sees its current state.
            if (OverlayDrawer.findOverlay(mainActivity)!=null){
                OverlayDrawer.updateOverlay(mainActivity);
            }

            final CountDownLatch latch = new CountDownLatch(1);

            Handler handler = new Handler(ScreenshotConfig.getContext().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        captureRootsIntoBitmap(mainActivity, bitmaps, videoQuality, showKeyboard, showNamesOfActivities, checkSecureWindow);
                    } catch (Throwable ignore) {
                    }
                    // countDown sits outside the try so the waiting thread is released even when
                    // the capture throws.
                    latch.countDown();
                }
            });
            // Waits with no timeout until the posted Runnable has run.
            latch.await();
        }

        return bitmaps[0];
    }

    /**
     * Sizes the output from the union of all root bounds, then draws every root into it, with a
     * Flutter frame when one is available.
     */
    private static void captureRootsIntoBitmap(Activity sourceActivity, Bitmap[] bitmaps, VideoQuality videoQuality, boolean showKeyboard, boolean showNamesOfActivities, boolean checkSecureWindow) {
        if (sourceActivity == null)
            return;

        List<WindowRootInfo> roots = getVisibleRoots(sourceActivity);
        // Bounds were shifted to start at 0,0 by getVisibleRoots, so the largest right and bottom
        // edges give the full capture size.
        int maxWidth = Integer.MIN_VALUE, maxHeight = Integer.MIN_VALUE;

        for (WindowRootInfo rootInfo : roots) {
            if (rootInfo.getBounds().right > maxWidth) {
                maxWidth = rootInfo.getBounds().right;
            }
            if (rootInfo.getBounds().bottom > maxHeight) {
                maxHeight = rootInfo.getBounds().bottom;
            }
        }

        // Divisor from screen pixels to output pixels, capped so the width never drops below about
        // 250 pixels. Example: width 1080 and quality value 2 give min(4.32, 2) = 2, so the bitmap
        // is 540 wide; with quality 5 the scale is 4.32 and the width is 250.
        float scale = Math.min((float) maxWidth / 250f, videoQuality.getValue());
        bitmaps[0] = Bitmap.createBitmap((int) ((float) maxWidth / scale), (int) ((float) maxHeight / scale), Bitmap.Config.ARGB_8888);

        // Fetched once per capture and reused for every root drawn below.
        Bitmap flutterRenderBitmap = getFlutterRenderBitmap(sourceActivity);

        drawRootsToBitmap(sourceActivity, roots, bitmaps[0], isKeyboardVisible(sourceActivity, showKeyboard), showNamesOfActivities, scale, checkSecureWindow, flutterRenderBitmap);
    }

    /**
     * Follows FlutterActivity.getFlutterEngine, then getRenderer, then getBitmap by reflection.
     * Returns null when the classes are absent, the activity is not a FlutterActivity, or any step
     * throws.
     */
    private static Bitmap getFlutterRenderBitmap(Activity activity) {
        Bitmap flutterBitmap = null;
        try {

            Class<?> flutterActivityClass = ReflectionUtils.findClass("io.flutter.embedding.android.FlutterActivity");
            Class<?> flutterEngineClass = ReflectionUtils.findClass("io.flutter.embedding.engine.FlutterEngine");
            Class<?> flutterRendererClass = ReflectionUtils.findClass("io.flutter.embedding.engine.renderer.FlutterRenderer");
            if (flutterActivityClass != null && flutterActivityClass.isInstance(activity)) {
                Method getFlutterEngineMethod = flutterActivityClass.getDeclaredMethod("getFlutterEngine");
                getFlutterEngineMethod.setAccessible(true);
                Object flutterEngine = getFlutterEngineMethod.invoke(activity);
                Method getRendererMethod = flutterEngineClass.getMethod("getRenderer");
                Object flutterRenderer = getRendererMethod.invoke(flutterEngine);
                Method getBitmapMethod = flutterRendererClass.getMethod("getBitmap");
                flutterBitmap = (Bitmap) getBitmapMethod.invoke(flutterRenderer);
            }
        } catch (Exception e) {

        }
        return flutterBitmap;
    }

    private static void drawTopBanner(Bitmap bitmap,float scale) {
        Canvas canvas = new Canvas(bitmap);
        // Undoing the output scale lets the banner be laid out in screen pixels.
        canvas.scale(1f / scale, 1f / scale);

        Paint rectPaint = new Paint();
        rectPaint.setStyle(Paint.Style.FILL);
        rectPaint.setColor(Color.GRAY);
        rectPaint.setAlpha(150);

        float left = 0;
        float top = 0;
        // A semi-transparent gray strip 50 pixels tall across the full screen width.
        float right = RequestEmptyChecker.getScreenWidth();
        float bottom = 50;
        canvas.drawRect(left, top, right, bottom, rectPaint);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40);

        String text = TextResources.getCurrentScreenName();
        int textWidth = RequestEmptyChecker.getScreenWidth();

        // The name starts 250 pixels left of the horizontal centre, with its baseline at 40.
        canvas.drawText(text, (textWidth / 2) - 250, 40, textPaint);
    }

    /**
     * Covers the bottom third of the screen with a gray strip and writes the label at five sixths
     * of the height. Example: a 1920-pixel screen gives a strip from 1280 to 1920 and a text
     * baseline at 1600.
     */
    private static void drawKeyboardBanner(Bitmap bitmap,float scale) {
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / scale, 1f / scale);

        Paint rectPaint = new Paint();
        rectPaint.setStyle(Paint.Style.FILL);
        rectPaint.setColor(Color.GRAY);
        rectPaint.setAlpha(150);

        float left = 0;
        float top = RequestEmptyChecker.getScreenHeight() - (RequestEmptyChecker.getScreenHeight() / 3);
        float right = RequestEmptyChecker.getScreenWidth();
        float bottom = RequestEmptyChecker.getScreenHeight();
        canvas.drawRect(left, top, right, bottom, rectPaint);

        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setAlpha(200);
        textPaint.setTextSize(50);

        String text = "Keyboard";
        int textWidth = RequestEmptyChecker.getScreenWidth();

        canvas.drawText(text, (textWidth / 2) - 100, RequestEmptyChecker.getScreenHeight() - (RequestEmptyChecker.getScreenHeight() / 6), textPaint);
    }

    /**
     * Treats the keyboard as shown when the visible display frame is shorter than the root view by
     * more than the threshold from RequestEmptyChecker.dpToPx(activity, 100). Example: root height
     * 2000, visible frame 1200 and a threshold of 300 give a difference of 800, so the result is
     * true. It is false whenever showKeyboard is off or there is no content view.
     */
    private static boolean isKeyboardVisible(Activity sourceActivity, boolean showKeyboard) {

        if (showKeyboard && sourceActivity != null) {

            if (keyboardThresholdPx == 0) {
                keyboardThresholdPx = (int) Math.round(RequestEmptyChecker.dpToPx(sourceActivity, 100));
            }
            Rect r = new Rect();

            View contentView = ActivityUtils.getContentView(sourceActivity);
            if (contentView != null) {
                contentView.getWindowVisibleDisplayFrame(r);
                int heightDiff = contentView.getRootView().getHeight() - (r.height());
                return heightDiff > keyboardThresholdPx;
            }
        }
        return false;
    }

    /**
     * Draws one root in this order: optional dim, then a black box for secure windows, or the
     * content (Flutter frame, else background plus PixelCopy or View.draw), followed by overlays,
     * masks and map snapshots. It returns false only when something threw, after logging it.
     */
    private static boolean drawRootToBitmap(Activity sourceActivity, WindowRootInfo rootInfo, Bitmap bitmap, float scale, boolean isSecureWindow, Bitmap flutterBitmap, boolean isTopWindow) {
        boolean successDrawing = false;
        try {
            // A dimming window darkens everything already drawn, meaning the roots earlier in the
            // list. Example: dimAmount 0.6 gives a black fill with alpha 153.
            if ((rootInfo.getLayoutParams().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
                Canvas dimCanvas = new Canvas(bitmap);
                dimCanvas.drawARGB((int) (255 * rootInfo.getLayoutParams().dimAmount), 0, 0, 0);
            }
            int[] location = new int[2];

            rootInfo.getView().getLocationInWindow(location);

            Canvas canvas = new Canvas(bitmap);
            // Bounds are in screen pixels, so they are divided by scale; the view's own window
            // offset in location[1] is added to the vertical shift.
            canvas.translate((float) rootInfo.getBounds().left / (float) scale,
                    (float) ((float) rootInfo.getBounds().top + (float) location[1]) / (float) scale);
            // After this, drawing uses the view's own pixel coordinates and the canvas shrinks
            // them into the output.
            canvas.scale(1f / scale, 1f / scale);
            // Nothing from a secure window is drawn; its whole view area is filled black instead.
            if (isSecureWindow) {
                Paint p = new Paint();   //rect  use to mask image
                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.BLACK);
                canvas.drawRect(location[0] + rootInfo.getView().getWidth(),
                        rootInfo.getView().getHeight() + location[1],
                        location[0],
                        location[1],
                        p);    //draw the black back ground
            } else {
                boolean legacy=ScreenshotConfig.isLegacyDrawing();
                // PixelCopy on a Window needs API 26, so older devices always use View.draw.
                if (!legacy && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    legacy = true;
                }
                // A Flutter frame replaces the view's content at the root's origin, and neither
                // the background, PixelCopy nor View.draw runs for this root.
                if (flutterBitmap!=null){
                    canvas.drawBitmap(flutterBitmap,0,0,null);
                }else {

                    Drawable backgroundDrawable = rootInfo.getView().getBackground();
                    if (backgroundDrawable != null) {
                        backgroundDrawable.draw(canvas);
                    }

                    if (!legacy && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Only roots whose view carries an mWindow field yield a Window; others
                        // fall back to View.draw.
                        Window window = (Window) ReflectionUtils.getFieldValue("mWindow", rootInfo.getView());

                        if (window != null) {
                            try {

                                int width = rootInfo.getView().getMeasuredWidth();
                                int height = rootInfo.getView().getMeasuredHeight();
                                // An unmeasured view falls back to the root's right and bottom
                                // bound edges as the copy size.
                                if (width == 0 || height == 0) {
                                    width = rootInfo.getBounds().right;
                                    height = rootInfo.getBounds().bottom;
                                }
                                Bitmap tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888, true);
                                final CountDownLatch copyDone = new CountDownLatch(1);
                                final int[] copyResultHolder = {android.view.PixelCopy.ERROR_UNKNOWN};
                                // The callback gets its own thread because the capture normally
                                // runs on the main thread, which blocks in await below and could
                                // not deliver a callback posted to it.
                                HandlerThread copyThread = new HandlerThread("PixelCopy");
                                copyThread.start();
                                boolean copyFinished;
                                try {
                                    android.view.PixelCopy.request(
                                            window,
                                            tempBitmap,
                                            new android.view.PixelCopy.OnPixelCopyFinishedListener() {
                                                @Override
                                                public void onPixelCopyFinished(int copyResult) {
                                                    copyResultHolder[0] = copyResult;
                                                    copyDone.countDown();
                                                }
                                            },
                                            new Handler(copyThread.getLooper())
                                    );
                                    // Waits at most 50 ms; copyFinished is false on timeout.
                                    copyFinished = copyDone.await(50, TimeUnit.MILLISECONDS);
                                } finally {
                                    // The helper thread is stopped even when the request throws.
                                    copyThread.quitSafely();
                                }
                                // A timeout or any result other than SUCCESS falls back to
                                // View.draw.
                                if (!copyFinished || copyResultHolder[0] != android.view.PixelCopy.SUCCESS) {
                                    legacy = true;
                                }
                                if (!legacy) {
                                    canvas.drawBitmap(tempBitmap, 0, 0, null);
                                }
                                // After a timeout the copy may still be writing into tempBitmap,
                                // so it is recycled only once the copy has finished.
                                if (copyFinished) {
                                    tempBitmap.recycle();
                                }
                            } catch (Exception ignore) {
                                legacy = true;
                            }
                        } else {
                            legacy = true;
                        }
                    }

                    if (legacy) {
                        rootInfo.getView().draw(canvas);
                    }
                }
                // isTopWindow is true only for the first root in the list.
                OverlayDrawer.drawOverlays(sourceActivity, isTopWindow, location, canvas);

                // Each registered view still alive is searched for in this root and painted black.
                // Passing -location[1] cancels the vertical window offset added to the canvas
                // translation.
                for (WeakReference<View> ref : ScreenshotConfig.getMaskedViews()) {
                    View targetView = ref.get();
                    if (targetView != null) {
                        drawMaskedViews(rootInfo.getView(), targetView, new AtomicBoolean(false), canvas, -location[1]);
                    }
                }
                // Map snapshots are pasted only when the root was drawn with View.draw, not when
                // PixelCopy or a Flutter frame supplied the pixels.
                long currentTime = System.currentTimeMillis();
                if (legacy) {
                    View targetView = ScreenshotConfig.getGoogleMapView();
                    if (ScreenshotConfig.isGoogleMapCaptureEnabled() && (ScreenshotConfig.getGoogleMapViewId() != -1 || targetView != null)) {
                        // A new snapshot is requested only when the interval has passed and the
                        // map view is visible in this root. The snapshot arrives later through the
                        // callback proxy, so this draw still uses the previous bitmap.
                        if (currentTime - lastGoogleSnapshotTime > ScreenshotConfig.getGoogleSnapshotInterval() && containsVisibleView(rootInfo.getView(), targetView)) {
                            triggerGoogleMapSnapshot();
                            lastGoogleSnapshotTime = System.currentTimeMillis();
                        }
                        drawGoogleMapViews(rootInfo.getView(), targetView, new AtomicBoolean(false), canvas);
                    }
                }

                if (legacy) {
                    View targetView = ScreenshotConfig.getYandexMapView();
                    // Unlike the map above, this needs a stored view; a configured id alone does
                    // not enable it.
                    if (targetView != null && ScreenshotConfig.isYandexMapCaptureEnabled()) {
                        if (currentTime - lastYandexSnapshotTime > ScreenshotConfig.getYandexSnapshotInterval() && containsVisibleView(rootInfo.getView(), targetView)) {
                            captureYandexMapScreenshot();
                            lastYandexSnapshotTime = System.currentTimeMillis();
                        }
                        drawYandexMapViews(rootInfo.getView(), targetView, new AtomicBoolean(false), canvas);
                    }
                }

            }
            successDrawing = true;
        } catch (Throwable error) {
            Logger.logError(">>>>drawRootToBitmap", error);
        }
        return successDrawing;
    }

    /**
     * Draws every root, marking only the first as top, then paints the banners over the finished
     * image. It returns true when at least one root drew without throwing.
     */
    private static boolean drawRootsToBitmap(Activity sourceActivity, List<WindowRootInfo> roots, Bitmap bitmap, boolean showKeyboard, boolean showNamesOfActivities, float scale, boolean checkSecureWindow, Bitmap flutterRenderBitmap) {
        boolean successDrawing = false;
        int finished = 0;
        for (WindowRootInfo rootInfo : roots) {
            boolean isSecureWindow = false;
            if (checkSecureWindow) {
                // The Window comes from mWindow, or else from this$0, the field Java uses for an
                // inner-class instance's enclosing object. Anything other than a Window leaves the
                // root unmasked.
                Object windowInstance = ReflectionUtils.getFieldValue("mWindow", rootInfo.getView());
                if (windowInstance == null) {
                    windowInstance = ReflectionUtils.getFieldValue("this$0", rootInfo.getView());
                }
                if (windowInstance instanceof Window) {
                    int windowFlags = ((Window) windowInstance).getAttributes().flags;
                    if ((windowFlags & WindowManager.LayoutParams.FLAG_SECURE) == WindowManager.LayoutParams.FLAG_SECURE) {
                        isSecureWindow = true;
                    }
                }
            }
            boolean bitmapDrawn = drawRootToBitmap(sourceActivity, rootInfo, bitmap, scale, isSecureWindow, flutterRenderBitmap,finished==0);
            finished++;
            successDrawing |= bitmapDrawn;
        }

        if (showKeyboard) {
            drawKeyboardBanner(bitmap, scale);
        }
        if (showNamesOfActivities) {
            drawTopBanner(bitmap, scale);
        }
        return successDrawing;
    }

    /**
     * Shifts all bounds so the smallest left and top become 0. Example: roots at top 63 and 500,
     * both at left 0, are offset by (0, -63), so their tops become 0 and 437.
     */
    private static void normalizeRootBounds(List<WindowRootInfo> normalRoots) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        for (WindowRootInfo rootInfo : normalRoots) {

            if (rootInfo.getBounds().top < minY) {
                minY = rootInfo.getBounds().top;
            }
            if (rootInfo.getBounds().left < minX) {
                minX = rootInfo.getBounds().left;
            }
        }

        for (WindowRootInfo rootInfo : normalRoots) {
            rootInfo.getBounds().offset(-minX, -minY);
        }
    }

    /**
     * Reads the view, window position and frame from each internal root object and keeps only
     * shown views. paramsArray is indexed in step with roots, so both lists must come from the
     * same window manager and have matching order.
     */
    private static List<WindowRootInfo> collectRootInfo(Object[] roots, WindowManager.LayoutParams[] paramsArray) {
        final List<WindowRootInfo> result = new ArrayList<>();
        for (int i = 0; i < roots.length; i++) {
            Object root = roots[i];
            View view = (View) ReflectionUtils.getFieldValue("mView", root);
            if (view == null) {
                Logger.log("ScreenshotUtils", "null View stored as root in Global window manager, skipping");
            } else if (view.isShown()) {

                Object attachInfo = ReflectionUtils.getFieldValue("mAttachInfo", root);
                Object windowTop = ReflectionUtils.getFieldValue("mWindowTop", attachInfo);
                // Falls back to the view's own top and left when mWindowTop and mWindowLeft are
                // missing.
                int top = (windowTop != null) ? (Integer) windowTop : view.getTop();

                Object windowLeft = ReflectionUtils.getFieldValue("mWindowLeft", attachInfo);
                int left = (windowLeft != null) ? (Integer) windowLeft : view.getLeft();

                Rect winFrame = (Rect) ReflectionUtils.getFieldValue("mWinFrame", root);
                // The window frame's size is preferred; without mWinFrame the view's size is used.
                int width = (winFrame == null ? view.getWidth() : winFrame.width());
                int height = (winFrame == null ? view.getHeight() : winFrame.height());

                Rect rect = new Rect(left, top, left + width, top + height);

                // Without mWindowTop the rectangle is rebuilt from the view's on-screen location
                // and size, discarding the one built above.
                if (windowTop == null) {
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    rect = new Rect(coords[0], coords[1], coords[0] + view.getWidth(), coords[1] + view.getHeight());
                }
                result.add(new WindowRootInfo(view, rect, paramsArray[i]));
            }
        }
        return result;
    }

    /**
     * Returns the shown window roots with normalized bounds and dialogs placed after their
     * activity window, or an empty immutable list for a null activity, a missing window manager or
     * no shown roots.
     */
    public static List<WindowRootInfo> getVisibleRoots(Activity activity) {

        if (activity == null || activity.getWindowManager() == null) {
            return Collections.emptyList();
        }

        // The global window manager lives in mGlobal above Jelly Bean and in mWindowManager before
        // that.
        Object globalWindowManager = ReflectionUtils.getFieldValue(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? "mGlobal" : "mWindowManager", activity.getWindowManager());

        Object roots = ReflectionUtils.getFieldValue("mRoots", globalWindowManager);
        Object params = ReflectionUtils.getFieldValue("mParams", globalWindowManager);

        Object[] rootsArray;
        Object[] paramsArray;

        // From KitKat the roots and params are Lists; before that they are arrays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rootsArray = ((List<?>) roots).toArray();
            List<?> paramsList = (List<?>) params;
            paramsArray = paramsList.toArray(new WindowManager.LayoutParams[paramsList.size()]);
        } else {
            rootsArray = (Object[]) roots;
            paramsArray = (WindowManager.LayoutParams[]) params;
        }

        List<WindowRootInfo> normalRoots = collectRootInfo(rootsArray, (WindowManager.LayoutParams[]) paramsArray);

        if (normalRoots.isEmpty()) {
            return Collections.emptyList();
        }

        normalizeRootBounds(normalRoots);

        reorderRootsByActivity(normalRoots);

        return normalRoots;
    }

    /**
     * For each activity window, moves the first later dialog of the same activity to sit directly
     * after it. Example: [activity A, window X, dialog of A] becomes [A, dialog of A, X]. The
     * whole pass stops if an activity window's context does not resolve to an Activity.
     */
    private static void reorderRootsByActivity(List<WindowRootInfo> roots) {
        if (roots.size() <= 1) {
            return;
        }

        for (int i = 0; i < roots.size() - 1; i++) {
            WindowRootInfo rootInfo = roots.get(i);
            if (rootInfo.isActivityWindow()) {
                Activity activityFromDecor = ActivityUtils.findActivity(rootInfo.getContext());
                if (activityFromDecor == null) {
                    return;
                }

                for (int k = i + 1; k < roots.size(); k++) {
                    WindowRootInfo subRootInfo = roots.get(k);
                    // Only the first matching dialog is moved for each activity window; the list
                    // size stays the same, so the loop bounds hold.
                    if (subRootInfo.isDialogWindow() && ActivityUtils.findActivity(subRootInfo.getContext()) == activityFromDecor) {
                        roots.remove(subRootInfo);
                        roots.add(i + 1, subRootInfo);
                        break;
                    }
                }

            }
        }
    }

    /**
     * Depth-first search that matches either the given view or any view whose id equals the
     * configured map id when that id is not -1. A match counts only if it is shown and has a
     * non-empty visible rectangle; otherwise the search continues with the next sibling.
     */
    private static boolean containsVisibleView(View v, View view) {
        boolean containsWebView = false;
        if ((v.getId() == ScreenshotConfig.getGoogleMapViewId() && v.getId() != -1) || v == view) {
            Rect rect = new Rect();
            if (v.isShown() && v.getGlobalVisibleRect(rect)) {
                containsWebView = true;
            }
            return containsWebView;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; !containsWebView && i < vg.getChildCount(); i++) {
                containsWebView = containsVisibleView(vg.getChildAt(i), view);
            }
        }
        return containsWebView;
    }

    /**
     * Concatenates the hash codes of the root objects in list order and hashes that string, so the
     * value changes when roots are added, removed or reordered. Example: roots hashing to 12 and
     * 345 give the hash of "12345". A null activity or window manager gives 0.
     */
    public static long getRootsHash(Activity activity) {

        if (activity == null || activity.getWindowManager() == null) {
            return 0;
        }

        Object wmg = ReflectionUtils.getFieldValue(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ? "mWindowManager" : "mGlobal", activity.getWindowManager());

        Object roots = ReflectionUtils.getFieldValue("mRoots", wmg);

        Object[] rootsArray;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rootsArray = ((List<?>) roots).toArray();
        } else {
            rootsArray = (Object[]) roots;
        }

        final StringBuilder result = new StringBuilder();
        for (int i = 0, j = rootsArray.length; i < j; i++) {
            Object rootObj = rootsArray[i];
            result.append(rootObj.hashCode());
        }
        return result.toString().hashCode();
    }

    /**
     * Depth-first search for the target that descends only through VISIBLE groups and stops once
     * resultMask is set. The black box uses the target's window location, and rootTop shifts it
     * vertically to match the canvas translation.
     */
    private static void drawMaskedViews(View v, View view, AtomicBoolean resultMask, Canvas canvas, float rootTop) {
        if (v == view) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.BLACK);
            int[] location = new int[2];
            v.getLocationInWindow(location);
            canvas.drawRect(location[0] + v.getWidth(),
                    location[1] + v.getHeight() + rootTop,
                    location[0],
                    location[1] + rootTop,
                    p);
            resultMask.set(true);
        } else if (v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && !resultMask.get()) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                drawMaskedViews(vg.getChildAt(i), view, resultMask, canvas, rootTop);
            }
        }
    }

    /**
     * When the map view is reached and a snapshot exists, the snapshot is drawn at the view's
     * window location and resultMask is set. Every shown view visited after that is redrawn over
     * it with View.draw, which covers siblings drawn after the map and later siblings of its
     * ancestors, and the traversal does not descend further.
     */
    private static void drawGoogleMapViews(View v, View view, AtomicBoolean resultMask, Canvas canvas) {
        boolean isWebView = false;
        if ((v.getId() == ScreenshotConfig.getGoogleMapViewId() && v.getId() != -1) || v == view) {
            isWebView = true;
        }
        if (isWebView && googleMapBitmap != null) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.YELLOW);
            int[] location = new int[2];
            v.getLocationInWindow(location);
            canvas.drawBitmap(googleMapBitmap, location[0], location[1], null);
            resultMask.set(true);
        } else if (v.isShown()) {
            if (resultMask.get()) {
                int[] location = new int[2];
                v.getLocationInWindow(location);
                canvas.save();
                canvas.translate(location[0], location[1]);
                v.draw(canvas);
                canvas.restore();
            }
            if (v instanceof ViewGroup && !resultMask.get()) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    drawGoogleMapViews(vg.getChildAt(i), view, resultMask, canvas);
                }
            }
        }
    }

    /**
     * Matches only by identity with the stored view; otherwise the traversal and redraw rules are
     * the same as for the other map.
     */
    private static void drawYandexMapViews(View v, View view, AtomicBoolean resultMask, Canvas canvas) {
        boolean isWebView = false;
        if (v == view) {
            isWebView = true;
        }
        if (isWebView && yandexMapBitmap != null) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.YELLOW);
            int[] location = new int[2];
            v.getLocationInWindow(location);
            canvas.drawBitmap(yandexMapBitmap, location[0], location[1], null);
            resultMask.set(true);
        } else if (v.isShown()) {
            if (resultMask.get()) {
                int[] location = new int[2];
                v.getLocationInWindow(location);
                canvas.save();
                canvas.translate(location[0], location[1]);
                v.draw(canvas);
                canvas.restore();
            }
            if (v instanceof ViewGroup && !resultMask.get()) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    drawYandexMapViews(vg.getChildAt(i), view, resultMask, canvas);
                }
            }
        }
    }

    /**
     * Calls GoogleMap.snapshot by reflection with the callback proxy and the current
     * googleMapBitmap, which is null on the first call. The result is stored later by the proxy,
     * and any error is printed.
     */
    private static void triggerGoogleMapSnapshot() {
        try {
            Class<?> callbackClass = ReflectionUtils.findClass("com.google.android.gms.maps.GoogleMap$SnapshotReadyCallback");
            Class<?> googleMapClass = ReflectionUtils.findClass("com.google.android.gms.maps.GoogleMap");
            Method snapshotMethod = googleMapClass.getDeclaredMethod("snapshot", callbackClass, Bitmap.class);
            Object googleMap = ScreenshotConfig.getGoogleMap();
            snapshotMethod.invoke(googleMap, googleSnapshotCallback, googleMapBitmap);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Unlike the other map, the screenshot is fetched synchronously and stored at once; Exceptions
     * are dropped silently and only other Throwables are printed.
     */
    private static void captureYandexMapScreenshot() {
        try {
            Class<?> yandexMapView = ReflectionUtils.findClass("com.yandex.mapkit.mapview.MapView");
            Method yandexShot = yandexMapView.getDeclaredMethod("getScreenshot");
            yandexMapBitmap = (Bitmap) yandexShot.invoke(ScreenshotConfig.getYandexMapView());
        } catch (Exception e) {

        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    // Proxy for GoogleMap.SnapshotReadyCallback that stores the delivered snapshot bitmap
    private static Object createSnapshotCallbackProxy() {
        // Stays null when the callback interface cannot be loaded or the proxy cannot be created.
        Object callbackInstance = null;
        try {
            Class<?> callbackClass = ReflectionUtils.findClass("com.google.android.gms.maps.GoogleMap$SnapshotReadyCallback");
            callbackInstance = Proxy.newProxyInstance(
                    callbackClass.getClassLoader(),
                    new Class<?>[]{callbackClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            Object bitmap = null;
                            try {
                                // Only onSnapshotReady updates googleMapBitmap; for any other
                                // method the handler returns null.
                                if (method.getName().equals("onSnapshotReady")) {

                                    bitmap = args[0];
                                    googleMapBitmap = (Bitmap) bitmap;
                                }
                            } catch (Exception e) {
                                Logger.log(">>>>>>in", e.toString() + "<");
                            }
                            Logger.log(">>>>>>in", googleMapBitmap + "int");
                            return bitmap;
                        }
                    }
            );
        } catch (Throwable ignored) {
        }
        return callbackInstance;
    }
}
