package im.tny.segvault.clouttery;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers what the active network allows: whether there is one, and whether it is a slow or
 * metered one that deserves longer timeouts.
 */
public class NetworkUtils {
    private static NetworkInfo activeNetwork(Context context) {
        // getActiveNetworkInfo() returns null when there is no default network, so both callers
        // check for null before reading the result.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * Mobile data counts as constrained, as does having no network at all.
     */
    public static boolean isConstrained(Context context) {
        NetworkInfo info = activeNetwork(context);
        // No network at all counts as constrained, so callers fall back to the longer timeouts.
        // Wi-Fi and every other non-mobile type count as unconstrained.
        return info == null || info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
