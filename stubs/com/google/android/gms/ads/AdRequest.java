// Stand-in for the ad library's AdRequest, which is not served here: no ad service is asked.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
