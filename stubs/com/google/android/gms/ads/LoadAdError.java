// Stand-in for Google Mobile Ads: a load failure; the stand-in's loads all end in noFill().
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        // responseInfo is dropped; the real error keeps it.
        super(code, message, domain, cause);
    }

    /** Error code 3 (no fill): no ad is ever served here. */
    public static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.", "com.google.android.gms.ads", null, null);
    }
}
