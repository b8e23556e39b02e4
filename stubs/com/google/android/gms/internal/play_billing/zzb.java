// Stand-in for the Play Billing library's internal logger: zzo writes a warning.
package com.google.android.gms.internal.play_billing;

import android.util.Log;

public final class zzb {
    private zzb() {
    }

    public static void zzo(String tag, String msg) {
        Log.w(tag, msg);
    }
}
