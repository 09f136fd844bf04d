/* Stand-in for the native-ad templates module of the Google Mobile Ads SDK (ad services are not rebuilt). */
package com.google.android.ads.nativetemplates;

public class NativeTemplateStyle {
    public static class Builder {
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
