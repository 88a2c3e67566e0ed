/*
 * Singleton zero-argument callback whose invoke does nothing and simply returns Unit.
 */
package com.garvotix.music.core.ui

internal object ActivityMainShowLikeToDownloadDialogClosure1x1 : () -> Unit { override fun invoke() { /* no-op */ } }
