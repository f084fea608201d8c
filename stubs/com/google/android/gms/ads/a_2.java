// Stand-in for the ad SDK's ad listener, under the name BlurEdit calls (the SDK is not served).
// c() runs after a shown ad is closed; the stand-in never shows one.
package com.google.android.gms.ads;

public class a_2 {

    public void c() {
    }
}
