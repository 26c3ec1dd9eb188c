/*
 * Holds one notification's data. When its url carries a weblink: prefix, it opens the rest of the
 * url in a viewing activity.
 */
package im.tny.segvault.clouttery;

import android.content.Intent;
import android.net.Uri;

import java.util.Date;

public class NotificationItem {
    public int id;
    public String title;
    public String body;
    public String summary;
    public String url;
    public Date date;
    public boolean read;
    public boolean pinned;
    public boolean active;
    public boolean seen;
    public String deviceId;
    public String type;

    public boolean hasWebLink() {
        return url.startsWith("weblink:");
    }

    public Uri getWebLink() {
        return (hasWebLink()) ? Uri.parse(url.substring("weblink:".length())) : null;
    }

    public void open() {
        Uri uri = getWebLink();
        if (uri != null) {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than an Activity.
            Program.getAppContext().startActivity(
                    new Intent(Intent.ACTION_VIEW, uri)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
