/* Stand-in for the Facebook Audience Network SDK (ad services are not rebuilt): it loads no ad. */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }

    /** The SDK runs no process of its own here. */
    public static boolean isInAdsProcess(Context context) {
        return false;
    }
}
