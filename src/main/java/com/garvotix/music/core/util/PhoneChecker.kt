package com.garvotix.music.core.util

import com.garvotix.music.BuildConfig
import com.garvotix.music.core.data.CompanyName

/** The phone number format of the flavor's country: the mask (X for a digit) and the number of digits. */
object PhoneChecker {

    /** The country code, without the plus. */
    val countryCode: String
        get() = when (BuildConfig.COMPANY) {
            CompanyName.KCELL, CompanyName.DEVELOP -> "7"
            CompanyName.BEELINE, CompanyName.UCELL, CompanyName.MOBIUZ -> "998"
            CompanyName.TCELL, CompanyName.MEGAFON, CompanyName.ZETMOBILE -> "992"
            CompanyName.MOBICOM -> "976"
            CompanyName.LIFECELL -> "380"
            else -> "7"
        }

    /** The digits of a full number, the country code included. */
    val digitsCount: Int
        get() = getMask().count { it == 'X' }

    fun getMask(): String = when (countryCode) {
        "7" -> "+7 (XXX) XXX-XX-XX"
        "976" -> "+976 XXXX-XXXX"
        "380" -> "+380 (XX) XXX-XX-XX"
        else -> "+$countryCode (XX) XXX-XX-XX"
    }.replaceFirst(countryCode, "X".repeat(countryCode.length))

    /** The digits of the input, with the country code put in front when it is missing. */
    fun normalize(input: String): String {
        val digits = input.filter { it.isDigit() }
        return if (digits.length == digitsCount - countryCode.length) countryCode + digits else digits
    }

    fun isValid(input: String): Boolean = normalize(input).length == digitsCount
}
