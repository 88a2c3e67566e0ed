/*
 * Refreshes four cached data sets (shop windows, categories, recommendations and listen
 * recommendations) from API into DB as background work. Each set is fetched only when its Prefs
 * timestamp is older than its interval or its order table is empty. All four decisions are made up
 * front, then the sections run in a fixed order. Each section is bracketed by its own START and
 * END local broadcasts, inside an outer START/END pair, and startUpdate queues the job.
 */
package com.garvotix.music.core.data

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.comparators.ComparatorById
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Category
import com.garvotix.music.core.data.legacy.entity.ShopWindowSelections
import com.garvotix.music.core.data.legacy.entity.ShowCase
import org.koin.android.ext.android.inject
import timber.log.Timber
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.TimeUnit

class DataUpdaterService : JobIntentService() {

    private val bm: LocalBroadcastManager by inject()
    private val prefs: Prefs by inject()

    /**
     * Runs on the JobIntentService worker thread; the intent carries no extras and is not read.
     */
    override fun onHandleWork(intent: Intent) {
        var updateShopWindows = true
        // Math.abs means a stored time up to an hour in the future also counts as fresh. An empty
        // order table forces a refresh: a time 30 minutes old with countOrder 0 still fetches.
        if ((Math.abs(System.currentTimeMillis() - prefs.shopwindowTimeNew) < INTERVAL_SHOPWINDOWS_NEW)
            && DB.instance().countOrder("sw_order") != 0) {
            updateShopWindows = false
        }

        var updateCategories = true
        if ((Math.abs(System.currentTimeMillis() - prefs.catalogTime) < INTERVAL_CATEGORIES)
            && DB.instance().countOrder("categories_order") != 0) {
            updateCategories = false
        }

        var updateRecommendations = true
        if ((Math.abs(System.currentTimeMillis() - prefs.recommendationsTime) < INTERVAL_RECOMMENDATIONS)
            && DB.instance().countOrder("sc_order") != 0) {
            updateRecommendations = false
        }
        // Set before any broadcast, so receivers of the outer START can already see that
        // recommendations are loading.
        if (updateRecommendations) isRecommendationsInProgress = true

        // Decided now, so the setRecommendationsListenTime call in the recommendations section
        // does not skip this section in the same run; it only delays later runs.
        var updateRecommendationsListen = true
        if ((Math.abs(System.currentTimeMillis() - prefs.recommendationsListenTime)
                < INTERVAL_RECOMMENDATIONS_LISTEN) &&
            DB.instance().countOrder("sc_order") != 0) {
            updateRecommendationsListen = false
        }

        bm.sendBroadcast(Intent(ACTION_UPDATER_START))

        if (updateShopWindows) {
            bm.sendBroadcast(Intent(ACTION_UPDATER_SW_NEW_START))
            var selections: ArrayList<ShopWindowSelections> = ArrayList()
            // A failed or empty fetch leaves the stored data, order and timestamp untouched, so
            // the next run retries; END is still sent.
            try {
                selections = API.getSelectionGroup()
                if (selections.size > 0) {
                    DB.instance().addOrUpdateShopwindows(selections)
                    DB.instance().putOrder("sw_order", selections)

                    prefs.setShopwindowTimeNew()

                    bm.sendBroadcast(Intent(ACTION_UPDATER_SW_NEW_UPDATED))
                }
            } catch (ignore: Exception) {
                Timber.e(ignore)
            }
            bm.sendBroadcast(Intent(ACTION_UPDATER_SW_NEW_END))
        }

        if (updateCategories) {
            bm.sendBroadcast(Intent(ACTION_UPDATER_CATS_START))
            var cats: ArrayList<Category> = ArrayList()
            try {
                cats = API.getCatalog()
                // Sorted before putOrder, so the stored categories_order follows the comparator's
                // id order rather than the order the API returned.
                Collections.sort(cats, ComparatorById())
                if (cats.size > 0) {
                    DB.instance().addOrUpdateCategories(cats)
                    DB.instance().putOrder("categories_order", cats)

                    prefs.setCatalogTime()
                }
            } catch (ignore: java.lang.Exception) {
                Timber.e(ignore)
            }
            bm.sendBroadcast(Intent(ACTION_UPDATER_CATS_END))
        }

        if (updateRecommendations) {
            bm.sendBroadcast(Intent(ACTION_UPDATER_RECOMMENDATIONS_START))
            val recommendations: ArrayList<ShowCase> =
                API.getRecommendationsList()
            if (recommendations.size > 0) {
                DB.instance().addOrUpdateShowCases(recommendations)
                DB.instance().putOrder("sc_order", recommendations)

                // count rises only on a successful fetch, so a null result moves on to the next
                // item. For example, slugs listen-tracks, A, B, C lead to fetching A and B, then
                // the loop stops.
                var count = 0
                for (sc in recommendations) {
                    // The listen-tracks showcase is skipped here and refreshed by the listen
                    // section instead.
                    if (sc.slug != "listen-tracks") {
                        val sc_content: ShowCase? =
                            API.getRecommendShowcaseById(sc.id)
                        if (sc_content != null) {
                            DB.instance().addOrUpdateShowCase(sc_content)
                            DB.instance().updateOrder("sc_order", sc_content)
                            count++
                        }
                    }
                    if (count >= SHOWCASES_COUNT_TO_PRELOAD) {
                        break
                    }
                }

                bm.sendBroadcast(Intent(ACTION_UPDATER_RECOMMENDATIONS_UPDATED))

                prefs.setRecommendationsTime()
                prefs.setRecommendationsListenTime()
            }
            // Cleared before END whether or not the fetched list was empty.
            isRecommendationsInProgress = false
            bm.sendBroadcast(Intent(ACTION_UPDATER_RECOMMENDATIONS_END))
        }

        if (updateRecommendationsListen) {
            bm.sendBroadcast(Intent(ACTION_UPDATER_RECOMMENDATIONS_LISTENED_START))
            val rec1:  ArrayList<ShowCase> = API.getRecommendationsListen()
            if (rec1.size > 0) {
                DB.instance().addOrUpdateShowCases(rec1)
                // Only the first entry's order record is updated; the other entries are stored but
                // their order is not touched.
                DB.instance().updateOrder(
                    "sc_order",
                    rec1[0])
                bm.sendBroadcast(Intent(ACTION_UPDATER_RECOMMENDATIONS_LISTENED_UPDATED))

                prefs.setRecommendationsListenTime()
            }
            bm.sendBroadcast(Intent(ACTION_UPDATER_RECOMMENDATIONS_LISTENED_END))
        }
        bm.sendBroadcast(Intent(ACTION_UPDATER_END))
    }

    companion object {
        const val ACTION_UPDATER_START =
            "ACTION_UPDATER_START"
        const val ACTION_UPDATER_END = "ACTION_UPDATER_END"
        const val ACTION_UPDATER_SW_NEW_START =
            "ACTION_UPDATER_SW_NEW_START"
        const val ACTION_UPDATER_SW_NEW_UPDATED =
            "ACTION_UPDATER_SW_NEW_UPDATED"
        const val ACTION_UPDATER_SW_NEW_END =
            "ACTION_UPDATER_SW_NEW_END"
        const val ACTION_UPDATER_CATS_START =
            "ACTION_UPDATER_CATS_START"
        const val ACTION_UPDATER_CATS_END =
            "ACTION_UPDATER_CATS_END"
        const val ACTION_UPDATER_RECOMMENDATIONS_START =
            "ACTION_UPDATER_RECOMMENDATIONS_START"
        const val ACTION_UPDATER_RECOMMENDATIONS_UPDATED =
            "ACTION_UPDATER_RECOMMENDATIONS_UPDATED"
        const val ACTION_UPDATER_RECOMMENDATIONS_END =
            "ACTION_UPDATER_RECOMMENDATIONS_END"
        const val ACTION_UPDATER_RECOMMENDATIONS_LISTENED_START =
            "ACTION_UPDATER_RECOMMENDATIONS_LISTENED_START"
        const val ACTION_UPDATER_RECOMMENDATIONS_LISTENED_UPDATED =
            "ACTION_UPDATER_RECOMMENDATIONS_LISTENED_UPDATED"
        const val ACTION_UPDATER_RECOMMENDATIONS_LISTENED_END =
            "ACTION_UPDATER_RECOMMENDATIONS_LISTENED_END"

        /**
         * Shared static flag for other code to read; only onHandleWork writes it.
         */
        var isRecommendationsInProgress = false

        // Unique job ID for this service.
        private const val JOB_ID = 3000
        private const val SHOWCASES_COUNT_TO_PRELOAD = 2

        private val INTERVAL_SHOPWINDOWS_NEW = TimeUnit.HOURS.toMillis(1)
        private val INTERVAL_CATEGORIES = TimeUnit.DAYS.toMillis(7)
        val INTERVAL_RECOMMENDATIONS = TimeUnit.HOURS.toMillis(1)
        /**
         * Listen recommendations are rechecked every 5 minutes against the same sc_order table
         * that recommendations use.
         */
        val INTERVAL_RECOMMENDATIONS_LISTEN = TimeUnit.MINUTES.toMillis(5)

        @JvmStatic
        fun startUpdate(context: Context) {
            JobIntentService.enqueueWork(
                context,
                DataUpdaterService::class.java,
                JOB_ID,
                Intent(context, DataUpdaterService::class.java)
            )
        }
    }
}
