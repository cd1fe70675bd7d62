/*
 * Robolectric tests for MainActivity against a fresh LoopbackApi in each test. They check that
 * startup fills serverList and the group preferences and shows three pages, and that a chosen
 * server gets its code. They also check that a stopped server leaves an empty list and a failed
 * connection. Each test stops both the activity and the server afterwards.
 */
package com.syvolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.viewpager.widget.ViewPager;

import com.syvolia.R;
import com.syvolia.callback.StringCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private LoopbackApi api;
    private ActivityController<MainActivity> controller;
    /**
     * Slot 0 takes a success result and slot 1 a failure message, so a test can tell which
     * callback ran.
     */
    private final String[] answer = new String[2];

    private final StringCallback callback = new StringCallback() {
        @Override
        public void onSuccess(String result) {
            answer[0] = result;
        }

        @Override
        public void onFailure(String error) {
            answer[1] = error;
        }
    };

    @Before
    public void setUp() throws Exception {
        api = new LoopbackApi();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        api.server.stop(0);
    }

    @Test
    public void startLoadsServersAndGroupThenShowsThreePages() {
        // LoopbackApi.start blocks until all three fragments exist, so the load has finished here.
        controller = LoopbackApi.start(api.url());
        MainActivity activity = controller.get();

        assertEquals(2, MainActivity.serverList.size());
        assertEquals("Taipei", MainActivity.serverList.get(1).name);
        assertEquals("localhost", MainActivity.serverList.get(1).host);
        SharedPreferences prefs = activity.getSharedPreferences("USER", Context.MODE_PRIVATE);
        assertEquals("Our group", prefs.getString("GroupTitle", ""));
        assertEquals("https://group.example/join", prefs.getString("GroupUrl", ""));
        assertEquals("News and help", prefs.getString("GroupDescription", ""));

        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("About", pager.getAdapter().getPageTitle(2));
        // The settings page's server list is on the first page, which is the visible one.
        assertTrue(activity.findViewById(R.id.rvArea).isShown());
    }

    @Test
    public void startConnectionAnswersTheChosenServersCode() {
        controller = LoopbackApi.start(api.url());
        // Index 1 is the Taipei entry, whose host the test API knows.
        MainActivity.selectedServerIndex = 1;

        controller.get().startConnection(callback);
        // Checked straight after the call, before the background request can answer.
        assertTrue(MainActivity.isConnecting);
        LoopbackApi.waitFor(() -> answer[0] != null);

        assertEquals("vpn://taipei-2", answer[0]);
        // The posted body carries the host as a form field.
        assertEquals("&host=localhost", api.lastBody);
        assertFalse(MainActivity.isConnecting);
    }

    @Test
    public void downServerLeavesTheListEmptyAndFailsTheConnection() {
        String url = api.url();
        // Stopping the server first leaves the URL pointing at a closed port, so the fetch fails.
        api.server.stop(0);
        controller = LoopbackApi.start(url);

        assertEquals(0, MainActivity.serverList.size());
        assertEquals(3, ((ViewPager) controller.get().findViewById(R.id.viewPager)).getAdapter().getCount());

        controller.get().startConnection(callback);
        LoopbackApi.waitFor(() -> answer[1] != null);
        // A failed request reaches onFailure with an empty message and no code.
        assertEquals("", answer[1]);
        assertNull(answer[0]);
        assertFalse(MainActivity.isConnecting);
    }
}
