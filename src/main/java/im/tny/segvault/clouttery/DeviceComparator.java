/*
 * Orders DeviceItem objects alphabetically by their name field.
 */
package im.tny.segvault.clouttery;

import java.util.Comparator;

class DeviceComparator implements Comparator<DeviceItem> {
    public int compareByName(DeviceItem lhs, DeviceItem rhs) {
        // String.compareTo compares by character code, so uppercase sorts first, e.g. "Zed" before
        // "alpha".
        return lhs.name.compareTo(rhs.name);
    }

    @Override
    public int compare(DeviceItem lhs, DeviceItem rhs) {
        return compareByName(lhs, rhs);
    }
}
