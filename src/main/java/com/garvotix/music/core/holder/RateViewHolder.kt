/*
 * Binds a list row that asks the user to rate the app: the yes button hides the row and starts the
 * Play in-app review flow, and the no button opens an apology screen. Both buttons end in
 * hideView, which collapses the row and tells FragmentMyMusic when that fragment hosts the holder.
 * Prefs stores the next time to show the row as now plus 90 days, both on the no path and when a
 * launched review flow completes. If the review request or launch fails, the app store page opens
 * instead and no date is stored. The buttons do nothing until configureView has been called.
 */
package com.garvotix.music.core.holder

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.ui.FragmentApologies
import com.garvotix.music.mymusic.ui.FragmentMyMusic
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.concurrent.TimeUnit
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber

class RateViewHolder(parent: ViewGroup, private val fragment: Fragment) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_rate_view, parent, false)), KoinComponent {

	private val context: Context by inject()
	private val prefs: Prefs by inject()
	private val title = itemView.findViewById<TextView>(R.id.rate_title)
	private val buttonYes = itemView.findViewById<Button>(R.id.rate_button_yes)
	private val buttonNo = itemView.findViewById<Button>(R.id.rate_button_no)
	private val rateContainer = itemView.findViewById<ConstraintLayout>(R.id.rate_container)

	fun configureView() {
		title.text = context.getString(R.string.rate_app_title_first, context.getString(R.string.app_name))
		buttonYes.setOnClickListener {
			Timber.v("RateViewHolder buttonYes clicked")
			hideView()
			// The row is hidden before the review request starts, so it disappears at once while
			// the asynchronous request is still pending.
			val reviewManager = ReviewManagerFactory.create(fragment.requireContext())
			val reviewRequest = reviewManager.requestReviewFlow()
			reviewRequest.addOnCompleteListener {
				Timber.v("reviewRequest.addOnCompleteListener")
				if (it.isSuccessful) {
					Timber.v("request.isSuccessful true")
					val reviewInfo = it.result
					// If the fragment has no activity by the time the request completes, the
					// result is dropped: no review, no store fallback and no next show date.
					if (fragment.activity != null) {
						reviewManager.launchReviewFlow(fragment.activity!!, reviewInfo)
							.addOnCompleteListener { _ ->
								Timber.v("flow.addOnCompleteListener")
								// 90 days is 7,776,000,000 ms added to the current time; a
								// complete listener runs whether the flow succeeded or failed.
								prefs.setRateViewNextShowDate(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(90))
							}
							.addOnFailureListener { e ->
								Timber.e(e, "flow.addOnFailureListener")
								openPlayMarket()
							}
					}
				} else {
					Timber.v("request.isSuccessful false")
					openPlayMarket()
				}
			}
		}

		buttonNo.setOnClickListener {
			val fragmentApologies = FragmentApologies.newInstance()
			val transaction = fragment.activity?.supportFragmentManager?.beginTransaction()
			// commitAllowingStateLoss lets the replace go through even after the activity has
			// saved its state; with no activity the safe calls skip the whole transaction.
			transaction?.replace(R.id.fragment_container, fragmentApologies, fragmentApologies.javaClass.name)?.addToBackStack(null)?.commitAllowingStateLoss()
			prefs.setRateViewNextShowDate(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(90))
			hideView()
		}
	}

	private fun hideView() {
		// Zeroing maxHeight as well as setting GONE leaves the row with no height in the list.
		rateContainer.maxHeight = 0
		itemView.visibility = View.GONE
		if (fragment is FragmentMyMusic) {
			fragment.hideRateAppView()
		}
	}

	private fun openPlayMarket() {
		Timber.v("openPlayMarket")
		try {
			// The market scheme is tried first; if no app handles it, the https store page is
			// tried, and a second failure is only logged.
			val playMarketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
			// NEW_TASK lets startActivity run from the injected context even when that context is
			// not an activity.
			playMarketIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
			context.startActivity(playMarketIntent)
		} catch (ex: ActivityNotFoundException) {
			Timber.e(ex, "openPlayMarket: ActivityNotFoundException")
			try {
				context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")))
			} catch (ex: ActivityNotFoundException) {
				Timber.e(ex, "openPlayMarket from browser: ActivityNotFoundException")
			}
		}
	}
}
