// Stand-in for the mobile ads SDK's listener (ads are not rebuilt here).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
