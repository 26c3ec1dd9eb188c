/*
 * Checks how BatteryCore logs battery levels and estimates time remaining, feeding it level
 * changes, alarms and a boot through the host and reading its database directly. Every test starts
 * from an emptied log.
 */
package im.tny.segvault.clouttery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

public class BatteryCoreTest extends AppTest {
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    private BatteryCore battery;

    @Before
    public void emptyLog() {
        battery = host.service(BatteryCore.class);
        battery.database.delete("batterylog", null, null);
    }

    private int rows() {
        try (Cursor cursor = battery.database.rawQuery("SELECT _id FROM batterylog", null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void logsEachNewLevelAndShowsTheEstimate() throws Exception {
        log(battery, 20, 80, false);
        host.battery(78, DISCHARGING, 3900, 250);
        host.battery(78, DISCHARGING, 3900, 250);
        // The two identical readings add only one row next to the hand-written row, so an
        // unchanged level is not logged twice.
        assertEquals(2, rows());

        MainActivity main = host.launch(MainActivity.class);
        // 0.1 %/min from 78%: 13 h, plus the hour the screen adds
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR, 14);
        // The expected hour uses the screen's clock. In 12-hour time a Calendar.HOUR of 0 is shown
        // as 12.
        int hour = DateFormat.is24HourFormat(main) ? end.get(Calendar.HOUR_OF_DAY)
                : (end.get(Calendar.HOUR) == 0 ? 12 : end.get(Calendar.HOUR));
        String text = ((TextView) main.findViewById(R.id.timeLeftText)).getText().toString();
        assertTrue(text, text.contains(" " + hour + (DateFormat.is24HourFormat(main) ? ":" : " ")));
    }

    @Test
    public void alarmAndBootLogAStaleLevelAgain() throws Exception {
        log(battery, 16, 80, false);
        host.fireAlarms();
        // The 16-minute-old row makes the first alarm log the level again; the second alarm finds
        // a fresh row and adds nothing. A boot behaves like the first alarm.
        assertEquals(2, rows());
        host.fireAlarms();
        assertEquals(2, rows());
        battery.database.delete("batterylog", null, null);
        log(battery, 16, 80, false);
        host.boot();
        assertEquals(2, rows());
    }

    @Test
    public void estimateUsesTheNewestDistinctLevels() {
        // At 78%, for example, 0.05 % per minute gives 1,560 minutes, or 26 h; the tolerance of
        // one minute absorbs the time the test takes to run.
        log(battery, 40, 80, false);
        log(battery, 20, 78, false);
        log(battery, 10, 78, false);
        log(battery, 0, 78, false);
        // 2% over 40 minutes, from the current level
        assertEquals(battery.percentage / 0.05 * 60000, battery.getTimeRemaining(), 60000);
    }

    @Test
    public void aChangeOfChargingStateEndsTheRun() {
        log(battery, 20, 90, true);
        log(battery, 0, 78, false);
        // The newest row is the only one in its charging state, so there is no run to estimate
        // from, and an older charging row at 30 minutes does not join it.
        assertEquals(-1, battery.getTimeRemaining());
        log(battery, 30, 70, true);
        assertEquals(-1, battery.getTimeRemaining());
    }

    @Test
    public void percentageComesFromLevelAndScale() {
        program.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        host.pump();
        // 45 on a scale of 50 is 90%, a full status counts as charging, and the single broadcast
        // yields a single row.
        assertEquals(90, battery.percentage);
        assertTrue(battery.charging);
        assertEquals(1, rows());
    }
}
