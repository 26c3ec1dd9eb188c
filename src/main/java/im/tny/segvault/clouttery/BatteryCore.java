/*
 * Samples the battery, logs readings in the "batterylog" table and estimates the time until full
 * or empty. Battery-changed broadcasts and a fifteen-minute repeating alarm (delivered through
 * AlarmReceiver and onStartCommand) both lead to refreshStatus. refreshStatus rereads the latest
 * battery intent into the public fields and writes a row only when the percentage or charging
 * state changed or the newest row is over fifteen minutes old. Each write also starts SyncCore.
 * Activities bind through LocalBinder to read the public fields and call getTimeRemaining, which
 * derives a rate from the newest logged rows. onCreate must run first, because it opens the
 * database, captures the sticky battery intent and schedules the alarm.
 */
package im.tny.segvault.clouttery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BatteryCore extends Service {
    private final IBinder binder = new LocalBinder();
    private final BroadcastReceiver batteryReceiver = new BatteryChangeReceiver();
    /**
     * Held per instance, so each newly created service schedules the alarm again; scheduling with
     * an equal PendingIntent replaces the earlier alarm rather than adding a second one.
     */
    private PendingIntent alarmIntent;

    public class LocalBinder extends Binder {
        BatteryCore getService() {
            return BatteryCore.this;
        }
    }

    /**
     * One logged reading; the database row stores the same values and keeps the time as the row's
     * _ID in milliseconds.
     */
    public static class DataPoint {
        public int percentage;
        /**
         * Voltage as given by EXTRA_VOLTAGE, in millivolts; display code divides it by 1000 to
         * show volts.
         */
        public int tension;
        public int capacity;
        public int temperature;
        public boolean online;
        public Date time;
    }

    /**
     * Last values read by updateBatteryStatus; they stay at zero until onCreate reads the first
     * battery intent.
     */
    public int percentage;
    public boolean charging;
    /**
     * Tenths of a degree above -273.1 °C: 2731 is added to EXTRA_TEMPERATURE (tenths of °C), so
     * 250 (25.0 °C) becomes 2981, and a missing extra (default -2732) becomes -1, which
     * DeviceActivity treats as no reading.
     */
    public int temperature;
    public int chargeCounter;
    public int capacity;
    public int rawChargeCounter;
    public int voltage;
    /**
     * Most recent ACTION_BATTERY_CHANGED intent: first the sticky one returned by registerReceiver
     * in onCreate, then each one delivered to BatteryChangeReceiver.
     */
    private Intent batteryIntent;

    /**
     * Opened writable in onCreate and closed in onDestroy; every query and insert here depends on
     * onCreate having run.
     */
    public SQLiteDatabase database;

    BatteryLogHelper dbHelper;

    public BatteryCore() {
    }

    /**
     * Estimates the change in percent per minute from the newest logged rows, or returns -1 when
     * no estimate is possible.
     */
    private double computeRate() {
        String[] projection = {
                BaseColumns._ID,
                "percentage",
                "online",
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                BaseColumns._ID + " DESC";

        Cursor cursor = database.query(
                "batterylog",   // The table to query
                projection,             // The columns to return
                null,                   // The columns for the WHERE clause
                null,                   // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );
        DataPoint lastPoint = new DataPoint();
        List<DataPoint> points = new ArrayList<>();
        // Reads rows newest first and stops after three kept points; rows that repeat the last
        // kept percentage are skipped, so each kept point is the newest row at its level.
        while (points.size() <= 2 && cursor.moveToNext()) {
            DataPoint newr = new DataPoint();
            newr.time = new Date(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
            newr.percentage = cursor.getInt(cursor.getColumnIndexOrThrow("percentage"));
            newr.online = cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1;
            // Any row logged in the other charging state ends the estimate, so a rate only comes
            // from readings taken in the current state.
            if (newr.online != charging) {
                cursor.close();
                return -1;
            }
            if (points.size() == 0 || newr.percentage != lastPoint.percentage) {
                // Inserting at the front leaves the list oldest first, so the last element is the
                // newest row.
                points.add(0, newr);
                lastPoint = newr;
            }
        }
        cursor.close();
        // Percentage change divided by the elapsed minutes between the oldest and newest kept
        // points; for example, 80% and then 77% thirty minutes later gives 3 / 30 = 0.1 per
        // minute. With fewer than two points the result is -1.
        return points.size() > 1 ? Math.abs(((double) points.get(points.size() - 1).percentage - points.get(0).percentage) / (((points.get(points.size() - 1).time.getTime() - points.get(0).time.getTime())) / 60000D)) : -1;
    }

    /**
     * Fills the public fields from batteryIntent and BatteryManager without logging anything;
     * refreshStatus decides what is saved.
     */
    private void updateBatteryStatus() {
        // Are we charging / charged?
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so a plugged-in device at 100% stays in the charging
        // state.
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        // How much % do we have?
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level scaled to 0-100 and rounded; for example, level 45 of scale 50 gives 90.
        percentage = Math.round(100 * ((float) level / (float) scale));

        BatteryManager mBatteryManager = (BatteryManager) Program.getAppContext().getSystemService(Context.BATTERY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the counter comes from BATTERY_PROPERTY_CHARGE_COUNTER, and capacity is
            // that counter times the BATTERY_PROPERTY_CAPACITY percentage; for example, 50% of
            // 2000000 gives 1000000.
            chargeCounter = rawChargeCounter = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            capacity = (int) Math.round(mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100D * chargeCounter);
        } else {
            // Older versions use the value from getDesignCapacity, which may be -1, and scale it
            // by level over scale.
            chargeCounter = rawChargeCounter = (int) Math.round(getDesignCapacity());
            capacity = Math.round(chargeCounter * (level / (float) scale));
        }
        // How much tension do we have?
        voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

        // How warm are we?
        temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -2732) + 2731;
    }

    /**
     * Reads the design capacity by reflection on a non-public platform class and returns -1 if the
     * class, constructor or method can't be used. When construction fails, invoking on the null
     * instance throws and also ends at -1.
     */
    private double getDesignCapacity() {
        Object mPowerProfile = null;
        try {
            mPowerProfile = Class.forName("com.android.internal.os.PowerProfile").getConstructor(Context.class).newInstance(this);
        } catch (Exception e) {

        }

        try {
            return (Double) Class
                    .forName("com.android.internal.os.PowerProfile")
                    .getMethod("getAveragePower", String.class)
                    .invoke(mPowerProfile, "battery.capacity");
        } catch (Exception e) {

        }
        return -1;
    }

    /**
     * Writes the current public field values as one row; a failed insert is only logged and never
     * retried.
     */
    private void saveDataPoint() {
        // Add a new record to the db
        DataPoint point = new DataPoint();
        point.percentage = percentage;
        point.tension = voltage;
        point.capacity = capacity;
        point.temperature = temperature;
        point.online = charging;
        point.time = new Date();

        ContentValues values = new ContentValues();
        values.put("percentage", point.percentage);
        values.put("tension", point.tension);
        values.put("capacity", point.capacity);
        values.put("online", point.online);
        values.put("temperature", point.temperature);
        // The key is the current time in milliseconds, which is how computeRate and isLogStale get
        // each row's time and sort rows newest first.
        values.put(BaseColumns._ID, point.time.getTime());

        // Insert the new row, returning the primary key value of the new row
        long newRowId = database.insert("batterylog", null, values);
        if (newRowId == -1)
            Log.d("BatteryCore", "Couldn't insert datapoint in DB");
    }

    /**
     * True when the log is empty or its newest row is older than fifteen minutes.
     */
    private boolean isLogStale() {
        String[] projection = {
                BaseColumns._ID,
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                BaseColumns._ID + " DESC";

        // Limited to one row sorted by _ID descending, so only the newest row is fetched.
        Cursor cursor = database.query(
                "batterylog",   // The table to query
                projection,             // The columns to return
                null,                   // The columns for the WHERE clause
                null,                   // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder,               // The sort order
                "1"
        );
        cursor.moveToFirst();
        // An empty log counts as stale, so the first refresh always writes a row.
        if (cursor.getCount() == 0) {
            cursor.close();
            return true;
        } else {
            long time = new Date(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID))).getTime();
            cursor.close();

            // Stale after the same period as the repeating alarm.
            return time + AlarmManager.INTERVAL_FIFTEEN_MINUTES < System.currentTimeMillis();
        }
    }

    /**
     * Rereads the battery state and logs it when the percentage or charging state changed or the
     * log needs a fresh row; each logged row also starts SyncCore.
     */
    private void refreshStatus() {
        // Save latest battery state in memory
        int lastPercentage = percentage;
        boolean wasCharging = charging;

        updateBatteryStatus();
        // isLogStale is checked last, so the database is queried only when percentage and charging
        // state are unchanged; a steady 60% while discharging is still logged once the newest row
        // is over fifteen minutes old.
        if (percentage != lastPercentage || wasCharging != charging || isLogStale()) {
            saveDataPoint();
            startService(new Intent(this, SyncCore.class));
        }
    }

    /**
     * Milliseconds until full when charging or until empty otherwise, or -1 when there is no
     * usable rate.
     */
    public long getTimeRemaining() {
        double rate = computeRate();
        if (rate <= 0)
            return -1;
        // The remaining percentage divided by the rate gives minutes, which are multiplied by
        // 60000; for example, 70% discharging at 0.1 per minute gives 700 minutes, or 42000000 ms.
        return charging ? Math.round(60 * ((100 - percentage) / rate) * 1000) : Math.round(60 * (percentage / rate) * 1000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        dbHelper = new BatteryLogHelper(getApplicationContext());
        database = dbHelper.getWritableDatabase();
        // Register to be notified by changes in battery (including plug/unplug)
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // For a sticky broadcast, registerReceiver returns the current intent, so batteryIntent is
        // set before updateBatteryStatus runs below.
        batteryIntent = Program.getAppContext().registerReceiver(batteryReceiver, ifilter);
        if (alarmIntent == null) {
            Intent intent = new Intent(this, AlarmReceiver.class);
            alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

            AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            // The fifteen-minute repeat matches the period isLogStale allows, so alarm refreshes
            // keep adding rows while the battery state stays the same.
            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 5000, AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
        }

        updateBatteryStatus();
    }

    @Override
    public void onDestroy() {
        Program.getAppContext().unregisterReceiver(batteryReceiver);
        database.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Alarm starts refresh the reading and return START_NOT_STICKY. Any other start, including
        // a null intent after a restart, returns START_STICKY so the system recreates the service.
        if (intent != null && intent.getBooleanExtra("alarmReceived", false)) {
            refreshStatus();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    public class BatteryChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stores the intent before refreshing, because updateBatteryStatus reads batteryIntent
            // instead of taking the intent as an argument.
            batteryIntent = intent;
            refreshStatus();
        }
    }
}
