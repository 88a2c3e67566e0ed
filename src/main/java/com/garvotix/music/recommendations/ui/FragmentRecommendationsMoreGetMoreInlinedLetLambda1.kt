/*
 * Deferred call asking the fragment's view model for another page of recommendations for the given
 * slug.
 */
package com.garvotix.music.recommendations.ui

internal class FragmentRecommendationsMoreGetMoreInlinedLetLambda1(
    private val slug: String,
    private val fragment: FragmentRecommendationsMore
) : () -> Unit {
    override fun invoke() {
        // The page is taken from the fragment when invoked.
        fragment.vm.getMoreRecommendations( slug, fragment.currentPage)
    }
}
