/*
 * Loads translated UI strings for the user's chosen language from Firestore and hands them to
 * Restring as runtime overrides. applyLocale must run first: it picks the locale, sets it on
 * Restring and starts the asynchronous download. When the download succeeds, each remote string is
 * checked against the bundled string resource of the same name. It is kept only if that resource
 * exists, both texts are non-empty and their format placeholders agree. Placeholder mismatches are
 * recorded to Crashlytics instead of being applied.
 */
package com.garvotix.music.core.util

import android.content.Context
import com.garvotix.music.core.data.FlavorConstants
import com.garvotix.music.core.data.legacy.Prefs
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import dev.b3nedikt.restring.Restring
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import java.util.Locale

object RestringHelper : KoinComponent {

    private val prefs: Prefs by inject()

    private val context: Context by inject()

    fun applyLocale() {
        // Prefs may hold "kz"; the matching locale language code is "kk"
        val language = if (prefs.language == "kz") "kk" else prefs.language

        // If no supported locale has this language, neither Restring nor Firestore is touched.
        val supportedLocale = FlavorConstants.supportedLocales().firstOrNull { it.language == language }
        supportedLocale?.let {
            Restring.setLocale(it)
            getDataFromFirestore(it)
        }
    }

    private fun getDataFromFirestore(locale: Locale) {
        // Reads the document named by the language code, for example "kk", in the "android"
        // collection. Only success is handled, so a failed read leaves the current strings
        // unchanged.
        Firebase.firestore
            .collection("android")
            .document(locale.language)
            .get()
            .addOnSuccessListener { result ->
                if (result != null && result.data != null) {
                    val data = result.data as Map<String?, CharSequence?>

                    val stringMap = mutableMapOf<String, CharSequence>()
                    for ((firebaseKey, firebaseString) in data) {
                        val key = firebaseKey ?: ""
                        val stringCharSequence = firebaseString ?: ""
                        var localString = ""

                        // getIdentifier returns 0 when no string resource has this name. Such keys
                        // are skipped, so remote data can only replace strings the app already
                        // bundles.
                        val localStringResources = context.resources.getIdentifier(key, "string", context.packageName)
                        if (localStringResources > 0)
                            localString = context.getString(localStringResources)

                        if (localString.isNotEmpty() && stringCharSequence.isNotEmpty()) {
                            if (arePlaceholdersMatch(localString, stringCharSequence.toString()))
                                // Turns a literal backslash followed by "n" in the stored text
                                // into a real line break.
                                if (stringCharSequence.contains("\\n"))
                                    stringMap[key] = stringCharSequence.toString().replace("\\n", "\n")
                                else
                                    stringMap[key] = stringCharSequence
                            else
                                FirebaseCrashlytics.getInstance().recordException(Exception("RestringHelper: Placeholders don't match for key: $key, localString: $localString, firebaseString: $stringCharSequence"))
                        }
                    }

                    Restring.putStrings(locale, stringMap)
                }
            }
    }

    /**
     * Compare placeholders of localString and firebaseString according to a pattern
     *
     * localString: "I have %1 %s and %2$d"
     * firebaseString: "Из-за моих неудобных %2$d" %s и %1"
     *
     * match
     */
    internal fun arePlaceholdersMatch(localString: String, firebaseString: String): Boolean {
        // if neither of these strings contains "%" symbol, we don't need to check for placeholders
        if (!localString.contains('%') && !firebaseString.contains('%'))
            // With no '%' in either string there are no placeholders to compare.
            return true

        val localStringPlaceholdersList = getPlaceholdersList(localString.toCharArray())
        val firebaseStringPlaceholdersList = getPlaceholdersList(firebaseString.toCharArray())

        // The lists are compared in order, so "%d %s" against "%s %d" does not match. Positional
        // forms such as "%1$s" add nothing to either list.
        return localStringPlaceholdersList == firebaseStringPlaceholdersList
    }

    private fun getPlaceholdersList(charsArray: CharArray): List<String> {
        var placeholdersList: MutableList<String> = mutableListOf()

        try {
            for (i in charsArray.indices) {
                // For example, "%.2f of %d" yields ["%f", "%d"], and the first character of "%%"
                // is skipped.
                if (charsArray[i] == '%' && i+1 < charsArray.size && charsArray[i+1] != '%')
                    when (charsArray[i+1]) {
                        'd' -> placeholdersList.add("%d")
                        's' -> placeholdersList.add("%s")
                        'f' -> placeholdersList.add("%f")
                        else -> {
                            // Treats a single-digit precision such as "%.2f" as "%f".
                            if (i+3 < charsArray.size && charsArray[i+1] == '.' && charsArray[i+3] == 'f')
                                placeholdersList.add("%f")
                        }
                    }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        return placeholdersList
    }

}
