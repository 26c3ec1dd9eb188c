/*
 * Uploads battery rows whose ids are above a stored "SyncedUpTo" mark, along with a list of
 * notification ids, and then replaces the local device list and notifications with the server's
 * reply. startSync runs the work on a background task that holds this service's lock, and sync()
 * is synchronized on the same object, so two runs never overlap. The public status field reports
 * progress and is set to SUCCESS only after all received data is stored. The database is opened in
 * onCreate and closed in onDestroy, so sync only works between the two.
 */
package im.tny.segvault.clouttery;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps this device in step with its account: sends the battery rows logged since the "SyncedUpTo"
 * mark and the notifications read here, then takes back the account's devices and unread
 * notifications. Every start of the service syncs once in the background.
 */
public class SyncCore extends Service {
    public enum SyncState {
        UNINITIALIZED,
        IN_PROGRESS,
        SUCCESS,
        FAIL_NO_ACCOUNT,
        FAIL_UNREACHABLE,
        FAIL_INTERNAL
    }

    private final IBinder binder = new SyncBinder();
    private SQLiteDatabase database;
    private boolean forced = false;

    public SyncState status = SyncState.UNINITIALIZED;
    public Date lastSyncDate;

    public class SyncBinder extends Binder {
        SyncCore getService() {
            return SyncCore.this;
        }
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public void startSync(final boolean forced) {
        new BackgroundTask<Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Both this block and sync() lock this service, and the lock is reentrant, so
                // setting the flag and running the sync happen as one step that another caller
                // cannot split.
                synchronized (SyncCore.this) {
                    setForced(forced);
                    sync();
                }
                return null;
            }
        }.start();
    }

    /**
     * An unforced sync skips the request while the last success is under a minute old and nothing
     * is waiting to be sent.
     */
    public synchronized void sync() {
        CloutteryApi api = CloutteryApi.getInstance();
        Program program = (Program) getApplication();
        if (!api.isPaired()) {
            program.deviceRepository.clear();
            status = SyncState.FAIL_NO_ACCOUNT;
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The timestamp below divides row ids by 1000, so ids are millisecond times, and the mark
        // is the id of the last row already sent; the default of 0 selects every row.
        long syncedUpTo = prefs.getLong("SyncedUpTo", 0);
        List<Integer> readIds = NotificationCore.getUnreadIds();
        Cursor cursor = database.query("batterylog", null, BaseColumns._ID + " > ?",
                new String[]{Long.toString(syncedUpTo)}, null, null, BaseColumns._ID + " ASC");
        try {
            // For example, after a success at time t, an unforced call at t + 30,000 ms with no
            // new rows and an empty id list returns here and leaves status unchanged. At t +
            // 60,000 ms the request is sent again. The finally block still closes the cursor.
            if (!forced && status == SyncState.SUCCESS && lastSyncDate != null
                    && new Date().getTime() - lastSyncDate.getTime() < 60000
                    && cursor.getCount() == 0 && readIds.isEmpty()) {
                return;
            }
            status = SyncState.IN_PROGRESS;
            if (!api.isReady()) {
                status = api.isPaired() ? SyncState.FAIL_UNREACHABLE : SyncState.FAIL_NO_ACCOUNT;
                return;
            }

            StringWriter writer = new StringWriter();
            JsonWriter jw = new JsonWriter(writer);
            jw.beginObject();
            jw.name("datapoints").beginArray();
            while (cursor.moveToNext()) {
                // Rows come in ascending id order, so after the loop syncedUpTo holds the largest
                // id sent; with no rows it keeps the stored mark.
                syncedUpTo = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                jw.beginObject();
                // An id of 90,500 becomes timestamp 90. The online column becomes a boolean
                // charging field that is true only when the column holds 1.
                jw.name("timestamp").value(syncedUpTo / 1000);
                for (String column : new String[]{"percentage", "tension", "capacity", "temperature"}) {
                    jw.name(column).value(cursor.getInt(cursor.getColumnIndexOrThrow(column)));
                }
                jw.name("charging").value(cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1);
                jw.endObject();
            }
            jw.endArray();
            jw.name("readNotifications").beginArray();
            for (int id : readIds) {
                jw.value(id);
            }
            jw.endArray();
            jw.endObject();
            jw.close();

            String reply = api.post("/sync", writer.toString());
            // An empty reply counts as unreachable. The mark is not advanced, so the same rows are
            // sent again on the next run.
            if (reply.isEmpty()) {
                status = SyncState.FAIL_UNREACHABLE;
                return;
            }
            // Both arrays are parsed into new lists before anything local changes, so a missing
            // key or a wrong type throws JSONException and leaves the mark, the devices and the
            // notifications as they were.
            JSONObject json = new JSONObject(reply);
            List<DeviceItem> devices = new ArrayList<>();
            JSONArray jsonDevices = json.getJSONArray("devices");
            for (int i = 0; i < jsonDevices.length(); i++) {
                JSONObject d = jsonDevices.getJSONObject(i);
                DeviceItem device = new DeviceItem();
                device.deviceId = d.getString("id");
                device.type = d.getString("type");
                device.name = d.getString("name");
                device.charge = d.getInt("charge");
                device.charging = d.getBoolean("charging");
                device.criticalBelow = d.getInt("criticalBelow");
                device.chargedOver = d.getInt("chargedOver");
                device.notifsEnabled = d.getBoolean("notifsEnabled");
                // The server sends seconds, and Date expects milliseconds, so 90 becomes 90,000.
                device.lastSeen = new Date(d.getLong("lastSeen") * 1000);
                devices.add(device);
            }
            List<NotificationItem> notifications = new ArrayList<>();
            JSONArray jsonNotifications = json.getJSONArray("notifications");
            for (int i = 0; i < jsonNotifications.length(); i++) {
                JSONObject n = jsonNotifications.getJSONObject(i);
                NotificationItem item = new NotificationItem();
                item.id = n.getInt("id");
                item.type = n.getString("type");
                item.deviceId = n.getString("deviceId");
                item.title = n.getString("title");
                item.body = n.getString("body");
                item.url = n.getString("url");
                item.date = new Date(n.getLong("date") * 1000);
                notifications.add(item);
            }

            prefs.edit().putLong("SyncedUpTo", syncedUpTo).apply();
            NotificationCore.markAllSeen();
            // Devices and notifications are replaced wholesale rather than merged, so an entry the
            // server no longer returns disappears.
            program.deviceRepository.clear();
            for (DeviceItem device : devices) {
                program.deviceRepository.addDevice(device);
            }
            NotificationCore.clearNotifications();
            for (NotificationItem item : notifications) {
                NotificationCore.addNotification(item);
            }
            NotificationCore.postNotifications();
            // status becomes SUCCESS last, so a caller polling it finds the new data already
            // stored, and the one-minute skip window starts from this moment.
            lastSyncDate = new Date();
            status = SyncState.SUCCESS;
        } catch (IOException | JSONException e) {
            status = SyncState.FAIL_INTERNAL;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onCreate() {
        database = new BatteryLogHelper(getApplicationContext()).getWritableDatabase();
    }

    @Override
    public void onDestroy() {
        database.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSync(false);
        // START_STICKY asks the system to recreate the service after killing it; each start
        // command runs one unforced sync, which the one-minute rule may skip.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
