/*
 * Confirmation screen for stopping background work. When started with a non-empty stop_type extra,
 * it shows a themed dialog. On confirm it stops DownloadService for "download" or SyncingService
 * for "sync". Each dialog outcome finishes the activity, so no empty screen is left behind.
 */
package com.dalnonix.feedlyreader.app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.dialog.DialogUtils;
import com.dalnonix.feedlyreader.app.dialog.ThemeUtils;
import com.dalnonix.feedlyreader.app.service.DownloadService;
import com.dalnonix.feedlyreader.app.service.SyncingService;
import com.dalnonix.feedlyreader.app.ui.dialog.ThemedDialog;

public class StopActivity extends ActionBarActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            final String stopType = intent.getStringExtra("stop_type");
            if (!TextUtils.isEmpty(stopType)) {
                ThemedDialog dialog = DialogUtils.createTitledDialog(this,
                        R.string.stop, android.R.string.ok)
                        .setContent(getString(R.string.confirm_stop_message))
                        .setDarkTheme(ThemeUtils.isDarkTheme(this))
                        .build();
                dialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
                    @Override
                    public void onPositive() {
                        // Any other stop_type value only closes the screen, without stopping
                        // anything.
                        if (stopType.equals("download")) {
                            DownloadService.stopDownloading(StopActivity.this);
                        } else if (stopType.equals("sync")){
                            SyncingService.stopSync(StopActivity.this);
                        }
                        finish();
                    }

                    @Override
                    public void onNegative() {
                        finish();
                    }

                    @Override
                    public void onNeutral() {

                    }
                });
                // Dismissal by any route also finishes, so the activity does not stay open after
                // its dialog is gone.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                dialog.show();
            }
        }
    }
}
