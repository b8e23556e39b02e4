package appcompat;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class ActionModeWrapper extends ActionMode implements MenuBuilder.Callback {
    private ActionBarContextView contextView;
    private ActionMode.Callback callback;
    private MenuBuilder menu;
    private WeakReference<View> contentViewRef;
    private boolean titleOptional;
    private boolean finished;
    private Context context;

    public ActionModeWrapper(Context context, ActionBarContextView contextView, ActionMode.Callback callback,
                             boolean isFloating) {
        this.context = context;
        this.contextView = contextView;
        this.callback = callback;
        // The menu is built from the context view's context, not the constructor's. Its items show
        // as actions when there is room, and this object is its callback, so item selections and
        // mode changes come back here.
        this.menu = new MenuBuilder(contextView.getContext())
                .setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.menu.setCallback(this);
        this.titleOptional = isFloating;
    }

    @Override
    public void setCustomView(View customView) {
        contextView.setCustomView(customView);
        // Only a weak reference is kept, so getCustomView can return null once nothing else holds
        // the view. Passing null clears it.
        contentViewRef = (customView != null) ? new WeakReference<View>(customView) : null;
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        contextView.setSubtitle(subtitle);
    }

    @Override
    public void setTitle(CharSequence title) {
        contextView.setTitle(title);
    }

    @Override
    public boolean isTitleOptional() {
        return contextView.isTitleOptional();
    }

    @Override
    public void setTitleOptionalHint(boolean titleOptional) {
        super.setTitleOptionalHint(titleOptional);
        contextView.setTitleOptional(titleOptional);
    }

    @Override
    public View getCustomView() {
        return contentViewRef != null ? contentViewRef.get() : null;
    }

    @Override
    public void setSubtitle(int resId) {
        // String ids are resolved with the constructor's context, while the menu and the inflater
        // use the context view's context.
        setSubtitle(context.getString(resId));
    }

    @Override
    public void setTitle(int resId) {
        setTitle(context.getString(resId));
    }

    @Override
    public CharSequence getTitle() {
        return contextView.getTitle();
    }

    @Override
    public CharSequence getSubtitle() {
        return contextView.getSubtitle();
    }

    @Override
    public void finish() {
        // Calls after the first return here, so accessibility is notified and onDestroyActionMode
        // runs at most once per instance.
        if (finished) {
            return;
        }

        finished = true;
        contextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        callback.onDestroyActionMode(this);
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Each call builds a new inflater, and none is cached.
        return new SupportMenuInflater(contextView.getContext());
    }

    @Override
    public void invalidate() {
        // Reruns onPrepareActionMode on the same menu instance, so the callback can update items
        // in place.
        callback.onPrepareActionMode(this, menu);
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        return callback.onActionItemClicked(this, item);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        // The menu is prepared again before the overflow is shown, so the overflow lists the
        // refreshed items.
        invalidate();
        contextView.showOverflowMenu();
    }
}
