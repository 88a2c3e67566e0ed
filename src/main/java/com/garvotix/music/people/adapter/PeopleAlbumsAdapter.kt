/*
 * Shows a whole album list as a single row of the shared multi-type list: an AlbumsList wrapper is
 * matched by type and handed as is to PeopleAlbumsHolder for binding, and the row ignores clicks
 * and select mode.
 */
package com.garvotix.music.people.adapter

import android.view.ViewGroup
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.people.holder.PeopleAlbumsHolder

class PeopleAlbumsAdapter : MultiAdapter.Adapter<PeopleAlbumsHolder, PeopleAlbumsAdapter.AlbumsList> {

  data class AlbumsList(val items: List<Album>)

  interface Callback {
    fun addAlbums(albums: List<Album>)
    fun loadMore()
  }

  override fun isAdapterForObject(obj: Any) = obj is AlbumsList

  override fun createViewHolder(parent: ViewGroup) = PeopleAlbumsHolder(parent)

  override fun bindViewHolder(holder: PeopleAlbumsHolder, showCase: AlbumsList) = holder.setItems(showCase)

  override fun addData(obj: AlbumsList) {
    TODO("not implemented")
  }

  override fun isClickable(obj: AlbumsList) = false

  override fun isSelectableInSelectMode() = false

  override fun onItemClick(obj: AlbumsList) {}

  /**
   * Spanning spanCount gives the row every column, e.g. 3 of 3 in a three-column grid.
   */
  override fun getSpanSize(obj: AlbumsList, spanCount: Int) = spanCount
}
