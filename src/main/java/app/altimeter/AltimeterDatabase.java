/*
 * Stores barometer readings in one SQLite table and reads them back as Measurement objects.
 * saveReading inserts one row per call. loadReadings returns every row with the highest _id first.
 * For each row except the last, it then records how far, and in which direction, three pressures
 * moved compared with the next row in the list that holds a positive value of the same kind;
 * findNextPressure finds that row. onCreate builds the table and onUpgrade rebuilds it from
 * scratch, and onDowngrade uses onUpgrade too, so any change of schema version discards stored
 * readings. Each public method opens and closes its own database handle.
 */
package app.altimeter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.model.Measurement;

import java.math.BigDecimal;
import java.util.ArrayList;

public class AltimeterDatabase extends SQLiteOpenHelper {


    public AltimeterDatabase(Context aContext) {
        // Schema version 6; when the version stored on the device differs, SQLiteOpenHelper calls
        // onUpgrade or onDowngrade before the database is first used.
        super(aContext, "Altimeter.db", null, 6);

    }

    @Override
    public void onCreate(SQLiteDatabase aDb) {
        String aCreationQuery;
        aCreationQuery = "CREATE TABLE barometer (_id INTEGER PRIMARY KEY," +
                "timestamp INTEGER," +
                "sensor_local_pressure DOUBLE," +
                "sensor_sealevel_pressure DOUBLE," +
                "network_local_pressure DOUBLE," +
                "network_sealevel_pressure DOUBLE," +
                "altitude DOUBLE " +
                ")";
        // Must stay identical to the statement in onUpgrade, because a fresh install gets its
        // table here and an existing install gets it there.
        aDb.execSQL(aCreationQuery);

    }

    @Override
    public void onDowngrade(SQLiteDatabase aDb, int aOldVersion, int aNewVersion) {
        // Delegating here means a lower stored version does not throw, as the default downgrade
        // handling does; the table is dropped and recreated instead.
        onUpgrade(aDb, aOldVersion, aNewVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase aDb, int aOldVersion, int aNewVersion) {

        // Dropping first lets the rebuild work whatever columns the old table had, at the cost of
        // deleting every stored reading.
        aDb.execSQL("DROP TABLE IF EXISTS barometer");
        String aCreationQuery;
        aCreationQuery = "CREATE TABLE barometer (_id INTEGER PRIMARY KEY," +
                "timestamp INTEGER," +
                "sensor_local_pressure DOUBLE," +
                "sensor_sealevel_pressure DOUBLE," +
                "network_local_pressure DOUBLE," +
                "network_sealevel_pressure DOUBLE," +
                "altitude DOUBLE " +
                ")";
        aDb.execSQL(aCreationQuery);


    }

    public ArrayList<Measurement> loadReadings() {
        SQLiteDatabase aDb;
        Cursor aCursor;
        ArrayList<Measurement> aResults;
        aDb = getReadableDatabase();
        // Descending _id order means each later index in the list holds a lower _id, so the
        // comparisons below look at rows further along in that order.
        aCursor = aDb.query("barometer",
                new String[]{"timestamp", "sensor_local_pressure", "sensor_sealevel_pressure", "network_local_pressure", "network_sealevel_pressure", "altitude"},
                null, null, null, null, "_id DESC");
        aResults = new ArrayList<Measurement>();
        try {
            while (aCursor.moveToNext()) {
                long aTimeStamp;
                float aSensorLocalPressure;
                float aSensorSeaLevelPressure;
                float aNetworkLocalPressure;
                float aNetworkSealevelPressure;
                float aAlt;

                aTimeStamp = aCursor.getLong(aCursor.getColumnIndex("timestamp"));
                // Columns are declared DOUBLE but read with getFloat, so values are narrowed to
                // float precision in the Measurement.
                aSensorLocalPressure = aCursor.getFloat(aCursor.getColumnIndex("sensor_local_pressure"));
                aSensorSeaLevelPressure = aCursor.getFloat(aCursor.getColumnIndex("sensor_sealevel_pressure"));
                aNetworkLocalPressure = aCursor.getFloat(aCursor.getColumnIndex("network_local_pressure"));
                aNetworkSealevelPressure = aCursor.getFloat(aCursor.getColumnIndex("network_sealevel_pressure"));
                aAlt = aCursor.getFloat(aCursor.getColumnIndex("altitude"));


                Measurement aR = new Measurement(aTimeStamp,
                        aSensorLocalPressure,
                        aSensorSeaLevelPressure,
                        aNetworkLocalPressure,
                        aNetworkSealevelPressure,
                        aAlt);

                aResults.add(aR);
            }

            int aIndex = 0;

            // Stops before the last element because it has no later row to compare against; with
            // zero or one rows the body never runs and no change fields are set.
            while (aIndex < aResults.size() - 1) {
                Measurement aCurrent = aResults.get(aIndex);
                // Kind 0 is the sensor sea level value. The difference is rounded half up to one
                // decimal: current 1012.0 and next 1013.25 give -1.25, which rounds to -1.3, so
                // the change is stored as 1.3 with rising false.
                float aRawCompareValue = findNextPressure(aIndex, aResults, 0);
                float aValue = 0.0f;
                // When no later positive value exists the lookup returns -1 and aValue stays 0,
                // which records a change of 0 that counts as rising.
                if (aRawCompareValue > -1.0f) {
                    BigDecimal b = null;
                    b = BigDecimal.valueOf(aCurrent.getSensorSeaLevelValue() - aRawCompareValue).setScale(1, BigDecimal.ROUND_HALF_UP);
                    aValue = b.floatValue();
                }
                // Magnitude and direction are stored separately: the change is never negative and
                // the rising flag carries the sign, with zero treated as rising.
                aCurrent.setSensorSeaLevelChange(Math.abs(aValue));
                if (aValue >= 0) {
                    aCurrent.setSensorSeaLevelRising(true);
                } else {
                    aCurrent.setSensorSeaLevelRising(false);
                }

                // Kind 2 is the sensor local pressure, compared against getSensorStationValue.
                aRawCompareValue = findNextPressure(aIndex, aResults, 2);
                aValue = 0.0f;
                if (aRawCompareValue > -1.0f) {
                    BigDecimal b = null;
                    b = BigDecimal.valueOf(aCurrent.getSensorStationValue() - aRawCompareValue).setScale(1, BigDecimal.ROUND_HALF_UP);
                    aValue = b.floatValue();
                }
                aCurrent.setSensorStationChange(Math.abs(aValue));
                if (aValue >= 0) {
                    aCurrent.setSensorStationRising(true);
                } else {
                    aCurrent.setSensorStationRising(false);
                }

                // Kind 1 is the network sea level pressure, compared against
                // getNetworkSeaLevelValue.
                aRawCompareValue = findNextPressure(aIndex, aResults, 1);
                aValue = 0.0f;
                if (aRawCompareValue > -1.0f) {
                    BigDecimal b = null;
                    b = BigDecimal.valueOf(aCurrent.getNetworkSeaLevelValue() - aRawCompareValue).setScale(1, BigDecimal.ROUND_HALF_UP);
                    aValue = b.floatValue();
                }
                aCurrent.setNetworkSeaLevelChange(Math.abs(aValue));
                if (aValue >= 0) {
                    aCurrent.setNetworkSeaLevelRising(true);
                } else {
                    aCurrent.setNetworkSeaLevelRising(false);
                }

                aIndex = aIndex + 1;
            }

        } finally {
            // The list is fully built before either close, so the returned Measurements do not
            // depend on the open cursor or database.
            aCursor.close();
            aDb.close();
        }
        return aResults;
    }

    /**
     * Look forward in the collection of measurements and find the next measurement with a positive value of the requested kind
     *
     * @param aCurrentIndex    The index after which the search starts
     * @param aResults         The collection of Measurements which are being searched for a valid value
     * @param aDeviceCollector Which value to look at (0 --> sensor sea level, 1 --> network sea level, 2 --> sensor local)
     * @return The value found, or -1 if there is none
     */
    private float findNextPressure(int aCurrentIndex, ArrayList<Measurement> aResults, int aDeviceCollector) {
        // -1 doubles as the not-found marker; callers test for > -1, which works because only
        // values above zero are ever returned.
        float aReturnValue = -1.0f;
        // The search starts after the current index, and rows whose value of the requested kind is
        // zero or negative are skipped rather than compared.
        int aIndex = aCurrentIndex + 1;
        // A kind other than 0, 1 or 2 matches nothing, so the loop runs to the end and -1 is
        // returned.
        while (aIndex < aResults.size()) {
            if (aDeviceCollector == 0) {
                if (aResults.get(aIndex).getSensorSeaLevelValue() > 0.0f) {
                    aReturnValue = aResults.get(aIndex).getSensorSeaLevelValue();
                    break;
                }
            } else if (aDeviceCollector == 1) {
                if (aResults.get(aIndex).getNetworkSeaLevelValue() > 0.0f) {
                    aReturnValue = aResults.get(aIndex).getNetworkSeaLevelValue();
                    break;
                }
            } else if (aDeviceCollector == 2) {
                if (aResults.get(aIndex).getSensorStationValue() > 0.0f) {
                    aReturnValue = aResults.get(aIndex).getSensorStationValue();
                    break;
                }
            }
            aIndex = aIndex + 1;
        }
        return aReturnValue;
    }

    public long saveReading(Measurement aM) {
        SQLiteDatabase aDb;
        long aRowForInsert;

        // Opens a writable handle on each call and closes it in finally, even if building the
        // values or inserting fails.
        aDb = this.getWritableDatabase();
        try {

            ContentValues aCV = new ContentValues();
            aCV.put("timestamp", aM.getTimestamp());
            aCV.put("sensor_local_pressure", aM.getSensorStationValue());
            aCV.put("sensor_sealevel_pressure", aM.getSensorSeaLevelValue());
            aCV.put("network_local_pressure", aM.getNetworkStationValue());
            aCV.put("network_sealevel_pressure", aM.getNetworkSeaLevelValue());
            aCV.put("altitude", aM.getAltitude());

            // insert returns the new row id, or -1 if the row could not be inserted; that value is
            // logged and returned unchanged to the caller.
            aRowForInsert = aDb.insert("barometer", null, aCV);
            Log.d("BarometerSensor", "Saving timestamp: " + aM.getTimestamp() + ", new row: " + aRowForInsert);

        } finally {
            aDb.close();
        }
        return aRowForInsert;
    }
}
