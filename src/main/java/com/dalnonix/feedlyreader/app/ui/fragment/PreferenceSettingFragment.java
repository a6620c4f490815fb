/*
 * Builds the settings screen from the preference_settings XML resource, then hands eight of its
 * keys to the summary binding inherited from BaseSettingsFragment.
 */
package com.dalnonix.feedlyreader.app.ui.fragment;

import android.os.Bundle;

import com.dalnonix.feedlyreader.app.R;

/**
 * Settings screen for the entry list, the article viewer, swipe actions, sharing and downloads.
 * Each listed preference shows its current choice as its summary.
 */
public class PreferenceSettingFragment extends BaseSettingsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be added before the lookups below, because findPreference only searches
        // preferences already on the screen and returns null for a key that the resource lacks.
        addPreferencesFromResource(R.xml.preference_settings);

        // Only string-valued preferences are bound: the listener reads the stored value with
        // getString.
        bindPreferenceSummary(findPreference("entry_list_text_size"));
        bindPreferenceSummary(findPreference("entry_list_show_thumbnail"));
        bindPreferenceSummary(findPreference("article_text_size"));
        bindPreferenceSummary(findPreference("load_article_content"));
        bindPreferenceSummary(findPreference("swipe_left_to_right"));
        bindPreferenceSummary(findPreference("swipe_right_to_left"));
        bindPreferenceSummary(findPreference("share_template"));
        bindPreferenceSummary(findPreference("user_agent"));
    }
}
