/*
 * Builds the settings screen of a VPN client: a server-area list plus switches and radio groups
 * whose choices go to the "USER" preferences and to static fields on MainActivity. onCreate stores
 * the host activity, onCreateView inflates and wires the views once, and setupViews restores saved
 * choices after installing the listeners. While the fragment is resumed, a background thread
 * measures each server with pingHost, stores the results in pings, and posts them to the row views
 * that AreaAdapter registers in pingViews and statusViews. Most controls refuse touches while
 * MainActivity.isVpnRunning is set and show a toast instead. onPause, onStop and onDestroy stop
 * the thread by clearing pingThread.
 */
package com.syvolia.fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.syvolia.R;
import com.syvolia.model.Area;
import com.syvolia.activity.AppManagerActivity;
import com.syvolia.activity.MainActivity;
import com.syvolia.callback2.ClickListener;
import com.syvolia.util.ViewAnimations;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class SettingFragment extends Fragment {

    /**
     * Inflated only when null in onCreateView and returned again on later calls, so setupViews and
     * its listeners run once per fragment instance.
     */
    private View rootView;

    /**
     * Set in onCreate through attachActivity; the listeners, the adapter and the ping thread all
     * reach preferences, toasts and the UI thread through it.
     */
    private FragmentActivity activity;

    private RadioGroup customTimeGroup;

    private View customTimeFloat;

    private RadioGroup customBatteryGroup;

    private View customBatteryFloat;

    private TextView batteryDescription;

    private NestedScrollView scrollView;

    private RadioGroup soundEffectGroup;

    private View soundEffectFloat;

    private SwitchCompat pacSwitch;

    private ImageView appSettingIcon;

    private SwitchCompat backgroundSwitch;

    private RecyclerView areaList;

    /**
     * The pinger currently allowed to run. Its loop keeps going only while this field still refers
     * to it, so setting the field to null or to a newer thread makes the old thread leave after
     * its current pass.
     */
    private Thread pingThread;

    /**
     * True between onResume and the next onPause, onStop or onDestroy; the ping thread reads it to
     * decide whether to measure and whether to keep looping.
     */
    private boolean resumed = false;

    /**
     * Last result per server, indexed like MainActivity.serverList, with -1 for a failed or
     * skipped measurement. The ping thread writes it and bindAreaViews reads it, so a recycled row
     * shows the last known value right away.
     */
    private int[] pings;

    // Returns the round-trip time in milliseconds, or -1 on failure or while the VPN is running.
    public static int pingHost(String host) {
        // Checked first so that no process is started while the tunnel is up; the caller sees -1,
        // the same as a failure.
        if (MainActivity.isVpnRunning)
            return -1;

        Process p = null;
        int totalTime = -1;
        try {
            String hostArg = host.trim();
            // A blank host, or one beginning with "-", is refused before any process starts, so
            // the value cannot be read as an option by the command.
            if (hostArg.isEmpty() || hostArg.startsWith("-"))
                return -1;

            List<String> command = new ArrayList<>();
            // The command prefix comes from a Base64 constant and is split on whitespace into
            // separate arguments. The host is then added as its own last argument, and exec with
            // an array passes each element directly without going through a shell.
            StringTokenizer tokens = new StringTokenizer(new String(Base64.decode("L3N5c3RlbS9iaW4vcGluZyAtcyA0OTIgLWMgMSAtdyAxIA==".getBytes(), Base64.DEFAULT)));
            while (tokens.hasMoreTokens()) {
                command.add(tokens.nextToken());
            }
            command.add(hostArg);

            // The clock starts before exec, so the measured time includes starting the process as
            // well as the network round trip.
            long t = System.currentTimeMillis();
            p = Runtime.getRuntime().exec(command.toArray(new String[0]));
            // Only exit code 0 gives a time; any other exit code, or an exception from exec or
            // waitFor, leaves totalTime at -1.
            if (p.waitFor() == 0) {
                totalTime = (int) (System.currentTimeMillis() - t);
            }
        } catch (Exception _ex) {
        }
        // The process is destroyed on every path after it was created, including after an
        // exception during waitFor.
        if (p != null) {
            try {
                p.destroy();
            } catch (Exception _ex) {
            }
        }
        return totalTime;
    }

    /**
     * Must run before inflateViews and setupViews, which both use activity; onCreate calls it
     * before onCreateView can run.
     */
    public void attachActivity() {
        activity = getActivity();
    }

    /**
     * Picks the compact or the full layout from the screen width in density-independent pixels,
     * then stores every view that setupViews wires up.
     */
    public void inflateViews(LayoutInflater inflater, ViewGroup container) {
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float density = outMetrics.density;
            float widthPixels = outMetrics.widthPixels;
            // Pixels divided by density give dp; for example, 1080 pixels at density 3.0 gives
            // 360, and the cast to int drops any fraction.
            widthPixels = widthPixels / density;
            int screenWidth = (int) widthPixels;

            // When the string resource check reads "check", the compact layout is used below 384
            // dp, otherwise below 320 dp. Traced with 360 dp: the first case picks the compact
            // layout and the second picks the full one.
            if (getString(R.string.check).equals("check") ? screenWidth < 384 : screenWidth < 320) {
                rootView = inflater.inflate(R.layout.fragment_setting_mini, container, false);
            } else {
                rootView = inflater.inflate(R.layout.fragment_setting, container, false);
            }
        } catch (Exception ex) {
            rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        }

        // These lookups assume both layouts declare every id; a missing id gives null and the
        // first setup call on it fails.
        pacSwitch = rootView.findViewById(R.id.scPacSwitch);

        appSettingIcon = rootView.findViewById(R.id.imgPacAPPSetting);

        areaList = rootView.findViewById(R.id.rvArea);

        customTimeGroup = rootView.findViewById(R.id.rgCustomTime);

        customTimeFloat = rootView.findViewById(R.id.layoutCustomTimeFloat);

        scrollView = rootView.findViewById(R.id.nestedScrollView);

        customBatteryGroup = rootView.findViewById(R.id.rgCustomBattery);

        customBatteryFloat = rootView.findViewById(R.id.layoutCustomBatteryFloat);

        batteryDescription = rootView.findViewById(R.id.txtCustomBattery);

        backgroundSwitch = rootView.findViewById(R.id.scBackgroundSwitch);

        soundEffectGroup = rootView.findViewById(R.id.rgSoundEffect);

        soundEffectFloat = rootView.findViewById(R.id.layoutSoundEffectFloat);
    }

    /**
     * Fills the area list, installs each control's listeners, and only then restores the saved
     * battery and sound choices. Because check() on a RadioGroup fires its listener, the restore
     * also runs the handlers installed above.
     */
    public void setupViews() {

        areaList.setLayoutManager(new LinearLayoutManager(activity));

        ArrayList<Area> servers = new ArrayList<>();

        // A blank Area placed first stands for the automatic choice: bindAreaViews draws position
        // 0 as the super-fast entry, and child k maps to serverList[k - 1].
        Area none = new Area();

        servers.add(none);

        servers.addAll(MainActivity.serverList);

        // One expandable group with an empty title holds every entry; its header shows the current
        // selection rather than that title.
        areaList.setAdapter(new AreaAdapter(Arrays.asList(new AreaGroup("", servers))));

        SharedPreferences pref = activity.getSharedPreferences("USER", Context.MODE_PRIVATE);

        // A missing key counts as on, so a first launch starts with the switch checked.
        boolean isPac = pref.getBoolean("IsPac", true);

        pacSwitch.setChecked(isPac);

        // Returning true while the VPN runs consumes the touch, so the switch cannot change. The
        // toast shows only on ACTION_UP, so each tap gives one toast instead of one per move
        // event. Returning false lets the switch handle the touch normally.
        pacSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MainActivity.isVpnRunning) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MainActivity.lastToast = Toast.makeText(activity.getApplicationContext(), getText(R.string.ma_pac_no_touch), Toast.LENGTH_SHORT);
                        MainActivity.lastToast.show();
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });

        pacSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        pacSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Passing the value the button already holds does not notify the listener again,
                // so this call causes no recursion.
                pacSwitch.setChecked(isChecked);

                SharedPreferences pref = activity.getSharedPreferences("USER", Context.MODE_PRIVATE);

                // commit() writes synchronously on the UI thread, so the stored value is already
                // on disk when the handler returns.
                pref.edit().putBoolean("IsPac", isChecked).commit();
            }
        });

        // Same touch-blocking pattern and default-true rule as the PAC switch, under the
        // "IsBackground" key.
        boolean isBackground = pref.getBoolean("IsBackground", true);
        backgroundSwitch.setChecked(isBackground);

        backgroundSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MainActivity.isVpnRunning) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MainActivity.lastToast = Toast.makeText(activity.getApplicationContext(), getString(R.string.ma_background_no_touch), Toast.LENGTH_SHORT);
                        MainActivity.lastToast.show();
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });

        backgroundSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        backgroundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                backgroundSwitch.setChecked(isChecked);

                SharedPreferences pref = activity.getSharedPreferences("USER", Context.MODE_PRIVATE);

                pref.edit().putBoolean("IsBackground", isChecked).commit();
            }
        });

        appSettingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isClickBusy ignores further taps until the bump animation's callback clears it,
                // so a quick double tap opens AppManagerActivity at most once.
                if (!MainActivity.isClickBusy) {
                    MainActivity.isClickBusy = true;

                    ViewAnimations.bump(v, new ClickListener() {
                        @Override
                        public void onClick() {
                            if (MainActivity.isVpnRunning) {
                                MainActivity.lastToast = Toast.makeText(activity.getApplicationContext(), getString(R.string.ma_pac_app_no_touch), Toast.LENGTH_SHORT);
                                MainActivity.lastToast.show();
                            } else {
                                // The app manager screen opens only when
                                // MainActivity.isLollipopOrLater is set; otherwise a toast
                                // explains that the device is too old.
                                if (MainActivity.isLollipopOrLater) {
                                    Intent intent = new Intent();
                                    intent.setClass(activity, AppManagerActivity.class);
                                    startActivity(intent);
                                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                } else {
                                    MainActivity.lastToast = Toast.makeText(activity.getApplicationContext(), getString(R.string.ma_pac_app_android_too_low), Toast.LENGTH_SHORT);
                                    MainActivity.lastToast.show();
                                }
                            }

                            MainActivity.isClickBusy = false;
                        }
                    });
                }
            }
        });

        // Blocks changes to the time limit while the VPN runs, in the same way as the switches.
        customTimeFloat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MainActivity.isVpnRunning) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MainActivity.lastToast = Toast.makeText(activity.getApplicationContext(), getString(R.string.ma_time_no_touch), Toast.LENGTH_SHORT);
                        MainActivity.lastToast.show();
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });

        // The limit is kept only in MainActivity's static fields; this listener does not write it
        // to preferences, and setupViews checks no time button on start.
        customTimeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                long max;

                switch (checkedId) {
                    case R.id.rbTwoHour:
                        MainActivity.connectionTimeLabel = "二小時";
                        // The limit is in milliseconds: 1000 * 60 * 60 * 2 = 7,200,000 for two
                        // hours and 14,400,000 for four, both within int range before widening to
                        // long. The value -1 means no limit.
                        max = 1000 * 60 * 60 * 2;
                        break;
                    case R.id.rbFourHour:
                        MainActivity.connectionTimeLabel = "四小時";
                        max = 1000 * 60 * 60 * 4;
                        break;
                    case R.id.rbForever:
                        MainActivity.connectionTimeLabel = "永久";
                        max = -1;
                        break;
                    default:
                        // An unknown id returns early, leaving both the label and the limit
                        // unchanged.
                        return;
                }

                MainActivity.maxConnectionTime = max;
            }
        });

        customBatteryFloat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MainActivity.isVpnRunning) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MainActivity.lastToast = Toast.makeText(activity.getApplicationContext(), getString(R.string.ma_battery_no_touch), Toast.LENGTH_SHORT);
                        MainActivity.lastToast.show();
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });

        // Updates the mode, the description text and the stored "BatteryMode" together, so the
        // three always agree after a change.
        customBatteryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int mode;

                switch (checkedId) {
                    // Battery modes are 0 balance, 1 power saving, 2 performance. The same number
                    // goes to MainActivity.batteryMode and the "BatteryMode" preference.
                    case R.id.rbBalance:
                        mode = 0;
                        MainActivity.batteryMode = mode;
                        batteryDescription.setText(getString(R.string.ma_battery_balance_description));
                        break;
                    case R.id.rbPowerSaving:
                        mode = 1;
                        MainActivity.batteryMode = mode;
                        batteryDescription.setText(getString(R.string.ma_battery_power_saving_description));
                        break;
                    case R.id.rbPerformance:
                        mode = 2;
                        MainActivity.batteryMode = mode;
                        batteryDescription.setText(getString(R.string.ma_battery_performance_description));
                        break;
                    default:
                        return;
                }

                // Reached only for the three known ids, because the default case returns before
                // mode would be used.
                activity.getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putInt("BatteryMode", mode).commit();
            }
        });

        soundEffectFloat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MainActivity.isVpnRunning) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MainActivity.lastToast = Toast.makeText(activity.getApplicationContext(), getString(R.string.ma_sound_no_touch), Toast.LENGTH_SHORT);
                        MainActivity.lastToast.show();
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });

        // An empty string stands for the close (off) option; the stored tag is the only state this
        // group changes.
        soundEffectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String tag;

                switch (checkedId) {
                    case R.id.rbClose:
                        tag = "";

                        activity.getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putString("SoundEffect", tag).commit();

                        break;
                    case R.id.rbHorse:
                        tag = "horse";

                        activity.getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putString("SoundEffect", tag).commit();

                        break;
                    case R.id.rbElephant:
                        tag = "elephant";

                        activity.getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putString("SoundEffect", tag).commit();

                        break;
                    default:
                        return;
                }
            }
        });

        // Restores the saved battery mode. A stored value outside 0 to 2 matches no case, which
        // leaves the group unchecked and MainActivity.batteryMode as it was.
        SharedPreferences preferences = activity.getSharedPreferences("USER", Context.MODE_PRIVATE);

        int batteryMode = preferences.getInt("BatteryMode", 0);

        switch (batteryMode) {
            case 0:
                MainActivity.batteryMode = 0;
                batteryDescription.setText(getString(R.string.ma_battery_balance_description));
                // This check() also fires the battery listener above, which stores the same mode
                // back under "BatteryMode".
                customBatteryGroup.check(R.id.rbBalance);
                break;
            case 1:
                MainActivity.batteryMode = 1;
                batteryDescription.setText(getString(R.string.ma_battery_power_saving_description));
                customBatteryGroup.check(R.id.rbPowerSaving);
                break;
            case 2:
                MainActivity.batteryMode = 2;
                batteryDescription.setText(getString(R.string.ma_battery_performance_description));
                customBatteryGroup.check(R.id.rbPerformance);
                break;
        }

        // Restores the sound choice: "horse" and "elephant" select their buttons and return early,
        // and an empty or unknown tag falls through to the close option.
        String tag = preferences.getString("SoundEffect", "");

        if (!TextUtils.isEmpty(tag)) {
            if (tag.equals("horse")) {
                soundEffectGroup.check(R.id.rbHorse);
                return;
            } else if (tag.equals("elephant")) {
                soundEffectGroup.check(R.id.rbElephant);
                return;
            }
        }

        soundEffectGroup.check(R.id.rbClose);
    }

    /**
     * Clears the selection back to the automatic entry: index -1 plus 1 is position 0, so the
     * header shows the super-fast title and icon. It depends on the adapter having created its
     * header holder already.
     */
    public void refreshAreas() {
        MainActivity.selectedServerIndex = -1;

        AreaAdapter areaAdapter = (AreaAdapter) areaList.getAdapter();

        areaAdapter.bindAreaViews(false, MainActivity.selectedServerIndex + 1, areaAdapter.header.title, areaAdapter.header.icon, null, null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * attachActivity runs here so that activity is set before onCreateView inflates and wires the
     * views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        attachActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On a second onCreateView the saved rootView is returned as it is, so listeners are not
        // added twice and the restored choices are not re-applied.
        if (rootView == null) {
            inflateViews(inflater, container);

            setupViews();
        }

        return rootView;
    }

    /**
     * Stops pinging: the interrupt wakes the thread if it is sleeping, and setting the field to
     * null makes its loop condition fail. onStop and onDestroy repeat these steps, which is
     * harmless because of the null check.
     */
    @Override
    public void onPause() {
        super.onPause();

        resumed = false;

        try {
            if (pingThread != null) {
                pingThread.interrupt();

                pingThread = null;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        resumed = false;

        try {
            if (pingThread != null) {
                pingThread.interrupt();

                pingThread = null;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        resumed = false;

        try {
            if (pingThread != null) {
                pingThread.interrupt();

                pingThread = null;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Starts a new pinger only when the fragment is attached and at least one server exists; an
     * empty or null list leaves pingThread null.
     */
    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        try {
            if (isAdded() && activity != null) {
                if (MainActivity.serverList != null && MainActivity.serverList.size() > 0) {
                    // Pings every server twice a second while the fragment is resumed.
                    pingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The thread keeps running only while it is still the registered
                            // pinger and the fragment is attached; being replaced or cleared ends
                            // it at the next check.
                            while (isAdded() && activity != null && pingThread == Thread.currentThread()) {
                                try {
                                    // After the fragment leaves the resumed state, the next pass
                                    // goes to the else branch and breaks out of the loop.
                                    if (resumed) {
                                        if (!MainActivity.isConnecting && MainActivity.serverList != null && MainActivity.serverList.size() > 0) {
                                            // Allocated once, on the first pass, with the list
                                            // size at that moment; later passes reuse the same
                                            // array.
                                            if (pings == null)
                                                pings = new int[MainActivity.serverList.size()];

                                            AreaAdapter areaAdapter = null;

                                            if (areaList != null)
                                                areaAdapter = (AreaAdapter) areaList.getAdapter();

                                            // Hosts are measured one at a time, and each pingHost
                                            // call blocks until its process exits. A full pass
                                            // therefore takes the sum of all ping times before the
                                            // 500 ms sleep, and no pass runs while
                                            // MainActivity.isConnecting is set.
                                            for (int i = 0; i < MainActivity.serverList.size(); i++) {
                                                Area server = MainActivity.serverList.get(i);

                                                if (server != null && !TextUtils.isEmpty(server.host)) {
                                                    final int ping = pingHost(server.host);

                                                    pings[i] = ping;

                                                    if (areaAdapter != null) {
                                                        // Skips the view update when the adapter's arrays
                                                        // are missing or differ in size from the server
                                                        // list, so index i cannot fall outside them. The
                                                        // result is already stored in pings either way.
                                                        if (areaAdapter.pingViews == null ||
                                                            areaAdapter.statusViews == null ||
                                                            areaAdapter.pingViews.length != MainActivity.serverList.size() ||
                                                            areaAdapter.statusViews.length != MainActivity.serverList.size())
                                                            continue;

                                                        final int index = i;

                                                        final AreaAdapter holderAdapter = areaAdapter;

                                                        // View changes are posted to the UI thread; index
                                                        // and ping are final copies because the Runnable
                                                        // runs later.
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    if (holderAdapter.pingViews[index] != null &&
                                                                        holderAdapter.statusViews[index] != null) {
                                                                        // While the VPN runs, the row shows the connecting
                                                                        // text and the worst status regardless of the
                                                                        // measured value.
                                                                        if (MainActivity.isVpnRunning) {
                                                                            holderAdapter.pingViews[index].setText(getText(R.string.ma_ping_connecting));

                                                                            holderAdapter.statusViews[index].setImageResource(R.drawable.bg_status_super_bad);
                                                                        } else {
                                                                            if (ping == -1) {
                                                                                holderAdapter.pingViews[index].setText(getText(R.string.ma_lag));

                                                                                holderAdapter.statusViews[index].setImageResource(R.drawable.bg_status_super_bad);
                                                                            } else {
                                                                                holderAdapter.pingViews[index].setText(ping + " ms");

                                                                                // Rating bands, upper bounds inclusive: up to 200 ms
                                                                                // good, 300 ok, 400 not good, 500 bad, above that
                                                                                // super bad. For example, 250 ms is rated ok and
                                                                                // exactly 500 is rated bad.
                                                                                if (ping <= 200) {
                                                                                    holderAdapter.statusViews[index].setImageResource(R.drawable.bg_status_good);
                                                                                } else if (ping <= 300) {
                                                                                    holderAdapter.statusViews[index].setImageResource(R.drawable.bg_status_ok);
                                                                                } else if (ping <= 400) {
                                                                                    holderAdapter.statusViews[index].setImageResource(R.drawable.bg_status_not_good);
                                                                                } else if (ping <= 500) {
                                                                                    holderAdapter.statusViews[index].setImageResource(R.drawable.bg_status_bad);
                                                                                } else {
                                                                                    holderAdapter.statusViews[index].setImageResource(R.drawable.bg_status_super_bad);
                                                                                }
                                                                            }
                                                                        }

                                                                        holderAdapter.pingViews[index].setVisibility(View.VISIBLE);
                                                                        holderAdapter.statusViews[index].setVisibility(View.VISIBLE);
                                                                    }
                                                                } catch (Exception ex) {
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }

                                        // Sleeps after each full pass; an interrupt here throws,
                                        // and the catch below continues the loop.
                                        Thread.sleep(500);

                                        // Checked again after the sleep so that a pause during the
                                        // wait ends the thread without another round of
                                        // measurements.
                                        if (!resumed)
                                            break;
                                    } else {
                                        break;
                                    }
                                } catch (Exception ex) {
                                    // An interrupt from onPause/onStop/onDestroy lands here while
                                    // sleeping. The next iteration sees that this is no longer
                                    // pingThread and leaves the loop.
                                    continue;
                                }
                            }
                        }
                    });

                    pingThread.start();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Adapter for the single area group. The header shows the current selection, and each child
     * row shows one entry with its last ping. Rows that show a server are registered in pingViews
     * and statusViews so that the ping thread can update them in place.
     */
    public class AreaAdapter extends ExpandableRecyclerViewAdapter<AreaAdapter.AreaGroupHolder, AreaAdapter.AreaChildHolder> {

        /**
         * Image options for server icons: nothing while loading, ic_problem for an empty URI or a
         * failure, caching in memory and on disk, RGB_565 bitmaps, and a 1000 ms fade-in.
         */
        private DisplayImageOptions displayOptions;

        private LayoutInflater inflater;

        /**
         * Row views indexed like MainActivity.serverList, filled by bindAreaViews as rows are
         * bound; a recycled row may be registered under more than one index until it is bound
         * again.
         */
        public TextView[] pingViews;

        public ImageView[] statusViews;

        private AreaGroupHolder header;

        public AreaAdapter(List<? extends ExpandableGroup> groups) {
            super(groups);

            inflater = LayoutInflater.from(activity);

            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(null)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .showImageForEmptyUri(R.drawable.ic_problem)
                    .showImageOnFail(R.drawable.ic_problem)
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(1000))
                    .build();

            // Both arrays are sized once, to the server count at construction; with an empty or
            // null list they stay null.
            if (MainActivity.serverList != null) {
                int c = MainActivity.serverList.size();

                if (c > 0) {
                    pingViews = new TextView[c];

                    statusViews = new ImageView[c];
                }
            }
        }

        @Override
        public AreaGroupHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            // Creates a spare header holder so that `header` is non-null before the first header
            // bind. Child clicks and refreshAreas read header.title and header.icon. bindGroupHolder
            // then replaces it with the holder actually bound.
            if (header == null)
                header = new AreaGroupHolder(inflater.inflate(R.layout.recycler_title, parent, false));

            return new AreaGroupHolder(inflater.inflate(R.layout.recycler_title, parent, false));
        }

        @Override
        public AreaChildHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            return new AreaChildHolder(inflater.inflate(R.layout.recycler_area, parent, false));
        }

        @Override
        public void onBindChildViewHolder(AreaChildHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
            bindChildHolder(holder, flatPosition, group, childIndex);
        }

        /**
         * childIndex is passed on as the position: child 0 is the blank automatic entry and child
         * k shows serverList[k - 1]. Passing true adds each server's subtitle to the row title.
         */
        public void bindChildHolder(AreaChildHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
            bindAreaViews(true, childIndex, holder.title, holder.icon, holder.pingText, holder.statusIcon);
        }

        @Override
        public void onBindGroupViewHolder(AreaGroupHolder holder, int flatPosition, ExpandableGroup group) {
            bindGroupHolder(holder, flatPosition, group);
        }

        /**
         * Keeps the holder actually bound as header, so later selection changes redraw the visible
         * header. Its position is selectedServerIndex + 1, which gives 0, the automatic entry,
         * when nothing is selected.
         */
        public void bindGroupHolder(AreaGroupHolder holder, int flatPosition, ExpandableGroup group) {
            this.header = holder;

            bindAreaViews(false, MainActivity.selectedServerIndex + 1, this.header.title, this.header.icon, null, null);
        }

        /**
         * Header row: the selection's title and icon, an expand arrow with its label, and the
         * server count.
         */
        private class AreaGroupHolder extends GroupViewHolder {
            private TextView title;

            private ImageView icon;

            private ImageView expandIcon;

            private TextView expandText;

            private TextView areaCount;

            public AreaGroupHolder(View v) {
                super(v);

                icon = v.findViewById(R.id.imgIcon);

                title = v.findViewById(R.id.txtTitle);

                expandText = v.findViewById(R.id.txtExpand);

                expandIcon = v.findViewById(R.id.imgExpand);

                areaCount = v.findViewById(R.id.txtAreaCount);

                // Shows the size of serverList, which does not count the blank automatic entry;
                // this needs the list to be non-null when the holder is created.
                areaCount.setText("" + MainActivity.serverList.size());
            }

            @Override
            public void expand() {
                expandText.setText(getString(R.string.ma_click_less));

                // Turns the arrow from 0 to -180 degrees over 300 ms at constant speed; collapse
                // runs the same path in reverse.
                ObjectAnimator rotation = ObjectAnimator.ofFloat(expandIcon, "rotation", new float[] { 0, -180 });
                rotation.setDuration(300);
                rotation.setInterpolator(new LinearInterpolator());
                rotation.start();
            }

            @Override
            public void collapse() {
                expandText.setText(getString(R.string.ma_click_more));

                ObjectAnimator rotation = ObjectAnimator.ofFloat(expandIcon, "rotation", new float[] { -180, 0 });
                rotation.setDuration(300);
                rotation.setInterpolator(new LinearInterpolator());
                rotation.start();
            }
        }

        /**
         * Child row for one entry. A tap selects the entry and redraws the header, except while
         * the VPN is running.
         */
        private class AreaChildHolder extends ChildViewHolder {
            private ImageView icon;

            private TextView title;

            private TextView pingText;

            private ImageView statusIcon;

            /**
             * Set at the start of the click handler and cleared at its end, so the handler does
             * not run again while it is still in progress.
             */
            private boolean clicking = false;

            AreaChildHolder(View view) {
                super(view);

                icon = view.findViewById(R.id.imgIcon);

                title = view.findViewById(R.id.txtTitle);

                pingText = view.findViewById(R.id.txtPing);

                statusIcon = view.findViewById(R.id.imgStatus);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (clicking) {
                            return;
                        }

                        clicking = true;

                        // While the VPN is running a tap only shows a toast, and the selection
                        // stays the same.
                        if (MainActivity.isVpnRunning) {
                            MainActivity.lastToast = Toast.makeText(activity.getApplicationContext(), getString(R.string.ma_area_no_touch), Toast.LENGTH_SHORT);
                            MainActivity.lastToast.show();
                        } else {
                            ViewAnimations.bump(v, new ClickListener() {
                                @Override
                                public void onClick() {}
                            });

                            int position = getAdapterPosition();

                            // Flat adapter positions are 0 for the group header, 1 for the
                            // automatic entry and 2 onward for servers. So position 1 gives index
                            // -1, the automatic entry, and position 2 gives index 0, the first
                            // server.
                            MainActivity.selectedServerIndex = position - 2;

                            // The header is drawn at the new index + 1, which is the same position
                            // this row used, so it shows the same entry without the subtitle.
                            bindAreaViews(false, MainActivity.selectedServerIndex + 1, header.title, header.icon, null, null);

                            if (title != null) {
                                CharSequence cs = title.getText();

                                if (cs != null) {
                                    String serverName = cs.toString();

                                    // The confirmation toast uses this row's own title text, which
                                    // includes the subtitle; an empty title skips the toast.
                                    if (!TextUtils.isEmpty(serverName)) {
                                        Toast toast = Toast.makeText(activity, getString(R.string.ma_choose) + " " + serverName, Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }
                            }
                        }

                        clicking = false;
                    }
                });
            }
        }

        /**
         * Draws one entry into the given views. Position 0 is the automatic entry and position p
         * is serverList[p - 1]. pingText and statusIcon are null for the header, which only gets a
         * title and an icon.
         */
        private void bindAreaViews(boolean isChild, int position, TextView title, ImageView icon, @Nullable TextView pingText, @Nullable ImageView statusIcon) {
            // Does nothing when there are no servers, or when position is past the end. With 3
            // servers, positions 0 to 3 are drawn and 4 returns at once.
            if (MainActivity.serverList == null
                    || MainActivity.serverList.size() <= 0 || MainActivity.serverList.size() + 1 <= position)
                return;

            // Negative positions are drawn as the automatic entry as well, and its ping views are
            // hidden because it has no host.
            if (position <= 0) {
                title.setText(getString(R.string.ma_super_fast));
                icon.setImageResource(R.drawable.ic_ai);

                if (pingText != null && statusIcon != null) {
                    pingText.setVisibility(View.INVISIBLE);
                    statusIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                int index = position - 1;

                Area server = MainActivity.serverList.get(index);

                if (server != null) {
                    // Header titles get a trailing empty part, so "name " is shown; child rows
                    // show "name subtitle".
                    title.setText(server.name + " " + (isChild ? server.subtitle : ""));

                    if (pingText != null && statusIcon != null) {
                        // Registering the views here lets the ping thread update this row
                        // directly; a view recycled for another index is registered again when
                        // bound.
                        pingViews[index] = pingText;

                        statusViews[index] = statusIcon;

                        // Shows the last measured value in the same bands as the ping thread. A
                        // row with no result yet has its ping views hidden until a pass reaches
                        // it.
                        if (pings != null && pings.length > index) {
                            if (pings[index] != -1) {
                                pingText.setText(pings[index] + " ms");

                                if (pings[index] <= 200) {
                                    statusIcon.setImageResource(R.drawable.bg_status_good);
                                } else if (pings[index] <= 300) {
                                    statusIcon.setImageResource(R.drawable.bg_status_ok);
                                } else if (pings[index] <= 400) {
                                    statusIcon.setImageResource(R.drawable.bg_status_not_good);
                                } else if (pings[index] <= 500) {
                                    statusIcon.setImageResource(R.drawable.bg_status_bad);
                                } else {
                                    statusIcon.setImageResource(R.drawable.bg_status_super_bad);
                                }
                            } else {
                                // A stored -1 is shown as lag with the worst status.
                                pingText.setText(getString(R.string.ma_lag));

                                statusIcon.setImageResource(R.drawable.bg_status_super_bad);
                            }

                            pingText.setVisibility(View.VISIBLE);
                            statusIcon.setVisibility(View.VISIBLE);
                        } else {
                            pingText.setVisibility(View.INVISIBLE);
                            statusIcon.setVisibility(View.INVISIBLE);
                        }
                    }

                    // The icon loads through Universal Image Loader with displayOptions, so an
                    // empty or failing URL shows ic_problem.
                    ImageLoader.getInstance().displayImage(server.iconUrl, icon, displayOptions);
                }
            }
        }
    }

    /**
     * Groups the entries under one title for the expandable adapter; setupViews builds a single
     * one with an empty title.
     */
    public class AreaGroup extends ExpandableGroup<Area> {

        public AreaGroup(String title, List<Area> items) {
            super(title, items);
        }
    }
}
