/*
 * Drives the main screen, which shows this phone's battery level and its estimated full or empty
 * time, the sync status, and the other devices from the app's device repository. onSyncFinished
 * rebuilds all of this from batteryCore, syncCore and the repository. onResume calls it and then
 * starts refreshTask, which executes a SyncTask and reposts itself on the handler until onPause
 * removes it. When the sync core reports no account, a PairingTask fetches a pairing URL in the
 * background and opens PairingActivity, while the loading overlay stays up until that task has
 * completed.
 */
package im.tny.segvault.clouttery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import im.tny.segvault.clouttery.SyncCore.SyncState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends ServiceBoundActivity {
    /**
     * Id of this phone's own entry, read from the SelfDeviceID preference, with an empty string
     * when unset. It is filtered out of the device list, and an empty value blocks the own-device
     * thresholds and the details screen.
     */
    private String selfDeviceId;
    /**
     * The list handed to deviceAdapter in onCreate; onSyncFinished clears and refills this same
     * object instead of assigning a new one, then calls notifyDataSetChanged.
     */
    private List<DeviceItem> devices = new ArrayList<>();
    private DeviceListAdapter deviceAdapter;
    private Intent batteryInfoIntent;
    private Handler handler;
    /**
     * Null until a pairing is started; while it is set and not completed, onSyncFinished keeps the
     * loading overlay visible.
     */
    private PairingTask pairingTask = null;
    /**
     * Limits the automatic pairing started from onSyncFinished to once per activity instance; taps
     * on the warning frame start new pairings regardless.
     */
    private boolean accountTaskStarted = false;
    /**
     * Each run executes a new SyncTask and schedules the next run on handler. It waits
     * AUTO_REFRESH_INTERVAL once the sync core exists and has left UNINITIALIZED, and
     * INITIAL_REFRESH_INTERVAL before that.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            new SyncTask().execute();
            if(syncCore != null && syncCore.status != SyncState.UNINITIALIZED) {
                handler.postDelayed(this, Program.AUTO_REFRESH_INTERVAL);
            } else {
                handler.postDelayed(this, Program.INITIAL_REFRESH_INTERVAL);
            }
        }
    };

    // Counts the calendar days between two dates, also across year boundaries
    private static int daysBetween(Calendar firstCal, Calendar secondCal) {
        // Works on copies because the year loop below moves secondCal back with add, which would
        // otherwise change the caller's calendar.
        firstCal = (Calendar) firstCal.clone();
        secondCal = (Calendar) secondCal.clone();

        int daysBetween = 0;
        // Within one year the result is the absolute difference of the day-of-year values, so
        // argument order does not matter.
        if (firstCal.get(Calendar.YEAR) == secondCal.get(Calendar.YEAR)) {
            daysBetween = Math.abs(firstCal.get(Calendar.DAY_OF_YEAR) -
                    secondCal.get(Calendar.DAY_OF_YEAR));
        } else {
            if (secondCal.get(Calendar.YEAR) <= firstCal.get(Calendar.YEAR)) {
                //swap them so that secondCal is the later one
                Calendar tmp = secondCal;
                secondCal = firstCal;
                firstCal = tmp;
            }

            // Taken before the loop because moving the calendar into another year can change its
            // day-of-year: 31 December is day 366 in a leap year but 365 in the year before.
            int secondDayOfYear = secondCal.get(Calendar.DAY_OF_YEAR);
            // Adds the full length of each year from the one before the later date down to the
            // earlier date's year. Example: 30 December 2023 (day 364) and 2 January 2024 (day 2)
            // give 365 from the loop, then 2 - 364, so 3 days in all.
            while (secondCal.get(Calendar.YEAR) > firstCal.get(Calendar.YEAR)) {
                secondCal.add(Calendar.YEAR, -1);
                daysBetween += secondCal.getActualMaximum(Calendar.DAY_OF_YEAR);
            }

            daysBetween += secondDayOfYear - firstCal.get(Calendar.DAY_OF_YEAR);
        }

        return daysBetween;
    }

    /**
     * Sets the list's height to the measured height of every row plus the dividers between them,
     * so all rows are laid out at once instead of scrolling inside the list. Example: three rows
     * of 72 px with a 2 px divider give 216 + 2 × 2 = 220 px.
     */
    private static void fitListHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter != null) {
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            View view = null;
            int totalHeight = 0;

            for (int i = 0; i < listAdapter.getCount(); i++) {
                view = listAdapter.getView(i, view, listView);
                // Only the first row gets explicit layout params; each later getView call is
                // handed the previous row back as the view it may reuse.
                if (i == 0)
                    view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Height is measured with no limit, so each row reports its full content height.
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * Covers the screen with the loading frame and hides the floating button; hideLoading reverses
     * both.
     */
    private void showLoading() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        FrameLayout loadingFrame = (FrameLayout) findViewById(R.id.loadingFrame);
        loadingFrame.setVisibility(View.VISIBLE);
        fab.hide();
    }

    private void hideLoading() {
        FrameLayout loadingFrame = (FrameLayout) findViewById(R.id.loadingFrame);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        loadingFrame.setVisibility(View.GONE);
        fab.show();
    }

    /**
     * Redraws every section from current state each time it runs: the battery card, the sync
     * warning and last-sync text, the other-devices list, and either the loading overlay or an
     * automatic pairing.
     */
    @Override
    protected void onSyncFinished() {
        // When no battery data is available, the battery card is left as it was.
        if(batteryCore != null) {
                TextView timeLeftText = (TextView) findViewById(R.id.timeLeftText);
                TextView percentageLeftText = (TextView) findViewById(R.id.percentageLeftText);
                ImageView chargingIcon = (ImageView) findViewById(R.id.chargingIcon);
                LinearLayout pctRectangle = (LinearLayout) findViewById(R.id.pctRectangle);

                percentageLeftText.setText(batteryCore.percentage + "%");

                // Fallback thresholds in percent. They are replaced by the own device's
                // chargedOver and criticalBelow only when the sync core has an account and is
                // initialized, the own id is known, and the repository returns the own device.
                int fullLevel = 100;
                int lowBatteryLevel = 10;

                DeviceItem selfDevice;

                if(syncCore != null && syncCore.status != SyncCore.SyncState.FAIL_NO_ACCOUNT && syncCore.status != SyncCore.SyncState.UNINITIALIZED && !selfDeviceId.isEmpty() && ((selfDevice = ((Program) getApplication()).deviceRepository.getSelfDevice()) != null)) {
                    fullLevel = selfDevice.chargedOver;
                    lowBatteryLevel = selfDevice.criticalBelow;
                }

                // While charging the card is blue, switching to green at or above fullLevel; while
                // discharging it is red at or below lowBatteryLevel and gray otherwise. Example
                // with the defaults: charging at 100 gives green, discharging at 10 gives red, and
                // discharging at 11 gives gray.
                if(batteryCore.charging) {
                    pctRectangle.setBackgroundResource(R.drawable.rounded_corners_blue);
                    chargingIcon.setVisibility(View.VISIBLE);
                    if(batteryCore.percentage >= fullLevel) pctRectangle.setBackgroundResource(R.drawable.rounded_corners_green);
                }
                else {
                    chargingIcon.setVisibility(View.GONE);
                    if(batteryCore.percentage <= lowBatteryLevel)
                        pctRectangle.setBackgroundResource(R.drawable.rounded_corners_red);
                    else
                        pctRectangle.setBackgroundResource(R.drawable.rounded_corners_gray);
                }

                long remaining = batteryCore.getTimeRemaining();

                // The time line is hidden when the estimate is negative or when the phone is
                // charging at 100 percent.
                if(remaining < 0 || (batteryCore.percentage == 100 && batteryCore.charging)) {
                    timeLeftText.setVisibility(View.GONE);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    long timeMs = new Date().getTime();

                    // The target moment is now plus the remaining milliseconds, then one more
                    // hour, and only its hour is shown. Example: at 14:20 with 3 hours left the
                    // calendar reads 18:20, and the 24-hour text shows 18.
                    calendar.setTime(new Date(remaining+timeMs));
                    calendar.add(Calendar.HOUR, 1);

                    String append;

                    // Chooses the day suffix. Today gets none. The next day gets the tomorrow text
                    // only when the target hour is at or after the current hour, and none
                    // otherwise. From two days on, the date is shown as day and month name.
                    // Example: at 22:00, a target of 01:00 the next day gets no suffix, while
                    // 23:00 the next day gets tomorrow.
                    switch(daysBetween(Calendar.getInstance(), calendar)) {
                        case 0:
                            append = "";
                            break;
                        case 1:
                            if(calendar.get(Calendar.HOUR_OF_DAY) >= Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                                append = getString(R.string.time_remaining_tomorrow);
                            } else {
                                append = "";
                            }
                            break;
                        default:
                            append = String.format(getString(R.string.time_remaining_specific_day),
                                    new SimpleDateFormat("d MMMM").format(calendar.getTime())
                            );
                            break;
                    }

                    if(batteryCore.charging) {
                        if (android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
                            timeLeftText.setText(String.format(getString(R.string.time_remaining_charge_24_hour),
                                    calendar.get(Calendar.HOUR_OF_DAY),
                                    append
                            ));
                        } else {
                            // Calendar.HOUR is 0 at midnight and at noon; it is shown as 12,
                            // followed by the AM or PM string from resources.
                            timeLeftText.setText(String.format(getString(R.string.time_remaining_charge_12_hour),
                                    ((calendar.get(Calendar.HOUR) == 0) ? 12 : calendar.get(Calendar.HOUR)),
                                    ((calendar.get(Calendar.AM_PM) == Calendar.AM) ? getString(R.string.time_remaining_am) : getString(R.string.time_remaining_pm)),
                                    append
                            ));
                        }
                    } else {
                        if (android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
                            timeLeftText.setText(String.format(getString(R.string.time_remaining_discharge_24_hour),
                                    calendar.get(Calendar.HOUR_OF_DAY),
                                    append
                            ));
                        } else {
                            timeLeftText.setText(String.format(getString(R.string.time_remaining_discharge_12_hour),
                                    ((calendar.get(Calendar.HOUR) == 0) ? 12 : calendar.get(Calendar.HOUR)),
                                    ((calendar.get(Calendar.AM_PM) == Calendar.AM) ? getString(R.string.time_remaining_am) : getString(R.string.time_remaining_pm)),
                                    append
                            ));
                        }
                    }
                    timeLeftText.setVisibility(View.VISIBLE);
                }
        }

        // Reset to the default notice on every call, because the account and network cases below
        // replace it and must not stick after the problem clears.
        TextView otherDevicesNotice = (TextView) findViewById(R.id.noDevicesText);
        otherDevicesNotice.setText(R.string.main_no_devices);
        otherDevicesNotice.setMovementMethod(LinkMovementMethod.getInstance());

        if(syncCore != null) {
            TextView warningText = (TextView) findViewById(R.id.syncProblemsText);
            TextView lastSyncText = (TextView) findViewById(R.id.lastSyncText);
            FrameLayout warningFrame = (FrameLayout) findViewById(R.id.warningFrame);

            switch (syncCore.status) {
                case SUCCESS:
                case IN_PROGRESS:
                    if(warningFrame.getVisibility() == View.VISIBLE) {
                        // We've just warned the user about issues
                        // but they should be solved now. Reload
                        // the own device ID.
                        selfDeviceId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("SelfDeviceID", "");
                        deviceAdapter.setSelfId(selfDeviceId);
                    }
                    warningFrame.setVisibility(View.GONE);
                    break;
                case FAIL_NO_ACCOUNT:
                    warningText.setText(R.string.status_no_account);
                    otherDevicesNotice.setText(R.string.other_devices_no_account);
                    warningFrame.setVisibility(View.VISIBLE);
                    break;
                case FAIL_UNREACHABLE:
                    warningText.setText(R.string.status_unreachable);
                    otherDevicesNotice.setText(R.string.other_devices_no_network);
                    warningFrame.setVisibility(View.VISIBLE);
                    break;
                // Any status not listed above, UNINITIALIZED included, shows the internal-error
                // warning.
                default:
                    warningText.setText(R.string.status_internal_error);
                    warningFrame.setVisibility(View.VISIBLE);
                    break;
            }

            Date lastSync = null;

            // The sync core's own date wins. If it has none but the SyncedUpTo preference is
            // non-zero, the current time is used, so the text reads as just now.
            if(syncCore.lastSyncDate != null) {
                lastSync = syncCore.lastSyncDate;
            } else if (PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getLong("SyncedUpTo", 0) != 0) {
                lastSync = new Date();
            }

            if(lastSync != null) {
                // Syncs older than 60000 ms, one minute, get a relative span from DateUtils; newer
                // ones show the just-now text.
                if (lastSync.getTime() < new Date().getTime() - 60000) {
                    lastSyncText.setText(
                            String.format(getResources().getString(R.string.device_info_last_sync),
                                    DateUtils.getRelativeTimeSpanString(lastSync.getTime())
                            )
                    );
                } else {
                    lastSyncText.setText(R.string.status_just_now);
                }
            } else {
                lastSyncText.setText(R.string.device_info_never_synced);
            }
        }

        // This local devices is the repository and shadows the field, so this.devices is the
        // filtered list shown on screen, while devices.getDevices() below is the full list
        // including the own device. The filtering and DeviceComparator sort match onCreate.
        DeviceRepository devices = ((Program) getApplication()).deviceRepository;
        this.devices.clear();
        this.devices.addAll(devices.getDevices());
        Iterator<DeviceItem> it = this.devices.iterator();
        while(it.hasNext()) {
            DeviceItem device = it.next();
            if(device.deviceId.equals(selfDeviceId)) {
                it.remove();
            }
        }
        Collections.sort(this.devices, new DeviceComparator());
        deviceAdapter.notifyDataSetChanged();

        // Measured again after the data change so the list's fixed height matches the new row
        // count.
        fitListHeight((ListView) findViewById(R.id.deviceList));

        if(this.devices.size() == 0) {
            otherDevicesNotice.setVisibility(View.VISIBLE);
        } else {
            otherDevicesNotice.setVisibility(View.GONE);
        }

        Button moreInfoButton = (Button) findViewById(R.id.moreInfoButton);
        // Counts the unfiltered repository list, so the button appears even when only the own
        // device is known and the other-devices notice is visible too.
        if(devices.getDevices().size() < 1) {
            moreInfoButton.setVisibility(View.GONE);
        } else {
            moreInfoButton.setVisibility(View.VISIBLE);
        }

        FrameLayout loadingFrame = (FrameLayout) findViewById(R.id.loadingFrame);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // With no account, pairing starts automatically once. Otherwise the overlay is hidden once
        // the sync core has initialized and no pairing is pending. A failed pairing also counts as
        // completed, so the next call hides the overlay.
        if(syncCore != null && syncCore.status == SyncState.FAIL_NO_ACCOUNT && !accountTaskStarted) {
            accountTaskStarted = true;
            pairingTask = new PairingTask(this);
            pairingTask.execute();
        } else if (syncCore != null && syncCore.status != SyncState.UNINITIALIZED && (pairingTask == null || pairingTask.hasCompleted())) {
            hideLoading();
        }
    }

    public void onActionButton(View view) {
        Intent intent = new Intent(getApplicationContext(), NotificationsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);

        // Points at the system settings battery screen; onCreateOptionsMenu drops the menu item
        // when hasActivityFor reports no handler for it.
        batteryInfoIntent = new Intent(Intent.ACTION_VIEW);
        batteryInfoIntent.setClassName("com.android.settings", "com.android.settings.BatteryInfo");

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.headerlogowhite);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ListView deviceList = (ListView) findViewById(R.id.deviceList);

        deviceList.setFocusable(false);
        // Returning false leaves every touch to the list's normal handling.
        deviceList.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        selfDeviceId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("SelfDeviceID", "");
        DeviceRepository devices = ((Program) getApplication()).deviceRepository;
        this.devices = new ArrayList<DeviceItem>();
        this.devices.addAll(devices.getDevices());
        Iterator<DeviceItem> it = this.devices.iterator();
        while(it.hasNext()) {
            DeviceItem device = it.next();
            if(device.deviceId.equals(selfDeviceId)) {
                it.remove();
            }
        }
        Collections.sort(this.devices, new DeviceComparator());
        deviceAdapter = new DeviceListAdapter(this, (ArrayList<DeviceItem>) this.devices, selfDeviceId);
        deviceList.setAdapter(deviceAdapter);
        fitListHeight(deviceList);

        // Tapping a row opens DeviceActivity with that device's id in the id extra.
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                DeviceItem item = (DeviceItem) parent.getItemAtPosition(position);
                Intent intent = new Intent(getApplicationContext(), DeviceActivity.class);
                intent.putExtra("id", item.deviceId);
                startActivity(intent);
            }
        });

        // Created last in onCreate; refreshTask posts to it and first runs from onResume, which
        // comes after onCreate.
        handler = new Handler();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Remove battery info if necessary
        if (!hasActivityFor(batteryInfoIntent)) {
            // When the battery intent has no handler, its item is removed and settings is always
            // shown in the bar instead.
            menu.findItem(R.id.action_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.removeItem(R.id.action_battery_info);
        }
        return true;
    }

    public void onMoreInfoClick(View v) {
        // Opens the own device's details only under the same sync and own-id conditions used for
        // the battery thresholds; otherwise the click does nothing.
        if(syncCore != null && syncCore.status != SyncCore.SyncState.FAIL_NO_ACCOUNT && syncCore.status != SyncCore.SyncState.UNINITIALIZED && !selfDeviceId.isEmpty()) {
            Intent intent = new Intent(getApplicationContext(), DeviceActivity.class);
            intent.putExtra("id", selfDeviceId);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch(id) {
            case R.id.action_battery_info:
                if (batteryInfoIntent != null) {
                    startActivity(batteryInfoIntent);
                }
                return true;
            case R.id.action_settings:
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                return true;
            case R.id.action_help:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Program.getAppContext().getString(R.string.help_url))));
                return true;
            case R.id.action_about:
                // Opens SettingsActivity straight on the about fragment with the header list
                // suppressed.
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                settingsIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.AboutPreferenceFragment.class.getName());
                settingsIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(settingsIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the self-reposting refresh loop while the activity is not in front; onResume
        // restarts it.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws from current state first, then calls refreshTask directly, so a SyncTask starts
        // at once and the following run is scheduled.
        onSyncFinished();

        refreshTask.run();
    }

    /**
     * Fetches a pairing URL off the main thread and opens PairingActivity with it once done. Any
     * exception from the API call becomes an empty URL, which shows an error toast instead.
     */
    private class PairingTask extends AsyncTask<String, Void, String> {
        private Context context;
        private boolean completed = false;

        public PairingTask(Context context) {
            this.context = context;
        }

        protected String fetchPairingUrl(String... params) {
            String url;

            try {
                url = CloutteryApi.getInstance().startPairing();
            } catch(Exception e) {
                e.printStackTrace();
                url = "";
            }

            return url;
        }

        protected void openPairing(String pairUrl) {
            // Set before branching, so a failed attempt still counts as completed and lets
            // onSyncFinished hide the loading overlay.
            completed = true;

            if (pairUrl.isEmpty()) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.pair_init_error, Toast.LENGTH_LONG);
                toast.show();
            } else {
                Intent pairIntent = new Intent(context, PairingActivity.class);
                pairIntent.putExtra("url", pairUrl);
                startActivity(pairIntent);
            }
        }

        /**
         * Read by onSyncFinished on the main thread, which is also where onPostExecute sets the
         * flag.
         */
        public boolean hasCompleted() {
            return completed;
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchPairingUrl();
        }

        @Override
        protected void onPostExecute(String url) {
            openPairing(url);
        }
    }

    /**
     * Manual retry from the no-account warning. Each tap starts a new pairing task and shows the
     * overlay, which stays until that task completes and a later onSyncFinished hides it.
     */
    public void onWarningFrameClick(View v) {
        if(syncCore != null && syncCore.status == SyncState.FAIL_NO_ACCOUNT) {
            pairingTask = new PairingTask(this);
            pairingTask.execute();
            showLoading();
        }
    }
}
