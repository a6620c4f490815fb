package com.dalnonix.feedlyreader.app.ui.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.dalnonix.feedlyreader.app.R;

/**
 * Settings screen for volume-key and double-click behaviour. Each listed preference shows its
 * current choice as its summary.
 */
public class ControlSettingsFragment extends BaseSettingsFragment {


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_control_settings);

        // Bind the summaries of preferences to their values. When their
        // values change, their summaries are updated to reflect the new value.
        bindPreferenceSummary(findPreference("entry_list_volume_key"));
        bindPreferenceSummary(findPreference("article_double_click"));
        bindPreferenceSummary(findPreference("article_volume_key"));

    }
}
