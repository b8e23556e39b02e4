/*
 * Shows stored pressure readings as a list grouped by month and then by day. onCreate binds the
 * views and labels the header with the chosen pressure units. It then starts LoadHistoryTask,
 * which reads readings from AltimeterDatabase off the main thread and passes them to showEntries
 * on the main thread. showEntries keeps the raw list in pressureEntries, so toggling the
 * hide-same-values menu item can rebuild the groups through groupByDate without another database
 * read. A close broadcast finishes the screen, and the keep-screen-on preference applies only
 * between onResume and onPause.
 */
package com.dranotia.barometer.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import app.ui.HistoryAdapter;
import app.base.BaseActivity;
import com.dranotia.barometersensor.R;
import app.altimeter.AltimeterDatabase;
import app.model.Measurement;
import app.model.SensorGroup;
import app.model.SensorReadings;
import app.barometer.AppPreferences;
import pressure.AltitudeMode;
import pressure.PressureSource;

public class HistoryActivity extends BaseActivity {

    private Toolbar toolbar;

    /**
     * Raw readings from the last load. It stays null until LoadHistoryTask delivers a non-null
     * list, and it is regrouped from here when the filter changes.
     */
    private ArrayList<Measurement> pressureEntries;

    private ProgressBar loaderProgressBar;

    private RecyclerView recyclerView;

    private HistoryAdapter historyAdapter;

    private TextView pressureChangeText;

    private TextView pressureText;

    private MenuItem filterSameMenuItem;

    /**
     * The receiver checks for this action, and so does the IntentFilter registered in onCreate.
     */
    private final String closeAction="com.examobile.barometersensor.CLOSE_ACTIVITY";

    /**
     * Registered in onCreate and unregistered in onDestroy; it finishes this screen when the close
     * broadcast arrives.
     */
    private final BroadcastReceiver closeReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(closeAction)) finish();
        }
    };

    /**
     * An AsyncTask instance runs only once, so each load creates a new task; its results arrive in
     * onPostExecute.
     */
    private void loadEntries() {
        LoadHistoryTask loadHistoryTask=new LoadHistoryTask();
        loadHistoryTask.execute();
    }

    // Groups measurements by month and then by day, optionally skipping values close to the previous one
    private ArrayList<SensorGroup> groupByDate(ArrayList<Measurement> items) {
        ArrayList<SensorGroup> groupedItems = new ArrayList<>();
        // Today's date is captured once, so each new month group can be checked against it when it
        // is created.
        Calendar currentCalendar=Calendar.getInstance();
        currentCalendar.setTimeInMillis(System.currentTimeMillis());
        int currentYear= currentCalendar.get(Calendar.YEAR);
        int currentMonth= currentCalendar.get(Calendar.MONTH);
        int currentDay= currentCalendar.get(Calendar.DAY_OF_MONTH);
        // Starts at 0, so with filtering on, the first reading is kept unless its value lies
        // within one step of zero.
        float previousPressure=0;
        for (int i = 0; i < items.size(); i++) {
            Calendar calendar=Calendar.getInstance();
            calendar.setTimeInMillis(items.get(i).getTimestamp());
            int year=calendar.get(Calendar.YEAR);
            int month=calendar.get(Calendar.MONTH);
            int day=calendar.get(Calendar.DAY_OF_MONTH);
            // The preference is read for every reading; onOptionsItemSelected saves the flipped
            // value and then calls this method again.
            if(AppPreferences.getHideSameValues(this)){
                // A Network source always compares sea-level values, which matches the label
                // chosen in initViews.
                float currentPressure=items.get(i).valueFor(AppPreferences.getPressureSource(this),AppPreferences.getPressureSource(this) == PressureSource.Network ? AltitudeMode.SEA_LEVEL : AppPreferences.getPressureType(this));
                float step;
                // Units value "2" is the one initViews labels in_hg, and it gets the finer step;
                // all other units use 0.1.
                if(PreferenceManager.getDefaultSharedPreferences(this).getString("pressure_units_prefs", "0").equals("2")) step=0.01f;
                else step=0.1f;
                // A skipped reading leaves previousPressure unchanged, so each reading is compared
                // with the last kept value. With step 0.1, after a kept 1013.20, a reading of
                // 1013.25 (diff 0.05) is skipped, and a later 1013.32 (diff 0.12 against 1013.20)
                // is kept.
                if(Math.abs(previousPressure-currentPressure)<step) continue;
                previousPressure=currentPressure;
            }
            SensorGroup sensorGroup=null;
            // Linear search on month (0-based, as in Calendar) and year. Groups appear in order of
            // their first reading, not sorted.
            for (int j=0;j<groupedItems.size();j++) {
                if(groupedItems.get(j).getMonth()==month&&groupedItems.get(j).getYear()==year){
                    sensorGroup=groupedItems.get(j);
                    break;
                }
            }
            if(sensorGroup==null){
                // The group takes the timestamp of the first reading that falls in its month.
                sensorGroup=new SensorGroup(items.get(i).getTimestamp(),new ArrayList<SensorReadings>(),false);
                sensorGroup.setMonth(month);
                sensorGroup.setYear(year);
                groupedItems.add(sensorGroup);
                // A month group opens expanded only when the reading that creates it is dated
                // today. A group started by an earlier day of the current month stays collapsed.
                if(currentDay==day && currentMonth==month && currentYear==year) sensorGroup.setExpanded(true);
            }
            SensorReadings sensorReadings=null;
            // Days are matched by day of month only, which is enough because the enclosing group
            // already fixes year and month.
            for (int j = 0; j < sensorGroup.getGroups().size(); j++) {
                if(sensorGroup.getGroups().get(j).getDay()==day) {
                    sensorReadings=sensorGroup.getGroups().get(j);
                    break;
                }
            }
            if(sensorReadings==null){
                sensorReadings=new SensorReadings(items.get(i).getTimestamp(), new ArrayList<Measurement>(), false);
                sensorReadings.setDay(day);
                sensorGroup.getGroups().add(sensorReadings);
            }
            // Readings keep their input order within each day.
            sensorReadings.getItems().add(items.get(i));
        }
        return groupedItems;
    }

    private void initViews() {
        recyclerView = this.findViewById(R.id.history_recycler_view);
        loaderProgressBar=findViewById(R.id.history_loader);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.history);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryActivity.this.onBackPressed();
            }
        });
        pressureChangeText=findViewById(R.id.pressure_change_text);
        pressureText=findViewById(R.id.pressure_text);
        // Network readings are always labelled as sea-level pressure, whatever pressure type is
        // stored.
        AltitudeMode pressureType= AppPreferences.getPressureSource(this) == PressureSource.Network ? AltitudeMode.SEA_LEVEL : AppPreferences.getPressureType(this);
        String pressureUnits="";
        // Preference values "0" to "3" select the hPa, mbar, inHg and mmHg labels; any other value
        // leaves the unit text empty.
        if(PreferenceManager.getDefaultSharedPreferences(this).getString("pressure_units_prefs", "0").equals("0")) pressureUnits=getString(R.string.hpa);
        else if(PreferenceManager.getDefaultSharedPreferences(this).getString("pressure_units_prefs", "0").equals("1")) pressureUnits=getString(R.string.mbar);
        else if(PreferenceManager.getDefaultSharedPreferences(this).getString("pressure_units_prefs", "0").equals("2")) pressureUnits=getString(R.string.in_hg);
        else if(PreferenceManager.getDefaultSharedPreferences(this).getString("pressure_units_prefs", "0").equals("3")) pressureUnits=getString(R.string.mmhg);
        // The unit string is inserted into the pressure label and, below, into the pressure-change
        // label.
        if(pressureType==AltitudeMode.SEA_LEVEL) pressureText.setText(getString(R.string.pressure_text_normalized,pressureUnits));
        else pressureText.setText(getString(R.string.pressure_text,pressureUnits));
        pressureChangeText.setText(getString(R.string.pressure_change,pressureUnits));
    }

    private void keepScreenOn(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Builds a new adapter and layout manager on every call. The list is kept so the menu toggle
     * can regroup it later.
     */
    private void showEntries(ArrayList<Measurement> items){
        pressureEntries=items;
        historyAdapter = new HistoryAdapter(HistoryActivity.this, groupByDate(items));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(historyAdapter);
    }

    @Override
    protected boolean isBannerHidden() {
        return true;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivityWithFeatures(savedInstanceState, 0x374,0,0);
        // The layout must be set before initViews, because findViewById returns null before a
        // content view exists. initViews must also run before loadEntries, because onPostExecute
        // uses recyclerView.
        setContentView(R.layout.activity_history);
        initViews();
        loadEntries();
        // RECEIVER_NOT_EXPORTED stops broadcasts from other apps from reaching closeReceiver.
        ContextCompat.registerReceiver(this, closeReceiver, new IntentFilter(closeAction), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.history_menu, menu);
        // The item is kept so the click handler can update its check mark; it starts in the stored
        // preference state.
        filterSameMenuItem=menu.findItem(R.id.action_filter_same);
        filterSameMenuItem.setChecked(AppPreferences.getHideSameValues(this));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered; the exception is printed
        // and otherwise ignored.
        try {
            unregisterReceiver(closeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if(menuItem.getItemId() == R.id.action_filter_same) {
            // The new state is saved before regrouping because groupByDate reads it from
            // preferences.
            boolean hideSame = !AppPreferences.getHideSameValues(this);
            AppPreferences.setHideSameValues(this, hideSame);
            // Entries may not be loaded yet
            if(historyAdapter!=null) historyAdapter.setItems(groupByDate(pressureEntries));
            filterSameMenuItem.setChecked(hideSame);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so the screen-on flag is held only while this screen is in front.
        allowScreenOff();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep_screen_on",false)) keepScreenOn();
    }

    private class LoadHistoryTask extends AsyncTask<Void,Void,ArrayList<Measurement>>{

        @Override
        protected ArrayList<Measurement> doInBackground(Void... voids) {
            // Runs on a background thread, and a new database object is created for each load.
            return new AltimeterDatabase(getApplicationContext()).loadReadings();
        }

        @Override
        protected void onPostExecute(ArrayList<Measurement> entries) {
            super.onPostExecute(entries);
            // A null result leaves pressureEntries and historyAdapter unset and only shows the
            // no-data view.
            if(entries!=null){
                showEntries(entries);
                if(entries.size()>0){
                    findViewById(R.id.no_data).setVisibility(View.GONE);
                }else{
                    findViewById(R.id.no_data).setVisibility(View.VISIBLE);
                }
            }else{
                findViewById(R.id.no_data).setVisibility(View.VISIBLE);
            }
            // The loader is hidden in every outcome, including an empty or null result.
            if(loaderProgressBar!=null) loaderProgressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(loaderProgressBar!=null) loaderProgressBar.setVisibility(View.VISIBLE);
        }
    }
}
