/*
 * Binds a mutable property reference to one ActivityAuth's dialogRenewal; get and set go straight
 * to that activity's field.
 */
package com.garvotix.music.auth.ui

import android.app.AlertDialog
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ActivityAuthOnBackPressedClosure(activity: ActivityAuth) : MutablePropertyReference0Impl(activity, ActivityAuth::class.java, "dialogRenewal", "getDialogRenewal()Landroid/app/AlertDialog;", 0) {
    override fun get(): Any? = (receiver as ActivityAuth).dialogRenewal

    override fun set(value: Any?) {
        (receiver as ActivityAuth).dialogRenewal = value as AlertDialog
    }
}
