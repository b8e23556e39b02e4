/*
 * Backs a list view with a SparseArray of menu items keyed by id, so row order is ascending key
 * order and getItemId returns the key. getView fills a recycled or newly inflated text row with
 * the item's title, left icon and optional right badge, and highlights it when its key equals
 * selectedId. Each getView also installs the parent list's click listener, which turns a clicked
 * row id into selectItem. selectItem and addItem both call notifyDataSetChanged so that the rows
 * redraw.
 */
package sidemenu;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import applib.R;

/**
 * Rows of the side menu, in the order of their ids. A click on a row of the list calls
 * onItemSelected with the row's id; the selected row is highlighted.
 */
public class SideMenuAdapter extends BaseAdapter {
    private final Activity activity;
    private final SparseArray<SideMenuItem> items;
    /**
     * -1 leaves every row unhighlighted until an id is selected; it matches no row as long as the
     * item ids are non-negative.
     */
    private int selectedId = -1;

    public SideMenuAdapter(Activity activity, SparseArray<SideMenuItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public void onItemSelected(int itemId) {
        selectItem(itemId);
    }

    public void selectItem(int itemId) {
        selectedId = itemId;
        notifyDataSetChanged();
    }

    public void addItem(int itemId, SideMenuItem item) {
        // put replaces an item that has the same id, so a duplicate id updates that row instead of
        // adding one; a new id lands at its sorted position.
        items.put(itemId, item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SideMenuItem getItem(int position) {
        // SparseArray keeps its keys sorted, so position 0 holds the item with the smallest id.
        return items.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        return items.keyAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of the row layout must be a TextView, or this cast throws.
        TextView row = (TextView) (convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.side_menu_item, parent, false));
        final SideMenuItem item = getItem(position);
        int itemId = items.keyAt(position);
        row.setText(item.title);
        row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null,
                item.badgeVisible ? ContextCompat.getDrawable(activity, R.drawable.side_menu_badge) : null, null);
        // Colour 0 is fully transparent, which clears a highlight left on a recycled row.
        row.setBackgroundColor(itemId == selectedId ? ContextCompat.getColor(activity, R.color.side_menu_selected) : 0);
        if (parent instanceof AdapterView) {
            // The list is only known here; header and footer rows have negative ids.
            ((AdapterView<?>) parent).setOnItemClickListener((list, view, pos, id) -> {
                // The ids come from getItemId as int keys widened to long, so narrowing them back
                // to int is exact.
                if (id >= 0) onItemSelected((int) id);
            });
        }
        return row;
    }
}
