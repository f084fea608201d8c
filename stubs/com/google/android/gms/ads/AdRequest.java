// Stand-in for the ad SDK's AdRequest (the SDK is not served). It carries nothing: no ad is ever loaded.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
