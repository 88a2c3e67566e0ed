package com.garvotix.music.recommendations.adapter

import android.content.Intent
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.holder.RecommendationsTracksPageHolder
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Главный адаптер, отображающий треки ShowCase с возможностью бесконечной загрузки
 */
class RecommendationsTracksAdapter : RecyclerView.Adapter<RecommendationsTracksPageHolder>(), KoinComponent {
    private var showCase: ShowCase? = null
    //количество треков на одной странице
    private val pageSize = 3
    //запрошенных страниц
    private var showCasePageRequested = 0
    //полученных страниц
    private var showCasePageReceived = 0
    private var noMoreTracks = false
    private val bm: LocalBroadcastManager by inject()

    /**
     * Получение количества виджетов, показывающих несколько треков в виде блоков
     */
    override fun getItemCount(): Int {
        val showCase = showCase ?: return 0

        // Ceiling division into rows of pageSize: 7 tracks give 7 / 3 = 2 plus 1 for the
        // remainder, so 3 rows.
        return showCase.tracks.size / pageSize + (if (showCase.tracks.size % pageSize != 0) 1 else 0)
    }

    /**
     * Связывание данных и виджета, отображающего несколько треков
     */
    override fun onBindViewHolder(holder: RecommendationsTracksPageHolder, position: Int) {
        val showCase = showCase ?: return

        val start = position * pageSize
        // True only for the row holding the final 1 to 3 tracks; with 7 tracks, row 2 starts at 6
        // and leaves 1.
        val isLast = showCase.tracks.size - start <= pageSize

        // Asks for more only when the last row binds, more may exist and no request is pending, so
        // rebinding that row sends no duplicate request.
        if (isLast && !noMoreTracks && showCasePageRequested == showCasePageReceived) {
            showCasePageRequested++

            //локальный бродкаст, который ловит VmFragmentRecommendations
            bm.sendBroadcast(Intent(VmFragmentRecommendations.GIVE_ME_MORE).also { intent ->
                intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_SLUG, showCase.slug)
                // Sent after the increment, so the first request after setData asks for page 2.
                intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_PAGE, showCasePageRequested)
                intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_GENRE, showCase.categoryId)
            })
        }

        holder.bindData(
                showCase.tracks,
                ArrayList(showCase.tracks.subList(start, if (isLast) showCase.tracks.size else start + pageSize)),
                isLast
        )
    }

    /**
     * Создание виджета, отображающего несколько треков
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RecommendationsTracksPageHolder(parent)

    /**
     * Метод для установки коллекции треков
     */
    fun setData(other: ShowCase?) {
        this.showCase = other

        //после первоначальной загрузки номер полученной и отпрашиваемой страниц будет 1
        showCasePageRequested = 1
        // Equal counters mean no request is pending.
        showCasePageReceived = 1

        //после первоначальной загрузки может быть уже конец списка
        noMoreTracks = other != null && other.pages <= 0

        notifyDataSetChanged()
    }

    /**
     * Counts a page as received even if nothing was merged, which frees the next request.
     */
    fun addData(other: ShowCaseData) {
        //количество треков до прихода данных
        val oldSize = showCase?.tracks?.size ?: 0

        // With no ShowCase set yet, incoming tracks are dropped.
        other.showCase?.apply { showCase?.mergeUnique(other.showCase) }

        //количество треков после добавления в коллекцию
        val updatedSize = showCase?.tracks?.size ?: 0

        //общее количество страниц до прихода данных
        val oldSizeCompensated = oldSize / pageSize + if (oldSize % pageSize > 0) 1 else 0
        //общее количество страниц после добавления новых данных
        val updateSizeCompensated = updatedSize / pageSize + if (updatedSize % pageSize > 0) 1 else 0

        //обновление последней страницы, в неё могли добавиться треки
        notifyItemChanged(oldSizeCompensated - 1)

        //прошла ли коллекция границу новых страниц
        if (updateSizeCompensated != oldSizeCompensated) {
            // Only whole new rows are inserted: 7 to 11 tracks is 3 to 4 rows, one insert at index
            // 3. A page that adds no row stops loading.
            notifyItemRangeInserted(oldSizeCompensated, updateSizeCompensated - oldSizeCompensated)
        } else {
            //или новых страниц не добавилось, больше данных не будет
            noMoreTracks = true
        }

        //получена новая страница, можно пробовать отправлять запрос на следующую
        showCasePageReceived++
    }
}
