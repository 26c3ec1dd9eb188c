/*
 * Shows the notifications that notificationCore reports as shown, in a list where a swipe removes
 * one, a tap opens one and the floating button clears them all. Every path that changes the list
 * also switches between the list with its button and the empty-state text. The list is rebuilt
 * from notificationCore when a local refresh broadcast arrives and when onSyncFinished is called.
 * While the activity is resumed, a Handler loop starts a SyncTask and schedules itself again.
 */
package im.tny.segvault.clouttery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

public class NotificationsActivity extends ServiceBoundActivity {
    private RecyclerView notifRecycler;
    private NotificationAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private FloatingActionButton fab;
    private TextView emptyText;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it keeps reloading while
     * the activity is paused or stopped.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reload the notification list
            reloadNotifications();
        }
    };

    /**
     * Replaces the adapter's data with a fresh list from notificationCore, then applies the empty
     * or non-empty layout. It relies on adapter, fab, notifRecycler and emptyText, which are all
     * assigned in onCreate.
     */
    private void reloadNotifications() {
        adapter.setNotifications(Program.getInstance().notificationCore.getShownNotifications());
        if(adapter.getItemCount() == 0) {
            fab.hide();
            notifRecycler.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
        else {
            fab.show();
            notifRecycler.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSyncFinished() {
        reloadNotifications();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count is not checked here because clearAll leaves nothing to show, so the
                // empty layout is always applied.
                adapter.clearAll();
                Snackbar.make(view, "All notifications cleared", Snackbar.LENGTH_LONG).show();
                fab.hide();
                notifRecycler.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set up our RecyclerView
        notifRecycler = (RecyclerView) findViewById(R.id.notif_recycler);
        notifRecycler.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        notifRecycler.setLayoutManager(layoutManager);
        // Specify an adapter
        adapter = new NotificationAdapter(Program.getInstance().notificationCore.getShownNotifications());
        notifRecycler.setAdapter(adapter);

        // Zero drag directions turns off reordering; swipe-to-dismiss works both left and right.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                adapter.removeItem(viewHolder.getAdapterPosition());
                // Only the empty case is handled, because a swipe needs a visible list, so the
                // non-empty layout is already in place.
                if(adapter.getItemCount() == 0) {
                    fab.hide();
                    notifRecycler.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        };
        ItemTouchHelper touchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        touchHelper.attachToRecyclerView(notifRecycler);

        // Assigned before the first empty check below and before the receiver is registered, so
        // reloadNotifications never sees a null emptyText.
        emptyText = (TextView) findViewById(R.id.noNotifsTextView);

        if(adapter.getItemCount() == 0) {
            fab.hide();
            notifRecycler.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
        else {
            fab.show();
            notifRecycler.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        notifRecycler.addOnItemTouchListener(new ItemClickListener(this, new ItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                adapter.openItem(position);
            }
        }));

        // Register to receive refresh intents
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(Program.INTENT_REFRESH_NOTIFICATIONS));
    }

    @Override
    protected void onDestroy() {
        // Unregister the refresh intent receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the self-rescheduling refresh chain, so no SyncTask is started while paused.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once right away, which starts a sync and schedules the next run.
        refreshRunnable.run();
    }

    /**
     * Created as a field, so it uses the main thread's looper and posted runs execute on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            new SyncTask().execute();
            // Polls every 500 ms until syncCore is bound and past UNINITIALIZED, then every 10000
            // ms. For example, if the service binds 2 s after resume, about four quick polls
            // happen before it switches to the slow interval.
            if(syncCore != null && syncCore.status != SyncCore.SyncState.UNINITIALIZED)
                handler.postDelayed(refreshRunnable, Program.AUTO_REFRESH_INTERVAL);
            else
                handler.postDelayed(refreshRunnable, Program.INITIAL_REFRESH_INTERVAL);
        }
    };
}
