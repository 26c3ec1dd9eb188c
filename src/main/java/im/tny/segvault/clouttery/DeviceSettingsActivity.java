/*
 * Edits one device's name, charge thresholds and notification mode, with the device chosen by the
 * "id" intent extra. onCreate finds the device in the application's repository and fills the form.
 * onSaveButton validates the form, writes the values onto that DeviceItem and starts
 * SaveDeviceTask, which calls update() off the main thread and closes the screen on success. The
 * notification mode maps to two settings: the notifsEnabled field, and setNotifsEnabled for the
 * choice between all and local.
 */
package im.tny.segvault.clouttery;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public class DeviceSettingsActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Null when the repository is empty or has no matching id; onSaveButton then refuses to save.
     */
    private DeviceItem device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);
        TextView titleText = (TextView) findViewById(R.id.titleText);
        EditText deviceNameEdit = (EditText) findViewById(R.id.deviceNameEdit);
        EditText chargedAboveEdit = (EditText) findViewById(R.id.chargedAboveEdit);
        EditText lowBelowEdit = (EditText) findViewById(R.id.lowBelowEdit);
        RadioButton allRadio = (RadioButton) findViewById(R.id.enableNotifsAllRadio);
        RadioButton localRadio = (RadioButton) findViewById(R.id.disableNotifsLocalRadio);
        RadioButton noneRadio = (RadioButton) findViewById(R.id.disableNotifsRadio);
        String id = getIntent().getStringExtra("id");
        DeviceRepository devices = ((Program) getApplication()).deviceRepository;
        // With no devices loaded, the form stays empty and device stays null.
        if (devices.getDevices().size() == 0) {
            return;
        } else {
            for (DeviceItem device :
                    devices.getDevices()) {
                if (id.equals(device.deviceId)) {
                    this.device = device;
                    break;
                }
            }
            if (device != null) {
                titleText.setText(device.name + " settings");
                deviceNameEdit.setText(device.name);
                chargedAboveEdit.setText(Integer.toString(device.chargedOver));
                lowBelowEdit.setText(Integer.toString(device.criticalBelow));
                // Three modes come from two flags: all when notifsEnabled and isNotifsEnabled()
                // are both true, local when only notifsEnabled is true, none otherwise.
                // onSaveButton writes the same mapping back.
                if (device.notifsEnabled) {
                    if (device.isNotifsEnabled())
                        allRadio.setChecked(true);
                    else
                        localRadio.setChecked(true);
                } else {
                    noneRadio.setChecked(true);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the name, then the charged-above value, then the low-below value, stopping at the
     * first invalid one by focusing it and showing its error label; only a fully valid form
     * reaches the save.
     */
    public void onSaveButton(View view) {
        String name = ((EditText)findViewById(R.id.deviceNameEdit)).getText().toString();
        if (name.isEmpty()) {
            ((EditText)findViewById(R.id.deviceNameEdit)).requestFocus();
            ((TextView)findViewById(R.id.nameError)).setVisibility(View.VISIBLE);
            return;
        }
        // Non-numeric input counts as out of range
        int chargedOver;
        try {
            chargedOver = Integer.parseInt(((EditText)findViewById(R.id.chargedAboveEdit)).getText().toString());
        } catch (NumberFormatException e) {
            chargedOver = -1;
        }
        // Both thresholds must be within 0-100 inclusive, so 101 or "abc" (parsed as -1) is
        // rejected.
        if (chargedOver >= 0 && chargedOver <= 100) {
            int criticalBelow;
            try {
                criticalBelow = Integer.parseInt(((EditText)findViewById(R.id.lowBelowEdit)).getText().toString());
            } catch (NumberFormatException e) {
                criticalBelow = -1;
            }
            if (criticalBelow >= 0 && criticalBelow <= 100) {
                // A device that was never found can't be saved.
                if (device == null) {
                    Toast.makeText(getApplicationContext(), R.string.device_settings_save_error, Toast.LENGTH_LONG).show();
                    return;
                }
                RadioButton allRadio = (RadioButton) findViewById(R.id.enableNotifsAllRadio);
                RadioButton localRadio = (RadioButton) findViewById(R.id.disableNotifsLocalRadio);
                device.name = name;
                device.chargedOver = chargedOver;
                device.criticalBelow = criticalBelow;
                // For none, setNotifsEnabled is not called, so its previous value is kept while
                // notifsEnabled is false.
                if (allRadio.isChecked()) {
                    device.notifsEnabled = true;
                    device.setNotifsEnabled(true);
                } else if (localRadio.isChecked()) {
                    device.notifsEnabled = true;
                    device.setNotifsEnabled(false);
                } else {
                    device.notifsEnabled = false;
                }

                ((Button)findViewById(R.id.button6)).setText(getResources().getString(R.string.please_wait));
                ((Button)findViewById(R.id.button6)).setEnabled(false);

                // The button was disabled just before this, so a second tap can't start another
                // save while this one runs; SaveDeviceTask enables it again on failure.
                new SaveDeviceTask().execute();
            } else {
                ((EditText)findViewById(R.id.lowBelowEdit)).requestFocus();
                ((TextView)findViewById(R.id.lowBelowError)).setVisibility(View.VISIBLE);
                return;
            }
        } else {
            ((EditText)findViewById(R.id.chargedAboveEdit)).requestFocus();
            ((TextView)findViewById(R.id.chargedAboveError)).setVisibility(View.VISIBLE);
            return;
        }
    }

    private class SaveDeviceTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs on a background thread; device is non-null here because onSaveButton checks it
         * before starting the task.
         */
        protected Boolean saveDevice(Void... params) {
            return device.update();
        }

        /**
         * On success the screen closes; on failure the button gets its label back and is enabled
         * again so the save can be retried.
         */
        protected void onSaveResult(Boolean result) {
            if (result) {
                finish();
                Toast.makeText(getApplicationContext(), R.string.device_settings_save_success, Toast.LENGTH_SHORT).show();
            } else {
                ((Button)findViewById(R.id.button6)).setText(getResources().getString(R.string.device_settings_save));
                ((Button)findViewById(R.id.button6)).setEnabled(true);
                Toast.makeText(getApplicationContext(), R.string.device_settings_save_error, Toast.LENGTH_LONG).show();
            }
        }

        protected Boolean doInBackground(Void... params) {
            return saveDevice(params);
        }

        protected void onPostExecute(Boolean result) {
            onSaveResult(result);
        }
    }
}
