/*
 * Base for activities with a toolbar. It applies the theme, inflates the subclass layout from
 * getLayoutId, makes the toolbar's navigation icon finish the activity, and sends users without an
 * account to the account screen. While resumed, it marks the app as on top in AppSettings and is
 * registered on the event bus. On destroy it cancels API requests tied to this activity.
 */
package com.dalnonix.feedlyreader.app.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.dialog.AccountUtils;
import com.dalnonix.feedlyreader.app.dialog.ApiClient;
import com.dalnonix.feedlyreader.app.dialog.AppSettings;
import com.dalnonix.feedlyreader.app.dialog.ThemeUtils;
import com.dalnonix.feedlyreader.app.event.BusProvider;

public abstract class ToolbarHost extends ActionBarActivity {

    private Toolbar toolbar;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView for the inflated views to
        // use it.
        setTheme(ThemeUtils.getThemeResource(this));
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Subclass layouts need a tool_bar view. Without one, toolbar stays null, the title
        // setters do nothing and getToolbar returns null.
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // finish only schedules the close, so the subclass's onCreate still runs to the end after
        // this returns.
        if (!AccountUtils.isLoggedIn(this)) {
            AccountUtils.openAccount(this);
            finish();
        }
    }

    protected abstract int getLayoutId();

    public void setToolbarTitle(int stringResId) {
        if (toolbar != null) {
            toolbar.setTitle(stringResId);
        }
    }

    public void setToolbarTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onResume() {
        super.onResume();
        // Paired with onPause, so the bus delivers events to this activity only while it is in the
        // foreground.
        AppSettings.setTop(this, true);
        BusProvider.getBus().register(this);
    }

    @Override protected void onPause() {
        super.onPause();
        AppSettings.setTop(this, false);
        BusProvider.getBus().unregister(this);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Outstanding requests started with this activity are cancelled, so their callbacks do not
        // run after it is gone.
        ApiClient.cancelRequests(this);
    }
}
