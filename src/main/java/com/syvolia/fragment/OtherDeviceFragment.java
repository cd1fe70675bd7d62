package com.syvolia.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syvolia.R;
import com.syvolia.activity.MainActivity;
import com.syvolia.activity.OtherDeviceActivity;
import com.syvolia.callback.StringCallback;
import com.syvolia.callback2.ClickListener;
import com.syvolia.util.ViewAnimations;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtherDeviceFragment extends Fragment {

    /**
     * Host activity from onCreate; used for launches, the clipboard, toasts and the cast to
     * MainActivity, so onCreate must precede onCreateView.
     */
    private FragmentActivity activity;
    private View rootView;
    private View connectionCodeLayout, iosLayout, pcLayout, macLayout;
    private TextView connectionCodeText, copyText;
    public boolean active = false;

    public void updateActivity() {
        activity = getActivity();
    }

    /**
     * Inflates without attaching to container and looks up the three device rows, the
     * connection-code row, the code text and the copy label.
     */
    public void inflateViews(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_other_device, container, false);
        connectionCodeLayout = rootView.findViewById(R.id.layoutGetConnectionCode);
        connectionCodeText = rootView.findViewById(R.id.txtConnectionCode);
        copyText = rootView.findViewById(R.id.txtCopy);
        iosLayout = rootView.findViewById(R.id.layoutIos);
        pcLayout = rootView.findViewById(R.id.layoutPc);
        macLayout = rootView.findViewById(R.id.layoutMac);
    }

    /**
     * Called once, from the first onCreateView. The three device rows differ only in the
     * otherDeviceIndex extra they pass: iosLayout sends 0, pcLayout 1 and macLayout 2, and that
     * extra is the only thing that tells the launches apart.
     */
    public void setupListeners() {
        iosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the shared MainActivity.isClickBusy flag is set; it is
                // cleared only in the bump callback after the launch.
                if (!MainActivity.isClickBusy) {
                    MainActivity.isClickBusy = true;

                    ViewAnimations.bump(v, new ClickListener() {
                        @Override
                        public void onClick() {
                            Intent intent = new Intent();
                            intent.setClass(activity, OtherDeviceActivity.class);
                            intent.putExtra("otherDeviceIndex", 0);
                            startActivity(intent);
                            // Applies the slide-in-from-right, slide-out-to-left transition to the
                            // launch just started, so it has to come right after startActivity.
                            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                            MainActivity.isClickBusy = false;
                        }
                    });
                }
            }
        });

        pcLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainActivity.isClickBusy) {
                    MainActivity.isClickBusy = true;

                    ViewAnimations.bump(v, new ClickListener() {
                        @Override
                        public void onClick() {
                            Intent intent = new Intent();
                            intent.setClass(activity, OtherDeviceActivity.class);
                            intent.putExtra("otherDeviceIndex", 1);
                            startActivity(intent);
                            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                            MainActivity.isClickBusy = false;
                        }
                    });
                }
            }
        });

        macLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainActivity.isClickBusy) {
                    MainActivity.isClickBusy = true;

                    ViewAnimations.bump(v, new ClickListener() {
                        @Override
                        public void onClick() {
                            Intent intent = new Intent();
                            intent.setClass(activity, OtherDeviceActivity.class);
                            intent.putExtra("otherDeviceIndex", 2);
                            startActivity(intent);
                            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                            MainActivity.isClickBusy = false;
                        }
                    });
                }
            }
        });

        // One handler serves both the code text and the copy label, so tapping either acts on the
        // same value.
        View.OnClickListener copyCodeCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainActivity.isClickBusy) {
                    MainActivity.isClickBusy = true;

                    ViewAnimations.bump(v, new ClickListener() {
                        @Override
                        public void onClick() {
                            String code = connectionCodeText.getText().toString();
                            // Empty text does nothing beyond releasing the flag.
                            if (!TextUtils.isEmpty(code)) {
                                // Only text shaped like "scheme://rest" is a real code worth copying
                                Pattern p = Pattern.compile("(.+://)(.+)");
                                Matcher m = p.matcher(code);
                                if (m.find()) {
                                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Copied Text", code);
                                    clipboard.setPrimaryClip(clip);

                                    Toast.makeText(activity, getString(R.string.ma_od_copied), Toast.LENGTH_LONG).show();
                                } else {
                                    // Non-code text, such as a placeholder or an error message, is
                                    // shown as a toast instead of being copied.
                                    Toast.makeText(activity, connectionCodeText.getText().toString(), Toast.LENGTH_LONG).show();
                                }
                            }

                            MainActivity.isClickBusy = false;
                        }
                    });
                }
            }
        };

        this.connectionCodeText.setOnClickListener(copyCodeCallback);
        this.copyText.setOnClickListener(copyCodeCallback);
        // Requests a new code; the result lands in connectionCodeText, where the copy handler and
        // onResume check it.
        this.connectionCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainActivity.isClickBusy) {
                    MainActivity.isClickBusy = true;
                    try {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                        Bundle bundle = new Bundle();
                        bundle.putString("get_connection_code", "true");
                        mFirebaseAnalytics.logEvent("w_get_connection_code", bundle);
                    } catch (Exception exception) {
                    }

                    ViewAnimations.bump(v, new ClickListener() {
                        @Override
                        public void onClick() {
                            try {
                                ((MainActivity) activity).startConnection(new StringCallback() {
                                    @Override
                                    public void onSuccess(@Nullable String p_url) {
                                        // A success with a null or empty code is treated like a
                                        // failure and shows the failure string.
                                        if (TextUtils.isEmpty(p_url)) {
                                            connectionCodeText.setText(getString(R.string.ma_od_failed));
                                        } else {
                                            connectionCodeText.setText(p_url);
                                        }
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        if (TextUtils.isEmpty(error)) {
                                            connectionCodeText.setText(getString(R.string.ma_od_failed));
                                        } else {
                                            connectionCodeText.setText(error);
                                        }
                                    }
                                });
                            } catch (Exception exception) {
                                connectionCodeText.setText(getString(R.string.ma_od_failed));
                            }

                            // Released as soon as startConnection returns, independent of when
                            // either callback runs.
                            MainActivity.isClickBusy = false;
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.updateActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives onDestroyView, so only the first call inflates and wires listeners;
        // later calls return the same view.
        if (rootView == null) {
            this.inflateViews(inflater, container);
            this.setupListeners();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.connectionCodeText != null) {
            String code = this.connectionCodeText.getText().toString();
            if (TextUtils.isEmpty(code)) {
                this.connectionCodeText.setText(getString(R.string.ma_od_not_code));
            } else {
                Pattern p = Pattern.compile("(.+://)(.+)");
                Matcher m = p.matcher(code);
                if (!m.find()) {
                    this.connectionCodeText.setText(getString(R.string.ma_od_not_code));
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // While MainActivity.isConnecting is set, the code text is cleared on pause, so the next
        // onResume shows the placeholder instead of a code.
        if (MainActivity.isConnecting) {
            try {
                // Wrapped because connectionCodeText is null if the fragment pauses before its
                // view was ever created; the resulting NullPointerException is caught.
                this.connectionCodeText.setText("");
            } catch (Exception e) {
            }
        }
    }
}
