package im.tny.segvault.clouttery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.Host;
import standin.server.ApiServer;

/** Boots a new phone (no account) on the host stand-in, with the server stand-in running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The static counter plus nanoTime gives every test its own account, so tests sharing the
     * running server never see each other's devices.
     */
    static int accounts;
    ApiServer server;
    Host host;
    Program program;

    @Before
    public void boot() throws Exception {
        program = Program.getInstance();
        // The server listens on the port of the app's api_endpoint, so the app's requests reach
        // it.
        server = ApiServer.start(URI.create(program.getString(R.string.api_endpoint)).getPort());
        // Every test starts unpaired, whatever the previous test left behind.
        CloutteryApi.getInstance().unpair(true);
        // The phone starts at 80%, discharging. Tests expect this level as "80%" on screen and as
        // the extra point in the device history.
        host = new Host(80, BatteryManager.BATTERY_STATUS_DISCHARGING, 3900, 250);
    }

    /** A row as BatteryCore logs it, minutesAgo. */
    static void log(BatteryCore battery, int minutesAgo, int percentage, boolean online) {
        ContentValues values = new ContentValues();
        // _id is the log time in milliseconds. The 60000L keeps the product in long.
        values.put("_id", System.currentTimeMillis() - minutesAgo * 60000L);
        values.put("percentage", percentage);
        // Tension and capacity follow the level, e.g. 80% gives 3980 and 2400000.
        values.put("tension", 3500 + percentage * 6);
        values.put("capacity", percentage * 30000);
        values.put("online", online);
        values.put("temperature", 2981);
        battery.database.insert("batterylog", null, values);
    }

    /** A notification as SyncCore makes it from the server's answer. */
    static NotificationItem item(int id, String deviceId) {
        NotificationItem item = new NotificationItem();
        item.id = id;
        item.type = "charged";
        item.deviceId = deviceId;
        item.title = "Charged";
        item.body = "At 100%.";
        item.url = "";
        item.date = new Date();
        return item;
    }

    ApiServer.Device device(String account, String name) {
        return server.account(account).devices.values().stream().filter(d -> d.name.equals(name)).findFirst().orElse(null);
    }

    static String newAccount() {
        return "user" + (++accounts) + "-" + System.nanoTime();
    }

    /** Signs in on the pairing page as account, and reads the code the page shows. */
    static String signIn(String url, String account) throws Exception {
        // The account goes on as a query parameter, joined with & when the URL already has a
        // query.
        try (InputStream in = new URL(url + (url.contains("?") ? "&" : "?") + "account=" + account).openStream()) {
            // The code is the text inside the element with id="paircode". The test fails if the
            // page has none.
            Matcher code = Pattern.compile("id=\"paircode\"[^>]*>([^<]*)<").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(code.find());
            return code.group(1);
        }
    }

    /** Another phone of the account pairs and reports its battery through the app's own calls. */
    String pairOther(String account, String name, int charge, boolean charging) throws Exception {
        CloutteryApi api = CloutteryApi.getInstance();
        DeviceItem device = new DeviceItem();
        device.type = "native";
        device.name = name;
        device.criticalBelow = 15;
        device.chargedOver = 95;
        device.notifsEnabled = true;
        assertTrue(api.completePairing(signIn(api.startPairing(), account), device));
        // Pairing stores the paired device's ID under SelfDeviceID. It is read back here as this
        // other phone's ID.
        device.deviceId = PreferenceManager.getDefaultSharedPreferences(program).getString("SelfDeviceID", "");
        api.resetSession();
        // A fresh session is started for the device just paired before it reports its battery.
        api.ensureAuthenticated();
        device.charge = charge;
        device.charging = charging;
        assertTrue(device.update());
        // This device stays on the server, but the app is left unpaired for the phone under test.
        api.unpair(true);
        return device.deviceId;
    }

    /** Opens the app; it offers pairing by itself: the user signs in and fills the form. */
    MainActivity pairPhone(String account, String name) throws Exception {
        MainActivity main = host.launch(MainActivity.class);
        // An unpaired app opens PairingActivity by itself.
        host.await(() -> host.top() instanceof PairingActivity);
        PairingActivity pairing = (PairingActivity) host.top();
        pageScript(pairing, signIn(pairing.getIntent().getStringExtra("url"), account), false);
        ((EditText) pairing.findViewById(R.id.nameText)).setText(name);
        pairing.findViewById(R.id.button3).performClick();
        host.await(() -> host.top() == main);
        // Waiting for the first successful sync means callers start with the server's device list.
        host.await(() -> main.syncCore.status == SyncCore.SyncState.SUCCESS);
        return main;
    }

    /** What the page's script does once the payload runs: hands the code to the bridge. */
    static void pageScript(PairingActivity pairing, String code, boolean google) {
        WebView web = (WebView) pairing.findViewById(R.id.webView);
        ((PairingActivity.JsBridge) shadowOf(web).getJavascriptInterface("HtmlViewer")).sendPaircode(code, google);
    }
}
