/*
 * Compares an old and a new list of showcases for `DiffUtil`. Two entries are the same showcase
 * when their ids match, and their contents are unchanged when the slug, the titles and the ordered
 * ids of their albums, artists, tracks and selections all match.
 */
package com.garvotix.music.core.data

import androidx.recyclerview.widget.DiffUtil
import com.garvotix.music.core.data.legacy.entity.ShowCase

/**
 * Сравнение списков витрин: одна и та же витрина — тот же id, содержимое — те же slug, заголовок и элементы
 */
class ShowCaseDiffUtil(
    private val oldList: List<ShowCase>,
    private val newList: List<ShowCase>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition].id == newList[newItemPosition].id

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        // The content check compares only the ids of each element, in order, so [1, 2] and [2, 1]
        // count as changed while an album that keeps its id but is edited does not.
        return old.slug == new.slug &&
                old.titles == new.titles &&
                old.albums.map { it.id } == new.albums.map { it.id } &&
                old.peoples.map { it.id } == new.peoples.map { it.id } &&
                old.tracks.map { it.getId() } == new.tracks.map { it.getId() } &&
                old.selections.map { it.id } == new.selections.map { it.id }
    }
}
