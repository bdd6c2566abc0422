/*
 * Opens OldVersionsActivity with an AppInfo extra for package org.example.photoframelab against a
 * StubServer. It polls until the list shows four rows, re-laying it out on each pass, then checks
 * three version rows newest first followed by a load-more row on page 1. Once data is shown the
 * loading view must be gone.
 */
package com.velvavik.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvavik.R;
import com.velvavik.models.AppInfo;
import com.velvavik.stub.StubServer;
import com.velvavik.util.Constantes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The old versions screen opened from an app's detail, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class OldVersionsActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0, "stubs/server/data.json");
        Constantes.setUrlDebug(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        Constantes.setUrlDebug("");
    }

    @Test
    public void listsTheOldVersionsNewestFirstThenThePager() throws Exception {
        AppInfo appInfo = new AppInfo();
        appInfo.setIdPrograma(846570);
        appInfo.setNombre("Photo Frame Lab");
        appInfo.setPackagename("org.example.photoframelab");
        // The activity reads the app from the "appInfo" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OldVersionsActivity.class).putExtra("appInfo", appInfo);
        OldVersionsActivity activity = Robolectric.buildActivity(OldVersionsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_old_versions);
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 s. Without the measure and layout the list would have no
        // children to count.
        while ((list.getAdapter() == null || list.getChildCount() < 4) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
        }
        // Four items: three versions plus the pager row.
        assertEquals(4, list.getAdapter().getItemCount());
        // Newest first by version: 2.2.2, then 1.1.2, then 1.0.2.
        String[] versions = {"2.2.2", "1.1.2", "1.0.2"};
        for (int i = 0; i < versions.length; i++) {
            TextView version = list.getChildAt(i).findViewById(R.id.tv_version_old_version_item);
            assertEquals(versions[i], version.getText().toString());
        }
        // The pager row sits last, at position 3, and shows the current page.
        assertEquals("1", ((TextView) list.getChildAt(3).findViewById(R.id.tv_current_page_load_more)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_loading_old_version).getVisibility());
    }
}
