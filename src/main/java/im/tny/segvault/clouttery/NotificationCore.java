package im.tny.segvault.clouttery;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ac;
import android.support.v4.app.as;
import android.text.Html;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Keeps notifications in static lists shared by all callers; each constructor call replaces both
 * lists. Active means shown in the shade; inactive and not seen means read but not yet reported.
 */
public class NotificationCore {
    private static List<NotificationItem> notifications;
    private static List<Integer> notifiedIds;
    private static Program program;

    public static class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Swiping one notification marks it read; swiping the summary marks all read.
            if (action.equals("notification_cancelled") && intent.hasExtra("id")) {
                int id = intent.getIntExtra("id", 0);
                markRead(id);
            } else if (action.equals("summary_cancelled")) {
                markAllRead();
            }
        }
    }

    public NotificationCore(Program program) {
        notifications = new ArrayList<>();
        notifiedIds = new ArrayList<>();
        this.program = program;
    }

    protected static PendingIntent createCancelIntent(int id) {
        Intent intent = new Intent(Program.getAppContext(), NotificationBroadcastReceiver.class);
        intent.setAction("notification_cancelled");
        intent.putExtra("id", id);
        // The id serves as the request code, giving each notification its own cancel
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(Program.getAppContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public synchronized static void postNotifications() {
        // First cancels and forgets every posted id that no longer has an active item.
        Iterator<Integer> it = notifiedIds.iterator();
        while(it.hasNext()) {
            int id = it.next();
            boolean found = false;
            for (NotificationItem item : notifications) {
                if (item.id != id) continue;
                if (item.active) found = true;
            }
            if(!found) {
                Program.getNotificationManager().a(id);
                it.remove();
            }
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());

        // When disabled, stale ones are still cancelled above, but nothing new is posted.
        if(!sharedPreferences.getBoolean("pref_notifications_enabled", true))
            return;

        for(NotificationItem n : getShownNotifications()) {
            ac.d builder = new ac.d(Program.getAppContext())
                    .a(R.drawable.cltry_notif)
                    .a((CharSequence) n.title)
                    .a(n.time.getTime())
                    .a("status")
                    .b("group_key_clouttery")
                    .b((CharSequence) n.text);

            if(getShownNotifications().size() == 1) builder.c(true);
            // Vibration and sound are set only on first posting, so updates stay silent.
            if(!notifiedIds.contains(n.id)) {
                if(sharedPreferences.getBoolean("pref_notifications_vibrate", true)) {
                    builder.a(new long[] {0, 100, 100, 150, 150, 200});
                } else {
                    builder.a(new long[] {0});
                }
                builder.a(Uri.parse(sharedPreferences.getString("pref_notifications_ringtone", "content://settings/system/notification_sound")));
            }

            Intent intent;

            as stackBuilder = as.a(Program.getAppContext());

            if(n.type.equals("lowBattery") || n.type.equals("charged")) {
                intent = new Intent(Program.getAppContext(), DeviceActivity.class);
                intent.putExtra("id", n.deviceId);
                stackBuilder.a(DeviceActivity.class);
            } else if(n.hasLink()) {
                intent = new Intent(Intent.ACTION_VIEW, n.getLink());
            } else {
                intent = new Intent(Program.getAppContext(), MainActivity.class);
                stackBuilder.a(MainActivity.class);
            }

            stackBuilder.a(intent);
            PendingIntent p = stackBuilder.a(0, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.a(p);
            builder.b(createCancelIntent(n.id));

            // Recorded after the sound check above, so the next pass treats this one as already
            // posted.
            if(!notifiedIds.contains(n.id)) {
                notifiedIds.add(n.id);
            }

            Notification notification = new ac.c(builder)
                    .a(n.text)
                    .a();

            Program.getNotificationManager().a(n.id, notification);
        }
        // The summary uses the fixed id -1000 and appears only for more than one posted id;
        // otherwise it is cancelled.
        if(notifiedIds.size() > 1) {
            BitmapFactory.decodeResource(Program.getAppContext().getResources(), R.drawable.cltry_notif);
            ac.d builder = new ac.d(Program.getAppContext())
                    .a((CharSequence) String.format(program.getString(R.string.notification_summary_title), notifiedIds.size()))
                    .a(R.drawable.cltry_notif)
                    .b("group_key_clouttery")
                    .c(true);
            ac.f inboxStyle = new ac.f();
            for(NotificationItem n : getShownNotifications()) {
                String htmlText = String.format("<b>%s</b>&emsp;%s", n.title, n.text);
                inboxStyle.c(
                        Build.VERSION.SDK_INT >= 24 ?
                                Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY) :
                                Html.fromHtml(htmlText));
            }
            inboxStyle
                    .a(String.format(Locale.getDefault(), program.getString(R.string.notification_summary_title), notifiedIds.size()))
                    .b(program.getString(R.string.notification_tap_for_more));
            builder.a(inboxStyle);
            builder.b(createSummaryCancelIntent());
            as stackBuilder = as.a(Program.getAppContext());
            Intent intent;
            intent = new Intent(Program.getAppContext(), NotificationsActivity.class);
            stackBuilder.a(NotificationsActivity.class);
            stackBuilder.a(intent);
            PendingIntent p = stackBuilder.a(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.a(p);
            Program.getNotificationManager().a(-1000, builder.a());
        } else {
            Program.getNotificationManager().a(-1000);
        }
    }

    public synchronized static void addNotification(NotificationItem item) {
        // Notifications from muted devices are dropped before being stored.
        if(PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getStringSet("devicesMuted", new HashSet<String>()).contains(item.deviceId)) {
            return;
        }
        item.active = true;
        item.seen = true;
        notifications.add(item);

        Intent intent = new Intent("clouttery-notifications");
        intent.putExtra("type", "notifications_new");
        android.support.v4.b.k.a(Program.getAppContext()).a(intent);
    }

    protected static PendingIntent createSummaryCancelIntent() {
        Intent intent = new Intent(Program.getAppContext(), NotificationBroadcastReceiver.class);
        intent.setAction("summary_cancelled");
        // A fixed request code of 0 is fine because only one summary exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(Program.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public synchronized static void markRead(int id) {
        for (NotificationItem item : notifications) {
            if (item.id != id) continue;
            // Flipping both flags marks it read but not yet reported; see getUnreadIds.
            if (!item.active) continue;
            item.seen = false;
            item.active = false;
        }
        // Syncing reports the read state to the server.
        if(program.syncCore != null) {
            program.syncCore.startSync(false);
        }

        Intent intent = new Intent("clouttery-notifications");
        intent.putExtra("type", "notifications_one_read");
        android.support.v4.b.k.a(Program.getAppContext()).a(intent);

        postNotifications();
    }

    public synchronized static void clearNotifications() {
        notifications.clear();
    }

    public synchronized static void markAllRead() {
        for(NotificationItem item : notifications) {
            item.seen = false;
            item.active = false;
        }

        Intent intent = new Intent("clouttery-notifications");
        intent.putExtra("type", "notifications_all_read");
        android.support.v4.b.k.a(Program.getAppContext()).a(intent);

        postNotifications();
    }

    /**
     * Returns ids read locally but not yet reported; markAllSeen clears them.
     */
    public synchronized static List<Integer> getUnreadIds() {
        List<Integer> ids = new ArrayList<>();
        for(NotificationItem item : notifications) {
            if(!item.active && !item.seen) ids.add(item.id);
        }
        return ids;
    }

    public synchronized static void markAllSeen() {
        for(NotificationItem item : notifications) {
            if(!item.active && !item.seen) item.seen = true;
        }
    }

    public synchronized static List<NotificationItem> getShownNotifications() {
        List<NotificationItem> shownNotifications = new ArrayList<>();
        for(NotificationItem item : notifications) {
            if(item.active) shownNotifications.add(item);
        }
        return shownNotifications;
    }
}
