/*
 * Binds DeviceItem objects to rows of the item_device layout and reuses row views when the list
 * recycles them. Each row shows either the device name or a fixed this-device label for the row
 * whose id matches selfId. It also shows the charge percentage, a charging icon and a colored
 * badge chosen from the charging state and thresholds. Stale devices are faded.
 */
package im.tny.segvault.clouttery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceListAdapter extends ArrayAdapter<DeviceItem> {

    private String selfId;

    public DeviceListAdapter(Context context, ArrayList<DeviceItem> devices, String selfId) {
        // Resource id 0 is passed because getView inflates its own layout instead of relying on
        // ArrayAdapter's default.
        super(context, 0, devices);
        this.selfId = selfId;
    }

    /**
     * This setter does not notify the list, so rows show the new id only after the list is
     * refreshed.
     */
    public void setSelfId(String selfId) {
        this.selfId = selfId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceItem device = getItem(position);

        // Recycled rows keep the previous device's settings, which is why every property below is
        // set on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_device, parent, false);
        }

        LinearLayout pctRectangle = (LinearLayout) convertView.findViewById(R.id.pctRectangle);
        TextView nameText = (TextView) convertView.findViewById(R.id.nameText);
        TextView pctText = (TextView) convertView.findViewById(R.id.pctText);
        ImageView chargingIcon = (ImageView) convertView.findViewById(R.id.chargingIcon);

        if (device.deviceId.equals(selfId)) {
            nameText.setText(R.string.device_list_this_device);
        } else {
            nameText.setText(device.name);
        }

        pctText.setVisibility(View.VISIBLE);
        pctText.setText(device.charge + "%");
        if (device.charging) {
            chargingIcon.setVisibility(View.VISIBLE);
            // While charging, the badge is green once charge reaches chargedOver and blue
            // otherwise; 80 with chargedOver 80 is green.
            if (device.charge >= device.chargedOver) {
                pctRectangle.setBackgroundResource(R.drawable.rounded_corners_green);
            } else {
                pctRectangle.setBackgroundResource(R.drawable.rounded_corners_blue);
            }
        } else {
            chargingIcon.setVisibility(View.GONE);
            // On battery, the badge is red at or below criticalBelow and gray otherwise; 15 with
            // criticalBelow 15 is red.
            if (device.charge <= device.criticalBelow) {
                pctRectangle.setBackgroundResource(R.drawable.rounded_corners_red);
            } else {
                pctRectangle.setBackgroundResource(R.drawable.rounded_corners_gray);
            }
        }

        // Alpha is reset to 1 for fresh devices because a recycled row may still carry the 0.33
        // fade.
        if (device.isStale()) {
            pctRectangle.setAlpha(.33f);
        } else {
            pctRectangle.setAlpha(1f);
        }

        return convertView;
    }
}
