/*
 * Holds three public view references for the side menu header, filled and read by outside code.
 */
package sidemenu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of the side menu header.
 */
public class SideMenuHeaderViews {
    public View container;
    public TextView titleView;
    public ImageView iconView;
}
