// Stands in for Reword (dev.b3nedikt.reword:reword), which the registry does not serve: a ViewPump
// interceptor that sets the text and hint of each inflated TextView again from its context's resources,
// so that strings put into Restring show up.
package dev.b3nedikt.reword

import android.widget.TextView
import dev.b3nedikt.viewpump.InflateResult
import dev.b3nedikt.viewpump.Interceptor

object RewordInterceptor : Interceptor {

    private const val ANDROID = "http://schemas.android.com/apk/res/android"

    override fun intercept(chain: Interceptor.Chain): InflateResult {
        val result = chain.proceed(chain.request())
        val view = result.view
        val attrs = result.attrs
        if (view is TextView && attrs != null) {
            val resources = view.context.resources
            val textId = attrs.getAttributeResourceValue(ANDROID, "text", 0)
            if (textId != 0) view.text = resources.getText(textId)
            val hintId = attrs.getAttributeResourceValue(ANDROID, "hint", 0)
            if (hintId != 0) view.hint = resources.getText(hintId)
        }
        return result
    }
}
