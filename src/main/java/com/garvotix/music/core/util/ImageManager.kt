/*
 * Loads cover images into Glide ImageViews and Fresco SimpleDraweeViews, and derives colors from
 * images. getImageUrl turns an image name into a URL: a locally stored cover file comes first,
 * then a resized remote URL, then size-adjusted requests for GIFs. getImageRequest resolves a URL
 * off the main thread and wraps it in a Fresco request whose fetch depth follows the offline flag.
 * The asynchronous entry points launch on one main-thread scope held by the object and return its
 * Jobs. The remaining helpers average bitmap pixels, test luminance and scale color channels.
 */
package com.garvotix.music.core.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.Utils
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.IPlayable
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import kotlin.math.roundToInt

/**
 * A single shared instance whose LocalStorageUtils and Prefs are injected lazily through Koin on
 * first access.
 */
object ImageManager : KoinComponent {
    private val localStorageUtils: LocalStorageUtils by inject()
    private val prefs: Prefs by inject()
    /**
     * Nothing in this object cancels this scope, so each launched block runs until it finishes or
     * the caller cancels the Job it got back.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /**
     * The onlyCache default is read from prefs.isOffline on each call, not once at startup.
     */
    fun setImage(imageName: String?, imageView: ImageView, viewWidth: Int, viewHeight: Int, resize: ResizeType, stub: Int,
                 rounded: Boolean = false, circle: Boolean = false, onlyCache: Boolean = prefs.isOffline): Job {
        return uiScope.launch(
            block = ImageManagerSetImageClosure(imageName, resize, viewWidth, viewHeight, imageView, stub, rounded, circle, onlyCache)
        )
    }

    fun setImage(imageName: String?, view: SimpleDraweeView, viewWidth: Int, viewHeight: Int, resize: ResizeType,
                 stub: Int, rounded: Boolean = false, circle: Boolean = false,
                 onlyCache: Boolean = prefs.isOffline): Job {
        return uiScope.launch(
            block = ImageManagerSetImageClosure2(imageName, view, viewWidth, viewHeight, resize, stub, rounded, circle, onlyCache)
        )
    }

    /**
     * Runs synchronously with a bundled resource, so there is no URL lookup and no cache flag.
     * Circle takes precedence over rounded. When neither is set, the view's existing
     * roundingParams are left as they are, so a reused view keeps its earlier rounding.
     */
    fun setImage(
        imageId: Int, view: SimpleDraweeView, stub: Int, rounded: Boolean = false,
        circle: Boolean = false
    ) {
        if (stub != 0)
            view.hierarchy.setPlaceholderImage(
                ContextCompat.getDrawable(view.context, stub),
                ScalingUtils.ScaleType.FIT_XY
            )
        when {
            circle -> {
                view.hierarchy.roundingParams = RoundingParams.asCircle()
            }
            rounded -> {
                view.hierarchy.roundingParams = RoundingParams.fromCornersRadius(16F)
            }
        }
        view.setActualImageResource(imageId)
    }

    /**
     * Puts the placeholder and rounding on the view first, when one is given, so they show while
     * the URL is still being resolved. The view may be null when only the request object is
     * needed.
     */
    internal suspend fun getImageRequest(
        imageName: String?, view: SimpleDraweeView?, viewWidth: Int, viewHeight: Int, resize: ResizeType, stub: Int,
        rounded: Boolean = false, circle: Boolean = false, onlyCache: Boolean = prefs.isOffline
    ): ImageRequest? {
        if (stub != 0 && view != null)
            view.hierarchy?.setPlaceholderImage(
                ContextCompat.getDrawable(view.context, stub),
                ScalingUtils.ScaleType.FIT_XY
            )
        when {
            circle -> {
                view?.hierarchy?.roundingParams = RoundingParams.asCircle()
            }
            rounded -> {
                view?.hierarchy?.roundingParams = RoundingParams.fromCornersRadius(16F)
            }
        }

        // The URL is resolved on the IO dispatcher. A null result skips the builder below and
        // makes the method return null.
        val imageUrl: String? = withContext(
            Dispatchers.IO,
            ImageManagerGetImageRequestUrlClosure(imageName, resize, viewWidth, viewHeight)
        )

        imageUrl?.let {
            val uri = Uri.parse(it)
            // With DISK_CACHE, Fresco serves the image only from its memory or disk cache and
            // never goes to the network. FULL_FETCH allows a download.
            val lowestPermittedRequestLevel = if (onlyCache) ImageRequest.RequestLevel.DISK_CACHE else ImageRequest.RequestLevel.FULL_FETCH

            return ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .setLowestPermittedRequestLevel(lowestPermittedRequestLevel)
                .build()        }

        return null
    }

    /**
     * The URL is handed over unchanged, with no resizing step, and the callback goes to the
     * launched block together with the view settings.
     */
    fun setImageWithoutResizer(
        imageUrl: String, view: SimpleDraweeView, stub: Int, rounded: Boolean = false,
        circle: Boolean = false, onlyCache: Boolean = prefs.isOffline
        , isImageLoadedCallback: (Boolean) -> Unit

    ): Job {
        return uiScope.launch(
            block = ImageManagerSetImageWithoutResizerClosure(stub, view, circle, rounded, imageUrl, onlyCache, isImageLoadedCallback)
        )
    }

    /**
     * Returns null for a null or blank name.
     */
    internal fun getImageUrl(imageName: String?, resizeType: ResizeType, w: Int, h: Int): String? {
        if (imageName.isNullOrBlank()) return null

        // A local cover file found under the derived filename wins over every other case, even for
        // remote URLs.
        val coverFile = localStorageUtils.findCoverFile(Utils.getImageFilename(imageName))
        when {
            coverFile != null -> {
                return Uri.fromFile(coverFile).toString()
            }
            (imageName.startsWith("https://") || imageName.startsWith("http://"))
                    && !imageName.contains(".gif") ->
                API.getImageUrlV2(imageName, resizeType, w, h)?.let {
                    return it
                } ?: return imageName

            // A small square GIF slot is asked for at 400x400. For example, w = h = 200 gives 400,
            // 400.
            w == h && w <= 300 && imageName.contains(".gif") ->
                return API.getImageUrl(imageName, 400, 400, resizeType)
            // Any other GIF narrower than 500 gets a fixed 500x260. For example, 320x180 gives
            // 500, 260. Wider GIFs reach the else branch with their own size.
            w < 500 && imageName.contains(".gif") ->
                return API.getImageUrl(imageName, 500, 260, resizeType)

            else -> {
                return API.getImageUrl(imageName, w, h, resizeType)
            }
        }


    }

    /**
     * callback(it) returns Unit, which is not null, so the elvis branch runs only when the
     * playable has no saved color. In that case the color is computed without alpha, and the Job
     * from getDominantColor is not kept.
     */
    fun getDarkDominantColor(
        currentPlayable: IPlayable?, context: Context, viewWidth: Int, viewHeight: Int, imageName: String?,
        onlyCache: Boolean = prefs.isOffline, callback: (Int) -> Unit
    ) {
        val savedColor = currentPlayable?.darkDominantCoverColor

        savedColor?.let {
            callback(it)
        } ?: getDominantColor(
            context, viewWidth, viewHeight, imageName, false, onlyCache,
            ImageManagerGetDarkDominantColorClosure(currentPlayable, callback)
        )
    }

    fun getDominantColor(
        context: Context, viewWidth: Int, viewHeight: Int, imageName: String?, withAlphaChannel: Boolean,
        onlyCache: Boolean = prefs.isOffline, callback: (Int) -> Unit
    ): Job {
        return uiScope.launch(
            block = ImageManagerGetDominantColorClosure(imageName, viewWidth, viewHeight, onlyCache, context, withAlphaChannel, callback)
        )
    }

    /**
     * Decodes and averages on the calling thread, keeping alpha. The result is passed to the
     * callback before the method returns.
     */
    fun getDominantColor(context: Context, imageId: Int, callback: (Int) -> Unit) {
        val image = BitmapFactory.decodeResource(context.resources, imageId)
        val result = getDominantColorFromBitmap(image, true)
        callback(result)
    }

    /**
     * Computes the arithmetic mean of each channel, using integer division. For example, one red
     * pixel (255,0,0) and one blue pixel (0,0,255) give (127,0,127).
     */
    internal fun getDominantColorFromBitmap(bitmap: Bitmap, withAlpha: Boolean): Int {
        var redBucket: Int = 0
        var greenBucket: Int = 0
        var blueBucket: Int = 0
        var alphaBucket: Int = 0

        val hasAlpha = bitmap.hasAlpha()
        val pixelCount: Int = bitmap.width * bitmap.height

        val pixels = IntArray(pixelCount)
        // The stride equals the width, so a pixel's index is x + y * width, as read below.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                val color = pixels[x + y * bitmap.width] // x + y * width
                redBucket += Color.red(color)
                greenBucket += Color.green(color)
                blueBucket += Color.blue(color)
                // ushr 24 takes the top byte of the ARGB int, which is the alpha value.
                if (hasAlpha) alphaBucket += color ushr 24
            }
        }


        // Alpha is fixed at 255 unless the bitmap has alpha and the caller asked for it.
        return Color.argb(
            if (hasAlpha && withAlpha) (alphaBucket / pixelCount) else 255,
            redBucket / pixelCount,
            greenBucket / pixelCount, blueBucket / pixelCount
        )
    }


    /**
     * Returns true if the specified color is dark.
     *
     * @param color the Android color
     *
     * @return true if the specified color is dark
     */
    internal fun isColorDark(color: Int): Boolean {
        // Uses the 0.299/0.587/0.114 luma weights, so a color is dark when its weighted brightness
        // is at most 127.5. Pure red gives 1 - 76.2/255 = 0.70, which counts as dark.
        return 1 - (
                0.299 * Color.red(color) +
                        0.587 * Color.green(color) +
                        0.114 * Color.blue(color)
                ) / 255 >= 0.5
    }


    /**
     * Scales R, G and B by the factor and drops the alpha, since Color.rgb yields an opaque color.
     * Each channel is capped at 255. For example, (200,100,50) × 1.5 gives (255,150,75).
     */
    internal fun manipulateColor(color: Int, factor: Float): Int {
        val r = (Color.red(color) * factor).roundToInt()
        val g = (Color.green(color) * factor).roundToInt()
        val b = (Color.blue(color) * factor).roundToInt()
        return Color.rgb(r.coerceAtMost(255), g.coerceAtMost(255), b.coerceAtMost(255))
    }

    internal fun loadImage(
        imageName: String?,
        imageView: ImageView,
        stub: Int,
        w: Int,
        h: Int,
        resizeType: ResizeType,
        rounded: Boolean,
        circle: Boolean,
        onlyCache: Boolean
    ) {

        // Names starting with "file" count as local files, so the cache-only restriction is not
        // applied to them.
        var options =
            getOptions(imageView, stub, resizeType, rounded, circle, onlyCache, imageName?.startsWith("file") == true)

        // The GIF size override applies to square slots up to 300, or to non-square slots shorter
        // than 260. For example, 200x150 loads at 200x150. This check uses a case-insensitive
        // endsWith, unlike getImageUrl.
        if ((imageName != null) && imageName.endsWith(".gif", true) && (w == h && w <= 300 ||
                    w != h && h < 260)
        ) {
            options = options.override(w, h)
        }

        // Glide is bound to the application context, so the load is not tied to the activity's
        // lifecycle. The check skips loading once the activity is finishing or being recreated.
        if (isValidContextForGlide(imageView.context)) {
            Glide.with(imageView.context.applicationContext)
                .load(imageName)
                .apply(options)
                .into(imageView)
        }
    }

    private fun getOptions(imageView: ImageView, stub: Int, resizeType: ResizeType, rounded: Boolean,
                           circle: Boolean, onlyCache: Boolean, isLocalFile: Boolean): RequestOptions {

        // RGB_565 uses half the memory of ARGB_8888, but the decoded image has no alpha channel.
        var option = RequestOptions().format(DecodeFormat.PREFER_RGB_565)
        option = if (stub != 0) {
            option.placeholder(stub)
        } else {
            option.placeholder(ColorDrawable(imageView.context.resources.getColor(R.color.image_placeholder)))
        }

        when {
            // The resize type picks FitCenter; every other type uses CenterCrop. Rounded is tested
            // before circle, so it wins when both are set. Corners here are 10dp, while the Fresco
            // paths use a radius of 16.
            resizeType == ResizeType.resize && rounded -> {
                option = option.transform(FitCenter(), RoundedCorners(Dimens.dpToPx(imageView.context, 10)))
            }

            resizeType == ResizeType.resize && circle -> {
                option = option.transform(FitCenter(), CircleCrop())
            }

            resizeType == ResizeType.resize -> {
                option = option.transform(FitCenter())
            }

            rounded -> {
                option = option.transform(CenterCrop(), RoundedCorners(Dimens.dpToPx(imageView.context, 10)))
            }

            circle -> {
                option = option.transform(CenterCrop(), CircleCrop())
            }

            else -> {
                option = option.transform(CenterCrop())
            }
        }
        // When onlyRetrieveFromCache is true, Glide fails the load instead of fetching from the
        // source.
        return if (isLocalFile) {
            option
        } else {
            option.onlyRetrieveFromCache(onlyCache)
        }
    }

    /**
     * Returns false for a null context or an Activity that is finishing or changing configuration.
     * Any other context is accepted.
     */
    private fun isValidContextForGlide(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        if (context is Activity) {
            if (context.isChangingConfigurations || context.isFinishing) {
                return false
            }
        }
        return true
    }


}
