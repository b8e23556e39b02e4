/*
 * Static entry points that pass a view group to an overlay helper or to a layout suppressor.
 */
package app.transition;

import android.view.ViewGroup;

class ViewGroupSupport {
    static OverlayHelper createOverlayHelper(ViewGroup group) {
        return new ViewGroupOverlayHelper(group);
    }

    static void setSuppressLayout(ViewGroup group, boolean suppress) {
        LayoutSuppressor.suppressLayout(group, suppress);
    }
}
