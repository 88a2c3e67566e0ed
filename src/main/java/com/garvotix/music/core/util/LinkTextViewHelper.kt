/*
 * Builds TextView text that contains clickable spans. The template is split on the literal %s and
 * the parts are interleaved with substitutions. A substitution with a callback becomes a
 * SpannableString carrying a ClickableString span, and one without a callback is appended as plain
 * text. After setting the text, every entry point calls makeLinksFocusable so that taps reach the
 * spans.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import java.security.InvalidParameterException

object LinkTextViewHelper {

    fun makeLink(textView: TextView, template: String, substitutions: Array<Substitution>) {
        // Each %s marks one slot, so n placeholders split into n + 1 parts and need exactly n
        // substitutions. For example, "Read %s and %s" gives 3 parts for 2 substitutions; any
        // other count throws InvalidParameterException.
        val textParts = template.split("%s")
        if (textParts.size != substitutions.size + 1)
            throw InvalidParameterException("textParts.size: ${textParts.size}, substitutions.size ${substitutions.size}")
        textView.text = ""
        textParts.forEachIndexed { index, t ->
            textView.append(t)
            if (index <= textParts.size - 1) {
                // getOrNull returns null for the last part, which has no slot after it, so nothing
                // is appended there.
                val substitution = substitutions.getOrNull(index)
                if (substitution != null) {
                    if (substitution.callback == null) {
                        textView.append(substitution.text)
                    } else {
                        textView.append(makeLinkSpan(substitution))
                    }
                }
            }
        }
        makeLinksFocusable(textView)
    }

    fun makeLink(context: Context, textView: TextView, template: String, linkText: String, callback: () -> Unit) {
        val linkSpan = makeLinkSpan(Substitution(linkText, callback = callback))
        // Only the first %s is used, and any text from a second placeholder onward is dropped. For
        // "A%sB%sC" the result is A, the link, then B. A template without %s puts the link at the
        // end.
        val textParts = template.split("%s")
        textView.text = textParts[0]
        textView.append(linkSpan)
        if (textParts.size > 1) {
            textView.append(textParts[1])
        }
        makeLinksFocusable(textView)
    }

    fun makeLink(textView: TextView, linkText: String, callback: () -> Unit) {
        textView.text = makeLinkSpan(Substitution(linkText, callback = callback))
        makeLinksFocusable(textView)
    }

    private fun makeLinkSpan(sub: Substitution): SpannableString {
        val result = SpannableString(sub.text)
        result.setSpan(
            ClickableString(View.OnClickListener {
                sub.callback?.invoke()
            }, sub.color), 0, sub.text.length, 0)
        return result
    }

    private fun makeLinksFocusable(tv: TextView) {
        val m = tv.movementMethod
        // LinkMovementMethod is what dispatches touches to a ClickableSpan. It is installed only
        // when linksClickable is set and no LinkMovementMethod is already present.
        if ((m == null || m !is LinkMovementMethod) && tv.linksClickable) {
            tv.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private class ClickableString(private val mListener: View.OnClickListener, private val color: Int = Substitution.DEFAULT_COLOR) : ClickableSpan() {

        override fun onClick(v: View) {
            mListener.onClick(v)
        }

        override fun updateDrawState(ds: TextPaint) {
            // Only a non-default colour overrides linkColor. The override comes before super,
            // because super.updateDrawState takes the text colour from linkColor.
            if (color != Substitution.DEFAULT_COLOR) ds.linkColor = color
            super.updateDrawState(ds)
        }

    }

    class Substitution(val text: String, val color: Int = DEFAULT_COLOR, val callback: (() -> Unit)?) {
        companion object {
            const val DEFAULT_COLOR: Int = -1
        }
    }

}
