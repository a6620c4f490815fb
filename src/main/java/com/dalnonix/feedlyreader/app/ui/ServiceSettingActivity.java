/*
 * Shows ServiceSettingsFragment and completes the PocketApi authorization. When the activity
 * receives a new intent whose data contains the authorization-finished marker, it asks PocketApi
 * to fetch the access token. An encoding exception from that call is logged, not shown.
 */
package com.dalnonix.feedlyreader.app.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.api.PocketApi;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.ui.fragment.ServiceSettingsFragment;

import java.io.UnsupportedEncodingException;

public class ServiceSettingActivity extends ToolbarHost {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.service);
        if (savedInstanceState == null) {
            // The settings fragment is committed through the platform fragment manager, not the
            // support one.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new ServiceSettingsFragment()).commit();
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without data are ignored. The marker may appear anywhere in the data string.
        if (intent!= null && intent.getData() != null) {
            if (intent.getData().toString().contains("pocketappfeedlyreader:authorizationFinished")) {
                try {
                    PocketApi.fetchAccessToken(this);
                } catch (UnsupportedEncodingException e) {
                    LogUtils.logErrorWithException("ServiceActivity", e.getMessage(), e);
                }
            }
        }
    }

    @Override protected int getLayoutId() {
        return R.layout.activity_settings;
    }
}
