/*
 * Gives AsyncTask subclasses a start method that runs execute without arguments.
 */
package im.tny.segvault.clouttery;

import android.os.AsyncTask;

abstract class BackgroundTask<T> extends AsyncTask<Void, Void, T> {

    public void start() {
        super.execute();
    }

}
