/*
 * Subscribes the device to Firebase messaging topics for the current language and, for an
 * authorized user, for each preferred genre id. subscribe enqueues the job only while Prefs
 * reports no earlier subscription. onHandleWork first unsubscribes from the five listed language
 * topics and all genre topics, then subscribes to the new list and sets the flag.
 */
package com.garvotix.music.fcm

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.util.Locale
import com.garvotix.music.recommendations.holder.GenreHolder
import com.google.firebase.messaging.FirebaseMessaging

import kotlin.jvm.JvmStatic

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class TopicSubscriptionJobIntentService : JobIntentService(), KoinComponent {

    private val prefs by inject<Prefs>()

    override fun onHandleWork(intent: Intent) {
        val topics = mutableListOf<String>()
        topics.add("lang_" + Locale.getCurrentCode())

        if (Auth.isAuth()) {
            val preferences = API.getPreferences()
            // If preferences cannot be loaded, the job returns before changing any subscription
            // and the flag stays false, so a later subscribe call tries again.
            if (preferences == null) return else {
                preferences.genreIds.forEach {
                    topics.add("genre_$it")
                }
            }
        }

        val instance = FirebaseMessaging.getInstance()
        instance.unsubscribeFromTopic("lang_ru")
        instance.unsubscribeFromTopic("lang_en")
        instance.unsubscribeFromTopic("lang_kz")
        instance.unsubscribeFromTopic("lang_uz")
        instance.unsubscribeFromTopic("lang_tg")
        // Clears genre_1 through genre_N, where N is the number of GenreType values; with three
        // values that is genre_1, genre_2 and genre_3.
        for (i in 1..GenreHolder.GenreType.values().size) {
            instance.unsubscribeFromTopic("genre_$i")
        }
        topics.forEach {
            instance.subscribeToTopic(it)
        }
        prefs.setTopicSubscribed(true)

    }

    companion object {

        private const val JOB_ID = 2000

        @JvmStatic
        fun subscribe(context: Context, prefs: Prefs) {
            if (prefs.isTopicSubscribed()) {
                return
            }
            enqueueWork(
                context, TopicSubscriptionJobIntentService::class.java,
                JOB_ID,
                Intent(context, TopicSubscriptionJobIntentService::class.java)
            )
        }
    }
}
