package com.velvavik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvavik.models.RespuestaJson;
import com.velvavik.stub.StubServer;

import java.util.HashSet;
import java.util.Set;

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
        JSONArray first = ok(ws.getTop(3, 0)).getJSONArray("data");
        JSONArray second = ok(ws.getTop(3, 3)).getJSONArray("data");
        assertEquals(3, first.length());
        assertEquals(3, second.length());
        Set<Integer> ids = new HashSet<>();
        long last = Long.MAX_VALUE;
        for (JSONArray page : new JSONArray[]{first, second}) {
            for (int i = 0; i < page.length(); i++) {
                long downloads = page.getJSONObject(i).getLong("descargas");
                assertTrue(downloads <= last);
                last = downloads;
                ids.add(page.getJSONObject(i).getInt("id"));
            }
        }
        assertEquals(6, ids.size());
    }

    @Test
    public void programById() throws Exception {
        JSONObject app = ok(ws.getProgram(16786)).getJSONObject("data");
        assertEquals(16786, app.getInt("id"));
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
    public void unreachableServerGivesAnError() {
        Constantes.setUrlDebug("http://127.0.0.1:1");
        RespuestaJson r = ws.getCategories();
        assertTrue(r.getError());
        assertEquals(0, r.getStatusCode());
        assertNull(r.getJson());
    }
}
