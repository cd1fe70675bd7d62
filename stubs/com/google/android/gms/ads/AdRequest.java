// Stand-in for the mobile ads SDK's request (ads are not rebuilt here).
package com.google.android.gms.ads;

public class AdRequest {

    /** No ad network is reached from here, so every request fails with this code. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
