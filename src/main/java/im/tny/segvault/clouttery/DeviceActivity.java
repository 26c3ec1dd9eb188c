/*
 * Shows one device from the application's device repository, chosen by the "id" intent extra: its
 * charge, charging state, temperature for this device, last sync time and a thirty-day history
 * chart. onSyncFinished fills the text views from the repository. refreshTask, started in onResume
 * and removed in onPause, repeatedly starts a sync and loads the history in the background,
 * redrawing the chart only when the history was replaced. The options menu opens
 * DeviceSettingsActivity with the same id, or deletes the device with DeleteDeviceTask after a
 * confirmation dialog. selectedDevice stays null until onSyncFinished finds the id, and the menu
 * actions and history loading check for that.
 */
package im.tny.segvault.clouttery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.achartengine.a_2;
import org.achartengine.b_2;

public class DeviceActivity extends ServiceBoundActivity {

    /**
     * Set by onSyncFinished; stays null while the repository is empty or holds no device with the
     * given id.
     */
    private DeviceItem selectedDevice;
    private Menu menu;
    /**
     * Points of the last fetched history; only loadSummary replaces them, and drawChart plots
     * them.
     */
    private List<BatteryCore.DataPoint> history;
    /**
     * Chart view currently in the layout, kept so drawChart can remove it before adding a new one.
     */
    private b_2 chart;
    /**
     * Created in onCreate; refreshTask posts itself here, so removeCallbacks in onPause stops the
     * loop.
     */
    private Handler handler;
    /**
     * Reschedules itself: every 500 ms until SyncCore is bound and past UNINITIALIZED, then every
     * 30 s. onPause removes it and onResume starts it again.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Starts a sync on every tick, ahead of the history load.
            new SyncTask().execute();

            new BackgroundTask<Boolean>() {
                DeviceItem.DeviceHistory summary;

                // Runs through doInBackground. It returns true when offline, so drawChart shows
                // the no-connection message, and true when the history was replaced.
                protected Boolean loadSummary(Void... params) {
                    if (!NetworkUtils.isOnline(Program.getAppContext()))
                        return true;
                    if (selectedDevice != null) {
                        Calendar otherDay = Calendar.getInstance();
                        otherDay.setTime(new Date());
                        // The history window is the thirty days ending now.
                        otherDay.add(Calendar.DAY_OF_MONTH, -30);
                        DeviceItem.DeviceHistory newSummary = selectedDevice.fetchHistory(otherDay.getTime(), new Date());
                        // A null result keeps the previous summary and history, and the chart is
                        // not redrawn.
                        if (newSummary != null) {
                            summary = newSummary;
                            // Replaces history the first time, or when the new points share any
                            // element (by equals) with the old list; otherwise it falls through to
                            // false and the old chart stays.
                            if (history == null || !Collections.disjoint(history, summary.points)) {
                                history = summary.points;
                                return true;
                            }
                        }
                    }
                    return false;
                }

                // Runs after loadSummary with its result; the text is only updated when the
                // summary holds at least one reading.
                protected void showSummary(Boolean result) {
                    TextView avgChargeText = (TextView) findViewById(R.id.avgChargeText);
                    TextView avgTensionText = (TextView) findViewById(R.id.avgTensionText);
                    TextView chargeCyclesText = (TextView) findViewById(R.id.chargeCyclesText);
                    TextView fullDischargesText = (TextView) findViewById(R.id.fullDischargesText);

                    if (summary != null && summary.count > 0) {
                        avgChargeText.setText(String.format("Average charge percentage: %.2f %%", summary.averagePercentage));
                        // Average tension arrives in millivolts, so 3850 shows as 3.850 V.
                        avgTensionText.setText(String.format("Average tension: %.3f V", summary.averageTension / 1000.0));
                        chargeCyclesText.setText(String.format("Charge cycles: %d", summary.chargeCycles));
                        fullDischargesText.setText(String.format("Full discharges (level below 7%%): %d", summary.fullDischarges));
                    }
                    if (result)
                        drawChart();
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    return loadSummary(params);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    showSummary(result);
                }
            }.start();
            if (syncCore != null && syncCore.status != SyncCore.SyncState.UNINITIALIZED)
                handler.postDelayed(refreshTask, 30000);
            else
                handler.postDelayed(refreshTask, Program.INITIAL_REFRESH_INTERVAL);
        }
    };

    /**
     * Converts scaled pixels to pixels using the display metrics, which include the user's font
     * scale.
     */
    private float spToPx(float sp) {
        Resources r = getApplicationContext().getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                r.getDisplayMetrics());
    }

    /**
     * Multiplies by the display density; for example, 2 dp at density 2.0 is 4 px.
     */
    private float dpToPx(float dp) {
        final float scale = getApplicationContext().getResources().getDisplayMetrics().density;
        return dp * scale;
    }

    /**
     * Fills the device views from the repository; with an empty repository it starts a sync
     * instead and leaves the views as they are.
     */
    @Override
    protected void onSyncFinished() {
        TextView nameText = (TextView) findViewById(R.id.nameText);
        TextView pctText = (TextView) findViewById(R.id.pctText);
        TextView temperatureText = (TextView) findViewById(R.id.tempText);
        TextView chargingText = (TextView) findViewById(R.id.chargingText);
        TextView lastSeenText = (TextView) findViewById(R.id.lastSyncText);
        FrameLayout warningFrame = (FrameLayout) findViewById(R.id.warningFrame);
        // Matched against deviceId, the same key passed on to DeviceSettingsActivity.
        String id = getIntent().getStringExtra("id");
        DeviceRepository devices = ((Program) getApplication()).deviceRepository;
        if (devices.getDevices().size() == 0) {
            new SyncTask().execute();
        } else {
            for (DeviceItem device :
                    devices.getDevices()) {
                if (id.equals(device.deviceId)) {
                    selectedDevice = device;
                    break;
                }
            }
            // If no device matches, the views keep their current content.
            if (selectedDevice != null) {
                nameText.setText(selectedDevice.name);
                pctText.setText(selectedDevice.charge + "%");
                // While charging the badge is blue, or green at or above chargedOver (95 with
                // chargedOver 90 is green). When not charging it is red at or below criticalBelow
                // and gray otherwise.
                if (selectedDevice.charging) {
                    pctText.setBackgroundResource(R.drawable.rounded_corners_blue);
                    chargingText.setVisibility(View.VISIBLE);
                    if (selectedDevice.charge >= selectedDevice.chargedOver) {
                        pctText.setBackgroundResource(R.drawable.rounded_corners_green);
                    }
                } else {
                    chargingText.setVisibility(View.GONE);
                    if (selectedDevice.charge <= selectedDevice.criticalBelow)
                        pctText.setBackgroundResource(R.drawable.rounded_corners_red);
                    else
                        pctText.setBackgroundResource(R.drawable.rounded_corners_gray);
                }

                // Show temperature
                if (selectedDevice.isSelf() && batteryCore != null && batteryCore.temperature >= 0) {
                    // Shown only for this device while BatteryCore is bound and has a reading,
                    // since a missing reading is -1 and fails the >= 0 test; 2981 gives (2981 -
                    // 2731) / 10 = 25.0.
                    temperatureText.setVisibility(View.VISIBLE);
                    temperatureText.setText(
                            String.format(getString(R.string.device_info_temperature),
                                    (batteryCore.temperature - 2731) / 10D));
                } else {
                    temperatureText.setVisibility(View.GONE);
                }

                // A lastSeen time of zero means the device has never synced.
                if (selectedDevice.lastSeen.getTime() != 0) {
                    // A sync within the last minute reads as just now instead of a relative span.
                    if (selectedDevice.lastSeen.getTime() < new Date().getTime() - 1000 * 60)
                        lastSeenText.setText(
                                String.format(getResources().getString(R.string.device_info_last_sync),
                                        DateUtils.getRelativeTimeSpanString(
                                                selectedDevice.lastSeen.getTime())));
                    else
                        lastSeenText.setText(R.string.status_just_now);
                    // The warning frame follows isStale() only for devices that have synced at
                    // least once.
                    if (selectedDevice.isStale())
                        warningFrame.setVisibility(View.VISIBLE);
                    else
                        warningFrame.setVisibility(View.GONE);
                } else {
                    lastSeenText.setText(R.string.device_info_never_synced);
                }
            }
        }
    }

    /**
     * Plots the history as a percentage series and a tension series, or shows a message when there
     * is no history or no connection.
     */
    protected void drawChart() {
        // Being offline shows the message even when an older history is held.
        if (history == null || history.size() == 0 || !NetworkUtils.isOnline(Program.getAppContext())) {
            TextView noHistoryText = (TextView) findViewById(R.id.noHistoryText);
            noHistoryText.setVisibility(View.VISIBLE);
            if (NetworkUtils.isOnline(Program.getAppContext()))
                noHistoryText.setText(R.string.device_info_no_history);
            else
                noHistoryText.setText(R.string.device_info_no_connection);
            ((ProgressBar) findViewById(R.id.loadingIndicator)).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.noHistoryText).setVisibility(View.GONE);
        org.achartengine.b.c percentage = new org.achartengine.b.c("Percentage");
        org.achartengine.b.c tension = new org.achartengine.b.c("Tension (V)", 1);
        Date min = new Date();
        // Each point contributes its time with its percentage, and its tension converted from
        // millivolts to volts.
        for (BatteryCore.DataPoint pt :
                history) {
            percentage.a(pt.time, pt.percentage);
            tension.a(pt.time, pt.tension / 1000.0);
        }
        // When hasTension is false, the tension series, its renderer and each second-axis setting
        // below are left out, and the renderer is built for one series instead of two.
        boolean hasTension = tension.h() > 0;

        int greenColor = Color.argb(255, 78, 154, 16); //4e9a10
        int yellowColor = Color.argb(255, 200, 141, 0); //c88d00
        int redColor = Color.argb(255, 204, 0, 0); //cc0000

        org.achartengine.b.d mDataset = new org.achartengine.b.d();
        mDataset.a(percentage);
        if (hasTension)
            mDataset.a(tension);

        org.achartengine.c.e percRenderer = new org.achartengine.c.e();
        percRenderer.a(dpToPx(2));
        percRenderer.a(greenColor);
        percRenderer.a(true);

        org.achartengine.c.e tensRenderer = new org.achartengine.c.e();
        tensRenderer.a(dpToPx(1));
        tensRenderer.a(yellowColor);
        tensRenderer.a(true);

        org.achartengine.c.d mRenderer = new org.achartengine.c.d(hasTension ? 2 : 1);
        mRenderer.a(percRenderer);
        if (hasTension)
            mRenderer.a(tensRenderer);
        mRenderer.n(6);
        mRenderer.a(Paint.Align.RIGHT);
        mRenderer.v(Color.GRAY);
        mRenderer.p(10);
        mRenderer.b(Paint.Align.RIGHT);

        mRenderer.b(0, greenColor);
        if (hasTension)
            mRenderer.b(1, yellowColor);

        mRenderer.d(true);
        mRenderer.e(true);
        mRenderer.b(Color.GRAY);

        if (hasTension)
            mRenderer.a(Paint.Align.RIGHT, 1);
        if (hasTension)
            mRenderer.b(Paint.Align.LEFT, 1);


        // The first axis is fixed to the 0-100 percentage range.
        mRenderer.c(0.0, 0);
        mRenderer.d(100.0, 0);
        if (hasTension)
            mRenderer.c(0.0, 1);

        // The visible time range is the six hours ending now.
        mRenderer.b((double) new Date().getTime());
        mRenderer.a((double) (new Date().getTime() - 6 * 3600 * 1000));

        mRenderer.a(new double[]{percentage.e(), mRenderer.Q(), percentage.f(), percentage.h()});
        mRenderer.b(new double[]{percentage.e(), mRenderer.Q(), percentage.f(), percentage.h()});

        mRenderer.a(Color.GRAY, 0);
        if (hasTension) {
            mRenderer.a(Color.argb(0, 255, 0, 0), 1);
        }
        mRenderer.q(Color.argb(0, 255, 0, 0));

        mRenderer.b(true, false);
        mRenderer.c(true, false);

        // Each call replaces the chart view, so that it shows this dataset and renderer.
        if (chart != null)
            ((LinearLayout) findViewById(R.id.chart)).removeView(chart);
        chart = a_2.a(this, mDataset, mRenderer, null);
        // "Fix" the nested scrollview
        chart.setViewIntercept((ScrollView) findViewById(R.id.scrollView));

        ((LinearLayout) findViewById(R.id.chart)).addView(chart);
        ((ProgressBar) findViewById(R.id.loadingIndicator)).setVisibility(View.GONE);

        // Read after the chart is attached; the chart's height is set to this value and its
        // margins are derived from it.
        int height = findViewById(R.id.content).getHeight();

        mRenderer.a(spToPx(14));
        mRenderer.b(spToPx(14));

        mRenderer.e(dpToPx(5));
        mRenderer.d(spToPx(14));
        Paint paint = new Paint();
        paint.setTextSize(spToPx(14));
        // The first and third margins are 5% of that height (50 px for 1000 px); the second and
        // fourth are the width of "100" at 14 sp plus 5 dp.
        mRenderer.a(new int[]{(int) (height * 0.05), (int) (paint.measureText("100") + dpToPx(5)), (int) (height * 0.05), (int) (paint.measureText("100") + dpToPx(5))});

        chart.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        height
                )
        );
        // Called last, after every renderer and layout change above.
        chart.d();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler is created here, before onResume first runs refreshTask.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        handler = new Handler();
    }

    /**
     * Deletes off the main thread, then closes the screen only on success. A device not resolved
     * yet counts as a failure.
     */
    private class DeleteDeviceTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean deleteDevice(Void... params) {
            return selectedDevice != null && selectedDevice.delete();
        }

        protected void onDeleteResult(Boolean result) {
            if (result) {
                Toast.makeText(getApplicationContext(), R.string.device_delete_success, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), R.string.device_delete_error, Toast.LENGTH_LONG).show();
            }
        }

        protected Boolean doInBackground(Void... params) {
            return deleteDevice(params);
        }

        protected void onPostExecute(Boolean result) {
            onDeleteResult(result);
        }
    }

    /**
     * Stores the menu and refills the views once the menu exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device, menu);
        this.menu = menu;

        onSyncFinished();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_device_settings) {
            // Opening settings needs a resolved device; otherwise the item does nothing but is
            // still reported as handled.
            if (selectedDevice != null) {
                Intent intent = new Intent(getApplicationContext(), DeviceSettingsActivity.class);
                intent.putExtra("id", selectedDevice.deviceId);
                startActivity(intent);
            }
            return true;
        } else if (id == R.id.action_device_delete) {
            // Create the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.device_delete_confirmation_message)
                    .setTitle(R.string.device_delete_confirmation_title);
            // Deletion starts only from the positive button; the negative button just dismisses
            // the dialog.
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    new DeleteDeviceTask().execute();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the posted refresh here, paired with the direct run in onResume, keeps one
        // refresh loop going at a time.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The views are filled from the repository first; then refreshTask runs at once and
        // schedules its own next run.
        onSyncFinished();
        refreshTask.run();
    }
}
