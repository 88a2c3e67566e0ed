/*
 * Deferred call asking the fragment's view model for more album recommendations for the given
 * slug.
 */
package com.garvotix.music.recommendations.ui

internal class FragmentRecommendationsMoreGetMorePopularAlbumsInlinedLetLambda1(
    private val slug: String,
    private val fragment: FragmentRecommendationsMore
) : () -> Unit {
    override fun invoke() {
        // Uses the fragment's current page at call time.
        fragment.vm.getMoreRecommendationsAlbums( slug,  fragment.currentPage)
    }
}
