package com.garvotix.music.core.data.legacy.entity

import com.garvotix.music.BuildConfig
import com.garvotix.music.core.data.CompanyName
import java.io.Serializable

/**
 * Holds one subscription offer: its subtype text, price, amount and period in days. The is* flags
 * compare subtype with SubPriceType's string values, such as "month" for MONTHLY.
 */
data class SubPrice(
    val subtype: String,
    val price: Float,
    val amount: Float,
    val forDays: Int,
) : Serializable {
    // LIFECELL always uses amount; other companies prefer a positive price.
    fun amount(): Float = when (BuildConfig.COMPANY) {
        CompanyName.LIFECELL -> amount
        else -> if (price > 0) price else amount
    }

    val isMonthly: Boolean
        get() = subtype == SubPriceType.MONTHLY.toString()

    val isDaily: Boolean
        get() = subtype == SubPriceType.DAILY.toString()

    val isAddOn: Boolean
        get() = subtype == SubPriceType.ADDON.toString()
}
