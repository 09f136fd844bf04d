/* Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt): it loads no ad. */
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
