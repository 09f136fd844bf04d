/*
 * Lazily created singleton that forwards named events to Firebase Analytics with a single string
 * parameter under the key "value".
 */
package com.neo.mobile.onegram.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.neo.mobile.onegram.OneGramApplication;

public class OneGramAnalytics {

    public static OneGramAnalytics getInstance() {
        // Returns null until the application context exists, so callers must null-check before
        // tracking.
        if (OneGramApplication.getAppContext() == null)
            return null;

        return LazyHolder.INSTANCE;
    }

    private OneGramAnalytics() {
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    public void trackingType(final String tag, final String value) {
        // FirebaseAnalytics is fetched on the first event, not at construction.
        if (mFirebaseAnalytics == null)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(OneGramApplication.getAppContext());
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        mFirebaseAnalytics.logEvent(tag, bundle);
    }

    private static class LazyHolder {
        private static final OneGramAnalytics INSTANCE = new OneGramAnalytics();
    }
}
