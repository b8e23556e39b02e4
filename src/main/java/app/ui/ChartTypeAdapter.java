/*
 * Spinner adapter that uses two layouts per position: the closed spinner shows the header string
 * at the selected position, and the drop-down list shows the item string. Each call inflates a new
 * view from the layout rather than reusing convertView.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dranotia.barometersensor.R;

public class ChartTypeAdapter extends ArrayAdapter<String> {
    private Context context;
    private String[] items;
    private String[] headers;

    /**
     * The count comes from items, and headers is read at the same positions, so headers needs at
     * least as many entries as items.
     */
    public ChartTypeAdapter(Context context, int resource, String[] items, String[] headers) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        this.headers = headers;
    }

    public View createItemView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.chart_type_spinner_item, parent, false);

        TextView textView = view.findViewById(R.id.spinner_item_tv);
        textView.setText(items[position]);
        return view;
    }

    public View createHeaderView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.chart_type_spinner_header, parent, false);

        // The header layout and the item layout both expose their text through the same view id,
        // spinner_item_tv.
        TextView textView = view.findViewById(R.id.spinner_item_tv);
        textView.setText(headers[position]);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows show the item strings.
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner shows the header string for the selected position, not the item
        // string.
        return createHeaderView(position, convertView, parent);
    }

}
