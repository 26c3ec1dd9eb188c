/*
 * Keeps an in-memory list of devices in insertion order and finds the one that isSelf matches.
 */
package im.tny.segvault.clouttery;

import java.util.ArrayList;
import java.util.List;

public class DeviceRepository {

    private List<DeviceItem> devices = new ArrayList<>();

    public void clear() {
        devices.clear();
    }

    public void addDevice(DeviceItem device) {
        devices.add(device);
    }

    public List<DeviceItem> getDevices() {
        // Returns the live list, so changes made by callers change the repository.
        return devices;
    }

    public DeviceItem getSelfDevice() {
        for (DeviceItem item : devices) {
            if (item.isSelf()) return item;
        }
        // Null when no stored device matches the self id.
        return null;
    }
}
