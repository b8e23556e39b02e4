/*
 * A preference row that adds a checkbox widget layout beside the usual title and summary, and
 * makes the row itself not clickable once it is bound.
 */
package com.dranotia.barometer.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.dranotia.barometersensor.R;

public class CheckBoxExtendedPreference extends Preference {


    public CheckBoxExtendedPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckBoxExtendedPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWidgetLayoutResource(R.layout.checkbox_preference);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // This runs after the base binding, which can set the row's clickability itself. So this
        // call sets the final state, and taps on the row no longer reach the preference's own
        // click handling.
        holder.itemView.setClickable(false);
    }
}
