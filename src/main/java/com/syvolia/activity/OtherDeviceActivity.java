/*
 * Shows the title and the steps for one platform, picked by the "otherDeviceIndex" extra from two
 * parallel string arrays. The back arrow and the system back both close the page with a slide to
 * the right.
 */
package com.syvolia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvolia.R;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * How to use the connection code on another platform: "otherDeviceIndex" 0 iOS, 1 PC, 2 Mac.
 */
public class OtherDeviceActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_device);

        // A missing extra means 0, and the index must be valid for both arrays.
        int index = getIntent().getIntExtra("otherDeviceIndex", 0);
        ((TextView) findViewById(R.id.txtTitle)).setText(getResources().getStringArray(R.array.other_device_names)[index]);
        ((TextView) findViewById(R.id.txtDescription)).setText(getResources().getStringArray(R.array.other_device_steps)[index]);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called after finish so that closing uses the left-in, right-out slide instead of the
        // default animation.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
