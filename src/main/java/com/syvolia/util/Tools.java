package com.syvolia.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.syvolia.R;

public class Tools {

    /**
     * Opens a mail to the feedback address with the app's name and version as its subject. Where
     * no app can send mail, a toast says so instead.
     */
    public static void sendFeedbackEmail(Activity activity) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + version);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.ma_no_mail_app), Toast.LENGTH_SHORT).show();
        }
    }
}
