/*
 * Static pass-through to ActivityCompat.requestPermissions; it checks nothing itself, so any
 * filtering of granted permissions falls to the caller.
 */
package app.permissions;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public class PermissionRequester {
    // The result arrives in the activity's onRequestPermissionsResult with requestCode.
    public static void request(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
