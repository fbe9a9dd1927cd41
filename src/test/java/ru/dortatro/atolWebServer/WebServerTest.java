package ru.dortatro.atolWebServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCloseGuard;

import ru.dortatro.MyApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInDriverApp.class)
public class WebServerTest {

    private ServiceController<MyService> service;

    @Before
    public void startServer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the driver's bind connects
        // Started by hand with start id 1, then awaited so that no request races the server's
        // bind.
        service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        StandInDriverApp.awaitServer();
    }

    @After
    public void stopServer() {
        // Destroyed after each test so that the next test starts its own service.
        service.destroy();
    }

    @Test
    public void jobRunsTasksInTurnUntilTheFirstError() throws Exception {
        assertEquals("200 {\"uuid\": \"job-1\"}", http("POST", "/requests",
                "{\"uuid\":\"job-1\",\"request\":[{\"type\":\"печать\"},{\"text\":\"чек\"},{\"type\":\"closeShift\"}]}"));
        JSONArray results = awaitResults("job-1");
        assertEquals(3, results.length());
        assertEquals("ready", results.getJSONObject(0).getString("status"));
        assertEquals("печать", results.getJSONObject(0).getJSONObject("result").getString("type"));
        assertEquals("error", results.getJSONObject(1).getString("status"));
        assertTrue(results.getJSONObject(1).getJSONObject("error").getInt("code") > 0);
        assertEquals("interrupted", results.getJSONObject(2).getString("status"));

        // A single task object instead of an array still yields one result.
        http("POST", "/requests", "{\"uuid\":\"job-2\",\"request\":{\"type\":\"openShift\"}}");
        results = awaitResults("job-2");
        assertEquals(1, results.length());
        assertEquals("ready", results.getJSONObject(0).getString("status"));
        for (Throwable open : ShadowCloseGuard.getErrors()) { // each status read closes its cursor
            assertFalse(open.toString(), open.toString().contains("Cursor"));
        }
    }

    @Test
    public void refusesTakenUuidBadJsonAndUnknownUuid() throws Exception {
        String job = "{\"uuid\":\"twice\",\"request\":{\"type\":\"openShift\"}}";
        assertEquals("200 {\"uuid\": \"twice\"}", http("POST", "/requests", job));
        // A reused uuid or an unparsable body gives 400 with an empty body; an unknown uuid or
        // path gives 404.
        assertEquals("400 ", http("POST", "/requests", job));
        assertEquals("400 ", http("POST", "/requests", "not json"));
        assertEquals("404 ", http("GET", "/requests/nobody", null));
        assertEquals("404 ", http("GET", "/other", null));
    }

    @Test
    @Config(application = MyApp.class)
    public void jobEndsAsError997WithoutDriver() throws Exception {
        http("POST", "/requests", "{\"uuid\":\"no-driver\",\"request\":{\"type\":\"openShift\"}}");
        JSONObject result = awaitResults("no-driver").getJSONObject(0);
        assertEquals("error", result.getString("status"));
        assertEquals(997, result.getJSONObject("error").getInt("code"));
    }

    /**
     * Polls up to 100 times, 100 ms apart, about 10 seconds, while any result still says wait.
     * substring(4) drops the "200 " prefix before parsing.
     */
    private static JSONArray awaitResults(String uuid) throws Exception {
        for (int i = 0; i < 100; i++) {
            String answer = http("GET", "/requests/" + uuid, null);
            if (!answer.contains("\"wait\"")) {
                return new JSONObject(answer.substring(4)).getJSONArray("results");
            }
            Thread.sleep(100);
        }
        throw new AssertionError("job " + uuid + " still waits");
    }

    /** The status code, a space and the body. */
    private static String http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:16732" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(UTF_8));
        }
        int code = connection.getResponseCode();
        // The error stream is null when a failure has no body, so an empty 400 comes back as "400
        // ".
        InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream();
        return code + " " + (in == null ? "" : new String(in.readAllBytes(), UTF_8));
    }
}
