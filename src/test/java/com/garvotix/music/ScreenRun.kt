package com.garvotix.music

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.api.DataTestEnv
import com.garvotix.music.core.player.PlayerController
import org.koin.java.standalone.KoinJavaComponent

/** Screen-level steps shared by the screens' tests: reading lists, a paying user. */
object ScreenRun {

    /** Lets the background work that a test started end before the next test's program starts. */
    fun settle() = repeat(50) {
        // 50 rounds of idling, each followed by a 20 ms sleep, so other threads get at least a
        // second of wall-clock time and what they post to the main looper gets run.
        AppRun.idle()
        Thread.sleep(20)
    }

    /**
     * The fragment added last, or null when there is none or it is not a T.
     */
    inline fun <reified T : Fragment> shown(activity: FragmentActivity): T? =
        activity.supportFragmentManager.fragments.lastOrNull() as? T

    /** The rows of the list as its adapter binds them, one holder a position; rows holding lists give their rows. */
    fun rows(list: RecyclerView): List<View> {
        // Cast so that createViewHolder and bindViewHolder accept any holder whatever type the
        // list's adapter declares.
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).flatMap { i ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            val row = holder.itemView
            // A row that is itself a list with an adapter gives its own rows instead, recursively.
            if (row is RecyclerView && row.adapter != null) rows(row) else listOf(row)
        }
    }

    /** The text of view [id] in each row of the list. */
    fun rowTexts(list: RecyclerView, id: Int): List<String> =
        rows(list).map { it.findViewById<TextView>(id).text.toString() }

    /** Signs in, has the server activate a subscription and reads the status as the app does. */
    fun subscribe(phone: String) {
        DataTestEnv.signIn(phone)
        AppRun.backend().activateSubscription(phone, "day")
        val user = Auth.getUser()
        user.setSubscriptionStatus(API.getSubStatus())
        Auth.setUser(user, false)
    }

    fun player(): PlayerController = KoinJavaComponent.get(PlayerController::class.java)
}
