/*
 * Shows stored pressure readings in a RecyclerView as a three-level expandable list of month
 * groups, their day groups and each day's measurements. Every position lookup walks the whole tree
 * again from the start and counts only expanded branches, so positions shift whenever a month or
 * day is toggled. Click handlers flip an expanded flag and redraw the whole list. Measurement rows
 * read the pressure source, pressure type and unit preferences on each bind to choose which value
 * and change to show, convert them from hPa and format them with a space for grouping and a comma
 * for decimals.
 */
package app.ui;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.barometer.AppPreferences;
import app.barometer.UnitConverter;
import app.model.Measurement;
import app.model.SensorGroup;
import app.model.SensorReadings;
import pressure.AltitudeMode;
import pressure.PressureSource;

import com.dranotia.barometersensor.R;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Rows are walked in one fixed order: a month row, then, if the month is expanded, each day row.
 * An expanded day is followed by its measurement rows. Every position method below must follow this
 * same walk, or row types and bound data drift apart.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    private final Context context;
    /**
     * Top-level month groups; the adapter keeps the caller's list itself, so the expanded flags
     * toggled here are shared with the caller.
     */
    private ArrayList<SensorGroup> items;

    /**
     * The ordinals serve as RecyclerView view types, and onCreateViewHolder turns them back into
     * constants with values().
     */
    public enum RowType {
        MONTH,
        SINGLE,
        DAY,
    }

    protected class HistoryViewHolder extends RecyclerView.ViewHolder {
        public HistoryViewHolder(View view) {
            super(view);
        }
    }

    protected class SingleViewHolder extends HistoryViewHolder {
        private final TextView singleNameView;
        private final TextView singleValueView;
        private final TextView singleDifferenceView;
        private final ImageView singleDifferenceImage;

        public SingleViewHolder(View view) {
            super(view);
            this.singleNameView = view.findViewById(R.id.list_row_history_single_name_tv);
            this.singleValueView = view.findViewById(R.id.list_row_history_single_value_tv);
            this.singleDifferenceView = view.findViewById(R.id.list_row_history_single_difference_tv);
            this.singleDifferenceImage = view.findViewById(R.id.list_row_history_single_difference_img_view);
        }
    }

    protected class MonthViewHolder extends HistoryViewHolder {
        private final TextView monthNameView;
        private final Button expandButton;

        public MonthViewHolder(View view) {
            super(view);
            this.monthNameView = view.findViewById(R.id.list_row_history_month_name_tv);
            this.expandButton = view.findViewById(R.id.list_row_history_month_expand_collapse_btn);
        }
    }

    protected class DayViewHolder extends HistoryViewHolder {
        private final TextView dayNameView;
        private final TextView dayUnitView;
        private final Button dayExpandButton;

        public DayViewHolder(View view) {
            super(view);
            // Day rows look up the month row's view ids, so list_row_history_day must define these
            // same ids.
            this.dayNameView = view.findViewById(R.id.list_row_history_month_name_tv);
            this.dayUnitView = view.findViewById(R.id.list_row_history_month_unit_tv);
            this.dayExpandButton = view.findViewById(R.id.list_row_history_month_expand_collapse_btn);
        }
    }

    public HistoryAdapter(Context context, ArrayList<SensorGroup> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Always shows exactly decimals fraction digits, rounding half up; for example, 1013.256 with
     * one decimal becomes "1 013,3" where the locale groups by thousands.
     */
    private SpannableStringBuilder formatValue(double value, int decimals) {
        SpannableStringBuilder formattedValueBuilder = new SpannableStringBuilder();
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance();
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
        decimalFormatSymbols.setGroupingSeparator(' ');
        decimalFormatSymbols.setDecimalSeparator(',');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        decimalFormat.setMinimumFractionDigits(decimals);
        decimalFormat.setMaximumFractionDigits(decimals);
        formattedValueBuilder.append(decimalFormat.format(value));
        // Only the first grouping space is shrunk, to 40% of the text size; in "1 234 567" the
        // second space keeps its full size.
        if (value > 999) {
            // Shrink the grouping space of large values.
            int spaceIndex = formattedValueBuilder.toString().indexOf(' ');
            // indexOf returns -1 when the number has no grouping space, and the span is then
            // skipped.
            if (spaceIndex > 0) {
                formattedValueBuilder.setSpan(new RelativeSizeSpan(0.4f), spaceIndex, spaceIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return formattedValueBuilder;
    }

    // Months, the days of expanded months and the measurements of expanded days form one flat list.
    private SensorReadings getDayAt(int position) {
        // Walks the rows in display order, counting each month row, each day row of an expanded
        // month and each measurement row of an expanded day.
        int index = 0;
        for (int i = 0; i < this.items.size(); i++) {
            // The month row takes one position before its days, so the first day of an expanded
            // first month sits at position 1.
            index++;
            if (this.items.get(i).isExpanded()) {
                for (int j = 0; j < this.items.get(i).getGroups().size(); j++) {
                    if (position == index) {
                        return this.items.get(i).getGroups().get(j);
                    }
                    index++;
                    // The measurement rows of an expanded day are counted one by one so that later
                    // days land on the right index.
                    if (this.items.get(i).getGroups().get(j).isExpanded()) {
                        for (int k = 0; k < this.items.get(i).getGroups().get(j).getItems().size(); k++) {
                            index++;
                        }
                    }
                }
            }
        }
        // Null when the position is a month row, a measurement row or past the end.
        return null;
    }

    /**
     * Returns the month whose own row is at the position; day and measurement rows only advance
     * the counter.
     */
    private SensorGroup getMonthAt(int position) {
        int index = 0;
        for (int i = 0; i < this.items.size(); i++) {
            if (position == index) {
                return this.items.get(i);
            }
            index++;
            if (this.items.get(i).isExpanded()) {
                for (int j = 0; j < this.items.get(i).getGroups().size(); j++) {
                    index++;
                    if (this.items.get(i).getGroups().get(j).isExpanded()) {
                        for (int k = 0; k < this.items.get(i).getGroups().get(j).getItems().size(); k++) {
                            index++;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * With one expanded month holding one expanded day of three measurements, positions 2, 3 and 4
     * return those measurements.
     */
    private Measurement getSingleAt(int position) {
        int index = 0;
        for (int i = 0; i < this.items.size(); i++) {
            index++;
            if (this.items.get(i).isExpanded()) {
                for (int j = 0; j < this.items.get(i).getGroups().size(); j++) {
                    index++;
                    if (this.items.get(i).getGroups().get(j).isExpanded()) {
                        for (int k = 0; k < this.items.get(i).getGroups().get(j).getItems().size(); k++) {
                            if (position == index) {
                                return this.items.get(i).getGroups().get(j).getItems().get(k);
                            }
                            index++;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The three checks follow the same walk as getMonthAt, getDayAt and getSingleAt, so a type
        // and its bound data always come from the same node.
        int index = 0;
        for (int i = 0; i < this.items.size(); i++) {
            if (position == index) {
                return RowType.MONTH.ordinal();
            }
            index++;
            if (this.items.get(i).isExpanded()) {
                for (int j = 0; j < this.items.get(i).getGroups().size(); j++) {
                    if (position == index) {
                        return RowType.DAY.ordinal();
                    }
                    index++;
                    if (this.items.get(i).getGroups().get(j).isExpanded()) {
                        for (int k = 0; k < this.items.get(i).getGroups().get(j).getItems().size(); k++) {
                            if (position == index) {
                                return RowType.SINGLE.ordinal();
                            }
                            index++;
                        }
                    }
                }
            }
        }
        // Positions past the end are reported as month rows.
        return RowType.MONTH.ordinal();
    }

    @Override
    public int getItemCount() {
        // Example: two months, the first expanded with two days of 3 and 2 measurements, only the
        // first day expanded, gives 1 + 1 + 3 + 1 + 1 = 7 rows.
        int index = 0;
        for (int i = 0; i < this.items.size(); i++) {
            index++;
            if (this.items.get(i).isExpanded()) {
                for (int j = 0; j < this.items.get(i).getGroups().size(); j++) {
                    index++;
                    if (this.items.get(i).getGroups().get(j).isExpanded()) {
                        for (int k = 0; k < this.items.get(i).getGroups().get(j).getItems().size(); k++) {
                            index++;
                        }
                    }
                }
            }
        }
        return index;
    }

    private void bindDay(DayViewHolder holder, final int position) {
        final SensorReadings readings = getDayAt(position);

        if (readings != null) {
            // Day label uses the default locale's short date format.
            holder.dayNameView.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(readings.getTimestamp())));
            if (readings.isExpanded()) {
                holder.dayExpandButton.setBackgroundResource(R.drawable.collapse);
            } else {
                holder.dayExpandButton.setBackgroundResource(R.drawable.expand);
            }
            // The listener is set again on each bind, so a recycled row toggles the day now bound
            // to it and not a day it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readings.setExpanded(!readings.isExpanded());
                    // A full refresh is needed because expanding or collapsing shifts the
                    // positions of every later row.
                    notifyDataSetChanged();
                }
            });
        }
    }

    private void bindMonth(MonthViewHolder holder, final int position) {
        final SensorGroup group = getMonthAt(position);

        if (group != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(group.getTimestamp());
            String[] monthNames = context.getResources().getStringArray(R.array.month_names);
            // Calendar.MONTH is zero-based, so month_names must hold twelve names with January
            // first.
            String name = monthNames[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR);

            holder.monthNameView.setText(name);
            if (group.isExpanded()) {
                holder.expandButton.setBackgroundResource(R.drawable.collapse);
            } else {
                holder.expandButton.setBackgroundResource(R.drawable.expand);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    group.setExpanded(!group.isExpanded());
                    notifyDataSetChanged();
                }
            });
        }
    }

    private void bindSingle(SingleViewHolder holder, final int position) {
        final Measurement measurement = getSingleAt(position);

        if (measurement != null) {
            holder.singleNameView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(measurement.getTimestamp())));
            // Network readings always use the sea-level value; for other sources the stored
            // pressure type chooses sea level or station.
            float pressure = measurement.valueFor(AppPreferences.getPressureSource(context),
                    (AppPreferences.getPressureSource(context) == PressureSource.Network) ? AltitudeMode.SEA_LEVEL : AppPreferences.getPressureType(context));
            int precision = 1;
            // The unit preference string "2" gets two decimals; any other stored value, or none,
            // gets one.
            if (PreferenceManager.getDefaultSharedPreferences(context).getString("pressure_units_prefs", "0").equals("2")) {
                precision = 2;
            }
            // Takes the network sea-level, sensor sea-level or sensor station change, matching the
            // same source and type choice as the value above.
            float pressureDifference = (AppPreferences.getPressureSource(context) == PressureSource.Network) ? measurement.getNetworkSeaLevelChange()
                    : ((AppPreferences.getPressureType(context) == AltitudeMode.SEA_LEVEL) ? measurement.getSensorSeaLevelChange()
                    : measurement.getSensorStationChange());

            // A pressure of zero or less counts as no reading: both texts show a dash and the
            // trend icon is cleared.
            if (pressure > 0) {
                holder.singleValueView.setText(formatValue(UnitConverter.convertPressureFromHpa(context, pressure), precision));
                holder.singleDifferenceView.setText(formatValue(UnitConverter.convertPressureFromHpa(context, pressureDifference), precision));
                boolean rising = (AppPreferences.getPressureSource(context) == PressureSource.Network) ? measurement.isNetworkSeaLevelRising()
                        : ((AppPreferences.getPressureType(context) == AltitudeMode.SEA_LEVEL) ? measurement.isSensorSeaLevelRising()
                        : measurement.isSensorStationRising());
                // The change is judged on the text as shown, parsed back after undoing the comma
                // and space separators; so with one decimal a change of 0.04 shows "0,0" and gets
                // the steady icon even if rising is set.
                if (Float.parseFloat(holder.singleDifferenceView.getText().toString().replaceAll(",", ".").replaceAll(" ", "")) == 0) {
                    holder.singleDifferenceImage.setBackgroundResource(R.drawable.ic_steady);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.singleDifferenceImage.setForegroundGravity(Gravity.TOP);
                    }
                } else if (rising) {
                    holder.singleDifferenceImage.setBackgroundResource(R.drawable.ic_rising);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.singleDifferenceImage.setForegroundGravity(Gravity.TOP);
                    }
                } else {
                    holder.singleDifferenceImage.setBackgroundResource(R.drawable.ic_falling);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.singleDifferenceImage.setForegroundGravity(Gravity.BOTTOM);
                    }
                }
            } else {
                holder.singleValueView.setText("-");
                holder.singleDifferenceView.setText("-");
                holder.singleDifferenceImage.setBackgroundResource(0);
            }

            if (position == 1) {
                holder.singleDifferenceImage.setVisibility(View.GONE);
                holder.singleDifferenceView.setVisibility(View.GONE);
            } else {
                holder.singleDifferenceImage.setVisibility(View.VISIBLE);
                holder.singleDifferenceView.setVisibility(View.VISIBLE);
            }

            // The row shading alternates with the flat-list position, so month and day rows count
            // toward the pattern too.
            if (position % 2 == 0) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHistoryDarkRow));
            } else {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHistoryLightRow));
            }
        }
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        // Dispatches on the holder's own view type, which RecyclerView set from getItemViewType
        // for this position.
        if (holder.getItemViewType() == RowType.MONTH.ordinal()) {
            bindMonth((MonthViewHolder) holder, position);
        } else if (holder.getItemViewType() == RowType.DAY.ordinal()) {
            bindDay((DayViewHolder) holder, position);
        } else {
            bindSingle((SingleViewHolder) holder, position);
        }
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is an ordinal returned by getItemViewType, so indexing values() maps it back to
        // its RowType.
        RowType viewRowType = RowType.values()[viewType];

        switch (viewRowType) {
            case DAY:
                return new DayViewHolder(LayoutInflater.from(context).inflate(R.layout.list_row_history_day, parent, false));
            case MONTH:
                return new MonthViewHolder(LayoutInflater.from(context).inflate(R.layout.list_row_history_month, parent, false));
            case SINGLE:
                return new SingleViewHolder(LayoutInflater.from(context).inflate(R.layout.list_row_history_single, parent, false));
            default:
                return null;
        }
    }

    /**
     * Refreshes the whole list even when the same list instance is passed, so changes made to it
     * in place are shown.
     */
    public void setItems(ArrayList<SensorGroup> items) {
        if (this.items != items) {
            this.items = items;
        }
        notifyDataSetChanged();
    }
}
