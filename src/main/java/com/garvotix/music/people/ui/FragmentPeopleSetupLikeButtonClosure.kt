package com.garvotix.music.people.ui

import android.widget.ImageView

import com.garvotix.music.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the like state off the main thread, then shows it and wires the like button.
class FragmentPeopleSetupLikeButtonClosure(
    private val people: FragmentPeople
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The lookup runs on the IO dispatcher. configureLike then runs back on the caller's
        // dispatcher.
        val isPeopleLiked = withContext(Dispatchers.IO) { people.vm.isCurrentPeopleLiked() }
        people.configureLike(isPeopleLiked)

        // The click listener is attached only after the initial like state has been shown.
        people.requireView().findViewById<ImageView>(R.id.btn_like)
            ?.setOnClickListener { people.vm.likeClick() }
    }
}
