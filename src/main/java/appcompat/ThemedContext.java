/*
 * Wraps a base context and supplies its own theme, resources and layout inflater. The resources
 * are resolved once and cached. The theme is built lazily on the first getTheme call: a new theme
 * from those resources copies the base context's theme, and then the style themeResId is applied
 * on top. setTheme with a different id applies that style onto the existing theme. Layout
 * inflation goes through a cached inflater bound to this wrapper, and other services come from the
 * base context.
 */
package appcompat;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;

public class ThemedContext extends ContextWrapper {
    private Configuration overrideConfiguration;
    private Resources resources;

    private int themeResId;
    private Resources.Theme theme;

    private LayoutInflater layoutInflater;


    /**
     * With a null base, anything that reads getBaseContext, such as getTheme or getSystemService,
     * needs a base attached first through attachBaseContext.
     */
    public ThemedContext() {
        super(null);
    }

    public ThemedContext(Context context, int themeResId) {
        super(context);
        this.themeResId = themeResId;
    }

    public ThemedContext(Context context, Resources.Theme theme) {
        super(context);
        // A theme given here is returned as-is by getTheme. themeResId stays 0 and is not applied
        // unless setTheme changes it.
        this.theme = theme;
    }

    private Resources getOverrideResources() {
        // After the first call the cached Resources are returned, whatever the configuration field
        // holds later.
        if (resources == null) {
            if (overrideConfiguration == null) {
                resources = super.getResources();
            } else {
                resources = createConfigurationContext(overrideConfiguration).getResources();
            }
        }
        return resources;
    }

    private void ensureThemeApplied() {
        final boolean firstApplication = theme == null;
        if (firstApplication) {
            theme = getResources().newTheme();
            Resources.Theme baseTheme = getBaseContext().getTheme();
            if (baseTheme != null) {
                theme.setTo(baseTheme);
            }
        }
        // On later calls from setTheme the style is applied with force true onto the existing
        // theme, so its attributes override the earlier ones.
        onApplyThemeResource(theme, themeResId, firstApplication);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    public int getThemeResId() {
        return themeResId;
    }

    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        theme.applyStyle(resid, true);
    }

    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    @Override
    public Resources getResources() {
        return getOverrideResources();
    }

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (layoutInflater == null) {
                // The inflater is cloned once from the base context's inflater with this wrapper
                // as its context, so inflated layouts resolve attributes against this theme.
                layoutInflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
            }
            return layoutInflater;
        }
        return getBaseContext().getSystemService(name);
    }

    @Override
    public Resources.Theme getTheme() {
        if (theme != null) {
            return theme;
        }

        // An unset id (0) falls back to Theme.AppCompat.Light before the theme is built.
        if (themeResId == 0) {
            themeResId = androidx.appcompat.R.style.Theme_AppCompat_Light;
        }
        ensureThemeApplied();
        return theme;
    }

    @Override
    public void setTheme(int themeResId) {
        // Setting the current id again does nothing. A new id is applied on top of the current
        // theme instead of rebuilding it.
        if (this.themeResId != themeResId) {
            this.themeResId = themeResId;
            ensureThemeApplied();
        }
    }
}
