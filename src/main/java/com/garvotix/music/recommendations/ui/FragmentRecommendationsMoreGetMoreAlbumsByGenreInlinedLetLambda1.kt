/*
 * Deferred call asking the fragment's view model for more genre-filtered album recommendations.
 */
package com.garvotix.music.recommendations.ui

internal class FragmentRecommendationsMoreGetMoreAlbumsByGenreInlinedLetLambda1(
    private val slug: String,
    private val info: FragmentRecommendationsMore.ShowCaseInfo,
    private val fragment: FragmentRecommendationsMore
) : () -> Unit {
    override fun invoke() {
        // The page is read from the fragment at invocation time, not at construction.
        fragment.vm.getMoreRecommendationsAlbumsByGenre( slug,  fragment.currentPage, info.categoryId)
    }
}
