/*
 * Robolectric tests for the About page, each started against its own LoopbackApi. They check that
 * the group details loaded at startup fill the group entry, its dialog and its join intent. They
 * also check that an empty group URL hides the entry, and that the mail and privacy policy rows
 * start the expected intents.
 */
package com.syvolia.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syvolia.R;
import com.syvolia.activity.LoopbackApi;
import com.syvolia.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    private LoopbackApi api;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        api = new LoopbackApi();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        api.server.stop(0);
    }

    /**
     * Lets the click animations run before reading the next started activity, which is null when
     * nothing was started.
     */
    private Intent clickAndGetIntent(int id) {
        controller.get().findViewById(id).performClick();
        LoopbackApi.idle();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void groupEntryShowsTheDescriptionAndJoinOpensTheGroup() {
        controller = LoopbackApi.start(api.url());
        assertEquals("Our group", ((TextView) controller.get().findViewById(R.id.txtTelegram)).getText().toString());

        // The entry opens a dialog showing the stored description, and its positive button opens
        // the stored URL.
        controller.get().findViewById(R.id.layoutTelegram).performClick();
        LoopbackApi.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("News and help", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoopbackApi.idle();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://group.example/join", intent.getDataString());
    }

    @Test
    public void groupEntryIsHiddenWithoutItsDetails() {
        // Swaps the /servers answer before the start, keeping the title but leaving the URL empty.
        api.server.removeContext("/servers");
        api.answer("/servers", null, "{\"servers\":[],\"group\":{\"title\":\"Our group\",\"url\":\"\",\"description\":\"x\"}}");
        controller = LoopbackApi.start(api.url());
        assertEquals(View.GONE, controller.get().findViewById(R.id.layoutTelegram).getVisibility());
    }

    @Test
    public void mailAndPrivacyPolicyOpenTheirIntents() {
        controller = LoopbackApi.start(api.url());

        Intent mail = clickAndGetIntent(R.id.layoutMail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@syvolia.example", mail.getDataString());
        // The subject is the app name, a space and the version name.
        assertEquals("Syvolia 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent policy = clickAndGetIntent(R.id.layoutPrivatePolicy);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://policy.example/privacy", policy.getDataString());
    }
}
