/*
 * Builds an about screen with three tappable rows: a group invitation, a privacy policy link and a
 * feedback mail entry. onCreate captures the host activity, and the first onCreateView inflates
 * the layout, reads the group title, link and description from the "USER" preferences and wires
 * the click handlers. Each handler takes the shared MainActivity.isClickBusy flag, logs an
 * analytics event, plays ViewAnimations.bump and does its work in the bump callback, which clears
 * the flag. The resumed flag, kept by onResume and onPause, stops the group dialog from appearing
 * while the fragment is not in the foreground.
 */
package com.syvolia.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syvolia.R;
import com.syvolia.activity.MainActivity;
import com.syvolia.callback2.ClickListener;
import com.syvolia.util.Tools;
import com.syvolia.util.ViewAnimations;

public class AboutFragment extends Fragment {

    /**
     * True only between onResume and onPause; checked both before building and before showing the
     * group dialog, so a dialog is not shown once the fragment is paused.
     */
    private boolean resumed = false;
    /**
     * Host activity captured in onCreate; setupListeners and every click handler read it, so
     * onCreate must run before onCreateView.
     */
    private FragmentActivity activity;
    private View rootView;
    private View telegramLayout, mailLayout, privacyPolicyLayout;
    private TextView telegramText;

    public void updateActivity() {
        activity = getActivity();
    }

    /**
     * Inflates without attaching to container, because the fragment manager adds the returned view
     * itself, and keeps references to the three rows and the group title text.
     */
    public void inflateViews(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        this.telegramLayout = rootView.findViewById(R.id.layoutTelegram);
        this.mailLayout = rootView.findViewById(R.id.layoutMail);
        this.privacyPolicyLayout = rootView.findViewById(R.id.layoutPrivatePolicy);
        this.telegramText = rootView.findViewById(R.id.txtTelegram);
    }

    /**
     * Runs once per fragment instance, from the first onCreateView, so the group row's visibility
     * reflects the preferences at that moment; the dialog and link instead re-read the preferences
     * on each tap and pick up later changes.
     */
    public void setupListeners() {
        // Missing keys read as empty strings, which hides the group entry.
        SharedPreferences prefs = activity.getSharedPreferences("USER", Context.MODE_PRIVATE);
        String title = prefs.getString("GroupTitle", "");
        String url = prefs.getString("GroupUrl", "");
        String description = prefs.getString("GroupDescription", "");

        // The group entry is only shown when all of its details are known
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url) || TextUtils.isEmpty(description)) {
            this.telegramLayout.setVisibility(View.GONE);
        } else {
            this.telegramLayout.setVisibility(View.VISIBLE);
            this.telegramText.setText(title);
        }

        // Visibility was just set above, so the listener is attached exactly when all three values
        // were non-empty; a hidden row gets no listener.
        if (this.telegramLayout.getVisibility() == View.VISIBLE) {
            this.telegramLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // MainActivity.isClickBusy is a static flag shared with the other screen's
                    // handlers: a tap is ignored while it is set, and it is cleared only inside
                    // the bump callback, so one animated action runs at a time.
                    if (!MainActivity.isClickBusy) {
                        MainActivity.isClickBusy = true;
                        // Analytics errors are caught here so they cannot stop the animation and
                        // the flag reset that follows.
                        try {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                            Bundle bundle = new Bundle();
                            bundle.putString("telegram", "active");
                            mFirebaseAnalytics.logEvent("w_telegram", bundle);
                        } catch (Exception exception) {
                        }

                        ViewAnimations.bump(v, new ClickListener() {
                            @Override
                            public void onClick() {
                                try {
                                    // Re-checks the activity and the foreground state because this
                                    // runs from the ViewAnimations.bump callback rather than
                                    // directly in the tap.
                                    if (activity != null && resumed) {
                                        SharedPreferences prefs = activity.getSharedPreferences("USER", Context.MODE_PRIVATE);
                                        // The description is re-read here rather than taken from
                                        // setupListeners, so an updated value is shown; an empty
                                        // one suppresses the dialog below.
                                        String p_description = prefs.getString("GroupDescription", "");

                                        final AlertDialog groupDialog = new AlertDialog.Builder(activity)
                                                .setTitle(getString(R.string.ma_telegram_title))
                                                .setCancelable(true)
                                                .setMessage(p_description)
                                                .setPositiveButton(getString(R.string.ma_join), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The dialog is dismissed before the link opens; the
                                                        // link is re-read at tap time, an empty link does
                                                        // nothing, and a failed launch, such as no app
                                                        // handling the link, is caught.
                                                        dialog.cancel();

                                                        try {
                                                            SharedPreferences prefs = activity.getSharedPreferences("USER", Context.MODE_PRIVATE);
                                                            String p_url = prefs.getString("GroupUrl", "");

                                                            if (!TextUtils.isEmpty(p_url)) {
                                                                Intent inte = new Intent(Intent.ACTION_VIEW);
                                                                inte.setData(Uri.parse(p_url));
                                                                startActivity(inte);
                                                            }
                                                        } catch (Exception ex) {
                                                        }
                                                    }
                                                })
                                                .create();

                                        // The already built dialog is shown only while the
                                        // activity is not finishing, the fragment is resumed and
                                        // the description has text.
                                        if (!activity.isFinishing() && resumed && !TextUtils.isEmpty(p_description)) {
                                            groupDialog.show();
                                        }
                                    }
                                } catch (Exception e) {
                                }

                                // Sits outside the try so the flag is released when building or
                                // showing the dialog throws, and also when the dialog is skipped.
                                MainActivity.isClickBusy = false;
                            }
                        });
                    }
                }
            });
        }

        // Unlike the group row, this row is always wired; the policy page opens in whatever app
        // handles the view intent.
        this.privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainActivity.isClickBusy) {
                    MainActivity.isClickBusy = true;

                    try {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                        Bundle bundle = new Bundle();
                        bundle.putString("private_policy", "true");
                        mFirebaseAnalytics.logEvent("w_private_policy", bundle);
                    } catch (Exception e) {
                    }

                    ViewAnimations.bump(v, new ClickListener() {
                        @Override
                        public void onClick() {
                            try {
                                Intent inte = new Intent(Intent.ACTION_VIEW);
                                inte.setData(Uri.parse("https://policy.example/privacy"));
                                startActivity(inte);
                            } catch (Exception e) {
                            }

                            // Released after the launch attempt, whether or not it succeeded.
                            MainActivity.isClickBusy = false;
                        }
                    });
                }
            }
        });

        this.mailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainActivity.isClickBusy) {
                    MainActivity.isClickBusy = true;
                    try {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                        Bundle bundle = new Bundle();
                        bundle.putString("mail", "active");
                        mFirebaseAnalytics.logEvent("w_mail", bundle);
                    } catch (Exception exception) {
                    }

                    ViewAnimations.bump(v, new ClickListener() {
                        @Override
                        public void onClick() {
                            // The flag is cleared after Tools.sendFeedbackEmail returns.
                            Tools.sendFeedbackEmail(activity);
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
        // The inflated view is kept in rootView and onDestroyView does not clear it, so inflation
        // and listener wiring happen only on the first call; later calls return the same view with
        // its listeners.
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
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here so a bump callback that arrives while paused neither builds nor shows the
        // group dialog.
        resumed = false;
    }
}
