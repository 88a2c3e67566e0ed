/*
 * Stateless shared callback object; calling it has no effect and returns Unit.
 */
package com.garvotix.music.core.ui

internal object ActivityMainShowLikeToDownloadDialogClosure2x1 : () -> Unit { override fun invoke() { /* no-op */ } }
