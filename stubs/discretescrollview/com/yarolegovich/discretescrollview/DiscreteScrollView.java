// Stands in for DiscreteScrollView (com.yarolegovich:discrete-scrollview), which the registry does not serve:
// a horizontal RecyclerView that centres and snaps one item at a time, tells listeners of the scroll and of
// the current item, and transforms items by their distance from the centre.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {

    public interface ScrollListener<T extends ViewHolder> {
        void onScroll(float scrollPosition, int currentPosition, int newPosition,
                      @Nullable T currentHolder, @Nullable T newCurrent);
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }

    private final List<ScrollListener<ViewHolder>> scrollListeners = new ArrayList<>();
    private final List<OnItemChangedListener<ViewHolder>> onItemChangedListeners = new ArrayList<>();
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final LinearLayoutManager layoutManager;
    private DiscreteScrollItemTransformer itemTransformer;
    private int itemTransitionTimeMillis = 150;
    private int currentPosition = NO_POSITION;
    private int pendingPosition = NO_POSITION;
    private boolean centering;

    public DiscreteScrollView(@NonNull Context context) {
        this(context, null);
    }

    public DiscreteScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only attrs and defStyle reach RecyclerView here, and the layout is always horizontal. The
     * library instead reads the dsv_orientation attribute from XML and can lay items out
     * vertically.
     */
    public DiscreteScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutManager = new CenteringLayoutManager(context);
        setLayoutManager(layoutManager);
        snapHelper.attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE && pendingPosition != NO_POSITION) {
                    DiscreteScrollView.super.scrollToPosition(pendingPosition);
                } else if (newState == SCROLL_STATE_IDLE) {
                    updateCurrentItem();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                applyItemTransformation();
                dispatchScroll();
            }
        });
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        itemTransformer = transformer;
        applyItemTransformation();
    }

    public void setItemTransitionTimeMillis(int millis) {
        itemTransitionTimeMillis = millis;
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewHolder> void addScrollListener(@NonNull ScrollListener<T> scrollListener) {
        scrollListeners.add((ScrollListener<ViewHolder>) scrollListener);
    }

    public void removeScrollListener(@NonNull ScrollListener<?> scrollListener) {
        scrollListeners.remove(scrollListener);
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewHolder> void addOnItemChangedListener(@NonNull OnItemChangedListener<T> listener) {
        onItemChangedListeners.add((OnItemChangedListener<ViewHolder>) listener);
    }

    public void removeItemChangedListener(@NonNull OnItemChangedListener<?> listener) {
        onItemChangedListeners.remove(listener);
    }

    /** The adapter position of the centred item. */
    public int getCurrentItem() {
        return currentPosition;
    }

    @Nullable
    public ViewHolder getViewHolder(int position) {
        View view = layoutManager.findViewByPosition(position);
        return view != null ? getChildViewHolder(view) : null;
    }

    @Override
    public void scrollToPosition(int position) {
        Adapter<?> adapter = getAdapter();
        if (adapter instanceof InfiniteScrollAdapter) {
            position = ((InfiniteScrollAdapter<?>) adapter).toSafePosition(position);
        }
        pendingPosition = position;
        super.scrollToPosition(position);
    }

    /** Like the library, the item asked for becomes the current one when the scroll ends, wherever it stopped. */
    @Override
    public void smoothScrollToPosition(int position) {
        Adapter<?> adapter = getAdapter();
        if (adapter instanceof InfiniteScrollAdapter) {
            position = ((InfiniteScrollAdapter<?>) adapter).toSafePosition(position);
        }
        pendingPosition = position;
        super.smoothScrollToPosition(position);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        currentPosition = NO_POSITION;
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (centering || getChildCount() == 0) {
            return;
        }
        // LinearLayoutManager puts the item it scrolls to at the start; move it to the centre
        View target = pendingPosition != NO_POSITION ? layoutManager.findViewByPosition(pendingPosition)
                : getScrollState() == SCROLL_STATE_IDLE ? snapHelper.findSnapView(layoutManager) : null;
        if (target != null) {
            pendingPosition = NO_POSITION;
            int[] distance = snapHelper.calculateDistanceToFinalSnap(layoutManager, target);
            if (distance != null && (distance[0] != 0 || distance[1] != 0)) {
                centering = true;
                try {
                    scrollBy(distance[0], distance[1]);
                } finally {
                    centering = false;
                }
            }
        }
        applyItemTransformation();
        if (getScrollState() == SCROLL_STATE_IDLE) {
            updateCurrentItem();
        }
    }

    private float distanceFromCentre(View child) {
        int width = child.getWidth();
        if (width == 0) return 0f;
        float childCentre = (layoutManager.getDecoratedLeft(child) + layoutManager.getDecoratedRight(child)) / 2f;
        float parentCentre = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        return (childCentre - parentCentre) / width;
    }

    private void applyItemTransformation() {
        if (itemTransformer == null) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            itemTransformer.transformItem(child, distanceFromCentre(child));
        }
    }

    private void dispatchScroll() {
        if (scrollListeners.isEmpty() || currentPosition == NO_POSITION) return;
        View current = layoutManager.findViewByPosition(currentPosition);
        if (current == null) return;
        float position = Math.max(-1f, Math.min(1f, distanceFromCentre(current)));
        int newPosition = position < 0 ? currentPosition + 1 : currentPosition - 1;
        ViewHolder currentHolder = getChildViewHolder(current);
        ViewHolder newHolder = getViewHolder(newPosition);
        for (ScrollListener<ViewHolder> listener : new ArrayList<>(scrollListeners)) {
            listener.onScroll(position, currentPosition, newPosition, currentHolder, newHolder);
        }
    }

    private void updateCurrentItem() {
        View snapView = snapHelper.findSnapView(layoutManager);
        if (snapView == null) return;
        int position = layoutManager.getPosition(snapView);
        if (position == NO_POSITION || position == currentPosition) return;
        currentPosition = position;
        ViewHolder holder = getChildViewHolder(snapView);
        for (OnItemChangedListener<ViewHolder> listener : new ArrayList<>(onItemChangedListeners)) {
            listener.onCurrentItemChanged(holder, position);
        }
    }

    private class CenteringLayoutManager extends LinearLayoutManager {
        CenteringLayoutManager(Context context) {
            super(context, HORIZONTAL, false);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
            LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                    return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
                }

                @Override
                protected int calculateTimeForScrolling(int dx) {
                    View child = getChildAt(0);
                    int itemSize = child != null && child.getWidth() > 0 ? child.getWidth() : Math.max(1, getWidth());
                    return Math.max(1, (int) ((long) itemTransitionTimeMillis * Math.abs(dx) / itemSize));
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    return super.calculateSpeedPerPixel(displayMetrics);
                }
            };
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }
    }
}
