/*
 * Robolectric tests for the Other devices page, each with a fresh LoopbackApi and MainActivity.
 * They check that each platform button opens OtherDeviceActivity with its index and title, and
 * that a fetched connection code is shown and copied. They also check that an error answer is
 * shown, toasted on tap, and replaced by the placeholder after a pause and resume.
 */
package com.syvolia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.syvolia.R;
import com.syvolia.activity.LoopbackApi;
import com.syvolia.activity.MainActivity;
import com.syvolia.activity.OtherDeviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherDeviceFragmentTest {

    private LoopbackApi api;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        api = new LoopbackApi();
        controller = LoopbackApi.start(api.url());
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        api.server.stop(0);
    }

    private String code() {
        return ((TextView) activity.findViewById(R.id.txtConnectionCode)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        LoopbackApi.idle();
    }

    @Test
    public void eachPlatformOpensItsPage() {
        // The button order gives the indices 0, 1 and 2 that OtherDeviceActivity reads.
        int[] buttons = { R.id.layoutIos, R.id.layoutPc, R.id.layoutMac };
        String[] names = { "iOS", "PC", "Mac" };
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(OtherDeviceActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(i, intent.getIntExtra("otherDeviceIndex", -1));

            // Builds the started page from the captured intent to check its title and its closing
            // animation.
            OtherDeviceActivity page = Robolectric.buildActivity(OtherDeviceActivity.class, intent).setup().get();
            assertEquals(names[i], ((TextView) page.findViewById(R.id.txtTitle)).getText().toString());
            page.findViewById(R.id.imgBack).performClick();
            assertTrue(page.isFinishing());
            assertEquals(R.anim.in_from_left, shadowOf(page).getPendingTransitionEnterAnimationResourceId());
        }
    }

    @Test
    public void connectionCodeIsShownAndCopied() {
        // Before any request, the code field shows the placeholder text.
        assertEquals(activity.getString(R.string.ma_od_not_code), code());

        // Index 1 sends host=localhost, which the test API answers with a code.
        MainActivity.selectedServerIndex = 1;
        click(R.id.layoutGetConnectionCode);
        // isConnecting clears in the same main-thread step that calls the callback, so the field
        // is already set when the wait ends.
        LoopbackApi.waitFor(() -> !MainActivity.isConnecting);
        assertEquals("vpn://taipei-2", code());

        // Copy puts the shown code on the clipboard and confirms with a toast.
        click(R.id.txtCopy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("vpn://taipei-2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.ma_od_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anErrorIsShownToastedAndClearedOnResume() {
        MainActivity.selectedServerIndex = 0;
        click(R.id.layoutGetConnectionCode);
        LoopbackApi.waitFor(() -> !MainActivity.isConnecting);
        assertEquals("Unknown server", code());

        // Tapping the field while it holds an error toasts that error.
        click(R.id.txtConnectionCode);
        assertEquals("Unknown server", ShadowToast.getTextOfLatestToast());

        // Resuming the activity resets the field to the placeholder.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.ma_od_not_code), code());
    }
}
