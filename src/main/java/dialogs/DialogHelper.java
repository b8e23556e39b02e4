/*
 * Container for the callback used by dialogs that show a checkbox beside their buttons.
 */
package dialogs;

/**
 * Shared dialog callbacks.
 */
public class DialogHelper {
    /** A dialog button was pressed; isChecked is the state of the dialog's checkbox. */
    public interface CheckboxDialogListener {
        void onButtonClick(int which, boolean isChecked);
    }
}
