/*
 * Exercises WebFetcher against a local LoopbackApi that answers /echo with a JSON line and a
 * session cookie. It covers posting and fetching, failure once the server is stopped, the static
 * JSON helpers, readStream and the network check. Each test gets its own server from setUp, and
 * tearDown stops it.
 */
package com.syvolia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.syvolia.activity.LoopbackApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class WebFetcherTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private LoopbackApi api;

    @Before
    public void setUp() throws Exception {
        api = new LoopbackApi();
        // The answer body ends in a newline that the reads below expect to be dropped, and the
        // second argument is expected back as the saved cookie.
        api.answer("/echo", "session=abc", "{\"ok\":true}\n");
    }

    @After
    public void tearDown() {
        api.server.stop(0);
    }

    @Test
    public void postSendsTheParametersAndSavesTheCookie() {
        HashMap<String, String> params = new HashMap<>();
        params.put("host", "localhost");

        assertEquals("{\"ok\":true}", new WebFetcher(context, "agent").post(api.url() + "echo", params));
        // Every parameter is written as &name=value, so the body starts with an ampersand.
        assertEquals("&host=localhost", api.lastBody);

        params.put("host", "a b&c=d台");
        new WebFetcher(context).post(api.url() + "echo", params);
        // Values are URL-encoded as UTF-8: space becomes +, & becomes %26, = becomes %3D and 台
        // becomes its three bytes %E5%8F%B0.
        assertEquals("&host=a+b%26c%3Dd%E5%8F%B0", api.lastBody);
        // The cookie lands in the USER preferences with a trailing semicolon.
        assertEquals("session=abc;", context.getSharedPreferences("USER", Context.MODE_PRIVATE).getString("cookie", ""));
    }

    @Test
    public void fetchesAnswerTheBodyOrEmptyOnFailure() {
        WebFetcher fetcher = new WebFetcher(context);
        String url = api.url();
        assertEquals("{\"ok\":true}", fetcher.fetch(url + "echo"));
        assertEquals("{\"ok\":true}", fetcher.fetch(url + "echo", 2000));
        // A path the server does not answer gives an empty string. So does every call once the
        // server is stopped, including a post with null parameters.
        assertEquals("", fetcher.fetch(url + "missing"));

        api.server.stop(0);
        assertEquals("", fetcher.fetch(url + "echo"));
        assertEquals("", fetcher.fetch(url + "echo", 2000));
        assertEquals("", fetcher.post(url + "echo", null));
    }

    @Test
    public void jsonHelpersFallBackOnMissingNullAndWrongValues() throws Exception {
        JSONObject json = new JSONObject("{\"s\":\"text\",\"n\":null,\"i\":7,\"b\":true,\"a\":[1,2],\"o\":{}}");
        assertEquals("text", WebFetcher.getString(json, "s"));
        // A JSON null reads as an empty string and as false, and a string where an int is wanted
        // gives the default. An object or a missing key gives an empty array.
        assertEquals("", WebFetcher.getString(json, "n"));
        assertEquals(7, WebFetcher.getInt(json, "i", -1));
        assertEquals(-1, WebFetcher.getInt(json, "missing", -1));
        assertEquals(-1, WebFetcher.getInt(json, "s", -1));
        assertTrue(WebFetcher.getBoolean(json, "b"));
        assertFalse(WebFetcher.getBoolean(json, "n"));
        assertTrue(WebFetcher.getBoolean(json, "missing", true));
        assertEquals(2, WebFetcher.getJsonArray(json, "a").length());
        assertEquals(0, WebFetcher.getJsonArray(json, "o").length());
        assertEquals(0, WebFetcher.getJsonArray(json, "missing").length());
    }

    @Test
    public void readStreamJoinsLinesAndNetworkStateIsRead() {
        // readStream drops line breaks rather than keeping them, and empty input gives an empty
        // string.
        assertEquals("ab", WebFetcher.readStream(new ByteArrayInputStream("a\nb\n".getBytes(StandardCharsets.UTF_8))));
        assertEquals("", WebFetcher.readStream(new ByteArrayInputStream(new byte[0])));

        assertTrue(WebFetcher.isNetworkAvailable(context));
        // Clearing the active network info through the shadow makes isNetworkAvailable report
        // false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(WebFetcher.isNetworkAvailable(context));
    }
}
