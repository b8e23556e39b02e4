// Stand-in for Google Mobile Ads: response details of a load (none here).
package com.google.android.gms.ads;

public final class ResponseInfo {
    private ResponseInfo() {
    }
}
