/*
 * Lists the settings categories, each with a theme-dependent icon and a title, and opens the one
 * tapped. The row index is the contract with SettingActivity: it is sent as extra_position and
 * mapped there to a page. Row 6 is the exception and opens ServiceSettingActivity. Both activities
 * are started through AndroidUtils.startActivityWithSlide.
 */
package com.dalnonix.feedlyreader.app.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.collect.ImmutableList;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.dialog.AndroidUtils;
import com.dalnonix.feedlyreader.app.model.Setting;
import com.dalnonix.feedlyreader.app.ui.adapter.SettingAdapter;

public class SettingsActivity extends ToolbarHost {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbar().setTitle(R.string.settings);
        ListView settingsList = (ListView) findViewById(R.id.settings_list_view);
        // The attribute order must match the Setting list below: TypedArray index i holds the icon
        // for row i, or 0 if the theme lacks the attribute. Reordering one side without the other
        // misplaces icons; reordering rows also breaks the position mapping in SettingActivity.
        TypedArray icons = obtainStyledAttributes(new int[] {R.attr.setting_sync_icon,
                R.attr.setting_offline_icon, R.attr.setting_notification_icon,
                R.attr.setting_preference_icon, R.attr.setting_control_icon,
                R.attr.setting_cache_icon, R.attr.setting_service_icon,
                R.attr.setting_account_icon, R.attr.setting_about_icon});
        final ImmutableList<Setting> settings = ImmutableList.of(
                new Setting(icons.getResourceId(0, 0), getString(R.string.sync)),
                new Setting(icons.getResourceId(1, 0), getString(R.string.offline_reading)),
                new Setting(icons.getResourceId(2, 0), getString(R.string.notification)),
                new Setting(icons.getResourceId(3, 0), getString(R.string.preferences)),
                new Setting(icons.getResourceId(4, 0), getString(R.string.control)),
                new Setting(icons.getResourceId(5, 0), getString(R.string.cache)),
                new Setting(icons.getResourceId(6, 0), getString(R.string.service)),
                new Setting(icons.getResourceId(7, 0), getString(R.string.account)),
                new Setting(icons.getResourceId(8, 0), getString(R.string.about)));
        // The array can be recycled once every id has been read, since the list keeps only the ids
        // and strings.
        icons.recycle();
        settingsList.setAdapter(new SettingAdapter(this, settings));
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 6 is the service row, the only one not handled by SettingActivity.
                if (position == 6) {
                    Intent intent = new Intent(SettingsActivity.this, ServiceSettingActivity.class);
                    AndroidUtils.startActivityWithSlide(SettingsActivity.this, intent);
                } else {
                    Intent intent = new Intent(SettingsActivity.this, SettingActivity.class);
                    intent.putExtra("extra_position", position);
                    // The title is taken from the tapped row, so the page's title matches the list
                    // text. Example: tapping row 4 sends position 4 with the control string.
                    intent.putExtra("extra_title", settings.get(position).title);
                    AndroidUtils.startActivityWithSlide(SettingsActivity.this, intent);
                }
            }
        });
    }

    @Override protected int getLayoutId() {
        return R.layout.activity_settings;
    }
}
