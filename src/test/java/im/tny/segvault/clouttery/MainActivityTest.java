/*
 * Tests the main screen after pairing: the list of the account's other devices with their
 * colour-coded charge, this phone's own summary, the taps and menu items that open other screens,
 * and the time-left text for a charge far ahead. It drives the screens with clicks and the host's
 * pump and await, and checks results against the API server's data.
 */
package im.tny.segvault.clouttery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.view.Menu;
import android.widget.PopupMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import standin.host.Host;

public class MainActivityTest extends AppTest {
    /**
     * Reads which drawable resource a view's background was created from, so colours are compared
     * as resource ids.
     */
    private static int backgroundOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void listsTheOtherDevicesOfTheAccount() throws Exception {
        String account = newAccount();
        pairOther(account, "Tablet", 10, false);
        pairOther(account, "Laptop", 97, true);
        MainActivity main = pairPhone(account, "Phone");
        // The wait ends when either the laid-out child count or the adapter's count reaches 2.
        host.await(() -> ((ListView) main.findViewById(R.id.deviceList)).getChildCount() == 2
                || ((ListView) main.findViewById(R.id.deviceList)).getCount() == 2);
        String screen = Host.describe(main.getWindow().getDecorView());
        assertTrue(screen, screen.contains("80%"));
        assertTrue(screen, screen.contains(main.getString(R.string.status_just_now)));
        ListView list = (ListView) main.findViewById(R.id.deviceList);
        View laptop = list.getAdapter().getView(0, null, list);
        View tablet = list.getAdapter().getView(1, null, list);
        assertEquals("Laptop", ((TextView) laptop.findViewById(R.id.nameText)).getText().toString());
        // The laptop at 97% and charging is listed first and shown green, the tablet at 10% is
        // red, and this phone at 80% and discharging is gray.
        assertEquals(R.drawable.rounded_corners_green, backgroundOf(laptop.findViewById(R.id.pctRectangle)));
        assertEquals(R.drawable.rounded_corners_red, backgroundOf(tablet.findViewById(R.id.pctRectangle)));
        assertEquals(R.drawable.rounded_corners_gray, backgroundOf(main.findViewById(R.id.pctRectangle)));
        // The phone's logged rows reached the server during the sync that pairPhone waits for.
        assertTrue(server.account(account).devices.values().stream().anyMatch(d -> d.name.equals("Phone") && !d.points.isEmpty()));
    }

    @Test
    public void tapsAndTheMenuOpenTheirScreens() throws Exception {
        String account = newAccount();
        String tablet = pairOther(account, "Tablet", 50, false);
        MainActivity main = pairPhone(account, "Phone");
        ListView list = (ListView) main.findViewById(R.id.deviceList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.pump();
        // With a single other device, the first entry opens the tablet's screen, identified by the
        // "id" extra.
        assertEquals(tablet, host.top().getIntent().getStringExtra("id"));
        host.top().finish();
        host.pump();
        main.findViewById(R.id.moreInfoButton).performClick();
        host.pump();
        // The more-info button opens the same device screen for this phone's own server id.
        assertEquals(device(account, "Phone").id, host.top().getIntent().getStringExtra("id"));
        host.top().finish();
        host.pump();
        main.findViewById(R.id.fab).performClick();
        host.pump();
        assertTrue(host.top() instanceof NotificationsActivity);
        host.top().finish();
        host.pump();

        // Menus built from a PopupMenu let onCreateOptionsMenu be called and inspected directly.
        // The battery-info item stays out until an activity resolves for the settings app's
        // battery-info intent.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_battery_info));
        Intent batteryInfo = new Intent(Intent.ACTION_VIEW).setClassName("com.android.settings", "com.android.settings.BatteryInfo");
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "com.android.settings.BatteryInfo";
        shadowOf(program.getPackageManager()).addResolveInfoForIntent(batteryInfo, settingsApp);
        menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_battery_info));

        shadowOf(main).clickMenuItem(R.id.action_help);
        host.pump();
        // Help leaves the app, and the last intent the host recorded going outside carries the
        // help address.
        assertEquals(main.getString(R.string.help_url), host.outside.get(host.outside.size() - 1).getDataString());
    }

    @Test
    public void aChargeFarAheadShowsItsDate() throws Exception {
        BatteryCore battery = host.service(BatteryCore.class);
        battery.database.delete("batterylog", null, null);
        // The log holds 40% while charging ten hours ago, and the current reading is 50% while
        // charging. That is 10 points over 600 minutes, the rate behind the 51 hours below.
        log(battery, 600, 40, true);
        host.battery(50, BatteryManager.BATTERY_STATUS_CHARGING, 4000, 250);
        MainActivity main = host.launch(MainActivity.class);
        // 1% an hour from 50%: 50 h, plus the hour the screen adds
        String day = new SimpleDateFormat("d MMMM").format(new Date(System.currentTimeMillis() + 51 * 3600000L));
        String text = ((TextView) main.findViewById(R.id.timeLeftText)).getText().toString();
        // A finish this far ahead ends the text with its day, formatted as day of month and month
        // name.
        assertTrue(text, text.endsWith(String.format(main.getString(R.string.time_remaining_specific_day), day)));
        String charge = main.getString(R.string.time_remaining_charge_24_hour);
        // The text must start with the charge format's leading text, the part before its first %.
        assertTrue(text, text.startsWith(charge.substring(0, charge.indexOf('%'))));
        // While charging, this phone's rectangle is blue and the charging icon is visible.
        assertEquals(R.drawable.rounded_corners_blue, backgroundOf(main.findViewById(R.id.pctRectangle)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.chargingIcon).getVisibility());
    }
}
