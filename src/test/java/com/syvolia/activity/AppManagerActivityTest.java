/*
 * Robolectric tests for AppManagerActivity's app list, where three fake packages are installed
 * next to the app itself, giving four rows. Each test starts the activity fresh, waits for its
 * adapter and drives it through taps and search text. It then checks the shown titles, the
 * switches, the toasts and the bypass list stored under "ByPassAppList" in the "USER" preferences.
 * A checked switch means the app is not bypassed.
 */
package com.syvolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolia.R;
import com.syvolia.util.ListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppManagerActivityTest {

    private ActivityController<AppManagerActivity> controller;
    private AppManagerActivity activity;
    private SharedPreferences prefs;

    /**
     * Registers a package with a fixed, non-localized label and reuses the app's own resources for
     * it, so the list can resolve its label and icon.
     */
    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.icon = R.drawable.ic_ai;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ShadowPackageManager.resources.put(packageName, RuntimeEnvironment.getApplication().getResources());
    }

    @Before
    public void setUp() {
        install("org.example.mail", "Mail");
        // Written in traditional characters so that the search test can match it with simplified
        // ones.
        install("org.example.chat", "電報");
        install("org.example.browser", "browser");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("USER", Context.MODE_PRIVATE);
        controller = Robolectric.buildActivity(AppManagerActivity.class).setup();
        activity = controller.get();
        // The adapter appears only once the app list has loaded, so setUp waits for it and then
        // lets pending animations finish.
        LoopbackApi.waitFor(() -> list().getAdapter() != null);
        LoopbackApi.idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerView);
    }

    private List<String> shown() {
        List<String> titles = new ArrayList<>();
        // visibleItems holds the rows left after the search filter, in display order.
        for (ListItem item : ((AppManagerActivity.AppAdapter) list().getAdapter()).visibleItems)
            titles.add(item.getTitle());
        return titles;
    }

    private void search(String text) {
        ((EditText) activity.findViewById(R.id.edtSearch)).setText(text);
        LoopbackApi.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        LoopbackApi.idle();
    }

    private List<String> bypassed() {
        return AppManagerActivity.getBypassList(activity);
    }

    @Test
    public void listsAppsInLabelOrderAndTogglesTheirBypass() {
        // Labels sort ignoring case, so "browser" comes before "Mail"; the app under test appears
        // as "Syvolia", and the non-Latin label comes last.
        assertEquals(Arrays.asList("browser", "Mail", "Syvolia", "電報"), shown());
        assertEquals(View.VISIBLE, list().getVisibility());

        View mail = list().findViewHolderForAdapterPosition(1).itemView;
        SwitchCompat mailSwitch = mail.findViewById(R.id.scPacSwitch);
        assertEquals("Mail", ((TextView) mail.findViewById(R.id.txtTitle)).getText().toString());
        // With nothing stored, every app starts checked, meaning none is bypassed.
        assertTrue(mailSwitch.isChecked());

        // A tap on the row itself toggles like the switch: Mail goes into the bypass list and its
        // switch turns off.
        mail.performClick();
        assertEquals(Arrays.asList("org.example.mail"), bypassed());
        assertFalse(mailSwitch.isChecked());

        mailSwitch.performClick();
        assertEquals(Arrays.asList(), bypassed());
        assertTrue(mailSwitch.isChecked());

        // A tap while the row is being rebound (no adapter position) changes nothing.
        list().getAdapter().notifyDataSetChanged();
        mail.performClick();
        assertEquals(Arrays.asList(), bypassed());
    }

    @Test
    public void searchIgnoresCaseAndChineseScriptAndClearsFromNoResult() {
        // Matching ignores case, so "MAIL" finds "Mail".
        search("MAIL");
        assertEquals(Arrays.asList("Mail"), shown());
        // The simplified spelling still finds the traditional label.
        search("电报");
        assertEquals(Arrays.asList("電報"), shown());

        // A leading parenthesis must not break the filter; nothing matches, so the no-result
        // layout shows.
        search("(zzz");
        assertEquals(Arrays.asList(), shown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSearchNull).getVisibility());

        // Tapping the no-result layout clears the search text, brings back all four rows and hides
        // the layout as INVISIBLE, not GONE.
        click(R.id.layoutSearchNull);
        assertEquals("", ((EditText) activity.findViewById(R.id.edtSearch)).getText().toString());
        assertEquals(4, shown().size());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutSearchNull).getVisibility());
    }

    @Test
    public void selectAllAndUnselectAllTakeEveryAppOrOnlyTheShownOnes() {
        // With no search, un-select all bypasses all four apps and confirms with a toast.
        click(R.id.imgUnSelectAll);
        assertEquals(4, bypassed().size());
        assertEquals(activity.getString(R.string.ama_un_select_all), ShadowToast.getTextOfLatestToast());

        search("mail");
        // With "mail" typed, select all un-bypasses only the shown row, so 4 - 1 = 3 packages stay
        // in the list.
        click(R.id.imgSelectAll);
        assertFalse(bypassed().contains("org.example.mail"));
        assertEquals(3, bypassed().size());

        search("");
        click(R.id.imgSelectAll);
        // Once nothing is bypassed, the stored value is an empty string, not an empty JSON array.
        assertEquals("", prefs.getString("ByPassAppList", null));

        search("browser");
        // Un-select all under the "browser" filter adds only that one package.
        click(R.id.imgUnSelectAll);
        assertEquals(Arrays.asList("org.example.browser"), bypassed());
    }

    @Test
    public void bypassListReadsEmptyAndBrokenValuesAsEmpty() {
        // An empty value and a truncated array both read as an empty list; only well-formed JSON
        // yields its entries.
        prefs.edit().putString("ByPassAppList", "").commit();
        assertEquals(0, bypassed().size());
        prefs.edit().putString("ByPassAppList", "[\"a\", \"b\"").commit();
        assertEquals(0, bypassed().size());
        prefs.edit().putString("ByPassAppList", "[\"a\", \"b\"]").commit();
        assertEquals(Arrays.asList("a", "b"), bypassed());
    }

    @Test
    public void backClearsTheSearchFirstThenLeaves() {
        search("mail");
        // The first back only clears a non-empty search; the second back finishes with the
        // slide-out-to-right animation.
        click(R.id.imgBack);
        assertEquals("", ((EditText) activity.findViewById(R.id.edtSearch)).getText().toString());
        assertFalse(activity.isFinishing());

        click(R.id.imgBack);
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.out_to_right, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }
}
