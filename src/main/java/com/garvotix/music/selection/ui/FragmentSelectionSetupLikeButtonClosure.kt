/*
 * A coroutine body that first asks the view model, on the IO dispatcher, whether the current
 * selection is liked, then passes that result to the fragment's like configuration. It then
 * attaches a listener that forwards taps on the like button to the view model.
 */
package com.garvotix.music.selection.ui

import android.view.View
import android.widget.ImageView
import com.garvotix.music.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FragmentSelectionSetupLikeButtonClosure(
    private val selection: FragmentSelection
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // withContext resumes on the caller's dispatcher, so configureLike and the view lookup
        // below run there, not on IO.
        val isLiked = withContext(Dispatchers.IO) { selection.vm.isCurrentSelectionLiked() }
        selection.configureLike(isLiked)

        selection.view!!.findViewById<ImageView?>(R.id.btn_like)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    selection.vm.likeClick()
                }
            })
    }
}
