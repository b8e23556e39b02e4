package app.transition;

import android.view.View;

/**
 * Adds views to, and removes them from, a group's overlay.
 */
interface OverlayHelper {
    void add(View view);

    void remove(View view);
}
