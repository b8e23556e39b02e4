/*
 * Resolves the side menu header's look once, when build is called. The builder carries a context
 * and the icon and title resource ids. From these, the private constructor reads the two fixed
 * header colours, the title string and the icon drawable. The built object then exposes those
 * resolved values through getters only.
 */
package sidemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import applib.R;

/**
 * Look of the side menu header: colours, title, icon and text size (-1 keeps the layout's).
 */
public class SideMenuConfig {
    private final int backgroundColor;
    private final String title;
    private final int textColor;
    private final Drawable icon;
    private final float textSize;

    private SideMenuConfig(SideMenuConfigBuilder builder) {
        // Both colours come from fixed resources, not from the builder, so every config built has
        // the same header colours.
        backgroundColor = ContextCompat.getColor(builder.context, R.color.side_menu_header_background);
        textColor = ContextCompat.getColor(builder.context, R.color.side_menu_header_text);
        title = builder.context.getString(builder.titleRes);
        // Resources are looked up during build, so an invalid id throws there and not when a
        // getter runs.
        icon = ContextCompat.getDrawable(builder.context, builder.iconRes);
        // Always -1 here, so the header keeps the text size set in its layout.
        textSize = -1;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getTitle() {
        return title;
    }

    public int getTextColor() {
        return textColor;
    }

    public Drawable getIcon() {
        return icon;
    }

    public float getTextSize() {
        return textSize;
    }

    public static class SideMenuConfigBuilder {
        /**
         * Used only during build; the finished config holds resolved values, not the context.
         */
        private final Context context;
        private final int iconRes;
        private final int titleRes;

        public SideMenuConfigBuilder(Context context, int iconRes, int titleRes) {
            this.context = context;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }

        public SideMenuConfig build() {
            return new SideMenuConfig(this);
        }
    }
}
