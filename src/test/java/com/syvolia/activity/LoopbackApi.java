package com.syvolia.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * A test API on a free loopback port: two servers and the group details; it knows the connection
 * code of localhost, answers an error for other hosts and the first code for none. Also starts
 * MainActivity against it.
 */
public class LoopbackApi {

    public static final String SERVERS = "{\"servers\":["
            + "{\"name\":\"Tokyo\",\"subtitle\":\"Japan\",\"host\":\"127.0.0.1\",\"iconUrl\":\"\"},"
            + "{\"name\":\"Taipei\",\"subtitle\":\"Taiwan\",\"host\":\"localhost\",\"iconUrl\":\"\"}],"
            + "\"group\":{\"title\":\"Our group\",\"url\":\"https://group.example/join\",\"description\":\"News and help\"}}";

    public final HttpServer server;
    public volatile String lastBody;

    public LoopbackApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answer("/servers", null, SERVERS);
        server.createContext("/connection", exchange -> {
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (lastBody.contains("host=localhost"))
                reply(exchange, null, "{\"code\":\"vpn://taipei-2\"}");
            else if (lastBody.contains("host="))
                reply(exchange, null, "{\"error\":\"Unknown server\"}");
            else
                reply(exchange, null, "{\"code\":\"vpn://tokyo-1\"}");
        });
        server.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** Answers every request to the path with the body, setting the cookie when one is given. */
    public void answer(String path, String cookie, String body) {
        server.createContext(path, exchange -> {
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(exchange, cookie, body);
        });
    }

    private static void reply(HttpExchange exchange, String cookie, String body) throws IOException {
        if (cookie != null)
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts MainActivity against the given base URL and waits until its pages are shown. */
    public static ActivityController<MainActivity> start(String apiUrl) {
        MainActivity.apiUrl = apiUrl;
        MainActivity.selectedServerIndex = -1;
        MainActivity.isVpnRunning = false;
        MainActivity.isClickBusy = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> controller.get().getSupportFragmentManager().getFragments().size() == 3);
        return controller;
    }

    /** Runs the main looper past the click animations. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 250; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not met in time");
    }
}
