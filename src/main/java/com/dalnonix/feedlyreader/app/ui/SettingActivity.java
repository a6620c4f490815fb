/*
 * Opens one settings page, chosen by the extra_position index from SettingsActivity, with
 * extra_title as the toolbar title. The theme is applied before super.onCreate so the inflated
 * views use it.
 */
package com.dalnonix.feedlyreader.app.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.dialog.ThemeUtils;
import com.dalnonix.feedlyreader.app.ui.fragment.AboutFragment;
import com.dalnonix.feedlyreader.app.ui.fragment.AccountFragment;
import com.dalnonix.feedlyreader.app.ui.fragment.BaseSettingsFragment;
import com.dalnonix.feedlyreader.app.ui.fragment.CacheSettingsFragment;
import com.dalnonix.feedlyreader.app.ui.fragment.ControlSettingsFragment;
import com.dalnonix.feedlyreader.app.ui.fragment.NotificationSettingsFragment;
import com.dalnonix.feedlyreader.app.ui.fragment.OfflineSettingsFragment;
import com.dalnonix.feedlyreader.app.ui.fragment.SyncSettingsFragment;
import com.dalnonix.feedlyreader.app.ui.fragment.PreferenceSettingFragment;

public class SettingActivity extends ToolbarHost {

    @Override protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getThemeResource(this));
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // These defaults apply only when there is no intent. When there is one, a missing
        // extra_position gives 0 and a missing extra_title gives null.
        int position = 0;
        String title = getString(R.string.settings);
        if (intent != null) {
            position = intent.getIntExtra("extra_position", 0);
            title = intent.getStringExtra("extra_title");
        }
        setToolbarTitle(title);
        if (savedInstanceState == null) {
            BaseSettingsFragment f;
            // Positions follow the row order in SettingsActivity: 0 sync, 1 offline, 2
            // notification, 3 preference, 4 control, 5 cache, 7 account, 8 about. Row 6 is sent to
            // ServiceSettingActivity instead; it and any other value land on the sync page.
            // Example: position 7 opens AccountFragment.
            switch (position) {
                case 0:
                    f = new SyncSettingsFragment();
                    break;
                case 1:
                    f = new OfflineSettingsFragment();
                    break;
                case 2:
                    f = new NotificationSettingsFragment();
                    break;
                case 3:
                    f = new PreferenceSettingFragment();
                    break;
                case 4:
                    f = new ControlSettingsFragment();
                    break;
                case 5:
                    f = new CacheSettingsFragment();
                    break;
                case 7:
                    f = new AccountFragment();
                    break;
                case 8:
                    f = new AboutFragment();
                    break;
                default:
                    f = new SyncSettingsFragment();
                    break;
            }
            if (savedInstanceState == null) {
                // The BaseSettingsFragment pages are committed through the platform fragment
                // manager.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, f).commit();
            }
        }
    }

    @Override protected int getLayoutId() {
        return R.layout.activity_setting;
    }
}
