package com.garvotix.music.core.data

import android.content.Context
import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.util.RemoteConfig
import java.util.Locale

/**
 * Holds nothing but its companion object, so every member is reached as FlavorConstants.X without
 * creating an instance.
 */
class FlavorConstants {

    /**
     * The vals below are initialized top to bottom as one static initializer, so a throw in any
     * one of them makes the whole companion unusable, including functions such as getApiUrl whose
     * own when would have matched. On the JVM the first failure surfaces as
     * ExceptionInInitializerError and later accesses as NoClassDefFoundError.
     */
    companion object {

        // Flavors without an entry fail with NotImplementedError when the class is initialized
        val ALBUMS_ID = when (BuildConfig.COMPANY) {
            // Within every listed flavor the three catalog ids differ from one another; for
            // example, DEVELOP resolves to 34, 35 and 36 across ALBUMS_ID, TRACKS_ID and
            // ARTISTS_ID.
            CompanyName.BEELINE -> 34
            CompanyName.KCELL -> 36
            CompanyName.MEGAFON -> 34
            CompanyName.TCELL -> 33
            CompanyName.DEVELOP -> 34
            CompanyName.ZETMOBILE -> 31
            CompanyName.LIFECELL -> 34
            CompanyName.UCELL -> 34
            CompanyName.MOBIUZ -> 34
            else -> TODO()
        }

        /**
         * Lists the same nine flavors as ALBUMS_ID, so a flavor added there also needs an entry
         * here, or initialization still fails on this val.
         */
        val TRACKS_ID = when (BuildConfig.COMPANY) {
            CompanyName.BEELINE -> 35
            CompanyName.KCELL -> 37
            CompanyName.MEGAFON -> 35
            CompanyName.TCELL -> 34
            CompanyName.DEVELOP -> 35
            CompanyName.ZETMOBILE -> 35
            CompanyName.LIFECELL -> 35
            CompanyName.UCELL -> 35
            CompanyName.MOBIUZ -> 35
            else -> TODO()
        }

        val ARTISTS_ID = when (BuildConfig.COMPANY) {
            CompanyName.BEELINE -> 36
            CompanyName.KCELL -> 38
            CompanyName.MEGAFON -> 36
            CompanyName.TCELL -> 35
            CompanyName.DEVELOP -> 36
            CompanyName.ZETMOBILE -> 34
            CompanyName.LIFECELL -> 36
            CompanyName.UCELL -> 36
            CompanyName.MOBIUZ -> 36
            else -> TODO()
        }

        /**
         * The DEVELOP entry reuses another flavor's page instead of having its own link.
         */
        val promisedPaymentAboutLink = when (BuildConfig.COMPANY) {
            CompanyName.BEELINE -> "https://carrier-one.example/ru/products/services/doveritelniy-platezh.html"
            CompanyName.KCELL -> "https://www.carrier-two.example/ru/product/when-zero"
            CompanyName.MEGAFON -> "https://www.carrier-four.example/uslugi/vozmozhnosti-pri-nule/doveritelnyy-platezh-layt/#feature"
            CompanyName.TCELL -> "https://www.carrier-three.example/services/mobile-payments/temporary-payment.php"
            CompanyName.DEVELOP -> "https://carrier-one.example/ru/products/services/doveritelniy-platezh.html"
            CompanyName.ZETMOBILE -> "https://carrier-six.example/services/post/pomoshch-pri-nule"
            CompanyName.LIFECELL -> "https://www.carrier-five.example/en/mobile/useful-services/offer-170/"
            CompanyName.UCELL -> "https://carrier-seven.example/ru/subscribers/services2/permanent_connection/promised_payment"
            CompanyName.MOBIUZ -> "https://carrier-eight.example/ru/comfortable/ability/9700/"
            else -> TODO()
        }

        /**
         * Kept as plain text with the '*' and '#' characters intact; DEVELOP again repeats another
         * flavor's value.
         */
        val promisedPaymentNumber = when (BuildConfig.COMPANY) {
            CompanyName.BEELINE -> "*141#"
            CompanyName.KCELL -> "*911*1#"
            CompanyName.MEGAFON -> "*160#"
            CompanyName.TCELL -> "*120#"
            CompanyName.DEVELOP -> "*141#"
            CompanyName.ZETMOBILE -> "*550#"
            CompanyName.LIFECELL -> "*117*1#"
            CompanyName.UCELL -> "*911#"
            CompanyName.MOBIUZ -> "*111*32*2500#"
            else -> TODO()
        }

        /**
         * This is the only val with a non-throwing else, so flavors without their own entry, three
         * of the nine listed elsewhere among them, share the fallback URL instead of failing
         * initialization.
         */
        val otherPaymentMethods = when (BuildConfig.COMPANY) {
            CompanyName.BEELINE -> "https://carrier-one.example/ru/topup"
            CompanyName.KCELL -> "https://topup-two.example/ru/topup/index"
            CompanyName.TCELL -> "https://www.carrier-three.example/pay.php"
            CompanyName.DEVELOP -> "https://carrier-one.example/ru/topup"
            CompanyName.LIFECELL -> "https://www.carrier-five.example/en/mobile/useful-services/offer-170/"
            CompanyName.MOBIUZ -> "https://carrier-eight.example/ru/support/payment/"
            else -> "https://google.com"
        }

        /**
         * Read through partnerIdHashMap, which puts this value under the "partner-id" key.
         */
        val partnerIdForApi = when (BuildConfig.COMPANY) {
            CompanyName.BEELINE -> "partner-one.example"
            CompanyName.KCELL -> "music-two.example"
            CompanyName.MEGAFON -> "music-four.example"
            CompanyName.TCELL -> "partner-three.example"
            CompanyName.DEVELOP -> "partner-one.example"
            CompanyName.ZETMOBILE -> "partner-six.example"
            CompanyName.LIFECELL -> "partner-five.example"
            CompanyName.UCELL -> "carrier-seven.example"
            CompanyName.MOBIUZ -> "partner-eight.example"
            else -> TODO()
        }

        val feedbackUrl = when (BuildConfig.COMPANY) {
            CompanyName.BEELINE -> "https://music.carrier-one.example/feedback_form.html"
            CompanyName.KCELL -> "https://music-two.example/feedback_form.html"
            CompanyName.TCELL -> "https://music.carrier-three.example/feedback_form.html"
            CompanyName.MEGAFON -> "https://music-four.example/feedback_form.html"
            CompanyName.DEVELOP -> "https://music.carrier-one.example/feedback_form.html"
            CompanyName.LIFECELL -> "https://music.carrier-five.example/feedback_form.html"
            CompanyName.ZETMOBILE -> "https://music.carrier-six.example/feedback_form.html"
            CompanyName.UCELL -> "https://seven.music-hub.example/feedback_form.html"
            CompanyName.MOBIUZ -> "https://music-eight.example/feedback_form.html"
            else -> TODO()
        }
        /**
         * Two flavors share one branch through a comma-separated condition, so changing that value
         * changes it for both.
         */
        val facebookApplicationId = when (BuildConfig.COMPANY) {
            CompanyName.BEELINE -> "<FACEBOOK_APP_ID_1>"
            CompanyName.KCELL -> "<FACEBOOK_APP_ID_2>"
            CompanyName.MEGAFON -> "<FACEBOOK_APP_ID_3>"
            CompanyName.TCELL -> "<FACEBOOK_APP_ID_4>"
            CompanyName.LIFECELL -> "<FACEBOOK_APP_ID_5>"
            CompanyName.ZETMOBILE -> "<FACEBOOK_APP_ID_6>"
            CompanyName.UCELL -> "<FACEBOOK_APP_ID_7>"
            CompanyName.MOBIUZ, CompanyName.DEVELOP -> "0"
            else -> TODO()
        }

        /**
         * Builds a new mutable HashMap with the single "partner-id" entry on each call, so a
         * caller that adds keys does not affect the map another caller gets.
         */
        fun partnerIdHashMap() = hashMapOf("partner-id" to partnerIdForApi)

        /**
         * Returns three locales: ru and en always come first, then the one language this flavor
         * adds.
         */
        fun supportedLocales(): List<Locale> {
            val supported = mutableListOf(Locale("ru"), Locale("en"))
            when (BuildConfig.COMPANY) {
                // For example, a DEVELOP build matches the second branch and returns [ru, en, uz];
                // a flavor matching no branch throws before anything is returned.
                CompanyName.MEGAFON, CompanyName.TCELL, CompanyName.ZETMOBILE -> supported.add(Locale("tg"))
                CompanyName.BEELINE, CompanyName.UCELL, CompanyName.MOBIUZ, CompanyName.DEVELOP -> supported.add(Locale("uz"))
                CompanyName.KCELL -> supported.add(Locale("kk"))
                CompanyName.LIFECELL -> supported.add(Locale("uk"))
                else -> TODO()
            }
            return supported
        }

        /**
         * Each entry is a two-element array of language code and display name, with the name read
         * through context.getString, so it follows that context's resource configuration. The
         * order here is en, then the flavor language, then ru, which differs from
         * supportedLocales.
         */
        fun availableLanguages(context: Context): List<Array<String>> {
            val languages = mutableListOf<Array<String>>(
                    arrayOf("en", context.getString(R.string.lang_name_en))
            )

            when (BuildConfig.COMPANY) {
                CompanyName.MEGAFON, CompanyName.TCELL, CompanyName.ZETMOBILE -> languages.add(
                        arrayOf("tg", context.getString(R.string.lang_name_tg))
                )
                CompanyName.BEELINE, CompanyName.UCELL, CompanyName.MOBIUZ, CompanyName.DEVELOP -> languages.add(
                        arrayOf("uz", context.getString(R.string.lang_name_uz))
                )
                CompanyName.KCELL -> languages.add(
                        arrayOf("kk", context.getString(R.string.lang_name_kk))
                )
                CompanyName.LIFECELL -> languages.add(
                        arrayOf("uk", context.getString(R.string.lang_name_uk))
                )
                else -> TODO()
            }

            // Added after the when, so ru always closes the list; a KCELL build, for instance,
            // yields en, kk, ru.
            languages.add(
                    arrayOf("ru", context.getString(R.string.lang_name_ru))
            )
            return languages
        }

        // A non-blank remote config value overrides the flavor default
        fun getApiUrl(): String {
            // Blank means empty or whitespace only. RemoteConfig.API_URL is read on every call, so
            // whatever value it holds at call time wins over the table below.
            return if (RemoteConfig.API_URL.isNotBlank()) {
                RemoteConfig.API_URL
            } else {
                // Flavors listed here but absent from the companion's vals still reach this branch
                // only if companion initialization has succeeded first.
                when (BuildConfig.COMPANY) {
                    CompanyName.BEELINE -> "https://rest.music.carrier-one.example/"
                    CompanyName.DEVELOP -> "https://api.demo.vendor-music.example/"
                    CompanyName.KCELL -> "https://api.music-two.example/"
                    CompanyName.MEGAFON -> "https://api.music-four.example/"
                    CompanyName.TCELL -> "https://api.music.carrier-three.example/"
                    CompanyName.ZETMOBILE -> "https://api.music.carrier-six.example/"
                    CompanyName.LIFECELL -> "https://api.music.carrier-five.example/"
                    CompanyName.UCELL, CompanyName.MOBIUZ -> "https://apigw.vendor-music.example/"
                    CompanyName.MOBICOM -> "https://api.music-two.example/"
                    else -> TODO()
                }
            }
        }

        fun getStaticCdnUrl(): String {
            // A subject-less when is tested in order, so the remote value always takes precedence.
            // Flavors with no branch of their own, such as DEVELOP, fall through to the default
            // host instead of throwing.
            return when {
                RemoteConfig.STATIC_CDN_URL.isNotBlank() -> RemoteConfig.STATIC_CDN_URL
                BuildConfig.COMPANY == CompanyName.BEELINE -> "https://static.music.carrier-one.example/"
                BuildConfig.COMPANY == CompanyName.LIFECELL -> "https://static.music.carrier-five.example/"
                BuildConfig.COMPANY == CompanyName.KCELL -> "https://static-cdn2.vendor-dev.example/"
                BuildConfig.COMPANY == CompanyName.TCELL -> "https://static.music.carrier-three.example/"
                BuildConfig.COMPANY == CompanyName.ZETMOBILE -> "https://static.music.carrier-six.example/"
                BuildConfig.COMPANY == CompanyName.MEGAFON -> "https://static.music-four.example/"

                else -> "https://static-cdn.vendor-dev.example/"
            }
        }

        /**
         * Picks one key per flavor; several flavors share one branch through a comma-separated
         * condition, and any flavor outside these branches throws.
         */
        fun yandexApiKey(): String {
            return when (BuildConfig.COMPANY) {
                CompanyName.BEELINE -> "<YANDEX_API_KEY_2>"
                CompanyName.DEVELOP, CompanyName.MOBICOM -> "<YANDEX_API_KEY_1>"
                CompanyName.KCELL -> "<YANDEX_API_KEY_3>"
                CompanyName.MEGAFON -> "<YANDEX_API_KEY_4>"
                CompanyName.TCELL -> "<YANDEX_API_KEY_5>"
                CompanyName.ZETMOBILE -> "<YANDEX_API_KEY_6>"
                CompanyName.LIFECELL -> "<YANDEX_API_KEY_7>"
                CompanyName.UCELL -> "<YANDEX_API_KEY_8>"
                CompanyName.MOBIUZ -> "<YANDEX_API_KEY_9>"
                else -> TODO()
            }
        }

        /**
         * Returns the same value for the first branch and for ZETMOBILE, so one key serves four
         * flavors.
         */
        fun userXApiKey(): String {
            return when (BuildConfig.COMPANY) {
                CompanyName.BEELINE, CompanyName.DEVELOP, CompanyName.MOBICOM -> "<USER_X_API_KEY_1>"
                CompanyName.KCELL -> "<USER_X_API_KEY_2>"
                CompanyName.MEGAFON -> "<USER_X_API_KEY_3>"
                CompanyName.TCELL -> "<USER_X_API_KEY_4>"
                CompanyName.ZETMOBILE -> "<USER_X_API_KEY_1>"
                CompanyName.LIFECELL, CompanyName.UCELL, CompanyName.MOBIUZ -> ""
                else -> TODO()
            }
        }

        /**
         * DEVELOP maps to the same site as another flavor, and only flavors outside these branches
         * throw.
         */
        fun webSite(): String {
            return when (BuildConfig.COMPANY) {
                CompanyName.BEELINE -> "https://music.carrier-one.example"
                CompanyName.DEVELOP -> "https://music.carrier-one.example"
                CompanyName.KCELL -> "https://music-two.example"
                CompanyName.MEGAFON -> "https://music-four.example"
                CompanyName.TCELL -> "https://music.carrier-three.example"
                CompanyName.MOBICOM -> "https://music-ten.example"
                CompanyName.ZETMOBILE -> "https://music.carrier-six.example"
                CompanyName.LIFECELL -> "https://music.carrier-five.example"
                CompanyName.UCELL -> "https://music.carrier-seven.example"
                CompanyName.MOBIUZ -> "https://music-eight.example"
                else -> TODO()
            }
        }

        fun operatorWebsite(): String {
            return when (BuildConfig.COMPANY) {
                CompanyName.KCELL -> "https://topup-two.example"
                else -> webSite()
            }
        }
    }
}
