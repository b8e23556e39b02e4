/*
 * Confirmation dialog built entirely in the constructor from string resources of the given
 * activity. The positive button calls the subclass's onExit and the negative button only
 * dismisses, so a subclass supplies just the exit action.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import applib.R;

/**
 * Asks whether to leave the app; onExit runs when the user confirms.
 */
public abstract class ExitDialog extends AlertDialog {
    public ExitDialog(Activity activity) {
        super(activity);
        setMessage(activity.getString(R.string.exit_message));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.exit_yes), (DialogInterface dialog, int which) -> onExit());
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.exit_no), (DialogInterface dialog, int which) -> dismiss());
    }

    public abstract void onExit();
}
