/*
 * When shuffle is on, it restarts the shuffle order at the player's current window, stores that
 * start in Prefs and CustomShuffleOrder, and refreshes the current list once the new order is
 * applied; otherwise it only refreshes the list.
 */
package com.garvotix.music.core.player

import android.os.Handler

internal class PlayerControllerClosure3(private val controller: PlayerController) : () -> Unit {
    override fun invoke() {
        if (controller.prefs.isShuffle) {
            controller.prefs.playerShuffleFirstTrackNumber = controller.player.currentWindowIndex
            CustomShuffleOrder.setFirstTrackNumber(controller.prefs.playerShuffleFirstTrackNumber)
            controller.mediaSource.setShuffleOrder(
                    controller.createShuffleOrder(true),
                    Handler(),
                    Runnable { controller.orderController.updateCurrentList() }
            )
        } else controller.orderController.updateCurrentList()
    }
}
