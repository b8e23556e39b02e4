/*
 * Single-method listener, so it can be implemented with a lambda.
 */
package listeners;

/** Told when a help dialog of the given type is closed. */
public interface HelpDismissListener {
    void onHelpDismissed(int helpType);
}
