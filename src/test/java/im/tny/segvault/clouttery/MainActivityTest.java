package im.tny.segvault.clouttery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import standin.host.Host;

public class MainActivityTest extends AppTest {
    private static int backgroundOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void listsTheOtherDevicesOfTheAccount() throws Exception {
        String account = newAccount();
        pairOther(account, "Tablet", 10, false);
        pairOther(account, "Laptop", 97, true);
        MainActivity main = pairPhone(account, "Phone");
        host.await(() -> ((ListView) main.findViewById(R.id.deviceList)).getChildCount() == 2
                || ((ListView) main.findViewById(R.id.deviceList)).getCount() == 2);
        String screen = Host.describe(main.getWindow().getDecorView());
        assertTrue(screen, screen.contains("80%"));
        assertTrue(screen, screen.contains(main.getString(R.string.status_just_now)));
        ListView list = (ListView) main.findViewById(R.id.deviceList);
        View laptop = list.getAdapter().getView(0, null, list);
        View tablet = list.getAdapter().getView(1, null, list);
        assertEquals("Laptop", ((TextView) laptop.findViewById(R.id.nameText)).getText().toString());
        assertEquals(R.drawable.rounded_corners_green, backgroundOf(laptop.findViewById(R.id.pctRectangle)));
        assertEquals(R.drawable.rounded_corners_red, backgroundOf(tablet.findViewById(R.id.pctRectangle)));
        assertEquals(R.drawable.rounded_corners_gray, backgroundOf(main.findViewById(R.id.pctRectangle)));
        assertTrue(server.account(account).devices.values().stream().anyMatch(d -> d.name.equals("Phone") && !d.points.isEmpty()));
    }
}
