/*
 * Mirrors a platform countdown into the shared VmAuth state: each tick marks the timer running and
 * stores the remaining time, and finishing clears the running flag.
 */
package com.garvotix.music.auth.vm

import android.os.CountDownTimer

class VmAuthCreateTimerClosure internal constructor(
    private val auth : VmAuth,
    private val periodMillisec : Long,
    millisInFuture : Long,
    countDownInterval : Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        auth.isTimerRunning.value = true
        auth.timerMillisUntilFinished = millisUntilFinished
        // remaining time in whole seconds
        auth.passwordProgressTime.value = (millisUntilFinished / 1000).toInt()
    }

    override fun onFinish() {
        auth.isTimerRunning.value = false
    }
}
