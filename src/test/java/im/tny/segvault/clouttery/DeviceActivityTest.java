/*
 * Tests the screen for one device of the account and its settings screen against a running API
 * server. It covers the summary and chart built from history, the message for a device without
 * history, refreshing after the user returns, validating and saving settings, and deletion. Most
 * tests pair a Tablet and then this phone, and reach the screens through the main list.
 */
package im.tny.segvault.clouttery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.host.Host;
import standin.server.ApiServer;

public class DeviceActivityTest extends AppTest {
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The main list holds the account's other devices, so with only the tablet paired its first
     * entry is the tablet. The pump lets the started activity come up before the top activity is
     * read.
     */
    private DeviceActivity openOther(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.deviceList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.pump();
        return (DeviceActivity) host.top();
    }

    /** Another device of the account: its screen, then its settings from the menu. */
    private DeviceActivity openTabletSettings(String account) throws Exception {
        pairOther(account, "Tablet", 50, false);
        DeviceActivity screen = openOther(pairPhone(account, "Phone"));
        shadowOf(screen).clickMenuItem(R.id.action_device_settings);
        host.pump();
        return screen;
    }

    @Test
    public void showsTheSummaryAndChartOfItsHistory() throws Exception {
        BatteryCore battery = host.service(BatteryCore.class);
        double sum = 0;
        // Hour h gets 20 + 3h percent, which runs from 92% a day ago down to 23% an hour ago; the
        // 24 values sum to 1,380.
        for (int hour = 24; hour > 0; hour--) {
            log(battery, hour * 60, 20 + hour * 3, false);
            sum += 20 + hour * 3;
        }
        String account = newAccount();
        MainActivity main = pairPhone(account, "Phone");
        ApiServer.Device phone = device(account, "Phone");
        main.findViewById(R.id.moreInfoButton).performClick();
        host.pump();
        DeviceActivity screen = (DeviceActivity) host.top();
        // The chart is added to its container only after the history loads, so the test waits for
        // that child.
        host.await(() -> ((LinearLayout) screen.findViewById(R.id.chart)).getChildCount() == 1);

        double average = phone.points.stream().mapToInt(p -> p.percentage).average().getAsDouble();
        // There are 25 points: the 24 logged rows plus one for the phone's current 80%. That gives
        // (1,380 + 80) / 25 = 58.4.
        assertEquals(25, phone.points.size());
        assertEquals((sum + 80) / 25, average, 0.001);
        // The screen must show the server's average with two decimals in the default locale, for
        // example 58.40.
        assertEquals(String.format(Locale.getDefault(), "Average charge percentage: %.2f %%", average), text(screen, R.id.avgChargeText));
        assertEquals(View.GONE, screen.findViewById(R.id.noHistoryText).getVisibility());
        assertEquals("Phone", text(screen, R.id.nameText));
        assertEquals(String.format(screen.getString(R.string.device_info_temperature), 25.0), text(screen, R.id.tempText));
        Host.png(screen, new File("target/device.png"));
    }

    @Test
    public void aDeviceWithoutHistorySaysSo() throws Exception {
        String account = newAccount();
        pairOther(account, "Tablet", 50, false);
        DeviceActivity screen = openOther(pairPhone(account, "Phone"));
        // The tablet only reported a charge through update(), with no logged rows, so its screen
        // shows the no-history text and hides the temperature.
        host.await(() -> screen.findViewById(R.id.noHistoryText).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.device_info_no_history), text(screen, R.id.noHistoryText));
        assertEquals(View.GONE, screen.findViewById(R.id.tempText).getVisibility());
    }

    @Test
    public void keepsRefreshingAfterTheUserComesBack() throws Exception {
        String account = newAccount();
        DeviceActivity screen = openTabletSettings(account);
        // Closes the settings screen, returning the user to the device screen underneath.
        host.top().finish();
        host.pump();
        ApiServer.Point point = new ApiServer.Point();
        point.timestamp = System.currentTimeMillis() / 1000;
        point.percentage = 50;
        // The point goes straight into the server's data for the tablet, bypassing the app, so
        // only a reload by the screen can show it. Since this is the tablet's only point, the
        // average becomes exactly 50.
        synchronized (server) {
            device(account, "Tablet").points.add(point);
        }
        host.await(() -> text(screen, R.id.avgChargeText).startsWith("Average charge percentage: 50"));
    }

    @Test
    public void aDeviceNotLoadedIsNeitherSavedNorDeleted() throws Exception {
        // "gone" matches no device, and this test pairs nothing, so both screens work on a device
        // that is not loaded.
        Intent intent = new Intent(program, DeviceActivity.class).putExtra("id", "gone");
        DeviceActivity screen = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_device_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(() -> screen.getString(R.string.device_delete_error).equals(ShadowToast.getTextOfLatestToast()));

        intent.setClass(program, DeviceSettingsActivity.class);
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.deviceNameEdit)).setText("Tab");
        ((EditText) settings.findViewById(R.id.chargedAboveEdit)).setText("90");
        ((EditText) settings.findViewById(R.id.lowBelowEdit)).setText("20");
        settings.findViewById(R.id.button6).performClick();
        // Saving still fails, with the save error, and the button is enabled again so the user can
        // retry.
        assertEquals(settings.getString(R.string.device_settings_save_error), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.findViewById(R.id.button6).isEnabled());
    }

    @Test
    public void settingsAreCheckedThenSaved() throws Exception {
        String account = newAccount();
        openTabletSettings(account);
        DeviceSettingsActivity settings = (DeviceSettingsActivity) host.top();
        assertEquals("Tablet", text(settings, R.id.deviceNameEdit));

        ((EditText) settings.findViewById(R.id.chargedAboveEdit)).setText("150");
        settings.findViewById(R.id.button6).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.chargedAboveError).getVisibility());
        ((EditText) settings.findViewById(R.id.chargedAboveEdit)).setText("90");
        ((EditText) settings.findViewById(R.id.lowBelowEdit)).setText("low");
        settings.findViewById(R.id.button6).performClick();
        // 150 for the charged threshold and a non-number for the low threshold each show their
        // field's error line.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.lowBelowError).getVisibility());
        ApiServer.Device tablet = device(account, "Tablet");
        // The server still holds the 95 set by pairOther, so neither rejected form was sent.
        assertEquals(95, tablet.chargedOver);

        ((EditText) settings.findViewById(R.id.lowBelowEdit)).setText("20");
        ((EditText) settings.findViewById(R.id.deviceNameEdit)).setText("Tab");
        ((RadioButton) settings.findViewById(R.id.disableNotifsLocalRadio)).setChecked(true);
        settings.findViewById(R.id.button6).performClick();
        // A successful save closes the screen, and waiting for its destruction lets the update
        // reach the server before the checks below.
        host.await(settings::isDestroyed);
        assertEquals("Tab", tablet.name);
        assertEquals(90, tablet.chargedOver);
        assertEquals(20, tablet.criticalBelow);
        assertTrue(tablet.notifsEnabled);
        // The local-only radio turns notifications off in this phone's copy of the device, while
        // the server's flag stays true.
        assertFalse(program.deviceRepository.getDevices().stream().filter(d -> d.deviceId.equals(tablet.id)).findFirst().get().isNotifsEnabled());
    }

    private void delete(DeviceActivity screen) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_device_delete);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(screen::isDestroyed);
    }

    @Test
    public void deleteRemovesTheDeviceAndUnpairsThisPhone() throws Exception {
        String account = newAccount();
        String tablet = pairOther(account, "Tablet", 50, false);
        MainActivity main = pairPhone(account, "Phone");
        delete(openOther(main));
        // Deleting another device removes only that device from the server.
        assertNull(server.account(account).devices.get(tablet));

        main.findViewById(R.id.moreInfoButton).performClick();
        host.pump();
        // Deleting this phone's own entry empties the account and leaves the app unpaired.
        delete((DeviceActivity) host.top());
        assertTrue(server.account(account).devices.isEmpty());
        assertFalse(CloutteryApi.getInstance().isPaired());
    }
}
