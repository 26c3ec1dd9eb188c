/*
 * Builds the settings screen from a header resource and lets the activity open only its three
 * nested fragments: one loads notification preferences, one shows the paired account and acts on
 * it, and one shows the installed version. The account fragment reads its titles and the
 * management address from the shared CloutteryApi instance once, in onCreate. It runs unpairing
 * off the screen's thread and closes the activity when unpairing succeeds.
 */
package im.tny.segvault.clouttery;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import java.util.List;

/**
 * The settings screen: notification settings, the account and the about page, each a header
 * leading to its fragment.
 */
public class SettingsActivity extends SupportPreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * Fragment names arrive as strings from the headers or an intent; this check accepts exactly
     * the three nested classes by full name, so any other fragment name is refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return NotificationPreferenceFragment.class.getName().equals(fragmentName)
                || AccountPreferenceFragment.class.getName().equals(fragmentName)
                || AboutPreferenceFragment.class.getName().equals(fragmentName);
    }

    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
        }
    }

    public static class AccountPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_account);
            // api is final because the click listeners below capture it; the titles are set once
            // here, so they show the account as it was when the fragment was created.
            final CloutteryApi api = CloutteryApi.getInstance();
            findPreference("account_user").setTitle(api.getUserInfo());
            findPreference("account_info").setTitle(api.getAccountInfo());
            findPreference("account_manage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(api.getManagementUrl())));
                    return true;
                }
            });
            findPreference("account_unpair").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Unpairing may wait on the network, so it runs as a background task and the
                    // click handler returns at once.
                    new BackgroundTask<Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            return api.unpair(false);
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            // The toast uses the application context rather than the fragment's
                            // activity, so it can still show if the screen is gone when the result
                            // arrives.
                            Toast.makeText(Program.getAppContext(), success ? R.string.settings_unpair_success : R.string.settings_unpair_error, Toast.LENGTH_LONG).show();
                            // getActivity() is null once the fragment is detached, hence the
                            // check; on success the whole settings screen closes.
                            if (success && getActivity() != null) getActivity().finish();
                        }
                    }.start();
                    return true;
                }
            });
        }
    }

    public static class AboutPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);
            // If the lookup throws, the summary keeps whatever the preference resource gives it.
            try {
                findPreference("about_version").setSummary(getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // our own package is always installed
            }
        }
    }
}
