/*
 * Deferred call asking the fragment's view model for more recommendations filtered by the show
 * case's category id.
 */
package com.garvotix.music.recommendations.ui

internal class FragmentRecommendationsMoreGetMorePopularByGenreInlinedLetLambda1(
    private val slug: String,
    private val info: FragmentRecommendationsMore.ShowCaseInfo,
    private val fragment: FragmentRecommendationsMore
) : () -> Unit {
    override fun invoke() {
        // currentPage is read on each invocation.
        fragment.vm.getMoreRecommendationsByGenre( slug,  fragment.currentPage, info.categoryId)
    }
}
