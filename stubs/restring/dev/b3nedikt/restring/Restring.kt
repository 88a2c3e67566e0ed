// Stands in for Restring (dev.b3nedikt.restring:restring), which the registry does not serve:
// strings put at run time, kept per locale, served by the Resources of a wrapped context.
package dev.b3nedikt.restring

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import java.util.Locale

object Restring {

    private val strings = mutableMapOf<Locale, MutableMap<String, CharSequence>>()

    /** The locale whose strings the wrapped resources give. */
    @Volatile
    var locale: Locale = Locale.getDefault()
        private set

    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    fun setLocale(locale: Locale) {
        this.locale = locale
    }

    fun putStrings(locale: Locale, strings: Map<String, CharSequence>) {
        synchronized(this.strings) {
            this.strings.getOrPut(locale) { mutableMapOf() }.putAll(strings)
        }
    }

    fun wrapContext(base: Context): Context = RestringContext(base)

    /** The put string for [key] in the current locale (or one of the same language), if any. */
    internal fun getString(key: String): CharSequence? = synchronized(strings) {
        val current = locale
        strings[current]?.get(key)
            ?: strings.entries.firstOrNull { it.key.language == current.language }?.value?.get(key)
    }

    private class RestringContext(base: Context) : ContextWrapper(base) {
        private val restringResources by lazy { RestringResources(base.resources) }
        override fun getResources(): Resources = restringResources
    }

    @Suppress("DEPRECATION")
    private class RestringResources(private val base: Resources) :
        Resources(base.assets, base.displayMetrics, base.configuration) {

        init {
            // inflate drawables and views with the base's class loader, not the system's
            val loader = Resources::class.java.getDeclaredField("mClassLoader").apply { isAccessible = true }
            loader.set(this, loader.get(base))
        }

        private fun put(id: Int): CharSequence? = try {
            if (getResourceTypeName(id) == "string") Restring.getString(getResourceEntryName(id)) else null
        } catch (e: NotFoundException) {
            null
        }

        override fun getText(id: Int): CharSequence = put(id) ?: super.getText(id)

        override fun getText(id: Int, def: CharSequence?): CharSequence? = put(id) ?: super.getText(id, def)

        override fun getString(id: Int): String = getText(id).toString()
    }
}
