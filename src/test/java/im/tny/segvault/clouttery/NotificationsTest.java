/*
 * Checks that low-battery notices held by the test server become posted system notifications,
 * cards on the notifications screen, and read marks sent back to the server. The first two tests
 * use a fresh account: two other devices are paired, then the phone, and the test waits until
 * NotificationCore shows two items. The third test feeds NotificationCore directly and needs no
 * server. Posted notifications are looked up by id through the Robolectric shadow of
 * NotificationManager, and asynchronous work is waited for with host.await instead of being
 * asserted at once.
 */
package im.tny.segvault.clouttery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.server.ApiServer;

public class NotificationsTest extends AppTest {
    /**
     * Gives the Robolectric shadow of the app's NotificationManager, so a test can fetch a posted
     * notification by its id or get null when none is posted.
     */
    private ShadowNotificationManager shade() {
        return shadowOf((NotificationManager) program.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String selfId() {
        // The own device id that the server's readBy lists are checked against; it is the empty
        // string while no id has been stored.
        return PreferenceManager.getDefaultSharedPreferences(program).getString("SelfDeviceID", "");
    }

    /**
     * The two other devices are paired before the phone, and the wait ends only when exactly two
     * items are shown, so callers can index items 0 and 1.
     */
    private MainActivity twoDevicesRunLow(String account) throws Exception {
        pairOther(account, "Tablet", 5, false);
        pairOther(account, "Watch", 10, false);
        MainActivity main = pairPhone(account, "Phone");
        host.await(() -> NotificationCore.getShownNotifications().size() == 2);
        return main;
    }

    private ApiServer.Notice notice(String account, int id) {
        // get() throws NoSuchElementException when the server's account has no notice with this
        // id.
        return server.account(account).notices.stream().filter(n -> n.id == id).findFirst().get();
    }

    @Test
    public void postsEachWithASummaryAndADismissalIsReported() throws Exception {
        String account = newAccount();
        twoDevicesRunLow(account);
        NotificationItem low = NotificationCore.getShownNotifications().get(0);
        assertEquals("lowBattery", low.type);
        Notification posted = shade().getNotification(low.id);
        assertEquals(low.title, posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // A content intent can hold several saved intents, and the last one is the one that
        // reaches DeviceActivity with the device id as its "id" extra.
        Intent[] opens = shadowOf(posted.contentIntent).getSavedIntents();
        assertEquals(DeviceActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        assertEquals(low.deviceId, opens[opens.length - 1].getStringExtra("id"));
        // Because two items are shown, a summary notification is expected under id -1000 as well.
        assertNotNull(shade().getNotification(-1000));

        // Sending the delete intent does what the user's swipe-away of the notification does, and
        // the server-side read mark is awaited because it arrives asynchronously.
        posted.deleteIntent.send();
        host.await(() -> notice(account, low.id).readBy.contains(selfId()));
        // After this one dismissal the item, the summary and every unread id are gone, even though
        // a second item had been shown.
        assertNull(shade().getNotification(low.id));
        assertNull(shade().getNotification(-1000));
        assertTrue(NotificationCore.getUnreadIds().isEmpty());
    }

    @Test
    public void screenShowsCardsAndTheyCanBeReadOrCleared() throws Exception {
        String account = newAccount();
        MainActivity main = twoDevicesRunLow(account);
        // The main screen's floating button opens the notifications screen, and pump runs the
        // start-up so that host.top() returns it.
        main.findViewById(R.id.fab).performClick();
        host.pump();
        NotificationsActivity screen = (NotificationsActivity) host.top();
        RecyclerView cards = (RecyclerView) screen.findViewById(R.id.notif_recycler);
        assertEquals(2, cards.getAdapter().getItemCount());
        int first = NotificationCore.getShownNotifications().get(0).id;

        // what a swipe does
        ((NotificationAdapter) cards.getAdapter()).removeItem(0);
        // Removing a card must report the notice as read by this device to the server, and must
        // also drop the card from the adapter.
        host.await(() -> notice(account, first).readBy.contains(selfId()));
        assertEquals(1, cards.getAdapter().getItemCount());

        // On the notifications screen the floating button clears every card, which leaves only the
        // empty-list text visible.
        screen.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noNotifsTextView).getVisibility());
        assertTrue(NotificationCore.getShownNotifications().isEmpty());
    }

    @Test
    public void mutedDevicesSettingsAndReadStates() {
        DeviceItem muted = new DeviceItem();
        muted.deviceId = "muted";
        muted.setNotifsEnabled(false);
        NotificationCore.addNotification(item(1, "muted"));
        NotificationCore.addNotification(item(2, "other"));
        // Item 1 belongs to the device with notifications switched off, so only item 2 is shown.
        assertEquals(1, NotificationCore.getShownNotifications().size());

        PreferenceManager.getDefaultSharedPreferences(program).edit().putBoolean("pref_notifications_vibrate", false).commit();
        NotificationCore.postNotifications();
        // With vibration switched off, the posted notification carries the pattern {0} and does
        // not vibrate.
        assertArrayEquals(new long[] {0}, shade().getNotification(2).vibrate);
        // With only one item shown, no summary is posted under -1000.
        assertNull(shade().getNotification(-1000));

        NotificationCore.markRead(2);
        // The hidden muted item 1 still counts as unread, and markAllSeen clears it as well.
        assertEquals(1, NotificationCore.getUnreadIds().size());
        assertNull(shade().getNotification(2));
        NotificationCore.markAllSeen();
        assertTrue(NotificationCore.getUnreadIds().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(program).edit().putBoolean("pref_notifications_enabled", false).commit();
        NotificationCore.addNotification(item(3, "other"));
        NotificationCore.postNotifications();
        // With the master switch off, a newly added item is not posted at all.
        assertNull(shade().getNotification(3));
    }
}
