/*
 * Reads the stored recommendation link from preferences on the calling thread, then posts to the
 * main looper a call to the subclass's onRecomReady. That call gets a dialog built for the link,
 * or null when none is stored. The showWhenReady flag is only passed through for the subclass to
 * act on.
 */
package recomdialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.examobile.applib.recom.RecomUpdater;

import common.LocationUtils;

/**
 * Prepares the dialog of the stored recommendation and hands it over on the main thread; the
 * dialog is null when no recommendation has been stored yet.
 */
public abstract class RecomDialogTask {
    private final Activity activity;
    private final boolean showWhenReady;

    public RecomDialogTask(Activity activity, boolean showWhenReady) {
        this.activity = activity;
        this.showWhenReady = showWhenReady;
    }

    public abstract void onRecomReady(RecomDialog dialog, boolean showWhenReady);

    public void execute() {
        // The read happens before the post, so a link stored after execute returns is not seen by
        // this run.
        final String link = LocationUtils.getPrefs(activity).getString(RecomUpdater.PREF_RECOM_LINK, null);
        // Building the dialog inside the posted runnable keeps its creation on the main thread,
        // whichever thread called execute.
        new Handler(Looper.getMainLooper()).post(() ->
                onRecomReady(link == null ? null : new RecomDialog(activity, link), showWhenReady));
    }
}
