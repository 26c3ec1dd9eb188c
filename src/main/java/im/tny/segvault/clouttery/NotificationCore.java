/*
 * Keeps an in-memory list of NotificationItem objects in static fields and mirrors the active ones
 * as system notifications, with a grouped inbox summary when more than one is posted.
 * addNotification stores items without posting them. postNotifications cancels posted ids that no
 * longer have an active item and posts the active ones. Dismissals arrive through
 * NotificationBroadcastReceiver and mark items read. The constructor creates the lists and sets
 * program, so it must run before any static method.
 */
package im.tny.segvault.clouttery;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class NotificationCore {
    /**
     * Every held item, active or read; entries leave only through clearNotifications.
     */
    private static List<NotificationItem> notifications;
    /**
     * Ids currently posted to the system. An id not yet in here gets sound and vibration when
     * posted, and ids whose items are no longer active are cancelled and dropped.
     */
    private static List<Integer> notifiedIds;
    private static Program program;

    /**
     * Receives the delete intents built below: a dismissed single notification marks its id read,
     * and a dismissed summary marks everything read.
     */
    public static class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("notification_cancelled") && intent.hasExtra("id")) {
                int id = intent.getIntExtra("id", 0);
                markRead(id);
            } else if (action.equals("summary_cancelled")) {
                markAllRead();
            }
        }
    }

    /**
     * Replaces the static lists and program, so creating a second instance discards all held
     * items.
     */
    public NotificationCore(Program program) {
        notifications = new ArrayList<>();
        notifiedIds = new ArrayList<>();
        this.program = program;
    }

    protected static PendingIntent createCancelIntent(int id) {
        Intent intent = new Intent(Program.getAppContext(), NotificationBroadcastReceiver.class);
        intent.setAction("notification_cancelled");
        intent.putExtra("id", id);
        // The id doubles as the request code, because PendingIntents that differ only in extras
        // would otherwise be the same one and share the last id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(Program.getAppContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public synchronized static void postNotifications() {
        Iterator<Integer> it = notifiedIds.iterator();
        while(it.hasNext()) {
            int id = it.next();
            boolean found = false;
            for (NotificationItem item : notifications) {
                // An id stays posted if any item with that id is still active.
                if (item.id != id) continue;
                if (item.active) found = true;
            }
            if(!found) {
                Program.getNotificationManager().cancel(id);
                it.remove();
            }
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());

        // With notifications turned off, only the cancel pass above runs; nothing new is posted
        // and the summary is left as it is.
        if(!sharedPreferences.getBoolean("pref_notifications_enabled", true))
            return;

        for(NotificationItem n : getShownNotifications()) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(Program.getAppContext())
                    .setSmallIcon(R.drawable.cltry_notif)
                    .setContentTitle(n.title)
                    .setWhen(n.date.getTime())
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setGroup("group_key_clouttery")
                    .setContentText(n.body);

            // A single shown notification is flagged as the group's summary itself.
            if(getShownNotifications().size() == 1) builder.setGroupSummary(true);
            // Sound and vibration are set only on the first post of an id, so re-posting on later
            // calls updates the notification silently.
            if(!notifiedIds.contains(n.id)) {
                if(sharedPreferences.getBoolean("pref_notifications_vibrate", true)) {
                    builder.setVibrate(new long[] {0, 100, 100, 150, 150, 200});
                } else {
                    builder.setVibrate(new long[] {0});
                }
                builder.setSound(Uri.parse(sharedPreferences.getString("pref_notifications_ringtone", "content://settings/system/notification_sound")));
            }

            Intent intent;

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(Program.getAppContext());

            // Sets the tap target. Battery alerts open DeviceActivity for their device with its
            // parent stack, items with a web link open that link, and everything else opens
            // MainActivity.
            if(n.type.equals("lowBattery") || n.type.equals("charged")) {
                intent = new Intent(Program.getAppContext(), DeviceActivity.class);
                intent.putExtra("id", n.deviceId);
                stackBuilder.addParentStack(DeviceActivity.class);
            } else if(n.hasWebLink()) {
                intent = new Intent(Intent.ACTION_VIEW, n.getWebLink());
            } else {
                intent = new Intent(Program.getAppContext(), MainActivity.class);
                stackBuilder.addParentStack(MainActivity.class);
            }

            stackBuilder.addNextIntent(intent);
            PendingIntent p = stackBuilder.getPendingIntent(n.id, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(p);
            builder.setDeleteIntent(createCancelIntent(n.id));

            // Recorded only after the alert decision above, so the first post of an id still
            // alerts.
            if(!notifiedIds.contains(n.id)) {
                notifiedIds.add(n.id);
            }

            Notification notification = new NotificationCompat.BigTextStyle(builder)
                    .bigText(n.body)
                    .build();

            Program.getNotificationManager().notify(n.id, notification);
        }
        // After the passes above, notifiedIds holds the ids still posted. Two or more of them get
        // a summary under the fixed id -1000; otherwise any earlier summary is cancelled. Example:
        // three active items give a summary titled with 3 and three inbox lines.
        if(notifiedIds.size() > 1) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(Program.getAppContext())
                    .setContentTitle(String.format(program.getString(R.string.notification_summary_title), notifiedIds.size()))
                    .setSmallIcon(R.drawable.cltry_notif)
                    .setGroup("group_key_clouttery")
                    .setGroupSummary(true);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for(NotificationItem n : getShownNotifications()) {
                // Each inbox line is the bold title, an em space, then the body, parsed as HTML,
                // with the mode argument passed only on Android N and later.
                String htmlText = String.format("<b>%s</b>&emsp;%s", n.title, n.body);
                inboxStyle.addLine(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY) :
                                Html.fromHtml(htmlText));
            }
            inboxStyle
                    .setBigContentTitle(String.format(Locale.getDefault(), program.getString(R.string.notification_summary_title), notifiedIds.size()))
                    .setSummaryText(program.getString(R.string.notification_tap_for_more));
            builder.setStyle(inboxStyle);
            builder.setDeleteIntent(createSummaryCancelIntent());
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(Program.getAppContext());
            Intent intent = new Intent(Program.getAppContext(), NotificationsActivity.class);
            stackBuilder.addParentStack(NotificationsActivity.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent p = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(p);
            Program.getNotificationManager().notify(-1000, builder.build());
        } else {
            Program.getNotificationManager().cancel(-1000);
        }
    }

    /**
     * Items from devices listed in the devicesMuted preference are dropped. Others are stored
     * active and seen, with no check for a repeated id, and screens are told to refresh; posting
     * waits for postNotifications.
     */
    public synchronized static void addNotification(NotificationItem item) {
        if(PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getStringSet("devicesMuted", new HashSet<String>()).contains(item.deviceId)) {
            return;
        }
        item.active = true;
        item.seen = true;
        notifications.add(item);

        Intent intent = new Intent(Program.INTENT_REFRESH_NOTIFICATIONS);
        intent.putExtra("type", "notifications_new");
        LocalBroadcastManager.getInstance(Program.getAppContext()).sendBroadcast(intent);
    }

    protected static PendingIntent createSummaryCancelIntent() {
        Intent intent = new Intent(Program.getAppContext(), NotificationBroadcastReceiver.class);
        intent.setAction("summary_cancelled");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(Program.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Turns every active item with this id into read-but-unseen, the state getUnreadIds reports.
     * It then starts a sync when a sync core exists and re-posts so the summary count drops. The
     * nested postNotifications call reenters the class lock already held, which Java permits.
     */
    public synchronized static void markRead(int id) {
        for (NotificationItem item : notifications) {
            if (item.id != id) continue;
            if (!item.active) continue;
            item.seen = false;
            item.active = false;
        }
        if(program.syncCore != null) {
            program.syncCore.startSync(false);
        }

        Intent intent = new Intent(Program.INTENT_REFRESH_NOTIFICATIONS);
        intent.putExtra("type", "notifications_one_read");
        LocalBroadcastManager.getInstance(Program.getAppContext()).sendBroadcast(intent);

        postNotifications();
    }

    /**
     * Only empties the list; posted notifications stay until the next postNotifications finds no
     * active item for their ids and cancels them.
     */
    public synchronized static void clearNotifications() {
        notifications.clear();
    }

    public synchronized static void markAllRead() {
        for(NotificationItem item : notifications) {
            // Items read before keep their state, so those already reported are not sent again.
            if (!item.active) continue;
            item.seen = false;
            item.active = false;
        }

        Intent intent = new Intent(Program.INTENT_REFRESH_NOTIFICATIONS);
        intent.putExtra("type", "notifications_all_read");
        LocalBroadcastManager.getInstance(Program.getAppContext()).sendBroadcast(intent);

        postNotifications();
    }

    /**
     * Items move from added (active, seen) to read (inactive, unseen), then to inactive and seen
     * after markAllSeen; only the middle state is returned here.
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

    /**
     * Builds a new list of the active items on each call, so iterating the result is not affected
     * by later additions to the store.
     */
    public synchronized static List<NotificationItem> getShownNotifications() {
        List<NotificationItem> shownNotifications = new ArrayList<>();
        for(NotificationItem item : notifications) {
            if(item.active) shownNotifications.add(item);
        }
        return shownNotifications;
    }
}
