package com.garvotix.music.core.player

// Applies the given color to the player notification and colorizes it
internal class NotificationControllerCreatePlayerNotificationClosure2x2(
    private val owner: NotificationControllerCreatePlayerNotificationClosure2
) : Function1<Int, Unit> {
    /**
     * Colors the shared builder, so every later notification keeps this color.
     */
    override fun invoke(color: Int) {
        owner.controller.notificationBuilder.setColor(color)
        owner.controller.notificationBuilder.setColorized(true)
    }
}
