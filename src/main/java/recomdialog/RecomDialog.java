/*
 * Builds an alert dialog whose positive button opens the given link with a view intent and whose
 * negative button dismisses the dialog.
 */
package recomdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import applib.R;

/**
 * Recommends the page of the given link; the user opens it or closes the dialog.
 */
public class RecomDialog extends AlertDialog {
    public RecomDialog(final Activity activity, final String link) {
        super(activity);
        setTitle(R.string.recom_title);
        setMessage(activity.getString(R.string.recom_message));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.recom_open), (DialogInterface dialog, int which) -> {
            try {
                // Uri.parse does not validate the link; when no activity can handle the view
                // intent, the catch shows a toast instead of letting the exception escape the
                // click.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.no_browser, Toast.LENGTH_LONG).show();
            }
        });
        // The negative button needs no other handling, because closing the dialog is all it does.
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.recom_close), (DialogInterface dialog, int which) -> dismiss());
    }
}
