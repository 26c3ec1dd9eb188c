/*
 * Tests SyncCore against the test server: battery rows are uploaded once each, failures map to
 * their SyncState, and an unforced sync is skipped shortly after an earlier one. The "SyncedUpTo"
 * preference is the stored mark of how far rows have been uploaded, and it stays 0 until a sync
 * succeeds.
 */
package im.tny.segvault.clouttery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import im.tny.segvault.clouttery.SyncCore.SyncState;
import standin.server.ApiServer;

public class SyncCoreTest extends AppTest {
    private long syncedUpTo() {
        return PreferenceManager.getDefaultSharedPreferences(program).getLong("SyncedUpTo", 0);
    }

    @Test
    public void uploadsEachNewRowOnceAndTakesBackTheAccount() throws Exception {
        String account = newAccount();
        pairOther(account, "Tablet", 50, false);
        pairPhone(account, "Phone");
        ApiServer.Device phone = device(account, "Phone");
        long mark = syncedUpTo();
        // Pairing alone must already have uploaded points and advanced the mark.
        assertTrue(!phone.points.isEmpty() && mark > 0);

        // A new battery reading at 70 percent while discharging must reach the server on its own
        // and move the mark forward.
        host.battery(70, BatteryManager.BATTERY_STATUS_DISCHARGING, 3800, 250);
        host.await(() -> syncedUpTo() > mark && phone.charge == 70);
        // The list is copied so that a forced sync that appended rows again would show up as a
        // difference.
        List<ApiServer.Point> sent = new ArrayList<>(phone.points);
        SyncCore sync = host.service(SyncCore.class);
        sync.setForced(true);
        sync.sync();
        assertEquals(sent, phone.points);
        // The sync also takes back the account's devices, here the tablet and the phone.
        assertEquals(2, program.deviceRepository.getDevices().size());
    }

    @Test
    public void failuresSetTheirStates() throws Exception {
        SyncCore sync = host.service(SyncCore.class);
        sync.sync();
        // With nothing paired, a sync ends in FAIL_NO_ACCOUNT without contacting anyone.
        assertEquals(SyncState.FAIL_NO_ACCOUNT, sync.status);

        MainActivity main = pairPhone(newAccount(), "Phone");
        ConnectivityManager network = (ConnectivityManager) program.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes a forced sync report FAIL_UNREACHABLE. The network is
        // restored afterwards so that the later sync can reach the server.
        shadowOf(network).setActiveNetworkInfo(null);
        sync.setForced(true);
        sync.sync();
        assertEquals(SyncState.FAIL_UNREACHABLE, sync.status);
        host.await(() -> main.findViewById(R.id.warningFrame).getVisibility() == View.VISIBLE);
        shadowOf(network).setActiveNetworkInfo(online);

        // the server forgets the pairing, as when the phone is unpaired elsewhere
        assertEquals("\"ok\"", CloutteryApi.getInstance().post("/unpair", ""));
        CloutteryApi.getInstance().resetSession();
        sync.sync();
        assertEquals(SyncState.FAIL_NO_ACCOUNT, sync.status);
    }

    @Test
    public void onlyAForcedSyncAsksAgainWithinAMinute() throws Exception {
        String account = newAccount();
        pairPhone(account, "Phone");
        SyncCore sync = host.service(SyncCore.class);
        ApiServer.Device phone = device(account, "Phone");
        // lastSeen set to 0 shows whether a sync reached the server at all. Pairing has just
        // synced, so an unforced sync leaves it untouched, while a forced one updates it and
        // succeeds.
        phone.lastSeen = 0;
        sync.setForced(false);
        sync.sync();
        assertEquals(0, phone.lastSeen);
        sync.setForced(true);
        sync.sync();
        assertTrue(phone.lastSeen > 0);
        assertEquals(SyncState.SUCCESS, sync.status);
    }
}
