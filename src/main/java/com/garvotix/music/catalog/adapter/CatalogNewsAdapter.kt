/*
 * Turns one AlbumsList, a wrapper around Album entities, into a single full-width
 * CatalogNewsHolder row for MultiAdapter. bindViewHolder hands the whole wrapper, not just its
 * list, to the holder, and the row is neither clickable nor selectable in select mode.
 */
package com.garvotix.music.catalog.adapter

import android.view.ViewGroup
import com.garvotix.music.catalog.holder.CatalogNewsHolder
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.Album

/**
 * Адаптер для списка новинок
 */
class CatalogNewsAdapter :
    MultiAdapter.Adapter<CatalogNewsHolder, CatalogNewsAdapter.AlbumsList> {

    override fun isAdapterForObject(obj: Any) = obj is AlbumsList

    override fun createViewHolder(parent: ViewGroup) = CatalogNewsHolder(parent)

    override fun getSpanSize(obj: AlbumsList, spanCount: Int): Int {
        return spanCount
    }

    override fun bindViewHolder(holder: CatalogNewsHolder, showCase: AlbumsList) {
        holder.setItems(showCase)
    }

    override fun addData(obj: AlbumsList?) {
        TODO("not implemented")
    }

    override fun isClickable(obj: AlbumsList): Boolean {
        return false
    }

    override fun isSelectableInSelectMode(): Boolean {
        return false
    }

    override fun onItemClick(obj: AlbumsList) {
    }

    /**
     * The albums travel inside their own type so that isAdapterForObject can recognize this row by
     * class alone.
     */
    data class AlbumsList(val items: List<Album>)

    interface Callback {

        fun addAlbums(albums: List<Album>)

        fun loadMore()

    }

}
