/*
 * Binds a show case to a people holder when run as a suspend function. It returns early if the
 * show case is null or its hash equals the one last bound. Otherwise it stores the show case and
 * hash on the holder, fills the title and the image carousel, and reads the first person's like
 * state on the IO dispatcher. Listeners then take over: the scroll listener fades the name and
 * genre texts during a swipe, and the item-change listener rebinds the texts, like state and the
 * play, like and share actions for the current person.
 */
package com.garvotix.music.recommendations.holder

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.Pivot
import com.yarolegovich.discretescrollview.transform.ScaleTransformer
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RecommendationsPeoplesHolderSetShowCaseClosure(
    private val holder: RecommendationsPeoplesHolder,
    private val showCaseData: ShowCaseData
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The hash is taken before the null check; a null show case gives null here, and the next
        // line returns anyway.
        val value = showCaseData.showCase?.hashCode()
        if (showCaseData.showCase == null) return
        // A show case whose hash matches the last bound one counts as unchanged, so the views and
        // listeners below are not set up again.
        if (value != null && holder.currentShowCaseHash == value) return
        holder.showCase = showCaseData.showCase
        holder.currentShowCaseHash = value ?: -1
        holder.itemView.findViewById<TextView>(R.id.title).setText(holder.showCase.title)
        holder.imagesView.adapter = holder.imagesAdapter
        holder.imagesAdapter.notifyDataSetChanged()
        // Starts the carousel on the first item for the newly bound show case.
        holder.imagesView.scrollToPosition(0)
        holder.imagesView.addScrollListener(object :
            DiscreteScrollView.ScrollListener<RecommendationsPeoplesHolder.ImagesAdapter.ViewHolder> {
            override fun onScroll(
                scrollPosition: Float,
                currentPosition: Int,
                newPosition: Int,
                currentHolder: RecommendationsPeoplesHolder.ImagesAdapter.ViewHolder?,
                newCurrent: RecommendationsPeoplesHolder.ImagesAdapter.ViewHolder?
            ) {
                // the adapter repeats its items, so map the position back onto the real ones
                val position = (currentPosition - round(scrollPosition).toInt()) % holder.imagesAdapter.getRealItemCount()
                // Example: currentPosition 7 and scrollPosition -0.6 round to -1, so (7 + 1) % 5
                // real items gives person 3.
                val people = holder.showCase.peoples[position]
                // The factor is 1 at scrollPosition 0, drops to 0 at 0.5 and is back to 1 at 1.
                // The texts fade out mid-swipe and fade in again, and the genres never rise above
                // half opacity.
                val factor = 2 * Math.abs(Math.abs(scrollPosition) - 0.5f)
                holder.peopleTextView.setAlpha(factor)
                holder.genresTextView.setAlpha(0.5f * factor)
                holder.peopleTextView.setText(people.name)
                holder.genresTextView.setText(holder.genresForPeopleId(people.id))
            }
        })
        holder.imagesView.setItemTransformer(
            ScaleTransformer.Builder()
                .setMaxScale(1.0f)
                .setMinScale(0.625f)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.CENTER)
                .build()
        )
        val people2 = holder.showCase.peoples.getOrNull(0)
        if (people2 != null) {
            // The like lookup runs on the IO dispatcher, and the view is updated after the
            // coroutine resumes.
            val peopleIsLiked = withContext(Dispatchers.IO) { holder.peopleIsLiked(people2) }
            holder.configureIsLiked(peopleIsLiked)
        }
        holder.imagesView.setItemTransitionTimeMillis(100)
        holder.imagesView.addOnItemChangedListener(object : DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {
            override fun onCurrentItemChanged(currentHolder: RecyclerView.ViewHolder?, position: Int) {
                // With no real items, the modulo below would divide by zero.
                if (holder.imagesAdapter.getRealItemCount() == 0) return
                // Example: position 12 with 5 real items maps to person 2.
                val position2 = position % holder.imagesAdapter.getRealItemCount()
                val people = holder.showCase.peoples[position2]
                holder.playImageView?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Plays only the show case tracks whose ids are listed for this person,
                        // starting at index 0. It does nothing if the person has no entry or none
                        // of the ids match.
                        val trackingIds = holder.showCase.tracksForPeople[people.id]
                        if (trackingIds != null) {
                            val tracksForPeople =
                                holder.showCase.tracks.asSequence().filter { trackingIds.contains(it.id) }.toMutableList()
                            if (tracksForPeople.isNotEmpty()) {
                                holder.playerHelper.playPeople(people, tracksForPeople, 0)
                            }
                        }
                    }
                })
                holder.peopleTextView.setText(people.name)
                holder.genresTextView.setText(holder.genresForPeopleId(people.id))
                // Unlike the first bind, this like lookup runs on the listener's own thread.
                holder.configureIsLiked(holder.peopleIsLiked(people))
                holder.likeView?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (people != null) {
                            // Inverts the stored state, saves it and updates the view to match.
                            val isLiked = !holder.peopleIsLiked(people)
                            holder.changeLikePeople(people, isLiked)
                            holder.configureIsLiked(isLiked)
                        }
                    }
                })
                holder.shareImageView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (people != null) {
                            holder.sharer.share(people)
                        }
                    }
                })
            }
        })
        // With zero pages there is nothing more to load, so the button is hidden.
        if (showCaseData.showCase.pages == 0) {
            holder.moreButton.setVisibility(View.GONE)
        } else {
            holder.moreButton.setVisibility(View.VISIBLE)
            holder.moreButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The broadcast carries this show case's slug to whatever receiver listens for
                    // the show-more action on holder.bm.
                    val intent = Intent(VmFragmentRecommendations.SHOW_MORE_RECOMMENDATIONS)
                    intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_SLUG, holder.showCase.slug)
                    holder.bm.sendBroadcast(intent)
                }
            })
        }
    }
}
