/*
 * Installs two user apps and one system app in the shadow package manager, opens the Rollback
 * activity and polls until its list shows two rows. The system app must be left out and the user
 * apps sorted by name ignoring case. Tapping a row must start OldVersionsActivity with that app's
 * App object as the "app" extra.
 */
package com.velvavik.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvavik.R;
import com.velvavik.models.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rollback screen lists the user's installed apps by name and opens their old versions. */
@RunWith(RobolectricTestRunner.class)
public class RollbackTest {
    /**
     * Registers a bare PackageInfo with no sourceDir or version code. `system` sets FLAG_SYSTEM
     * and nothing else.
     */
    private static void install(String pkg, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        if (system) info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void listsUserAppsByNameAndOpensTheTappedOnesOldVersions() throws Exception {
        install("org.example.zeta", "Zeta Notes", false);
        install("org.example.alpha", "alpha Maps", false);
        // The system app is here to prove it is filtered out.
        install("org.example.system", "Beta System", true);
        Rollback rollback = Robolectric.buildActivity(Rollback.class).setup().get();
        RecyclerView list = rollback.findViewById(R.id.recyclerview);
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 s, measuring and laying out so two child rows exist.
        while ((list.getAdapter() == null || list.getChildCount() < 2) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
        }
        // Only the two user apps are listed.
        assertEquals(2, list.getAdapter().getItemCount());
        // alpha Maps comes before Zeta Notes, which a case-sensitive order would reverse because
        // 'Z' sorts before 'a'.
        assertEquals("alpha Maps", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name_rollback_item)).getText().toString());
        assertEquals("Zeta Notes", ((TextView) list.getChildAt(1).findViewById(R.id.tv_name_rollback_item)).getText().toString());
        list.getChildAt(1).performClick();
        Intent next = shadowOf(rollback).getNextStartedActivity();
        assertEquals(OldVersionsActivity.class.getName(), next.getComponent().getClassName());
        // The tapped row is the second, so the extra must carry org.example.zeta.
        assertEquals("org.example.zeta", ((App) next.getParcelableExtra("app")).getPackagename());
    }
}
