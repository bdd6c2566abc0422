/*
 * Builds a context whose resources use a chosen locale. wrap edits the base context's
 * configuration, derives a new context from it where the platform allows, and returns that context
 * inside this wrapper.
 */
package com.velvavik.util

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * Wraps a context whose configuration uses the given locale.
 */
class ContextWrapper(base: Context?) : android.content.ContextWrapper(base) {

    companion object {
        fun wrap(newBase: Context, locale: Locale?): ContextWrapper {

            var context = newBase
            val res = context.resources
            val configuration: Configuration = res.configuration

            // From API 24 the locale is also set as a locale list, and that list becomes the
            // process-wide default through LocaleList.setDefault.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(locale)

                val localeList = LocaleList(locale)
                LocaleList.setDefault(localeList)
                configuration.setLocales(localeList)

                context = context.createConfigurationContext(configuration)

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale)

                context = context.createConfigurationContext(configuration)
            }

            // Below API 17 neither branch runs, so the base context is wrapped with its locale
            // unchanged.
            return ContextWrapper(context)
        }
    }
}
