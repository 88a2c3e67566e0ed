/*
 * Enumerates company names; NONE is declared first, so its ordinal is zero.
 */
package com.garvotix.music.core.data

enum class CompanyName {
    NONE,
    KCELL,
    BEELINE,
    TCELL,
    DEVELOP,
    MOBICOM,
    ZETMOBILE,
    MEGAFON,
    LIFECELL,
    UCELL,
    MOBIUZ
}
