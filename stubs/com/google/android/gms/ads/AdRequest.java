// Stand-in for the ad SDK's request, which no package registry here serves. Not the SDK's code.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
