/* Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt): it loads no ad. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
