/*
 * Takes a context it does not keep; on each update it only writes the model's string form to the
 * debug log.
 */
package elevation;

import android.content.Context;
import android.util.Log;

import tracking.AltitudeModel;

/** Told each time the session's altitude model has new values. */
public class ElevationUpdater {

    public ElevationUpdater(Context context) {
    }

    public void onUpdate(AltitudeModel model) {
        Log.d("ElevationUpdater", "updated: " + model);
    }
}
