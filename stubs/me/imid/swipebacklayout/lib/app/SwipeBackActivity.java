// Stand-in for the swipe-back library's base activity, which is not served: a plain AppCompatActivity
// with no swipe gesture.
package me.imid.swipebacklayout.lib.app;

import androidx.appcompat.app.AppCompatActivity;

public class SwipeBackActivity extends AppCompatActivity {
}
