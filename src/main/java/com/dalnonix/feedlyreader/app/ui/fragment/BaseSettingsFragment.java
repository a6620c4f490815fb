package com.dalnonix.feedlyreader.app.ui.fragment;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.dialog.AppSettings;
import com.dalnonix.feedlyreader.app.dialog.CacheUtils;
import com.dalnonix.feedlyreader.app.dialog.SyncUtils;

public class BaseSettingsFragment extends PreferenceFragment {

    /**
     * A preference value change listener that updates the preference's summary to reflect its new
     * value
     */
    protected Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

        // Runs both when the user changes a value and once from bindPreferenceSummary. The value
        // must be non-null because toString() is called on it.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in the preference's 'entries' list
                ListPreference listPreference = (ListPreference) preference;
                // The value is matched against the list's entry values. A value with no match
                // gives -1 and clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value using RingtoneManager
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone)
                    preference.setSummary(R.string.notification_select_ringtone_summary);

                } else {
                    // An empty value was handled above, so only non-empty strings are parsed as
                    // ringtone URIs here.
                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display name
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's simple string representation
                preference.setSummary(stringValue);
            }
            // Reschedule background work only when the stored value actually changes
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
            // Android calls this listener before the new value is saved, so the stored value is
            // still the old one. During binding the two are equal, so opening a screen never
            // reschedules work. Every key handled here must be stored as a string.
            String oldValue = sp.getString(preference.getKey(), "");
            if (!oldValue.equals(value.toString())) {
                if (preference.getKey().equals("auto_sync")) {
                    // auto_sync values are numeric strings: 0 cancels sync, and both 1 and 2
                    // schedule it. Any other number does nothing, and a non-numeric value makes
                    // parseInt throw.
                    switch (Integer.parseInt(stringValue)) {
                        case 0:
                            SyncUtils.cancelSchedule(preference.getContext());
                            break;
                        case 1:
                            SyncUtils.scheduleSync(preference.getContext());
                            break;
                        case 2:
                            SyncUtils.scheduleSync(preference.getContext());
                            break;
                        default:
                            break;
                    }
                }
                if (preference.getKey().equals("sync_frequency")) {
                    // A new frequency only reschedules when auto sync is on; with auto sync at 0
                    // the value is just saved.
                    int autoSync = AppSettings.getAutoSync(preference.getContext());
                    if (autoSync != 0) {
                        int frequency = Integer.parseInt(stringValue);
                        // Minutes are converted to milliseconds, e.g. 30 becomes 1,800,000. The
                        // int product stays in range only up to 35,791 minutes.
                        SyncUtils.scheduleSync(preference.getContext(), frequency * 60 * 1000);
                    }
                }
                if (preference.getKey().equals("read_items_keep_days")) {
                    int keepDays = Integer.parseInt(stringValue);
                    // Zero or a negative number of days stops the cleanup instead of scheduling
                    // one.
                    if (keepDays <= 0) {
                        CacheUtils.stopSchedule(preference.getContext());
                    } else {
                        CacheUtils.scheduleCleanup(preference.getContext(), keepDays);
                    }
                }
            }
            // Returning true always accepts the new value, so it is saved even when nothing was
            // rescheduled.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the preference's value is
     * changed, its summary (line of text below the preference title) is updated to reflect the
     * value. The summary is also immediately updated upon calling this method. The exact display
     * format is dependent on the type of preference.
     *
     * @see #preferenceChangeListener
     */
    protected void bindPreferenceSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        // Trigger the listener immediately with the preference's current value.
        preferenceChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(
                preference.getContext()).getString(preference.getKey(), ""));
    }
}
