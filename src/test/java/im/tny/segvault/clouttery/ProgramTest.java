/*
 * Checks start-up: the launcher opens MainActivity, the SyncCore service is shared with the
 * application, and one alarm is scheduled. With no account, the main screen ends in
 * FAIL_NO_ACCOUNT while reading 80 percent battery.
 */
package im.tny.segvault.clouttery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import org.junit.Test;

public class ProgramTest extends AppTest {
    @Test
    public void startsItsServicesAndOpensTheMainScreen() throws Exception {
        Intent launcher = program.getPackageManager().getLaunchIntentForPackage(program.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertSame(host.service(SyncCore.class), program.syncCore);
        assertTrue(program.deviceRepository.getDevices().isEmpty());
        assertEquals(1, shadowOf(program.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        MainActivity main = host.launch(MainActivity.class);
        // Both cores are bound asynchronously, so the test waits for them and for the first sync
        // to fail for lack of an account.
        host.await(() -> main.batteryCore != null && main.syncCore != null
                && main.syncCore.status == SyncCore.SyncState.FAIL_NO_ACCOUNT);
        assertEquals(80, main.batteryCore.percentage);
    }
}
