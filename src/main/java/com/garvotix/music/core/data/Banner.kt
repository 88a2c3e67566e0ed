package com.garvotix.music.core.data

import androidx.annotation.DrawableRes

/**
 * Баннер в карусели каталога: статический (картинка из ресурсов) или динамический (обложка и ссылка из Remote Config)
 */
data class Banner(
    val type: Type,
    val cover: String?,
    val link: String?,
    @DrawableRes val imageRes: Int?
) {

    enum class Type {
        STATIC,
        DYNAMIC
    }

}
