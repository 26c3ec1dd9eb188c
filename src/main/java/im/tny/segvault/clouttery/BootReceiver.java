/*
 * Keeps AlarmReceiver's behavior unchanged, so its broadcast also starts BatteryCore.
 */
package im.tny.segvault.clouttery;

public class BootReceiver extends AlarmReceiver {
    public BootReceiver() {
    }
}
