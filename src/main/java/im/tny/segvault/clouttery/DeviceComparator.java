package im.tny.segvault.clouttery;

import java.util.Comparator;

class DeviceComparator implements Comparator {
    public int compareByName(DeviceItem lhs, DeviceItem rhs) {
        // The comparison is case-sensitive, so "Zeta" sorts before "alpha". Null names throw.
        return lhs.name.compareTo(rhs.name);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByName((DeviceItem)lhs, (DeviceItem)rhs);
    }
}
