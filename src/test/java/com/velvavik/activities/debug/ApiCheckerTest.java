/*
 * Runs the debug ApiChecker's top check against a StubServer and reads what it prints in its
 * console. The server's address is typed into the URL field before the button is pressed, and
 * tearDown clears the debug URL held in Constantes.
 */
package com.velvavik.activities.debug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.velvavik.R;
import com.velvavik.stub.StubServer;
import com.velvavik.util.Constantes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The API checker's top check, run from its button against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ApiCheckerTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0, "stubs/server/data.json");
    }

    @After
    public void tearDown() {
        server.stop();
        Constantes.setUrlDebug("");
    }

    @Test
    public void topCheckPrintsTheFieldReportOfEachAppInTheConsole() throws Exception {
        ApiChecker checker = Robolectric.buildActivity(ApiChecker.class).setup().get();
        ((EditText) checker.findViewById(R.id.et_url_api)).setText(server.url());
        checker.findViewById(R.id.bt_top).performClick();
        TextView console = checker.findViewById(R.id.console_detalles_tv);
        long deadline = System.currentTimeMillis() + 10000;
        // Idles the main looper every 50 ms until block 2 appears or ten seconds pass. The
        // assertions then expect blocks 0 through 2 and no block 3, so the server's top list must
        // give exactly three apps.
        while (!console.getText().toString().contains("------2------") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String text = console.getText().toString();
        assertTrue(text, text.contains("Fields check result:"));
        assertTrue(text, text.contains("------0------"));
        assertTrue(text, text.contains("------2------"));
        assertFalse(text, text.contains("------3------"));
    }
}
