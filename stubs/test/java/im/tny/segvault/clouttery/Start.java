// The start (README): runs the app from its launcher under Robolectric, with the server stand-in
// and the phone stand-in, prints what the main screen shows and writes its PNG to target/main.png.
// The battery level comes from -Dlevel (default 64).
package im.tny.segvault.clouttery;

import android.os.BatteryManager;
import android.view.View;

import java.io.File;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.Host;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Program program = Program.getInstance();
        ApiServer.start(URI.create(program.getString(R.string.api_endpoint)).getPort());
        Host host = new Host(Integer.getInteger("level", 64), BatteryManager.BATTERY_STATUS_DISCHARGING, 3900, 250);
        MainActivity main = host.launch(MainActivity.class);
        host.await(() -> main.syncCore != null && main.syncCore.status != SyncCore.SyncState.UNINITIALIZED
                && main.syncCore.status != SyncCore.SyncState.IN_PROGRESS && host.top() != main
                || main.findViewById(R.id.loadingFrame).getVisibility() == View.GONE);
        if (host.top() != main) {
            // With no account the app opens the pairing page; the user goes back to the main screen.
            System.out.println("Opened " + host.top().getClass().getSimpleName() + " " + host.top().getIntent().getStringExtra("url"));
            host.top().finish();
            host.pump();
        }
        System.out.println("Sync: " + main.syncCore.status + "\n" + Host.describe(main.getWindow().getDecorView()));
        Host.png(main, new File("target/main.png"));
        System.out.println("Screen written to target/main.png");
    }
}
