package com.dalnonix.feedlyreader.app.ui.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.dalnonix.feedlyreader.app.R;

/**
 * Settings screen for notifications. The ringtone preference shows the chosen tone's title, or the
 * silent summary when empty.
 */
public class NotificationSettingsFragment extends BaseSettingsFragment {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_notification_settings);

        // Bind the summaries of preferences to their values. When their
        // values change, their summaries are updated to reflect the new value.
        bindPreferenceSummary(findPreference("notification_select_ringtone"));

    }
}
