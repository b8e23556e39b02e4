/*
 * Wraps a view group's overlay, fetched once in the constructor and kept in a final field.
 */
package app.transition;

import android.view.ViewGroup;
import android.view.ViewGroupOverlay;

class ViewGroupOverlayHelper implements OverlayHelper {
    private final ViewGroupOverlay overlay;

    ViewGroupOverlayHelper(ViewGroup group) {
        overlay = group.getOverlay();
    }
}
