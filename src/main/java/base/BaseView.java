/*
 * Exposes the view's Context and whether it is attached; neither method uses T.
 */
package base;

import android.content.Context;

/** A screen driven by a presenter of type T. */
public interface BaseView<T> {
    Context getViewContext();

    boolean isViewAttached();
}
