/*
 * Loads the sync preference screen from its XML resource, then passes the auto-sync,
 * sync-frequency and start-auto-sync preferences to bindPreferenceSummary.
 */
package com.dalnonix.feedlyreader.app.ui.fragment;

import android.os.Bundle;

import com.dalnonix.feedlyreader.app.R;

/**
 * 同步设置文章的fragment
 */
public class SyncSettingsFragment extends BaseSettingsFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_sync_settings);

        bindPreferenceSummary(findPreference("auto_sync"));
        bindPreferenceSummary(findPreference("sync_frequency"));
        bindPreferenceSummary(findPreference("start_auto_sync"));

    }
}
