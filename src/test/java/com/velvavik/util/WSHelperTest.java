package com.velvavik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvavik.activities.preferences.SettingsPreferences;
import com.velvavik.models.RespuestaJson;
import com.velvavik.models.Review;
import com.velvavik.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WSHelper against the stub server started in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public class WSHelperTest {
    private static StubServer server;
    private WSHelper ws;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0, "stubs/server/data.json");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        Constantes.setUrlDebug(server.url());
        ws = new WSHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Constantes.setUrlDebug("");
    }

    private static JSONObject ok(RespuestaJson r) throws Exception {
        assertFalse(r.getError());
        JSONObject json = new JSONObject(r.getJson());
        assertEquals(1, json.getInt("success"));
        return json;
    }

    @Test
    public void topIsPagedByLimitAndOffsetInDownloadOrder() throws Exception {
        JSONArray all = ok(ws.getTop(6, 0)).getJSONArray("data");
        JSONArray first = ok(ws.getTop(3, 0)).getJSONArray("data");
        JSONArray second = ok(ws.getTop(3, 3)).getJSONArray("data");
        assertEquals(6, all.length());
        for (int i = 0; i < 6; i++) {
            JSONArray page = i < 3 ? first : second;
            assertEquals(all.getJSONObject(i).getInt("id_programa"), page.getJSONObject(i % 3).getInt("id_programa"));
        }
        long downloads0 = ok(ws.getProgram(all.getJSONObject(0).getInt("id_programa"))).getJSONObject("data").getLong("descargas");
        long downloads1 = ok(ws.getProgram(all.getJSONObject(1).getInt("id_programa"))).getJSONObject("data").getLong("descargas");
        assertTrue(downloads0 >= downloads1);
        assertEquals(6, ws.parseResponseApps(ws.getTop(6, 0)).size());
    }

    @Test
    public void programById() throws Exception {
        JSONObject app = ok(ws.getProgram(16786)).getJSONObject("data");
        assertEquals(16786, app.getInt("id_programa"));
        assertEquals("Chat Relay", app.getString("nombre"));
        assertEquals(404, ws.getProgram(1).getStatusCode());
    }

    @Test
    public void searchFindsByName() throws Exception {
        JSONArray results = ok(ws.search("clash", 10, 0)).getJSONObject("data").getJSONArray("results");
        assertEquals(2, results.length());
        for (int i = 0; i < results.length(); i++) {
            assertTrue(results.getJSONObject(i).getString("nombre").startsWith("Clash"));
        }
    }

    @Test
    public void loginGivesAChecksumForATokenAndRefusesAWrongPassword() throws Exception {
        JSONObject udata = ok(ws.login("marta", "secret-m")).getJSONObject("data").getJSONObject("udata");
        assertEquals("502", udata.getString("id"));
        JSONObject token = ok(ws.exchangeChecksum("502", udata.getString("checksum"))).getJSONObject("data");
        assertFalse(token.getString("utoken").isEmpty());

        RespuestaJson wrong = ws.login("marta", "wrong");
        assertTrue(wrong.getError());
        assertEquals(401, wrong.getStatusCode());
        assertEquals(0, new JSONObject(wrong.getJson()).getInt("success"));
    }

    @Test
    public void reviewIsPostedWithTheUserTokenOnly() throws Exception {
        Review review = new Review();
        review.setText("Does the job");
        review.setRating(4);
        assertEquals(401, ws.postReview(723451, "2.2.1", review).getStatusCode());

        JSONObject udata = ok(ws.login("leo", "secret-l")).getJSONObject("data").getJSONObject("udata");
        String utoken = ok(ws.exchangeChecksum("503", udata.getString("checksum"))).getJSONObject("data").getString("utoken");
        SettingsPreferences.setUtoken(RuntimeEnvironment.getApplication(), utoken);
        ok(ws.postReview(723451, "2.2.1", review));
        JSONObject newest = ok(ws.getReviews(723451, 1, 0)).getJSONArray("data").getJSONObject(0);
        assertEquals("Does the job", newest.getString("text"));
        assertEquals("leo", newest.getString("nombre_usuario"));
    }

    @Test
    public void unreachableServerGivesAnError() {
        Constantes.setUrlDebug("http://127.0.0.1:1");
        RespuestaJson r = ws.getCategories();
        assertTrue(r.getError());
        assertEquals(0, r.getStatusCode());
        assertNull(r.getJson());
    }
}
