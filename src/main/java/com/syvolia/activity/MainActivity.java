/*
 * Fetches the server list and the group details from the API on a background thread and stores the
 * group details in the "USER" preferences. Only after that does it build the three-page pager, so
 * the pages start with the list already filled. Shared state lives in static fields that the
 * fragments and tests read and change directly. startConnection posts the chosen server's host and
 * keeps isConnecting set until the answer arrives, then hands the code or the error to a callback
 * on the main thread.
 */
package com.syvolia.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.syvolia.R;
import com.syvolia.callback.StringCallback;
import com.syvolia.fragment.AboutFragment;
import com.syvolia.fragment.OtherDeviceFragment;
import com.syvolia.fragment.SettingFragment;
import com.syvolia.model.Area;
import com.syvolia.util.WebFetcher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The start: loads the server list and the group details from the API, then shows the Settings,
 * Other devices and About pages. The fragments read and write the state kept here.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static, so there is one value for the whole process; LoopbackApi.start resets several of
     * these before each start.
     */
    public static boolean isClickBusy = false;
    public static boolean isConnecting = false;
    public static boolean isVpnRunning = false;
    /**
     * Evaluated once, when the class loads.
     */
    public static boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static Toast lastToast;
    /**
     * loadServers replaces this list as a whole rather than filling it in place, so a caller that
     * kept the old reference keeps the old list.
     */
    public static ArrayList<Area> serverList = new ArrayList<>();
    // -1 is the placeholder "super fast" entry.
    public static int selectedServerIndex = -1;
    // Match rbTwoHour, which the layout checks at first.
    public static String connectionTimeLabel = "二小時";
    /**
     * In milliseconds: 1000 * 60 * 60 * 2 = 7,200,000, two hours to go with the default label; the
     * product fits in an int before it widens to long.
     */
    public static long maxConnectionTime = 1000 * 60 * 60 * 2;
    public static int batteryMode = 0;

    // The API's base URL: the api_url setting unless set before the start.
    static String apiUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Filled only while still null, so a caller can point the app at another base URL first;
        // LoopbackApi.start puts the loopback server's URL here, and Launcher passes null to fall
        // back to the resource.
        if (apiUrl == null)
            apiUrl = getString(R.string.api_url);

        // Initialised here, before the pager and its pages are created.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

        // Network work cannot run on the main thread. The pages are built only after the load
        // returns, so the first page already sees the final serverList.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadServers();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips building fragments when the activity is already closing by the
                        // time the load ends.
                        if (!isFinishing())
                            showPages();
                    }
                });
            }
        }).start();
    }

    /**
     * Fills serverList and stores the group details from the API. A failed load leaves the list
     * empty.
     */
    private void loadServers() {
        // Built locally and assigned in one step at the end. Entries parsed before an exception
        // are still kept, and a fetch that fails outright yields an empty list.
        ArrayList<Area> servers = new ArrayList<>();
        try {
            // apiUrl must end with a slash, because the path is appended directly: a base ".../"
            // gives ".../servers".
            JSONObject json = new JSONObject(new WebFetcher(this).fetch(apiUrl + "servers", 10000));

            JSONArray array = WebFetcher.getJsonArray(json, "servers");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Area area = new Area();
                area.name = WebFetcher.getString(item, "name");
                area.subtitle = WebFetcher.getString(item, "subtitle");
                area.host = WebFetcher.getString(item, "host");
                area.iconUrl = WebFetcher.getString(item, "iconUrl");
                servers.add(area);
            }

            // optJSONObject gives null when the key is missing or is not an object, so the group
            // is optional; in that case the earlier stored values stay.
            JSONObject group = json.optJSONObject("group");
            if (group != null) {
                SharedPreferences.Editor editor = getSharedPreferences("USER", MODE_PRIVATE).edit();
                editor.putString("GroupTitle", WebFetcher.getString(group, "title"));
                editor.putString("GroupUrl", WebFetcher.getString(group, "url"));
                editor.putString("GroupDescription", WebFetcher.getString(group, "description"));
                // commit writes synchronously, which is allowed on this worker thread, and it
                // finishes before the pages that read these keys are built.
                editor.commit();
            }
        } catch (Exception e) {
        }

        serverList = servers;
    }

    private void showPages() {
        // The page order must match the order of the page_titles array, which needs at least three
        // entries.
        final Fragment[] pages = { new SettingFragment(), new OtherDeviceFragment(), new AboutFragment() };
        final String[] titles = getResources().getStringArray(R.array.page_titles);

        ViewPager pager = findViewById(R.id.viewPager);
        // A limit of 2 keeps all three pages alive at once, so every fragment is created and
        // attached as soon as the adapter is set; tests wait for exactly three fragments.
        pager.setOffscreenPageLimit(pages.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
    }

    /**
     * Asks the API for the chosen server's connection code (the API chooses for the placeholder
     * entry). The callback runs on the main thread.
     */
    public void startConnection(final StringCallback callback) {
        // Set before the thread starts, so callers see it true as soon as this method returns.
        isConnecting = true;

        final HashMap<String, String> params = new HashMap<>();
        // The bounds check sends no host for -1, or for an index beyond a shorter reloaded list,
        // so the API picks the server; index 1 of the two test servers sends host=localhost.
        if (selectedServerIndex >= 0 && selectedServerIndex < serverList.size())
            params.put("host", serverList.get(selectedServerIndex).host);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // These defaults remain when the request or the parsing throws: a null code and an
                // empty message, so a down server ends in onFailure("").
                String code = null;
                String error = "";
                try {
                    JSONObject json = new JSONObject(new WebFetcher(MainActivity.this).post(apiUrl + "connection", params));
                    code = WebFetcher.getString(json, "code");
                    error = WebFetcher.getString(json, "error");
                } catch (Exception e) {
                }

                final String result = code;
                final String message = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread before the callback runs, so the callback and
                        // anything it triggers see the request as over.
                        isConnecting = false;

                        // Both conditions are needed: an answer with a code but a non-empty error
                        // still counts as a failure.
                        if (result != null && TextUtils.isEmpty(message))
                            callback.onSuccess(result);
                        else
                            callback.onFailure(message);
                    }
                });
            }
        }).start();
    }
}
