/*
 * Static helper for transitions: a call with true should be matched by one with false, because the
 * group skips layout until then.
 */
package app.transition;

import android.os.Build;
import android.view.ViewGroup;

class LayoutSuppressor {
    // ViewGroup.suppressLayout is public from API 29; before that layout is not suppressed.
    static void suppressLayout(ViewGroup group, boolean suppress) {
        if (Build.VERSION.SDK_INT >= 29) {
            group.suppressLayout(suppress);
        }
    }
}
