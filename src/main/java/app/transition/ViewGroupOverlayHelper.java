package app.transition;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;

class ViewGroupOverlayHelper implements OverlayHelper {
    private final ViewGroupOverlay overlay;

    ViewGroupOverlayHelper(ViewGroup group) {
        overlay = group.getOverlay();
    }

    @Override
    public void add(View view) {
        overlay.add(view);
    }

    @Override
    public void remove(View view) {
        overlay.remove(view);
    }
}
