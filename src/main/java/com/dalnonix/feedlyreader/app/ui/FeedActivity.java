/*
 * Hosts FeedFragment under a toolbar titled with the subscribe string and carrying the feed menu.
 * ToolbarHost supplies the theme, the layout from getLayoutId and the login check. newIntent
 * builds the launch intent.
 */
package com.dalnonix.feedlyreader.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.ui.fragment.FeedFragment;

public class FeedActivity extends ToolbarHost {

    public static Intent newIntent(Context context) {
        return new Intent(context, FeedActivity.class);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbar().setTitle(R.string.subscribe);
        getToolbar().inflateMenu(R.menu.feed);
        // After recreation the restored fragment is kept rather than replaced.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new FeedFragment()).commit();
        }
    }

    @Override protected int getLayoutId() {
        return R.layout.activity_feed;
    }
}
