/*
 * Checks application-wide static state of UptodownApp, which @Config makes the test application,
 * so its onCreate has already run when each test starts. It covers the loaded fonts, the
 * installed-package lookup, and the stored dark mode applied at start-up. It also covers the
 * foreground state driven by resume and pause calls, and the guard against repeated taps, which is
 * timed with ShadowSystemClock.
 */
package com.velvavik

import androidx.appcompat.app.AppCompatDelegate
import com.velvavik.activities.preferences.SettingsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import android.graphics.Typeface
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = UptodownApp::class)
class UptodownAppTest {
    private val app = RuntimeEnvironment.getApplication() as UptodownApp

    @Test
    fun startLoadsTheFontsAndKnowsInstalledApps() {
        assertNotNull(UptodownApp.tfRobotoLight)
        assertNotSame(Typeface.DEFAULT, UptodownApp.tfRobotoBold)
        assertTrue(UptodownApp.isAppInstalled(app.packageName))
        assertFalse(UptodownApp.isAppInstalled("com.not.installed"))
        // the dark mode chosen before applies at the start
        SettingsPreferences.setDarkMode(app, "yes")
        // onCreate runs again so the preference stored just above is read and applied.
        app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Night mode is process-wide, so it is put back to follow the system and cannot leak into
        // other tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun foregroundWhileAScreenIsResumed() {
        assertFalse(UptodownApp.isForeground())
        // Two resumes and one pause still count as foreground, so the state is counted and not a
        // single flag. Only the second pause brings it back to background.
        app.onActivityResumed()
        app.onActivityResumed()
        app.onActivityPaused()
        assertTrue(UptodownApp.isForeground())
        app.onActivityPaused()
        assertFalse(UptodownApp.isForeground())
    }

    @Test
    fun aSecondTapWithinHalfASecondIsDropped() {
        // The clock moves on a second first so the opening tap lands outside any half-second
        // window. The next tap comes 300 ms later and is dropped. The one after comes 500 ms after
        // that, 800 ms after the accepted tap, and is accepted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        assertTrue(UptodownApp.preventClicksRepeated())
        ShadowSystemClock.advanceBy(Duration.ofMillis(300))
        assertFalse(UptodownApp.preventClicksRepeated())
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        assertTrue(UptodownApp.preventClicksRepeated())
    }
}
