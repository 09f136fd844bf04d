/* Stand-in for the Facebook Audience Network SDK (ad services are not rebuilt): it loads no ad. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

/** A banner place; loadAd reports NO_FILL to the listener on the main looper, as the SDK does offline. */
public class AdView extends LinearLayout implements Ad {
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.onError(AdView.this, AdError.NO_FILL);
            }
        });
    }
}
