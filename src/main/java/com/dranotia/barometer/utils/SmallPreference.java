/*
 * A compact preference row. After the library binds the row, this class clears the top and bottom
 * padding of the row and its root view, and all padding of any RelativeLayout child. Left and
 * right padding of the row and root stay as they were, so the row sits tighter than a standard
 * one.
 */
package com.dranotia.barometer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class SmallPreference extends Preference {

    private Context context;

    public SmallPreference(Context context) {
        super(context);
        this.context = context;
    }

    public SmallPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // FILL_PARENT is the older name for MATCH_PARENT, so the row spans the full width and is
        // only as tall as its content. All margins are then zeroed.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        holder.itemView.setLayoutParams(layoutParams);
        holder.itemView.setPadding(holder.itemView.getPaddingLeft(), 0, holder.itemView.getPaddingRight(), 0);
        // getRootView returns the top of the hierarchy the row is attached to, so that view also
        // loses its vertical padding while keeping its horizontal padding.
        holder.itemView.getRootView().setPadding(holder.itemView.getRootView().getPaddingLeft(), 0, holder.itemView.getRootView().getPaddingRight(), 0);
        // The cast requires the bound row view to be a ViewGroup; any other view here throws
        // ClassCastException.
        ViewGroup prefRoot = (ViewGroup) holder.itemView;
        // Only direct children are checked. Each RelativeLayout among them loses all four
        // paddings, unlike the row, which keeps its sides.
        for (int preferenceChildCounter = 0; preferenceChildCounter < prefRoot.getChildCount(); preferenceChildCounter++) {
            if (prefRoot.getChildAt(preferenceChildCounter) instanceof RelativeLayout) {
                RelativeLayout childAt = (RelativeLayout) prefRoot.getChildAt(preferenceChildCounter);
                childAt.setPadding(0, 0, 0, 0);
            }
        }
    }
}
