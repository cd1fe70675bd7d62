// Stand-in for the mobile ads SDK's banner size (ads are not rebuilt here): nothing is shown, so
// the size is not kept.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
