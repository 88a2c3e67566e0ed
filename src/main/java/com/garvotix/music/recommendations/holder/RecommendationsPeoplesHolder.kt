/*
 * Renders one recommendations row that shows a showcase's people as a looping carousel of round
 * cover images, plus title, genres, share, play, like and more controls. setShowCase hands the
 * data to a closure that runs on the main dispatcher, while the inner ImagesAdapter and
 * genresForPeopleId both read the shared lateinit showCase. Like state is read from the DB
 * singleton on the caller's thread, and writes go through an IO coroutine scope. Tapping a side
 * image scrolls it to the centre; tapping the centred image opens that person.
 */
package com.garvotix.music.recommendations.holder

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.recommendations.data.ShowCaseData
import com.facebook.drawee.view.SimpleDraweeView
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class RecommendationsPeoplesHolder(
        private val parent: ViewGroup
) : RecyclerView.ViewHolder(
  LayoutInflater.from(parent.context).inflate(
    R.layout.item_recommendations_peoples_new, parent, false
  )
), KoinComponent {

    /**
     * Lateinit, so any bind or genre lookup before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var showCase: ShowCase
    internal val navigation: Navigation by inject()
    internal val bm: LocalBroadcastManager by inject()
    private val themeUtils: ThemeUtils by inject()
    private val prefs: Prefs by inject()
    internal val sharer: Sharer by inject()
    internal val playerHelper: PlayerHelper by inject()

    /**
     * Only changeLikePeople launches here, so like and unlike database writes stay off the main
     * thread.
     */
    private val bgScope = CoroutineScope(Dispatchers.IO)

    internal val imagesView: DiscreteScrollView = itemView.findViewById(R.id.images)
    /**
     * Wrapping makes the carousel loop. The inner adapter still receives real indexes into
     * showCase.peoples, while the scroll view works with wrapped positions.
     */
    internal val imagesAdapter = InfiniteScrollAdapter(ImagesAdapter())

    internal val peopleTextView: TextView = itemView.findViewById(R.id.people_title)
    internal val genresTextView: TextView = itemView.findViewById(tj.megamusic.R.id.genres)

    internal val shareImageView: ImageView = itemView.findViewById(R.id.share)
    internal val playImageView: ImageView = itemView.findViewById(R.id.play)
    /**
     * Nullable, so the like calls below are skipped through ?. when the layout has no btn_like
     * view.
     */
    internal val likeView: ImageView? = itemView.findViewById(tj.megamusic.R.id.btn_like)
    internal val moreButton: View = itemView.findViewById(R.id.more_button)

    internal var currentShowCaseHash = -1

    init {
        // SRC_ATOP keeps the arrow's own alpha shape but replaces its colour with the theme's
        // arrow_color.
        itemView.findViewById<ImageView>(R.id.right_arrow_image).setColorFilter(
          themeUtils.getColor(parent.context, R.attr.arrow_color), PorterDuff.Mode.SRC_ATOP
        )
    }

    /**
     * Returns the Job, so a caller can cancel the fill when the holder is rebound.
     */
    fun setShowCase(showCaseData: ShowCaseData): Job = CoroutineScope(Dispatchers.Main).launch(
      block = RecommendationsPeoplesHolderSetShowCaseClosure(this, showCaseData)
    )

    /**
     * Resolves the person's genre ids through the DB and joins the transformed names with ", ".
     * For example, if the transform yields A and B, the result is "A, B". Returns "" when there
     * are no ids or the DB finds no categories. The query runs on the calling thread.
     */
    internal fun genresForPeopleId(peopleId: Int): String {
        val ids = showCase.genresForPeoples[peopleId]
        if (ids != null) {
            val genres = DB.instance().getCategoriesByIds(ids)
            if (genres.size > 0) {
                return genres.joinToString(", ", transform = RecommendationsPeoplesHolderGenresForPeopleIdClosure1x1)
            }
        }
        return ""
    }

    internal fun configureIsLiked(isLiked: Boolean) {
        if (isLiked) {
            likeView?.setImageResource(R.drawable.ic_like_full_20dp)
        } else {
            likeView?.setImageResource(R.drawable.ic_like_empty_icon_tint_20dp)
        }
    }

    /**
     * Liking stores the whole People object, but unliking needs only its id.
     */
    internal fun changeLikePeople(people: People, isLiked: Boolean): Job = bgScope.launch {
        if (isLiked) {
            DB.instance().likePeople(people)
        } else {
            DB.instance().unlikePeople(people.id)
        }
    }

    internal fun peopleIsLiked(people: People) = DB.instance().isPeopleLiked(people.id)

    internal inner class ImagesAdapter : RecyclerView.Adapter<ImagesAdapter.ViewHolder>() {

        // Converted once per adapter. At a density of 3.0, 160 dp becomes 480 px, used as both the
        // requested width and height.
        private val artistImageSize = Dimens.dpToPx(parent.context, 160)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
              .inflate(R.layout.item_recommendations_peoples_page_image, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val people = showCase.peoples[position]
            // In offline mode, onlyCache limits loading to images already cached; otherwise the
            // stub cover is shown.
            ImageManager.setImage(
              people.cover,
              holder.imageView,
              artistImageSize,
              artistImageSize,
              ResizeType.resize,
              R.drawable.stub_artist_cover,
              circle = true,
              onlyCache = prefs.isOffline()
            )
            holder.imageView.setOnClickListener {
                // Both values are real indexes, so only the centred image navigates; a tap on a
                // neighbour falls through to the scroll.
                if (imagesAdapter.realCurrentPosition == position) {
                    navigation.showPeople(people)
                }

                // With fewer than two people there is nothing to scroll to. getClosestPosition
                // maps the real index to the nearest wrapped position, so the carousel takes the
                // short way round.
                if (imagesAdapter.realItemCount < 2) return@setOnClickListener
                imagesView.smoothScrollToPosition(imagesAdapter.getClosestPosition(position))
            }
        }

        override fun getItemCount() = showCase.peoples.size

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            /**
             * The cast throws ClassCastException if the inflated image view is not a
             * SimpleDraweeView.
             */
            var imageView: SimpleDraweeView = view.findViewById<View>(com.facebook.R.id.image) as SimpleDraweeView
        }
    }
}
