/*
 * Drives the settings screen of a running MainActivity under Robolectric. setUp seeds the USER
 * preferences, starts a local LoopbackApi and launches the activity through it, and tearDown
 * destroys the activity before stopping that server. The tests read rows of the rvArea list
 * through row() and text(), and press switches and radio buttons. They then check the static
 * fields on MainActivity, the saved preferences and the latest toast. Touch-only guards are
 * reached with touchUp(), and the VPN-running cases are made by setting MainActivity.isVpnRunning
 * by hand.
 */
package com.syvolia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolia.R;
import com.syvolia.activity.AppManagerActivity;
import com.syvolia.activity.LoopbackApi;
import com.syvolia.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    private LoopbackApi api;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        api = new LoopbackApi();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("USER", Context.MODE_PRIVATE);
        // SoundEffect and BatteryMode are written with commit(), which writes synchronously,
        // before the activity starts. The screen therefore begins on elephant and power saving,
        // which radioGroupsSetTimeBatteryAndSound checks.
        prefs.edit().putString("SoundEffect", "elephant").putInt("BatteryMode", 1).commit();
        // start takes the local server's URL, and the area rows tested below depend on what that
        // server answers.
        controller = LoopbackApi.start(api.url());
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Teardown reverses setUp: the activity is destroyed before the server it was started with
        // is stopped.
        controller.pause().stop().destroy();
        api.server.stop(0);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so row() throws
     * a NullPointerException for a position beyond the rows currently bound.
     */
    private View row(int position) {
        RecyclerView areas = activity.findViewById(R.id.rvArea);
        return areas.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Sends only an ACTION_UP at (0, 0) with zero times, so the view's touch listener runs without
     * a click; the VPN guards tested below are expected to react to this event.
     */
    private static void touchUp(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void areaListExpandsAndATapChoosesTheServer() {
        // Collapsed, the list shows just the header, and its count text reads 2.
        assertEquals("Super fast (auto)", text(row(0), R.id.txtTitle));
        assertEquals("2", text(row(0), R.id.txtAreaCount));

        // Tapping the header expands the group: the header stays at position 0 and its children
        // follow from position 1, with the auto choice first.
        row(0).performClick();
        LoopbackApi.idle();
        assertEquals("Show less", text(row(0), R.id.txtExpand));
        assertEquals("Super fast (auto)", text(row(1), R.id.txtTitle));
        assertEquals("Taipei Taiwan", text(row(3), R.id.txtTitle));

        // Row 3 is child 2 of the group (flat 3 minus the header), and the expected server index
        // is 1, one less than that child index; the header title then shows the chosen server.
        row(3).performClick();
        assertEquals(1, MainActivity.selectedServerIndex);
        assertEquals("Chosen: Taipei Taiwan", ShadowToast.getTextOfLatestToast());
        assertEquals("Taipei ", text(row(0), R.id.txtTitle));

        // Choosing the auto row again resets the selection to -1 and restores the header title.
        row(1).performClick();
        assertEquals(-1, MainActivity.selectedServerIndex);
        assertEquals("Super fast (auto)", text(row(0), R.id.txtTitle));
    }

    @Test
    public void rowsShowTheLagWhenThePingFails() {
        // The ping texts are filled in after the expansion, so the test waits until row 2 reads
        // Lag instead of asserting at once.
        row(0).performClick();
        LoopbackApi.waitFor(() -> "Lag".equals(text(row(2), R.id.txtPing)));

        ImageView status = row(2).findViewById(R.id.imgStatus);
        assertEquals(R.drawable.bg_status_super_bad, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, status.getVisibility());
        // Row 1, the auto choice, keeps its ping text invisible.
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.txtPing).getVisibility());
    }

    @Test
    public void pingHostRefusesEmptyHostsAndOptions() {
        // pingHost returns -1 for an empty or blank host and for " -c 9 ", a host that reads as a
        // command option.
        assertEquals(-1, SettingFragment.pingHost(""));
        assertEquals(-1, SettingFragment.pingHost("   "));
        assertEquals(-1, SettingFragment.pingHost(" -c 9 "));
    }

    @Test
    public void switchesSaveAndRefuseWhileTheVpnRuns() {
        SwitchCompat pac = activity.findViewById(R.id.scPacSwitch);
        SwitchCompat background = activity.findViewById(R.id.scBackgroundSwitch);
        // Both switches start on, with no IsPac or IsBackground value saved by setUp.
        assertTrue(pac.isChecked());
        assertTrue(background.isChecked());

        pac.performClick();
        // Each click turns its switch off and saves false at once; the default of true in the read
        // shows the key was written.
        assertFalse(prefs.getBoolean("IsPac", true));
        background.performClick();
        assertFalse(prefs.getBoolean("IsBackground", true));

        // With the VPN flagged as running, a touch is refused with a toast and the background
        // switch stays off.
        MainActivity.isVpnRunning = true;
        touchUp(background);
        assertFalse(background.isChecked());
        assertEquals(activity.getString(R.string.ma_background_no_touch), ShadowToast.getTextOfLatestToast());
        touchUp(pac);
        assertEquals(activity.getString(R.string.ma_pac_no_touch), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void radioGroupsSetTimeBatteryAndSound() {
        assertEquals(R.id.rbElephant, ((RadioGroup) activity.findViewById(R.id.rgSoundEffect)).getCheckedRadioButtonId());
        assertEquals(R.id.rbPowerSaving, ((RadioGroup) activity.findViewById(R.id.rgCustomBattery)).getCheckedRadioButtonId());
        assertEquals(1, MainActivity.batteryMode);

        ((RadioGroup) activity.findViewById(R.id.rgCustomTime)).check(R.id.rbFourHour);
        // Four hours is kept both as a label and in milliseconds: 4 × 60 × 60 × 1000 = 14,400,000.
        assertEquals("四小時", MainActivity.connectionTimeLabel);
        assertEquals(4 * 60 * 60 * 1000L, MainActivity.maxConnectionTime);
        ((RadioGroup) activity.findViewById(R.id.rgCustomTime)).check(R.id.rbForever);
        // Forever is stored as -1.
        assertEquals(-1L, MainActivity.maxConnectionTime);

        ((RadioGroup) activity.findViewById(R.id.rgCustomBattery)).check(R.id.rbPerformance);
        // The battery choice sets the static mode, saves it under BatteryMode and swaps the
        // description text.
        assertEquals(2, MainActivity.batteryMode);
        assertEquals(2, prefs.getInt("BatteryMode", 0));
        assertEquals(activity.getString(R.string.ma_battery_performance_description),
                ((TextView) activity.findViewById(R.id.txtCustomBattery)).getText().toString());

        ((RadioGroup) activity.findViewById(R.id.rgSoundEffect)).check(R.id.rbHorse);
        assertEquals("horse", prefs.getString("SoundEffect", null));
        ((RadioGroup) activity.findViewById(R.id.rgSoundEffect)).check(R.id.rbClose);
        // The close choice saves an empty string rather than removing the key; a removed key would
        // read back as the null default.
        assertEquals("", prefs.getString("SoundEffect", null));

        MainActivity.isVpnRunning = true;
        // The connection-time panel is guarded by touch as well while the VPN runs.
        touchUp(activity.findViewById(R.id.layoutCustomTimeFloat));
        assertEquals(activity.getString(R.string.ma_time_no_touch), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appIconOpensTheAppManagerUnlessTheVpnRuns() {
        View icon = activity.findViewById(R.id.imgPacAPPSetting);
        MainActivity.isVpnRunning = true;
        // With the VPN running, a click shows a toast and starts no activity.
        icon.performClick();
        LoopbackApi.idle();
        assertEquals(activity.getString(R.string.ma_pac_app_no_touch), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        MainActivity.isVpnRunning = false;
        icon.performClick();
        LoopbackApi.idle();
        // Otherwise the app manager is started, and isClickBusy is back to false once idle() has
        // run.
        assertEquals(AppManagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(MainActivity.isClickBusy);
    }
}
