/*
 * A base activity that stays bound to the battery and sync services while it is in the foreground
 * and exposes them through two fields. Both services are started as well as bound, and one
 * connection object routes each callback by component class name. Subclasses run SyncTask to sync
 * off the main thread and receive onSyncFinished on the UI thread.
 */
package im.tny.segvault.clouttery;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.List;

public abstract class ServiceBoundActivity extends android.support.v7.app.AppCompatActivity {
    private CoreServiceConnection serviceConnection;
    /**
     * Null until the service connects, and set back to null if it disconnects.
     */
    protected BatteryCore batteryCore;
    protected SyncCore syncCore;

    /**
     * Any earlier connection is dropped first, because onStart and onResume both call here and
     * would otherwise hold two bindings. A failed bind throws.
     */
    private void bindCoreServices() {
        // Started services keep running after this activity unbinds.
        startService(new Intent(this, BatteryCore.class));
        startService(new Intent(this, SyncCore.class));

        if(serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }

        serviceConnection = new CoreServiceConnection();

        if(!bindService(new Intent(this, BatteryCore.class), serviceConnection, Context.BIND_ABOVE_CLIENT)) {
            throw new RuntimeException("Unable to bind with BatteryCore service.");
        }
        if(!bindService(new Intent(this, SyncCore.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
            throw new RuntimeException("Unable to bind with SyncCore service.");
        }
    }

    /**
     * True when at least one activity in the default category can handle the intent.
     */
    protected boolean hasActivityFor(Intent intent) {
        final PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }

    protected abstract void onSyncFinished();

    protected class CoreServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if(name.getClassName().equals(BatteryCore.class.getCanonicalName())) {
                batteryCore = ((BatteryCore.LocalBinder) service).getService();
            } else if(name.getClassName().equals(SyncCore.class.getCanonicalName())) {
                syncCore = ((SyncCore.SyncBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if(name.getClassName().equals(BatteryCore.class.getCanonicalName())) {
                batteryCore = null;
            } else if(name.getClassName().equals(SyncCore.class.getCanonicalName())) {
                syncCore = null;
            }
        }
    }

    protected class SyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Forced is set to false before each sync; errors are printed and the task still
         * completes, so onSyncFinished runs either way.
         */
        protected Void doSync(Void... sparams) {
            try {
                if(syncCore != null) {
                    syncCore.setForced(false);
                    syncCore.sync();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleResult(Void res) {
            onSyncFinished();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return doSync();
        }

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unbinding here and rebinding in onResume keeps the binding to the time the activity is
        // resumed.
        if(serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindCoreServices();
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindCoreServices();
    }
}
