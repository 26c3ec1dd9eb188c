// Stand-in for the phone that hosts the app, the part Robolectric does not play: it keeps the sticky
// battery broadcast and BatteryManager's properties, creates the app's services and hands over their
// binders, delivers each startService to onStartCommand, starts the activities the app asks for
// (pausing the one below, resuming it when the top one finishes), and fires the alarms and boot.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import im.tny.segvault.clouttery.Program;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents meant for other apps (browser, settings, sign-in service): nothing here opens them. */
    public final List<Intent> outside = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private final List<ActivityController<Activity>> stack = new ArrayList<>();
    private int startId;

    private static final List<ServiceController<? extends Service>> created = new ArrayList<>();

    /**
     * The app's Program as the phone starts it: the binders of the services the manifest declares
     * are handed over first, since bindService takes them when it is called.
     */
    public static class HostedProgram extends Program {
        @Override
        public void onCreate() {
            created.clear();
            // As on a phone, unbinding does not report a disconnection.
            shadowOf(this).setUnbindServiceCallsOnServiceDisconnected(false);
            try {
                for (ServiceInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SERVICES).services) {
                    ServiceController<? extends Service> service = Robolectric.buildService(
                            Class.forName(info.name).asSubclass(Service.class));
                    ComponentName component = new ComponentName(this, info.name);
                    shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component),
                            component, service.get().onBind(new Intent()));
                    created.add(service);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** Boots with the given battery state, then creates the services. */
    public Host(int level, int status, int voltage, int temperature) {
        battery(level, status, voltage, temperature);
        for (ServiceController<? extends Service> service : created) {
            // Every declared service is created now, started or not; a phone creates one only when
            // it is first started or bound.
            services.put(service.get().getClass().getName(), service.create().get());
        }
        pump();
    }

    /** The battery as the phone reports it: level of 100, status, millivolts, tenths of a degree. */
    public void battery(int level, int status, int voltage, int temperature) {
        BatteryManager manager = app.getSystemService(BatteryManager.class);
        // Fixed whatever the level; on a phone the charge counter follows the charge.
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3000000);
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature));
        if (!services.isEmpty()) pump();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Class<T> activity) {
        open(new Intent(app, activity));
        T launched = (T) top();
        pump();
        return launched;
    }

    public <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()));
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        ComponentName component = intent.getComponent();
        // Implicit intents land in outside even when this app could handle them; a phone would
        // resolve them.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return;
        }
        // Only paused, never stopped, unlike a phone, which also stops an activity that a
        // full-screen one covers.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        try {
            Class<Activity> type = (Class<Activity>) Class.forName(component.getClassName());
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs what is due on the main thread and hands on every start the app asked for. */
    public void pump() {
        ShadowApplication shadow = shadowOf(app);
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent intent; (intent = shadow.getNextStartedService()) != null; busy = true) {
                services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; busy = true) {
                open(intent);
            }
            if (!stack.isEmpty() && top().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) stack.get(stack.size() - 1).resume();
                busy = true;
            }
        }
    }

    /** Lets time pass, 100 ms of the main thread's clock a step, until done holds (20 s at most). */
    public void await(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
            pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        pump();
    }

    /** Fires every alarm the app has set, as the alarm service does when they are due. */
    public void fireAlarms() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Each alarm fires now, whatever its trigger time.
            alarm.operation.send();
        }
        pump();
    }

    public void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pump();
    }

    /** The texts of the shown views, one a line, in layout order. */
    public static String describe(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Draws the activity's window into a PNG file. */
    public static void png(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
