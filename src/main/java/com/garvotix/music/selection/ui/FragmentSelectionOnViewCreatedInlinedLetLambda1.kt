/*
 * When invoked, tells the fragment's view model to load data for the selection id captured at
 * construction.
 */
package com.garvotix.music.selection.ui

internal class FragmentSelectionOnViewCreatedInlinedLetLambda1(
    private val selectionId: Int,
    private val selection: FragmentSelection
) : () -> Unit {

    override fun invoke(): Unit {
        selection.vm.loadData(selectionId)
    }
}
