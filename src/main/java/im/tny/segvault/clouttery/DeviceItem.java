/*
 * Models one device's battery state and settings, and exchanges JSON with the server through
 * CloutteryApi.getInstance().post. fetchHistory sends an id and a time window, then parses
 * datapoints and lifetime statistics. update sends every editable field, and delete removes the
 * device and calls unpair(true) when it is the local one. Notification muting is stored in shared
 * preferences as a string set of muted ids, and isSelf compares against a stored SelfDeviceID. The
 * preference-based methods rely on the static prefs handle, which a constructor call loads.
 */
package im.tny.segvault.clouttery;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceItem {
    public String deviceId;
    public String type;
    public String name;
    /**
     * Charge level, shown with a percent sign in the device list and compared with criticalBelow
     * and chargedOver.
     */
    public int charge;
    public boolean charging;
    /**
     * While not charging, a charge at or below this value marks the device critical in the list.
     */
    public int criticalBelow;
    /**
     * While charging, a charge at or above this value marks the device as charged in the list.
     */
    public int chargedOver;
    public boolean notifsEnabled;
    public Date lastSeen;
    /**
     * Shared by all instances and assigned in each constructor, so it stays null until the first
     * DeviceItem is built.
     */
    private static SharedPreferences prefs;

    public DeviceItem() {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
    }

    /**
     * Result of fetchHistory: datapoints in the order the server sent them, plus statistics copied
     * from the response's everStats object.
     */
    public static class DeviceHistory {
        public int accumulatedCharge;
        public int chargeCycles;
        public int fullDischarges;
        public double averagePercentage;
        public double averageTension;
        public long timespan;
        public int count;

        List<BatteryCore.DataPoint> points;
    }

    public DeviceHistory fetchHistory(Date start, Date end) {
        DeviceHistory history = new DeviceHistory();
        history.points = new ArrayList<>();
        JSONObject response, stats;
        try {
            StringWriter writer = new StringWriter();
            JsonWriter jw = new JsonWriter(new BufferedWriter(writer));
            jw.beginObject();
            jw.name("id").value(deviceId);
            // Times go to the server in whole seconds, since dividing milliseconds by 1000
            // truncates; 1500 ms becomes 1.
            jw.name("from").value(start.getTime() / 1000);
            jw.name("till").value(end.getTime() / 1000);
            // Closing flushes the BufferedWriter into the StringWriter; without it,
            // writer.toString() could be empty or partial.
            jw.endObject(); jw.close();

            CloutteryApi api = CloutteryApi.getInstance();
            response = new JSONObject(api.post("/getdevice", writer.toString()));

            // A missing or wrongly typed key throws JSONException, which the catch below handles.
            JSONArray points = response.getJSONArray("datapoints");

            for (int i = 0; i < points.length(); i++) {

                JSONObject point = points.getJSONObject(i);
                BatteryCore.DataPoint dp = new BatteryCore.DataPoint();
                dp.capacity = point.getInt("capacity");
                dp.online = point.getBoolean("charging");
                dp.percentage = point.getInt("percentage");
                dp.tension = point.getInt("tension");
                // Server timestamps are in seconds, so multiplying by 1000 gives the milliseconds
                // Date expects; 1700 becomes 1,700,000 ms.
                dp.time = new Date(point.getLong("timestamp") * 1000);
                history.points.add(dp);

            }

            stats = response.getJSONObject("everStats");

            history.accumulatedCharge = stats.getInt("accumulatedCharge");
            history.chargeCycles = stats.getInt("chargeCycles");
            history.fullDischarges = stats.getInt("fullDischarges");
            history.averagePercentage = stats.getDouble("averagePercentage");
            history.averageTension = stats.getDouble("averageTension");
            history.timespan = stats.getLong("timespan");
            history.count = stats.getInt("count");

        } catch (IOException|JSONException e) {
            // Any network or parsing failure yields null rather than a partly filled history, so
            // callers must check for null.
            history = null;
        }
        return history;
    }

    public void setNotifsEnabled(boolean state) {
        // The set returned by getStringSet must not be modified, so a copy is edited and then
        // written back.
        Set<String> devicesMuted = new HashSet<>(prefs.getStringSet("devicesMuted", new HashSet<String>()));
        if (!state) {
            if (! devicesMuted.contains(deviceId)) devicesMuted.add(deviceId);
        } else {
            if (devicesMuted.contains(deviceId)) devicesMuted.remove(deviceId);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("devicesMuted", devicesMuted);
        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    public boolean isNotifsEnabled() {
        Set<String> devicesMuted = new HashSet<>(prefs.getStringSet("devicesMuted", new HashSet<String>()));
        // A device absent from the muted set counts as enabled, so notifications are on by
        // default.
        return ! devicesMuted.contains(deviceId);
    }

    public boolean update() {
        StringWriter writer;
        String response;
        try {
            writer = new StringWriter();
            JsonWriter jw = new JsonWriter(new BufferedWriter(writer));
            jw.beginObject();
            jw.name("id").value(deviceId);
            jw.name("type").value(type);
            jw.name("name").value(name);
            jw.name("charge").value(charge);
            jw.name("charging").value(charging);
            jw.name("criticalBelow").value(criticalBelow);
            jw.name("chargedOver").value(chargedOver);
            jw.name("notifsEnabled").value(notifsEnabled);
            jw.endObject(); jw.close();

            CloutteryApi api = CloutteryApi.getInstance();
            // Any IOException from building or sending the request makes update return false.
            response = api.post("/updatedevice", writer.toString());
        } catch (IOException e) {
            return false;
        }
        // Succeeds only when the body is exactly the JSON string "ok", quotes included.
        return response.equals("\"ok\"");
    }

    public boolean delete() {
        StringWriter writer;
        String response;
        try {
            writer = new StringWriter();
            JsonWriter jw = new JsonWriter(new BufferedWriter(writer));
            jw.beginObject();
            // This request names the id key deviceID, while update and fetchHistory use id.
            jw.name("deviceID").value(this.deviceId);
            jw.endObject(); jw.close();

            CloutteryApi api = CloutteryApi.getInstance();
            response = api.post("/deletedevice", writer.toString());
        } catch (IOException e) {
            return false;
        }
        boolean success = response.equals("\"ok\"");
        if (success) {
            // When the deleted device is this phone itself, the local pairing is also undone.
            if (isSelf()) {
                CloutteryApi.getInstance().unpair(true);
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean isSelf() {
        return deviceId.equals(prefs.getString("SelfDeviceID", ""));
    }

    public boolean isStale() {
        Date date = new Date();
        // Stale means last seen more than 12 hours ago: 12 * 3600 * 1000 = 43,200,000 ms, which
        // fits in an int.
        return date.getTime() - lastSeen.getTime() > 12 * 3600 * 1000;
    }
}
