package com.evlanix.pmapps.util

import android.content.Context
import android.content.res.Configuration
import com.evlanix.pmapps.other.AppConstants
import java.util.Locale

/**
 * The app's language: saved in the app's preference file under DEFAULT_LOCALE (a key logout keeps)
 * and applied to each activity's base context. Until one is chosen, the device's language is used
 * when the app supports it, else English.
 */
object LocaleUtil {

    private const val DEFAULT_LOCALE = "DEFAULT_LOCALE"

    private val supportedLanguages = listOf(
        AppConstants.SPANISH_ES, AppConstants.ENGLISH_EN, AppConstants.FRENCH_FR,
        AppConstants.GERMAN_DE, AppConstants.PORTUGUESE_PT
    )

    fun onAttach(context: Context): Context {
        return updateResources(context, getLanguage(context))
    }

    fun getLanguage(context: Context): String {
        val deviceLanguage = Locale.getDefault().language
        val defaultLanguage =
            if (deviceLanguage in supportedLanguages) deviceLanguage else AppConstants.ENGLISH_EN
        // A stored choice always wins; the device language decides only while none is stored, and
        // one outside supportedLanguages falls back to ENGLISH_EN.
        return preferences(context).getString(DEFAULT_LOCALE, null) ?: defaultLanguage
    }

    fun setLocale(context: Context, language: String): Context {
        // apply is asynchronous, but the next read of the same file already returns the new
        // language.
        preferences(context).edit().putString(DEFAULT_LOCALE, language).apply()
        return updateResources(context, language)
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences(PreferenceUtil(context).PREFERENCE_ID, Context.MODE_PRIVATE)

    private fun updateResources(context: Context, language: String): Context {
        val locale = Locale(language)
        // Also changes the JVM-wide default, so afterwards getLanguage's device check sees the
        // applied language, not the device's.
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        // Returns a new context; the caller must use it, since the one passed in keeps its old
        // configuration.
        return context.createConfigurationContext(configuration)
    }
}
