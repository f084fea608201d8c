// Stand-in for the ad SDK's interstitial ad, under the names BlurEdit calls (the SDK is not served).
// No ad is ever loaded: a() is always false, so b() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class g {

    public g(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String unitId) {
    }

    /** Requests an ad; the stand-in never gets one. */
    public void a(AdRequest request) {
    }

    /** Sets the listener whose c() would run once a shown ad closes. */
    public void a(a_2 listener) {
    }

    /** Whether an ad is loaded. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded ad. */
    public void b() {
    }
}
