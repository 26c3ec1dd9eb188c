/*
 * Restarts BatteryCore with the "alarmReceived" extra for every broadcast it gets, so the service
 * takes a fresh battery reading instead of only being kept running.
 */
package im.tny.segvault.clouttery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, BatteryCore.class);
        serviceIntent.putExtra("alarmReceived", true);
        context.startService(serviceIntent);
    }
}
