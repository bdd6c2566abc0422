/*
 * Checks SettingsPreferences under Robolectric: the values a fresh install reads before anything
 * is written, and that values written through the setters can be read back through a second
 * context for the same package. Robolectric resets application state between tests, so the
 * defaults test does not depend on the order the tests run in.
 */
package com.velvavik.activities.preferences

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsPreferencesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** MainActivity shows the tutorial and the GDPR slide until these are answered. */
    @Test
    fun freshInstallShowsTutorialAsksGdprAndSpeaksTheDeviceLanguage() {
        assertFalse(SettingsPreferences.getTutorialDone(ctx))
        // A fresh install counts as inside the EEA with the GDPR question still unasked, so the
        // question is pending rather than skipped.
        assertTrue(SettingsPreferences.isInEea(ctx) && !SettingsPreferences.isGdprRequested(ctx))
        assertFalse(SettingsPreferences.isInEeaChecked(ctx))
        // With no language stored, the language falls back to the language of the default locale.
        assertEquals(Locale.getDefault().language, SettingsPreferences.getLanguage(ctx))
        assertFalse(SettingsPreferences.isTrackingAllowed(ctx))
    }

    /** The EEA lookup's answer and the tutorial's end are what later starts read. */
    @Test
    fun answersStayForLaterStarts() {
        SettingsPreferences.setInEea(ctx, false)
        SettingsPreferences.setInEeaChecked(ctx, true)
        SettingsPreferences.setTutorialDone(ctx, true)
        SettingsPreferences.setGdprRequested(ctx, true)
        SettingsPreferences.setTrackingAllowed(ctx, true)

        // A second context for the same package stands for a later start, so the values must come
        // from the package's stored preferences and not from the first context object.
        val again = ctx.createPackageContext(ctx.packageName, 0)
        assertFalse(SettingsPreferences.isInEea(again))
        assertTrue(SettingsPreferences.isInEeaChecked(again))
        assertTrue(SettingsPreferences.getTutorialDone(again))
        assertTrue(SettingsPreferences.isGdprRequested(again))
        assertTrue(SettingsPreferences.isTrackingAllowed(again))
    }
}
