package com.garvotix.music.core.data.legacy.entity

import java.io.Serializable

/**
 *
 * @status
 * 0 - no subscription
 * 1 - active subscription
 * 2 - suspend subscription - no money
 * 3 - stopped subscription
 *
 * @type
 * 0 - no subscription
 * 1 - trial
 * 2 - standard
 * 3 - premium
 * 4 - bundle
 * 5 - addon
 * */
data class SubStatus(
    val type: Int,
    val status: Int,
    val trial: Int,
    val periodType: String,
    val changesAvailable: Array<String>,
    val prices: Array<SubPrice>,
    val isNewUser: Boolean = false,
) : Serializable
