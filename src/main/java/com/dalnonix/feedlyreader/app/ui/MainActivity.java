/*
 * Main reading screen. A navigation drawer picks a source, a StreamFragment in the container lists
 * its entries, and an ArticleFragment in a second drawer shows an article. The selection lives on
 * the App object as an SQL selection plus the current item. It is set from the launch intent's
 * nav_* extras or from drawer picks, and each change replaces the list with a new StreamFragment.
 * Volume keys go to the article or the entry list according to settings. Back closes open drawers
 * before leaving. After more than three days without a refresh, the token is refreshed on
 * creation.
 */
package com.dalnonix.feedlyreader.app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;

import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.dialog.AccountUtils;
import com.dalnonix.feedlyreader.app.dialog.AndroidUtils;
import com.dalnonix.feedlyreader.app.dialog.AppSettings;
import com.dalnonix.feedlyreader.app.dialog.SqlFilters;
import com.dalnonix.feedlyreader.app.dialog.SyncUtils;
import com.dalnonix.feedlyreader.app.ui.drawer.item.Item;
import com.dalnonix.feedlyreader.app.ui.fragment.ArticleFragment;
import com.dalnonix.feedlyreader.app.ui.fragment.NavigationDrawerFragment;
import com.dalnonix.feedlyreader.app.ui.fragment.StreamFragment;

public class MainActivity extends ToolbarHost implements
		NavigationDrawerFragment.OnDrawerItemSelectedListener {

	private App app;
	private DrawerLayout drawerLayout;
	private NavigationDrawerFragment navigationFragment;
	private ArticleFragment articleFragment;
	private StreamFragment currentFragment;

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (App) getApplication();
		// Every creation of this screen records the current time as the last sync time.
		app.setLastSyncTime(System.currentTimeMillis());
		final Intent intent = getIntent();
		if (intent != null) {
			final int navType = intent.getIntExtra("nav_type", 0);
			final String id = intent.getStringExtra("nav_id");
			final String title = intent.getStringExtra("nav_title");
			final int count = intent.getIntExtra("nav_count", 0);
			// The extras change the selection only when nav_id is non-empty; otherwise the
			// selection App already holds stays in effect.
			if (!TextUtils.isEmpty(id)) {
				app.setSelection(SqlFilters.buildSelection(navType, id));
				app.setCurrentItem(navType, id, title, count);
			}
		}
		navigationFragment = (NavigationDrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// findViewById returns null when the layout has no drawer_layout view; the navigation
		// drawer setup is skipped then.
		if (drawerLayout != null) {
			navigationFragment.setUp(R.id.navigation_drawer_layout, drawerLayout);
		}
		articleFragment = (ArticleFragment) getSupportFragmentManager()
						.findFragmentById(R.id.article_viewer);
		articleFragment.setupDrawer(R.id.article_viewer,
				(DrawerLayout) findViewById(R.id.article_drawer_layout));
		setSupportActionBar(getToolbar());
		if (savedInstanceState == null) {
			showFragment(StreamFragment.newInstance());
		}
		// setStatusBarColor exists from API 21, hence the version check and the NewApi
		// suppression. The status bar becomes transparent and the drawer paints colorPrimaryDark
		// behind it.
		if (AndroidUtils.isLollipopOrLater()) {
			final Window window = getWindow();
			window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
			TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimaryDark});
			if (drawerLayout != null) {
				drawerLayout.setStatusBarBackground(a.getResourceId(0, 0));
			}
			a.recycle();
		}
		long current = System.currentTimeMillis();
		long lastRefreshTime = SyncUtils.getLastRefreshTokenTime(this);
		// Days since the token was last refreshed
		long days = (current - lastRefreshTime) / 1000 / 60 / 60 / 24;
		if (days> 3) {
			AccountUtils.refreshToken(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	public void onDrawerItemSelected(Item item) {
		// A null item keeps the current selection but still reloads the list with a fresh
		// StreamFragment.
		if (item != null) {
			app.setSelection(SqlFilters.buildSelection(item.getType(), item.getId()));
			app.setCurrentItem(item.getType(), item.getId(), item.getTitle(), item.getCount());
		}
		showFragment(StreamFragment.newInstance());
	}

	private void showFragment(StreamFragment fragment) {
		if (fragment != null) {
			// currentFragment is the fragment that volume-key paging acts on.
			currentFragment = fragment;
			final FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.container, fragment).commit();
		}
	}

	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// While the article drawer is open and the article volume setting is non-zero, the article
		// fragment gets the key first. If it does not consume the key, default handling runs.
		if (isArticleShown()) {
			int action = AppSettings.getArticleVolumeKey(this);
			if (action != 0 && articleFragment != null) {
				return articleFragment.handleKeyEvent(event) || super.dispatchKeyEvent(event);
			}
		} else {
			// Modes 1 and 2 let the volume keys page through the entry list
			int action = AppSettings.getEntryListVolumeKey(this);
			// Example: in mode 2, a volume-down press calls scrollPage(true, true), and in mode 1
			// scrollPage(true, false).
			if (action == 1 || action == 2) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && currentFragment != null) {
					switch (event.getKeyCode()) {
						case KeyEvent.KEYCODE_VOLUME_UP:
							currentFragment.scrollPage(false, action == 2);
							return true;
						case KeyEvent.KEYCODE_VOLUME_DOWN:
							currentFragment.scrollPage(true, action == 2);
							return true;
						default:
							break;
					}
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
							|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
						return true;
					}
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// Returning false here, instead of calling the superclass, keeps ToolbarHost from
				// finishing this activity on home.
				return false;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean isArticleShown() {
		return articleFragment != null && articleFragment.isDrawerOpen();
	}

	public void openArticle() {
		articleFragment.openDrawer();
	}

	public boolean isDrawerOpen() {
		return navigationFragment != null && navigationFragment.isDrawerOpen();
	}

	@Override
	public void onBackPressed() {
		// Back closes the navigation drawer first, then the article drawer. Only when both are
		// closed does it leave, with a custom exit animation.
		if (navigationFragment != null && navigationFragment.isDrawerOpen()) {
			navigationFragment.closeDrawer();
		} else if (articleFragment != null && articleFragment.isDrawerOpen()) {
			articleFragment.closeDrawer();
		} else {
			super.onBackPressed();
			overridePendingTransition(0, R.anim.activity_close_exit);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The saved list position and App's startup-sync flag are reset, so the next launch starts
		// from the top and syncs again.
		AppSettings.setCurrentPosition(this, 0);
		App.startupSyncDone = false;
	}
}
