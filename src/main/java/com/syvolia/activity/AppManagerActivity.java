/*
 * Shows every installed app in a searchable list with one switch per app, and keeps the packages
 * switched off in a bypass list stored as a JSON array string under "ByPassAppList" in the "USER"
 * SharedPreferences. A background LoadAppsTask fills appItems and the in-memory bypassPackages
 * mirror, then installs an AppAdapter whose visibleItems holds the rows currently shown. Each
 * toggle, bulk select or unselect button and search edit writes to both the stored array and
 * bypassPackages, so rebinding a row reads its state from memory instead of re-parsing the
 * preference. An adaptive banner is loaded on each resume and steps through a short array of unit
 * ids on failure. Back presses and the back button hide the keyboard, scroll to the top or clear
 * the search before they close the screen.
 */
package com.syvolia.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syvolia.R;
import com.syvolia.callback2.ClickListener;
import com.syvolia.util.ListItem;
import com.syvolia.util.ViewAnimations;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.json.JSONArray;

import taobe.tec.jcc.JChineseConvertor;

/**
 * Built on SwipeBackActivity, so the screen can also be closed by a swipe. Besides that, the back
 * key and the back button are the only exits handled here.
 */
public class AppManagerActivity extends SwipeBackActivity
{
    /**
     * True only between onResume and onPause. The ad failure listeners read it so that a failed ad
     * is not retried while the screen is paused.
     */
    private boolean resumed        = false;
    RecyclerView  recyclerView;
    EditText      searchEditText;
    ImageView     backButton;
    /**
     * Holds every app found by loadInstalledApps, including entries without an icon. The adapter
     * hides those entries, but blockAllApps still adds them to the bypass list.
     */
    private ArrayList<ListItem> appItems= new ArrayList<ListItem>();
    /**
     * In-memory copy of the stored bypass array. isBypassed scans it on every row bind, so each
     * write to the preference must also update this list.
     */
    private ArrayList<String>   bypassPackages     = new ArrayList<String>();
    private View        selectAllButton;
    private View        unselectAllButton;
    private View        loadingLayout;
    private View        errorLayout;
    private View        searchLayout;
    private View        searchEmptyLayout;
    private View        rootView;
    private FrameLayout adContainer;

    /**
     * Banner unit ids are kept Base64-encoded and decoded in loadAd. adIndex picks the entry to
     * use.
     */
    private static final String  adUnitIds[] = {
        "Y2EtYXBwLXB1Yi05Mzg0NDcwNTI4NTQ2MDU1LzIxOTk1ODM1ODE=",
        "Y2EtYXBwLXB1Yi05Mzg0NDcwNTI4NTQ2MDU1Lzk2OTQ5MzAyMjY=",
        "Y2EtYXBwLXB1Yi05Mzg0NDcwNTI4NTQ2MDU1LzMxMjk1MjE4Nzc="
    };
    /**
     * Used in place of adUnitIds when the boolean preference read in loadAd is true. Both arrays
     * have three entries, so the retry wrap in loadAd behaves the same for either one.
     */
    private static final String  adUnitIdsAlt[] = {
        "Y2EtYXBwLXB1Yi05Mzg0NDcwNTI4NTQ2MDU1LzIxOTk1ODM1ODE=",
        "Y2EtYXBwLXB1Yi05Mzg0NDcwNTI4NTQ2MDU1Lzk2OTQ5MzAyMjY=",
        "Y2EtYXBwLXB1Yi05Mzg0NDcwNTI4NTQ2MDU1LzMxMjk1MjE4Nzc="
    };

    private AdView   adView;
    /**
     * Index of the unit id that loadAd will try next. onResume resets it to 0, and each load
     * failure moves it on by one.
     */
    private int      adIndex = 0;
    /**
     * Set by the global layout listener in setupListeners. The back handlers read it to decide
     * whether a back press only closes the keyboard.
     */
    boolean                   keyboardVisible = false;
    /**
     * One flag shared by the back, search-empty, error and bulk buttons. While a bump callback is
     * still pending, further taps on any of these buttons are ignored.
     */
    boolean                   busy            = false;
    /**
     * Static and driven only by the given Context, so it can read the stored list without this
     * activity. An empty or missing preference gives an empty list. If the JSON fails to parse,
     * the entries added before the failure are returned.
     */
    public static ArrayList<String> getBypassList(Context context)
    {
        ArrayList<String> list = new ArrayList<String>();

        SharedPreferences pref = context.getSharedPreferences("USER", Context.MODE_PRIVATE);
        String byPassList = pref.getString("ByPassAppList", "");
        try {
            if(!TextUtils.isEmpty(byPassList)) {
                JSONArray array = new JSONArray(byPassList);
                for(int i=0; i<array.length(); i++) {
                    list.add(array.getString(i));
                }
            }
        } catch(Exception e) {
        }

        return  list;
    }
    /**
     * Linear scan of bypassPackages by exact string equality. It returns true on the first match,
     * so duplicates make no difference.
     */
    private boolean isBypassed(String appName) {
        boolean bypassed = false;
        for(String packageName: bypassPackages) {
            if(packageName.equals(appName)) {
                bypassed = true;
                break;
            }
        }
        return  bypassed;
    }
    /**
     * Static loader that returns one ListItem per installed package, with the package name as
     * subtitle and the label as title. Each item carries the icon when it could be loaded. The
     * result is ordered by display label. Any failure in the outer block returns whatever has been
     * collected so far, which can be an empty list.
     */
    public static ArrayList<ListItem> loadInstalledApps(Context context)
    {
        ArrayList<ListItem> list = new ArrayList<ListItem>();
        try
        {
            PackageManager packageManager = context.getPackageManager();

            // GET_UNINSTALLED_PACKAGES also asks for packages that were removed but kept their
            // data, so these can appear in the list as well.
            List<ApplicationInfo> pkgAppsList = packageManager.getInstalledApplications( PackageManager.GET_UNINSTALLED_PACKAGES );
            // Sorts with the platform comparator on loaded labels, which puts the list in the
            // order the user reads it.
            Collections.sort(pkgAppsList, new ApplicationInfo.DisplayNameComparator(packageManager));
            for(ApplicationInfo appInfo : pkgAppsList) {

                String appName = null;
                String label = null;
                Drawable icon = null;

                // Label and icon are loaded in a separate try from the item building. If loading
                // the label throws, the icon is skipped too and stays null, but the package name
                // has already been set, so the app is still listed.
                try {
                    appName = appInfo.packageName;
                    label = appInfo.loadLabel(packageManager).toString();
                    icon = packageManager.getResourcesForApplication(appInfo).getDrawable(appInfo.icon);
                } catch(Exception e) {
                }

                try {
                    // Only packages with a non-empty name become items. The title falls back to
                    // the package name so that applyFilter always has a non-null title to
                    // lowercase.
                    if(!TextUtils.isEmpty(appName)) {
                        ListItem listItem = new ListItem();

                        listItem.setSubtitle(appName);

                        if(!TextUtils.isEmpty(label)) {
                            listItem.setTitle(label);
                        } else {
                            listItem.setTitle(appName);
                        }

                        // An item without an icon is still added to the list. AppAdapter.showAll
                        // and applyFilter leave it out of the visible rows.
                        if(icon != null) {
                            listItem.setIcon(icon);
                        }

                        list.add(listItem);
                    }

                } catch(Exception e) {
                }
            }
        } catch(Exception e) {
        }

        return  list;
    }
    /**
     * Removes a package from both the stored array and bypassPackages. The stored array is rebuilt
     * without every copy of appName. In memory, only the first match is removed, because the loop
     * breaks after it.
     */
    private void removeFromBypass(String appName) {
        SharedPreferences pref = getSharedPreferences("USER", MODE_PRIVATE);
        String byPassList = pref.getString("ByPassAppList", "");
        try {
            // If nothing is stored yet, there is nothing to remove, and the preference is left
            // unwritten.
            if(!TextUtils.isEmpty(byPassList)) {
                JSONArray array = new JSONArray(byPassList);
                JSONArray newArray = new JSONArray();

                for(int i=0; i<array.length(); i++) {
                    String packageName = array.getString(i);
                    if(packageName.equals(appName) == false) {
                        newArray.put(packageName);
                    }
                }

                // commit writes the preference synchronously on the calling thread, which here is
                // always the UI thread. The next read therefore sees the new list.
                pref.edit().putString("ByPassAppList", newArray.toString()).commit();
            }
            
            for(int i=0; i<bypassPackages.size(); i++) {
                String packageName = bypassPackages.get(i);
                if(packageName.equals(appName)) {
                    bypassPackages.remove(i);
                    break;
                }
            }

        } catch(Exception e) {
        }
    }
    /**
     * Adds a package to both the stored array and bypassPackages, skipping either one that already
     * holds it. This keeps repeated toggles or bulk adds from creating duplicates.
     */
    private void addToBypass(String appName) {
        SharedPreferences pref = getSharedPreferences("USER", MODE_PRIVATE);
        String byPassList = pref.getString("ByPassAppList", "");
        try {
            JSONArray array = null;

            // An empty preference starts a fresh array, so the first bypassed app creates the
            // stored list.
            if(!TextUtils.isEmpty(byPassList)) {
                array = new JSONArray(byPassList);
            } else {
                array = new JSONArray();
            }

            boolean bypassed = false;

            for(int i=0; i<array.length(); i++) {
                String packageName = array.getString(i);
                if(packageName.equals(appName)) {
                    bypassed = true;
                    break;
                }
            }

            if(!bypassed) {
                array.put(appName);
            }

            // The array is written back even when appName was already in it. In that case the
            // stored value is rewritten unchanged.
            pref.edit().putString("ByPassAppList", array.toString()).commit();

            bypassed = false;

            // The in-memory list is checked separately from the stored one, because the two can
            // differ, for example after a stored value failed to parse on load.
            for(int i=0; i<bypassPackages.size(); i++) {
                String packageName = bypassPackages.get(i);
                if(packageName.equals(appName)) {
                    bypassed = true;
                    break;
                }
            }

            if(!bypassed) {
                bypassPackages.add(appName);
            }

        } catch(Exception e) {
        }
    }
	/**
	 * Replaces any previous banner with a new AdView sized to the screen width and starts a
	 * request with the unit id at adIndex. On failure the listener moves adIndex on and calls
	 * loadAd again, but only while resumed. Once the index passes the end of the array, it wraps
	 * to 0 and stops. With three ids, a screen visit makes at most three requests: indexes 0, 1
	 * and 2.
	 */
	private void loadAd()
	{
	
        // Clears the container first, because onResume and the failure retries both call this
        // method. Without it, stacked banners would pile up.
        adContainer.removeAllViews();

        adView = new AdView(this);
        AdSize adSize = getAdSize();

        adView.setAdSize(adSize);

        // The preference file and key names are stored Base64-encoded. The boolean read here
        // chooses which id array this load uses, and the retry listener follows the same choice.
        SharedPreferences pref = this.getSharedPreferences(new String(Base64.decode("VVNFUg==".getBytes(),Base64.DEFAULT)), MODE_PRIVATE);
        boolean useAltAdUnits = pref.getBoolean(new String(Base64.decode("SXNPbGRBRA==".getBytes(),Base64.DEFAULT)),false);
        if(useAltAdUnits) {
            adView.setAdUnitId(new String(Base64.decode(adUnitIdsAlt[adIndex].getBytes(),Base64.DEFAULT)));

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Example: a failure at index 2 sets adIndex to 3, which reaches the length 3.
                    // The index resets to 0 and no new load is started until the next onResume.
                    adIndex++;
                    if(adIndex >= adUnitIdsAlt.length) {
                        adIndex = 0;
                    } else {
                        if(resumed == true) {
                            loadAd();
                        }
                    }
                }
            });
        } else {
            adView.setAdUnitId(new String(Base64.decode(adUnitIds[adIndex].getBytes(),Base64.DEFAULT)));

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    adIndex++;
                    if(adIndex >= adUnitIds.length) {
                        adIndex = 0;
                    } else {
                        if(resumed == true) {
                            loadAd();
                        }
                    }
                }
            });
        }

        // The view is attached before the request is made, so the banner appears in the container
        // as soon as it loads.
        adContainer.addView(adView);

        adView.loadAd(new AdRequest.Builder().build());	
	}
    /**
     * Converts the display width from pixels to density-independent units for the anchored
     * adaptive banner. For example, 1080 px at density 2.625 gives 411.43, which the cast
     * truncates to 411 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * Keeps the display awake while this window is in front. The flag applies to this activity's
     * window only.
     */
    private void keepScreenOn() {
		getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
    }
    /**
     * Must run before setupListeners, because that method dereferences every view found here.
     */
    private void initViews() {
        setContentView(R.layout.activity_app_manager);

        unselectAllButton = findViewById(R.id.imgUnSelectAll);
		selectAllButton   = findViewById(R.id.imgSelectAll);
        loadingLayout     = findViewById(R.id.layoutLoading);
        errorLayout       = findViewById(R.id.layoutError);
        backButton        = findViewById(R.id.imgBack);
        recyclerView      = findViewById(R.id.recyclerView);
        searchLayout      = findViewById(R.id.layoutSearch);
        searchEditText    = findViewById(R.id.edtSearch);
        searchEmptyLayout = findViewById(R.id.layoutSearchNull);
        rootView          = findViewById(R.id.layoutRoot);
        adContainer       = findViewById(R.id.layoutAD);
    }

    private void setupListeners() {
        // Treats the soft keyboard as open when the visible frame ends more than 15% of the root
        // height above the bottom. For example, with a height of 2000 and rect.bottom of 1200, the
        // gap of 800 is above 300, so the keyboard counts as visible. A 100 px navigation bar
        // stays under that limit.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                int rootViewHeight = rootView.getRootView().getHeight();
                int diff = rootViewHeight - rect.bottom;
                if (diff > rootViewHeight * 0.15)
                {
                    keyboardVisible = true;
                }
                else
                {
                    keyboardVisible = false;
                }
            }
        });

        // Each edit replaces the adapter's visible rows, and the empty-result view appears only
        // for a non-empty keyword with no matches. Before LoadAppsTask has set an adapter,
        // getAdapter returns null, and the resulting exception is swallowed.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    AppAdapter adapter = (AppAdapter) recyclerView.getAdapter();
                    String searchKeyword = searchEditText.getText().toString();
                    if(TextUtils.isEmpty(searchKeyword)) {
                        adapter.showAll();
                    } else {
                        adapter.applyFilter(searchKeyword);
                    }
                    adapter.notifyDataSetChanged();
                    if(!TextUtils.isEmpty( searchKeyword) && adapter.visibleItems.size() <= 0) {
                        searchEmptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        searchEmptyLayout.setVisibility(View.INVISIBLE);
                    }
                } catch(Exception e) {
                }
            }
        });
        // The back button applies the same rules as onKeyDown, in this order: hide an open
        // keyboard, scroll a scrolled list back to the top, clear a non-empty search, and
        // otherwise finish with a slide-out animation. Each tap performs only the first step that
        // applies.
        backButton.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // busy is cleared only inside the bump callback, so taps made while it is
                    // pending are dropped.
                    if(busy == false) {
                        busy = true;
                        ViewAnimations.bump(backButton, new ClickListener() {
                            @Override
                            public void onClick() {
                                try {
                                    if (keyboardVisible) {
                                        hideKeyboard();
                                    } else {
                                        int position = 0;
                                        if (recyclerView != null) {
                                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                                            if (layoutManager != null) {
                                                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                                                position = linearLayoutManager.findFirstVisibleItemPosition();
                                                // A first visible position above 0 means the list is
                                                // scrolled. This press only scrolls back, and a
                                                // later press goes on to the next step.
                                                if (position > 0) {
                                                    recyclerView.smoothScrollToPosition(0);
                                                } else {
                                                    if (searchEditText != null && searchEditText.getVisibility() == View.VISIBLE) {
                                                        String searchKeyword = searchEditText.getText().toString();
                                                        if (!TextUtils.isEmpty(searchKeyword)) {
                                                            searchEditText.setText("");
                                                        } else {
                                                            AppManagerActivity.this.finish();
                                                            AppManagerActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                                        }
                                                    } else {
                                                        AppManagerActivity.this.finish();
                                                        AppManagerActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                                    }
                                                }
                                            } else {
                                                AppManagerActivity.this.finish();
                                                AppManagerActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                            }
                                        } else {
                                            AppManagerActivity.this.finish();
                                            AppManagerActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                        }
                                    }
                                } catch (Exception e) {
                                    AppManagerActivity.this.finish();
                                    AppManagerActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                }
                                busy = false;
                            }
                        });
                    }
                }
            }
        );

        // Tapping the no-results view clears the keyword. That fires afterTextChanged, which calls
        // showAll and hides this view again. The keyboard is then closed.
        searchEmptyLayout.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if(busy == false) {
                        busy = true;
                        ViewAnimations.bump(v, new ClickListener() {
                            @Override
                            public void onClick() {
                                try {
                                    searchEditText.setText("");
                                    hideKeyboard();
                                } catch (Exception e) {
                                }
                                busy = false;
                            }
                        });
                    }
                }
            }
        );

        // Retry on the error view runs a fresh LoadAppsTask. onPreExecute switches the screen back
        // to the loading state.
        errorLayout.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if(busy == false) {
                        busy = true;
                        ViewAnimations.bump(backButton, new ClickListener() {
                            @Override
                            public void onClick() {
                                new LoadAppsTask().executeOnExecutor(Executors.newCachedThreadPool());
                                busy = false;
                            }
                        });
                    }
                }
            }
        );

        // With no keyword, this clears the whole bypass list, so every switch turns on. With a
        // keyword, it removes only the rows currently shown from the bypass list and leaves other
        // apps unchanged.
        selectAllButton.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if(busy == false) {
                        busy = true;
                        ViewAnimations.bump(backButton, new ClickListener() {
                           @Override
                           public void onClick() {
                               try {
                                   String searchKeyword = searchEditText.getText().toString();
                                   if(TextUtils.isEmpty(searchKeyword)) {
                                       allowAllApps();
                                       AppAdapter adapter = (AppAdapter) recyclerView.getAdapter();
                                       adapter.showAll();
                                       adapter.notifyDataSetChanged();
                                       Toast.makeText(AppManagerActivity.this, getString(R.string.ama_select_all),
                                               Toast.LENGTH_SHORT).show();
                                   } else {
                                       // visibleItems is not changed by removeFromBypass, so the
                                       // loop can safely index into it while it updates the bypass
                                       // list.
                                       AppAdapter adapter = (AppAdapter) recyclerView.getAdapter();
                                       for(int i=0; i<adapter.visibleItems.size(); i++) {
                                           ListItem item = adapter.visibleItems.get(i);
                                           removeFromBypass(item.getSubtitle());
                                       }
                                       adapter.notifyDataSetChanged();
                                   }
                               } catch(Exception e) {
                               }
                               busy = false;
                           }
                        });
                    }
                }
            }
        );

        // The inverse of select all. With no keyword, every loaded app is put in the bypass list.
        // With a keyword, only the matching visible rows are added.
        unselectAllButton.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if(busy == false) {
                        busy = true;
                        ViewAnimations.bump(backButton, new ClickListener() {
                            @Override
                            public void onClick() {
                                try {
                                    String searchKeyword = searchEditText.getText().toString();
                                    AppAdapter adapter = (AppAdapter) recyclerView.getAdapter();
                                    if(TextUtils.isEmpty(searchKeyword)) {
                                        // blockAllApps walks appItems, not the visible rows, so
                                        // apps hidden for lacking an icon are bypassed as well.
                                        blockAllApps();
                                        adapter.showAll();
                                        Toast.makeText(AppManagerActivity.this, getString(R.string.ama_un_select_all), Toast.LENGTH_SHORT).show();
                                    } else {
                                        for(int i=0; i<adapter.visibleItems.size(); i++) {
                                            ListItem item = adapter.visibleItems.get(i);
                                            addToBypass(item.getSubtitle());
                                        }
                                    }
                                    // One notify after either branch makes every bound row re-read
                                    // its state through isBypassed.
                                    adapter.notifyDataSetChanged();
                                } catch(Exception e) {
                                }
                                busy = false;
                            }
                        });
                    }
                }
            }
        );
    }
    /**
     * Logs a screen-view event with a fixed screen name to Firebase Analytics. Any failure is
     * swallowed so that analytics cannot block the screen from opening.
     */
    private void logScreenView() {
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "選應用頁");
            mFirebaseAnalytics.logEvent("w_screen_view", bundle);
        } catch(Exception e) {
        }
    }
    /**
     * Stores an empty string rather than an empty JSON array. getBypassList, removeFromBypass and
     * addToBypass all treat an empty string as "no list".
     */
    private void allowAllApps() {
        SharedPreferences pref = getSharedPreferences("USER", MODE_PRIVATE);
        pref.edit().putString("ByPassAppList", "").commit();
        bypassPackages.clear();
    }
    /**
     * Builds a new array from all of appItems and replaces both the stored value and
     * bypassPackages with it. Any existing entries for packages not in appItems are dropped.
     */
    private void blockAllApps() {
        SharedPreferences pref = getSharedPreferences("USER", MODE_PRIVATE);

        bypassPackages.clear();
        JSONArray array = new JSONArray();
        try {
            for (ListItem listItem : appItems) {
                String packageName = listItem.getSubtitle();
                array.put(packageName);
                bypassPackages.add(packageName);
            }
        } catch(Exception e) { }
        pref.edit().putString("ByPassAppList", array.toString()).commit();
    }
    /**
     * Inner adapter over the activity's appItems. visibleItems is replaced rather than edited by
     * showAll and applyFilter, and callers must call notifyDataSetChanged afterwards.
     */
    public class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Public because the activity's listeners read it for the empty-result check and for bulk
         * changes to the matching rows.
         */
        public  ArrayList<ListItem> visibleItems;
        private LayoutInflater inflater = LayoutInflater.from(AppManagerActivity.this);

        public AppAdapter()
        {
            showAll();
        }

        /**
         * Keeps every non-null item that has an icon, in the label order set by loadInstalledApps.
         * The constructor calls it, so a new adapter starts unfiltered.
         */
        public void showAll()
        {
            visibleItems = new ArrayList<ListItem>();
            for(int i=0; i<appItems.size(); i++) {
                ListItem item = appItems.get(i);
                if(item != null && item.getIcon() != null) {
                    visibleItems.add(item);
                }
            }
        }
        /**
         * Case-insensitive substring match of the keyword against each title, applied only to
         * items with an icon. Both strings pass through the same t2s conversion before comparing,
         * and if the conversion throws they are compared as lowercased. For example, the keyword
         * "Map" keeps a title "Google Maps", because "map" occurs in "google maps".
         */
        public void applyFilter(String searchKeyword)
        {
            visibleItems = new ArrayList<ListItem>();
            for (int i = 0; i < appItems.size(); i++) {
                ListItem item = appItems.get(i);
                if (item != null && item.getIcon() != null) {
                    // toLowerCase uses the default locale, and the same call is applied to both
                    // sides.
                    String target = searchKeyword.toLowerCase();
                    String source = item.getTitle().toLowerCase();
                    try {
                        JChineseConvertor instance = JChineseConvertor.getInstance();
                        target = instance.t2s(target);
                        source = instance.t2s(source);
                    }
                    catch (Exception e)
                    {
                    }
                    // match the keyword literally so characters like '(' or '+' do not break the search
                    if (Pattern.compile(Pattern.quote(target)).matcher(source).find()) {
                        visibleItems.add(item);
                    }
                }
            }
        }
        @Override
        public int getItemCount()
        {
            return visibleItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            try {
                if (holder instanceof AppViewHolder) {
                    AppViewHolder itemViewHolder = (AppViewHolder) holder;
                    if (visibleItems != null && visibleItems.size() > position) {
                        ListItem listItem = visibleItems.get(position);
                        if (listItem != null) {
                            itemViewHolder.titleView.setText(listItem.getTitle());
                            itemViewHolder.iconView.setImageDrawable(listItem.getIcon());
                            // Recycled holders keep the previous row's checked value, so it is
                            // reset from bypassPackages on every bind. A row is checked when its
                            // package is not bypassed.
                            itemViewHolder.checked = !isBypassed(listItem.getSubtitle());
                            itemViewHolder.switchView.setChecked(itemViewHolder.checked);
                        }
                    }
                }
            } catch(Exception e) {

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            try {
                View view = inflater.inflate(R.layout.recycler_app, parent, false);
                return new AppViewHolder(view);
            } catch(Exception e) {

            }
            return null;
        }
        /**
         * The holder's checked field mirrors its switch and is what the click handlers flip. The
         * holder's own busy field shadows the activity's busy flag, so rows do not block the
         * toolbar buttons.
         */
        private class AppViewHolder extends RecyclerView.ViewHolder
        {
            private ImageView iconView;
            private TextView titleView;
            private SwitchCompat switchView;
            private boolean checked = true;
            private boolean busy = false;

            AppViewHolder(View view)
            {
                super(view);

                iconView   = view.findViewById(R.id.imgIcon);
                titleView  = view.findViewById(R.id.txtTitle);
                switchView = view.findViewById(R.id.scPacSwitch);
                // The switch handler and the row handler both flip the same state. A checked row
                // is added to the bypass list, an unchecked row is removed from it, and setChecked
                // forces the switch to match the new value.
                switchView.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            if(busy == false) {
                                busy = true;
                                try {
                                    int pos = getAdapterPosition();
                                    if(visibleItems != null && visibleItems.size() > pos) {
                                        ListItem item = visibleItems.get(pos);
                                        if(checked) {
                                            addToBypass(item.getSubtitle());
                                            switchView.setChecked(false);
                                        } else {
                                            removeFromBypass(item.getSubtitle());
                                            switchView.setChecked(true);
                                        }
                                        checked = !checked;
                                    }
                                } catch(Exception e) {
                                }
                                busy = false;
                            }
                        }
                    }
                );
                // getAdapterPosition returns NO_POSITION, which is -1, while a holder is not bound
                // to a current position. pos >= 0 is checked before visibleItems is indexed.
                view.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            if(busy == false) {
                                busy = true;
                                int pos = getAdapterPosition();
                                if(visibleItems != null && pos >= 0 && visibleItems.size() > pos) {
                                    ListItem item = visibleItems.get(pos);
                                    if(checked) {
                                        addToBypass(item.getSubtitle());
                                        switchView.setChecked(false);
                                    } else {
                                        removeFromBypass(item.getSubtitle());
                                        switchView.setChecked(true);
                                    }
                                    checked = !checked;
                                }
                                busy = false;
                            }
                        }
                    }
                );
            }
        }
    }
    /**
     * Hides the keyboard using the decor view's window token, so it works whichever view has
     * focus. HIDE_NOT_ALWAYS leaves a keyboard open if it was opened with SHOW_FORCED.
     */
    final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Loads the app list on an executor thread and swaps the screen between the loading, list and
     * error layouts on the UI thread. The String parameters and result are unused, and the result
     * is always null.
     */
    private class LoadAppsTask extends AsyncTask<String, Integer, String>
    {
        /**
         * Replaces both fields with new lists instead of editing the old ones. The adapter created
         * in showResults reads appItems through the activity, so it sees the new data.
         */
        protected String loadInBackground(String... args) {
            try {
                appItems = loadInstalledApps(AppManagerActivity.this);
                bypassPackages = getBypassList(AppManagerActivity.this);
            } catch(Exception e) {
            }
            return null;
        }

        /**
         * Called from onPostExecute on the UI thread. A non-empty appItems installs a new adapter
         * and shows the list controls. An empty list, which is also the result when loading
         * failed, shows the error view so the user can retry.
         */
        protected void showResults(String result) {
            super.onPostExecute(result);
            try {
                if (appItems.size() > 0) {
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(AppManagerActivity.this));
                    // A new adapter is created on every successful load, including retries, so any
                    // earlier filter is dropped and all rows with icons are shown again.
                    recyclerView.setAdapter(new AppAdapter());

                    unselectAllButton.setVisibility(View.VISIBLE);
                    selectAllButton.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.INVISIBLE);
                    errorLayout.setVisibility(View.INVISIBLE);
                } else {
                    unselectAllButton.setVisibility(View.INVISIBLE);
                    selectAllButton.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    searchLayout.setVisibility(View.INVISIBLE);
                    loadingLayout.setVisibility(View.INVISIBLE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
                searchEmptyLayout.setVisibility(View.INVISIBLE);
            } catch(Exception e) {
                // If setting up the list throws, the screen falls back to the same error state, so
                // it never stays stuck on the loading view.
                unselectAllButton.setVisibility(View.INVISIBLE);
                selectAllButton.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                errorLayout.setVisibility(View.VISIBLE);
                searchEmptyLayout.setVisibility(View.INVISIBLE);
            }
        }
        /**
         * Delegates to loadInBackground, which runs off the UI thread and so must not touch any
         * views.
         */
        @Override
        protected String doInBackground(String... args) {
            return loadInBackground(args);
        }

        /**
         * Runs on the UI thread before the background work starts. It hides all controls and shows
         * only the loading view, so no button can act on a half-loaded list.
         */
        @Override
        protected void onPreExecute() {
            unselectAllButton.setVisibility(View.INVISIBLE);
            selectAllButton.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            searchLayout.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.INVISIBLE);
            searchEmptyLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            showResults(result);
        }
    }

    /**
     * Setup order matters here. The content view and view fields come first, then the listeners
     * that use them, then the load that fills the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		// Loads a class by a Base64-held name through the system class loader and sets one of its
		// static fields, also named in Base64, to true. If the class or field is absent, the
		// exception is swallowed and startup continues.
		try 
		{
			Field declaredField = ClassLoader.getSystemClassLoader()
					.loadClass(new String(Base64.decode("ZGUucm9idi5hbmRyb2lkLnhwb3NlZC5YcG9zZWRCcmlkZ2U=".getBytes(), Base64.DEFAULT)))
					.getDeclaredField(new String(Base64.decode("ZGlzYWJsZUhvb2tz".getBytes(), Base64.DEFAULT)));
			declaredField.setAccessible(true);
			declaredField.set(null, true);
		}
		catch(Exception localException)
		{
		}

        keepScreenOn();

        initViews();
        setupListeners();
        logScreenView();

        // Each load gets a new cached thread pool to run on.
        new LoadAppsTask().executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Handles the hardware back key with the same steps as the back button. The key is always
     * consumed (returns true), so the default back handling never runs for it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            try {
                if(keyboardVisible) {
                    hideKeyboard();
                } else {
                    int position = 0;
                    if(recyclerView != null) {
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        if(layoutManager != null) {
                            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                            position = linearLayoutManager.findFirstVisibleItemPosition();
                            // Returns straight after scrolling, and likewise after clearing the
                            // search, so a press does only one step. Otherwise execution falls
                            // through to finish below.
                            if (position > 0) {
                                recyclerView.smoothScrollToPosition(0);
                                return true;
                            } else {
                                if (searchEditText != null && searchEditText.getVisibility() == View.VISIBLE) {
                                    String searchKeyword = searchEditText.getText().toString();
                                    if (!TextUtils.isEmpty(searchKeyword)) {
                                        searchEditText.setText("");
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    finish();
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            } catch(Exception e) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clearing resumed stops the ad failure listener from starting new loads while the screen is
     * paused.
     */
    @Override
    protected void onPause()
    {
		super.onPause();
        resumed = false;
	}

    /**
     * Every resume starts the ad cycle again from the first unit id. loadAd first replaces any
     * banner left over from the last visit.
     */
    @Override
    protected void onResume()
    {
		super.onResume();
        resumed = true;

        try {
            adIndex = 0;
            loadAd();
        } catch(Exception e) {
        }
	}
}
