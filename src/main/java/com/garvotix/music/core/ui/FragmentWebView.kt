/*
 * Shows one web page in a fragment with a titled toolbar, a back arrow and a progress indicator
 * while pages load. newInstance packs the address, title and optional headers into arguments that
 * onViewCreated reads back. Player and connectivity view models come from the host activity, so
 * the page follows shared player and network state. Connectivity changes drive the no-internet
 * panel and reloads, while MyWebViewClient swaps the WebView and progress indicator on each load.
 */
package com.garvotix.music.core.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStoreOwner
import com.garvotix.music.R
import com.garvotix.music.auth.ui.ActivityAuth
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.core.vm.VmNoInternet
import kotlinx.android.synthetic.main.fragment_webview.*
import org.koin.android.viewmodel.ext.android.viewModelByClass

class FragmentWebView : Fragment() {

    /**
     * Shared with the host activity, because it comes from the activity's view model store rather
     * than the fragment's.
     */
    private val vmPlayer: VmActivityMainPlayer by viewModelByClass(VmActivityMainPlayer::class, from = { activity as ViewModelStoreOwner })
    private val vmNoInternet: VmNoInternet by viewModelByClass(VmNoInternet::class, from = { activity as ViewModelStoreOwner })

    companion object {
        private const val KEY_URL = "KEY_URL"
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_HEADERS = "KEY_HEADERS"
        // Headers are stored as a Serializable map; a null or empty map makes onViewCreated load
        // the page without extra headers.
        fun newInstance(
            url: String,
            title: String=""
            ,headers: HashMap<String,String>? = null
        ): FragmentWebView {
            val bundle = Bundle()
            bundle.putString(KEY_URL, url)
            bundle.putString(KEY_TITLE, title)
            bundle.putSerializable(KEY_HEADERS, headers)
            val fragment = FragmentWebView()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val url = arguments?.getString(KEY_URL) ?: "https://google.com"
        val title = arguments?.getString(KEY_TITLE) ?: ""
        val headers: HashMap<String,String>? =  arguments?.getSerializable(KEY_HEADERS)as HashMap<String,String>?

        toolbar.title = title
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow_20dp)
        toolbar.setNavigationOnClickListener {
            // Only these two host activities are handled; under any other host the back arrow does
            // nothing.
            when (activity) {
                is ActivityMain -> fragmentManager?.popBackStack()
                is ActivityAuth -> activity?.onBackPressed()
            }
        }

        // The stub copies the visibility of the activity's player view, so the page leaves room
        // for the player; it is GONE when no such view exists, and it is set now and again on
        // every player state change.
        vmPlayer.playerController.playerState.observe(viewLifecycleOwner, Observer<PlayerState> {
            player_stub.visibility =
                activity?.findViewById<ViewPlayerNew>(tj.megamusic.R.id.player_view)?.visibility ?: View.GONE
        })
        player_stub.visibility =
            activity?.findViewById<ViewPlayerNew>(tj.megamusic.R.id.player_view)?.visibility ?: View.GONE
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = MyWebViewClient()

        if(headers!=null && headers.isNotEmpty()){
            webView.loadUrl(url,headers)
        }else{
            webView.loadUrl(url)
        }

        no_internet.setRetryClickListener {
            if (vmNoInternet.internetMode.value == VmNoInternet.ConnectionMode.CONNECTED) {
                webView?.reload()
            }
        }

        // The starting mode is captured because LiveData calls the observer at once with the
        // current value; comparing against it keeps a CONNECTED start from reloading the page
        // loadUrl just began, so only a change into CONNECTED reloads.
        var lastMode = vmNoInternet.internetMode.value
        vmNoInternet.internetMode.observe(viewLifecycleOwner, Observer {
            no_internet.refresh(it)
            if (it == VmNoInternet.ConnectionMode.CONNECTED) {
                if (it != lastMode) {
                    no_internet.hide()
                    webView?.reload()
                }
            } else {
                webView?.visibility = View.GONE
                no_internet.show()
            }

            lastMode = it
        })
    }

    /**
     * Returns true when the WebView had history and stepped back a page, and false when the caller
     * must handle the back press itself.
     */
    fun wentBack(): Boolean {
        if (webView?.canGoBack() == true) {
            webView?.goBack()
            return true
        }
        return false
    }

    /**
     * Hiding the WebView on page start and showing it on finish is also what makes it visible
     * again after the offline branch hid it and a reconnect reloaded the page.
     */
    inner class MyWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            view?.visibility = View.GONE
            progress?.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            view?.visibility = View.VISIBLE
            progress?.visibility = View.GONE
        }
    }

}
