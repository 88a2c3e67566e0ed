package com.garvotix.music.core.data.legacy.api

import android.app.Application
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import backend.Backend
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.User
import com.garvotix.music.core.util.NetworkUtils
import org.json.JSONObject
import org.koin.android.ext.android.startKoin
import org.koin.dsl.module.module
import org.robolectric.RuntimeEnvironment
import java.net.URL

/** The backend stand-in (one per test JVM sandbox, on a free port) and the app's data layer pointed at it. */
object DataTestEnv {

    /**
     * Lazy, so the server starts once per sandbox and the URL properties are set before anything
     * reads them. Port 0 takes a free port.
     */
    val backend: Backend by lazy {
        Backend().start(0).also {
            System.setProperty("remoteconfig.API_URL", it.url())
            System.setProperty("remoteconfig.STATIC_CDN_URL", it.staticUrl())
        }
    }

    fun start(): Backend {
        // Touching backend first makes the URLs exist before the app's modules are created.
        val b = backend
        val app: Application = RuntimeEnvironment.getApplication()
        app.startKoin(app, listOf(module {
            single { LocalBroadcastManager.getInstance(get()) }
            single { Prefs(get(), get()) }
            single { NetworkUtils(get(), get(), get()) }
        }))
        com.garvotix.music.AppRun.fresh()
        return b
    }

    /** Signs in as the app does: asks for an SMS code, reads it on the server, authorises with it. */
    fun signIn(phone: String): User {
        val base = backend.url()
        URL("$base?method=user.GenerateSmsCode&phone=$phone").readText()
        // The code is read from the server, since no SMS is sent.
        val code = backend.lastSmsCode(phone)
        val result = JSONObject(URL("$base?method=auth.AuthorizeViaSMS&password=$code&phone=$phone&device=android").readText())
            .getJSONObject("response").getJSONObject("result")
        val user = User(result.getInt("userId"), result.getString("phone"))
        user.token = result.getString("token")
        // Becomes the app's current user. ErrorCodesTest shows later API calls are authorised by
        // this token.
        Auth.setUser(user, false)
        return user
    }
}
