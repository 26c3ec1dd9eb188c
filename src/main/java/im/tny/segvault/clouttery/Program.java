/*
 * Sets up the process when it starts. It keeps a static context and instance, and points
 * CloutteryApi at the configured endpoint before starting authentication as a background task.
 * Then it creates the shared DeviceRepository and NotificationCore, starts the BatteryCore and
 * SyncCore services, and binds to SyncCore. syncCore holds the bound service only while the
 * connection is up, and other classes reach all of these through getInstance().
 */
package im.tny.segvault.clouttery;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.net.URI;

public class Program extends Application {
    // General-use timers, times in milliseconds
    static final int INITIAL_REFRESH_INTERVAL = 500;
    /**
     * NotificationsActivity polls at 500 ms until sync is ready, then switches to this 10 s
     * interval.
     */
    static final int AUTO_REFRESH_INTERVAL = 10000;

    // Some prefixes for broadcasting
    static final String INTENT_REFRESH_NOTIFICATIONS = "clouttery-notifications";

    // Results coming from activities
    static final int RC_SIGN_IN = 9001;

    /**
     * appContext and instance are null until onCreate runs.
     */
    private static Context appContext;
    private static Program instance;

    public DeviceRepository deviceRepository;
    public NotificationCore notificationCore;
    public SyncCore syncCore;

    public static Context getAppContext() {
        return Program.appContext;
    }

    public static Program getInstance() {
        return instance;
    }

    /**
     * Builds a new compat wrapper on each call and needs appContext to be set first.
     */
    public static NotificationManagerCompat getNotificationManager() {
        return NotificationManagerCompat.from(appContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("CloutteryProgram", "onCreate");
        Program.appContext = getApplicationContext();
        Program.instance = this;
        // First thing we do: ensure we are ready to communicate with the Clouttery API
        try {
            // If the endpoint string is not a valid URI, onCreate returns here. deviceRepository,
            // notificationCore and syncCore then stay null, and no service is started or bound.
            CloutteryApi.getInstance().setEndpoint(new URI(getString(R.string.api_endpoint)));
            // Authentication is started but not waited for, so the services below may start before
            // it completes.
            new BackgroundTask<Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    CloutteryApi.getInstance().ensureAuthenticated();
                    return null;
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        this.deviceRepository = new DeviceRepository();
        this.notificationCore = new NotificationCore(this);

        // Start the core services and bind to the sync service
        startService(new Intent(this, BatteryCore.class));
        startService(new Intent(this, SyncCore.class));

        SyncConnection syncConnection = new SyncConnection();
        // BIND_AUTO_CREATE creates the service if needed. syncCore is set only later in
        // onServiceConnected, so readers must expect null.
        bindService(new Intent(this, SyncCore.class), syncConnection, BIND_AUTO_CREATE);
    }

    protected class SyncConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // A binder of any other type leaves syncCore unchanged.
                syncCore = ((SyncCore.SyncBinder) service).getService();
            }
            catch (ClassCastException e) {
                // not the sync service binder; ignored
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared on disconnect, which is why NotificationsActivity checks syncCore for null
            // before reading its status.
            syncCore = null;
        }
    }
}
