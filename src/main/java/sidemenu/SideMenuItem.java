/*
 * Describes one side menu row. The builder takes a context and the icon and title resource ids,
 * and leaves the badge off unless setBadgeVisible is called before build. build resolves the
 * drawable and the string at once, and SideMenuAdapter reads the package-private fields to draw
 * the row.
 */
package sidemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * One entry of the side menu: icon, title and an optional badge.
 */
public class SideMenuItem {
    /**
     * These fields are package-private so that SideMenuAdapter, in the same package, reads them
     * directly without getters.
     */
    final Drawable icon;
    final String title;
    final boolean badgeVisible;

    private SideMenuItem(SideMenuItemBuilder builder) {
        icon = ContextCompat.getDrawable(builder.context, builder.iconRes);
        title = builder.context.getString(builder.titleRes);
        badgeVisible = builder.badgeVisible;
    }

    public static class SideMenuItemBuilder {
        private final Context context;
        private final int iconRes;
        private final int titleRes;
        /**
         * Defaults to false, so the badge stays hidden unless it is set.
         */
        private boolean badgeVisible;

        public SideMenuItemBuilder(Context context, int iconRes, int titleRes) {
            this.context = context;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }

        public SideMenuItemBuilder setBadgeVisible(boolean visible) {
            badgeVisible = visible;
            return this;
        }

        public SideMenuItem build() {
            return new SideMenuItem(this);
        }
    }
}
