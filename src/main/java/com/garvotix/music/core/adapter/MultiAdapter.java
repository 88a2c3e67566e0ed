/*
 * Shows items of several types in one RecyclerView by routing each item to the first registered
 * sub-adapter that claims it. That sub-adapter's index in `adapters` is the item's view type. The
 * same index picks the sub-adapter again to create the holder, bind it, size the item in the grid
 * and forward extra data. Sub-adapters must be added with `addAdapter` before any item is shown,
 * because view types are indexes into that list.
 */
package com.garvotix.music.core.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Адаптер, склеивающий в одном списке элементы разных типов: каждый элемент показывает первый из добавленных
 * под-адаптеров, который его принимает ({@link Adapter#isAdapterForObject}); тип представления — индекс под-адаптера.
 */
public class MultiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Под-адаптер одного типа элементов списка. */
    public interface Adapter<VH extends RecyclerView.ViewHolder, T> {

        boolean isAdapterForObject(Object obj);

        VH createViewHolder(ViewGroup parent);

        void bindViewHolder(VH holder, T obj);

        int getSpanSize(T obj, int spanCount);

        /** Следующая страница данных элемента, уже показанного этим адаптером. */
        void addData(T obj);

        boolean isClickable(T obj);

        boolean isSelectableInSelectMode();

        void onItemClick(T obj);
    }

    private final int spanCount;
    /**
     * The list order sets both the view-type numbers and the priority: when two sub-adapters would
     * claim an item, the earlier one wins. The unchecked cast means each sub-adapter must only
     * ever be given objects it claimed.
     */
    private final List<Adapter<RecyclerView.ViewHolder, Object>> adapters = new ArrayList<>();
    private List<Object> items = new ArrayList<>();

    public MultiAdapter(int spanCount) {
        this.spanCount = spanCount;
    }

    @SuppressWarnings("unchecked")
    public void addAdapter(Adapter<? extends RecyclerView.ViewHolder, ?> adapter) {
        adapters.add((Adapter<RecyclerView.ViewHolder, Object>) adapter);
    }

    public List<Object> getItems() {
        // This is the live internal list, so edits made through it change what the adapter shows,
        // with no notification.
        return items;
    }

    public void setItems(List<Object> items) {
        // The caller's list is copied, so later changes to it do not reach the adapter. Nothing is
        // notified here either.
        this.items = new ArrayList<>(items);
    }

    /** Передаёт следующую страницу данных под-адаптеру, который показывает такой объект. */
    public void addData(Object obj) {
        Adapter<RecyclerView.ViewHolder, Object> adapter = adapterFor(obj);
        if (adapter != null) {
            adapter.addData(obj);
        }
    }

    /** Ширина элементов в колонках для GridLayoutManager со spanCount колонками. */
    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Object item = items.get(position);
                // This reuses `getItemViewType` to find the sub-adapter. For example, with
                // `spanCount` 3, a full-width divider returns 3 while a one-column item returns 1.
                return adapters.get(getItemViewType(position)).getSpanSize(item, spanCount);
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        // A linear scan in registration order that returns the first match.
        for (int i = 0; i < adapters.size(); i++) {
            if (adapters.get(i).isAdapterForObject(item)) {
                return i;
            }
        }
        // Every item in `items` must be claimed by some sub-adapter, or binding and layout fail
        // here.
        throw new IllegalStateException("No adapter for item " + item);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // `viewType` came from `getItemViewType`, so it is a valid index into `adapters`.
        return adapters.get(viewType).createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Object item = items.get(position);
        final Adapter<RecyclerView.ViewHolder, Object> adapter = adapters.get(getItemViewType(position));
        adapter.bindViewHolder(holder, item);
        if (adapter.isClickable(item)) {
            // The listener captures the item as it was at bind time.
            holder.itemView.setOnClickListener(v -> adapter.onItemClick(item));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Same search as `getItemViewType`, but it returns null instead of throwing, so `addData`
     * quietly ignores objects that no sub-adapter claims.
     */
    private Adapter<RecyclerView.ViewHolder, Object> adapterFor(Object obj) {
        for (Adapter<RecyclerView.ViewHolder, Object> adapter : adapters) {
            if (adapter.isAdapterForObject(obj)) {
                return adapter;
            }
        }
        return null;
    }
}
