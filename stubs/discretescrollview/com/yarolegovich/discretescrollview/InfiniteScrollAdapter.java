// Stands in for DiscreteScrollView's InfiniteScrollAdapter (com.yarolegovich:discrete-scrollview, not served
// by the registry): it repeats the wrapped adapter's items without end, so the carousel scrolls round both ways.
// Adapter position p shows real item p % realItemCount; it starts near the middle of the range.
package com.yarolegovich.discretescrollview;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Reports Integer.MAX_VALUE items whenever the wrapped adapter has any and maps each bind and
 * view-type call onto the wrapped adapter through floorMod. An observer registered on attach turns
 * every wrapped change into a full notifyDataSetChanged, and scrolls to the middle when the
 * wrapped adapter goes from empty to non-empty. The current position comes from
 * DiscreteScrollView's current item, else the first visible item of a LinearLayoutManager, else
 * the middle.
 */
public class InfiniteScrollAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    private static final int CENTER = Integer.MAX_VALUE / 2;
    private static final int RESET_BOUND = 100;

    private final RecyclerView.Adapter<T> wrapped;
    private RecyclerView recyclerView;
    private int lastRealCount;

    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            int previous = lastRealCount;
            lastRealCount = getRealItemCount();
            notifyDataSetChanged();
            if (previous == 0 && lastRealCount > 0 && recyclerView != null) {
                recyclerView.scrollToPosition(centerStart());
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }
    };

    public static <T extends RecyclerView.ViewHolder> InfiniteScrollAdapter<T> wrap(@NonNull RecyclerView.Adapter<T> adapter) {
        return new InfiniteScrollAdapter<>(adapter);
    }

    public InfiniteScrollAdapter(@NonNull RecyclerView.Adapter<T> wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        wrapped.registerAdapterDataObserver(observer);
        wrapped.onAttachedToRecyclerView(recyclerView);
        lastRealCount = getRealItemCount();
        if (lastRealCount > 0) {
            recyclerView.scrollToPosition(centerStart());
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        wrapped.unregisterAdapterDataObserver(observer);
        wrapped.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @NonNull
    @Override
    public T onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull T holder, int position) {
        wrapped.onBindViewHolder(holder, getRealPosition(position));
    }

    @Override
    public void onBindViewHolder(@NonNull T holder, int position, @NonNull List<Object> payloads) {
        wrapped.onBindViewHolder(holder, getRealPosition(position), payloads);
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(getRealPosition(position));
    }

    @Override
    public int getItemCount() {
        return getRealItemCount() > 0 ? Integer.MAX_VALUE : 0;
    }

    public int getRealItemCount() {
        return wrapped.getItemCount();
    }

    /** The wrapped adapter's position shown at this adapter position. */
    public int getRealPosition(int position) {
        int count = getRealItemCount();
        return count == 0 ? 0 : Math.floorMod(position, count);
    }

    public int getRealCurrentPosition() {
        return getRealPosition(currentPosition());
    }

    /** The adapter position nearest the current one that shows the wrapped adapter's item at realPosition. */
    public int getClosestPosition(int realPosition) {
        int count = getRealItemCount();
        if (realPosition < 0 || realPosition >= count) {
            throw new IndexOutOfBoundsException("position " + realPosition + ", real item count " + count);
        }
        int current = currentPosition();
        int target = current - getRealPosition(current) + realPosition;
        int best = target;
        for (int candidate : new int[]{target - count, target + count}) {
            if (candidate >= 0 && Math.abs((long) candidate - current) < Math.abs((long) best - current)) {
                best = candidate;
            }
        }
        return best;
    }

    /** The adapter position the carousel starts at: the first real item near the middle of the range. */
    public int getInitialPosition() {
        return centerStart();
    }

    /** Keeps a scroll target away from the ends of the range by moving it to the same item near the middle. */
    int toSafePosition(int position) {
        int count = getRealItemCount();
        if (count == 0 || (position > RESET_BOUND && position < Integer.MAX_VALUE - RESET_BOUND)) {
            return position;
        }
        return centerStart() + getRealPosition(position);
    }

    private int centerStart() {
        int count = getRealItemCount();
        return count == 0 ? 0 : CENTER - CENTER % count;
    }

    private int currentPosition() {
        if (recyclerView instanceof DiscreteScrollView) {
            int current = ((DiscreteScrollView) recyclerView).getCurrentItem();
            if (current != RecyclerView.NO_POSITION) return current;
        } else if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            if (first != RecyclerView.NO_POSITION) return first;
        }
        return centerStart();
    }
}
