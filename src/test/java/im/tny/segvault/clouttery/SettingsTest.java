/*
 * Exercises the settings screen reached from the main menu: its three header sections, the
 * notifications switch, the account's unpair action, and the About page opened directly.
 * openSection clicks a header and returns the first fragment of whatever activity is then on top,
 * which may be a new SettingsActivity rather than the one clicked.
 */
package im.tny.segvault.clouttery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class SettingsTest extends AppTest {
    private PreferenceFragment shown(SettingsActivity settings) {
        // Assumes the shown preference fragment is the first fragment in the activity's manager.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    private PreferenceFragment openSection(SettingsActivity settings, int position) {
        settings.onHeaderClick((PreferenceActivity.Header) settings.getListAdapter().getItem(position), position);
        host.pump();
        return shown((SettingsActivity) host.top());
    }

    @Test
    public void notificationsCanBeSwitchedOffAndThePhoneUnpaired() throws Exception {
        String account = newAccount();
        MainActivity main = pairPhone(account, "Phone");
        shadowOf(main).clickMenuItem(R.id.action_settings);
        host.pump();
        SettingsActivity settings = (SettingsActivity) host.top();
        assertEquals(3, settings.getListAdapter().getCount());

        ((SwitchPreference) openSection(settings, 0).findPreference("pref_notifications_enabled")).setChecked(false);
        NotificationCore.addNotification(item(7, "x"));
        NotificationCore.postNotifications();
        assertNull(shadowOf((NotificationManager) program.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7));
        // If the header click opened its own activity, it is finished so that the header list is
        // on top again before the next section opens.
        if (host.top() != settings) {
            host.top().finish();
            host.pump();
        }

        PreferenceFragment accountSection = openSection(settings, 1);
        // The account section shows the server's user info as its title.
        assertEquals(server.account(account).userInfo, accountSection.findPreference("account_user").getTitle());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(program);
        // The pairing value is saved before unpairing so that it can be put back later.
        String pairing = prefs.getString("AccountPairing", "");
        Preference unpair = accountSection.findPreference("account_unpair");
        unpair.getOnPreferenceClickListener().onPreferenceClick(unpair);
        // Unpairing returns to the main screen, which switches its warning to the no-account
        // status.
        host.await(() -> host.top() == main);
        assertFalse(CloutteryApi.getInstance().isPaired());
        host.await(() -> main.findViewById(R.id.warningFrame).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.status_no_account), ((TextView) main.findViewById(R.id.syncProblemsText)).getText().toString());

        // the server no longer knows the old pairing
        prefs.edit().putString("AccountPairing", pairing).commit();
        // Restoring the stale value and resetting the session must leave the API neither ready nor
        // paired, rather than trusting the stored value.
        CloutteryApi.getInstance().resetSession();
        assertFalse(CloutteryApi.getInstance().isReady());
        assertFalse(CloutteryApi.getInstance().isPaired());
    }

    @Test
    public void aboutOpensDirectlyFromTheMenu() throws Exception {
        MainActivity main = pairPhone(newAccount(), "Phone");
        shadowOf(main).clickMenuItem(R.id.action_about);
        host.pump();
        SettingsActivity about = (SettingsActivity) host.top();
        // The About item opens SettingsActivity with EXTRA_NO_HEADERS set, so the About fragment
        // is shown at once without the header list.
        assertTrue(about.getIntent().getBooleanExtra(PreferenceActivity.EXTRA_NO_HEADERS, false));
        assertTrue(shown(about) instanceof SettingsActivity.AboutPreferenceFragment);
        assertEquals("1.0", shown(about).findPreference("about_version").getSummary());
    }
}
