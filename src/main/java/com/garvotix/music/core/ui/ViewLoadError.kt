package com.garvotix.music.core.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.garvotix.music.R
import com.garvotix.music.core.vm.VmNoInternet

/**
 * Shown in place of a screen's content when it failed to load: a message that follows the
 * connection mode (no internet, offline mode, or a load error) and a retry button. Hidden until [show].
 */
class ViewLoadError @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var retryClickListener: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        View.inflate(context, R.layout.view_load_error, this)
        findViewById<Button>(R.id.load_error_retry)!!.setOnClickListener { retryClickListener?.invoke() }
        refresh(VmNoInternet.ConnectionMode.CONNECTED)
        visibility = View.GONE
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }

    fun setRetryClickListener(listener: () -> Unit) {
        retryClickListener = listener
    }

    /** Sets the message for the current connection mode. */
    fun refresh(mode: VmNoInternet.ConnectionMode) {
        findViewById<TextView>(R.id.load_error_text)!!.setText(
            when (mode) {
                VmNoInternet.ConnectionMode.NO_INTERNET -> R.string.label_no_internet
                VmNoInternet.ConnectionMode.OFFLINE_MODE -> R.string.label_offline_mode
                VmNoInternet.ConnectionMode.CONNECTED -> R.string.error_try_later
            }
        )
    }
}
