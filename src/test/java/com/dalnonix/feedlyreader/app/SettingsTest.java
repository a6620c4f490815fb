/*
 * Drives the settings screens end to end under Robolectric against the reader stub. Each test
 * signs in through TestSupport.login, opens a screen by its row in the settings list, and acts on
 * its preferences through their own listeners. It then checks the effect on scheduled alarms,
 * notifications, the article database, cache files or the stub's state. Alarms are fired by hand
 * through the shadow alarm manager, and TestSupport.settle runs the services they start, so every
 * step after a change waits on settle. Screens are paused before an alarm fires so that no
 * activity of the app is in front.
 */
package com.dalnonix.feedlyreader.app;

import static com.dalnonix.feedlyreader.app.TestSupport.confirm;
import static com.dalnonix.feedlyreader.app.TestSupport.dialog;
import static com.dalnonix.feedlyreader.app.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnonix.feedlyreader.app.database.ArticleDao;
import com.dalnonix.feedlyreader.app.database.DatabaseHelper;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.dialog.AccountUtils;
import com.dalnonix.feedlyreader.app.dialog.ArticleDownloadUtils;
import com.dalnonix.feedlyreader.app.dialog.SyncUtils;
import com.dalnonix.feedlyreader.app.service.ClearCacheService;
import com.dalnonix.feedlyreader.app.service.DownloadService;
import com.dalnonix.feedlyreader.app.service.SyncingService;
import com.dalnonix.feedlyreader.app.ui.MainActivity;
import com.dalnonix.feedlyreader.app.ui.SettingActivity;
import com.dalnonix.feedlyreader.app.ui.SettingsActivity;
import com.dalnonix.feedlyreader.app.ui.appwidget.IconAppWidgetConfigure;
import com.dalnonix.feedlyreader.app.ui.appwidget.IconAppWidgetProvider;
import com.dalnonix.feedlyreader.app.ui.drawer.item.Item;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Settings screens, the scheduled sync and cleanup, stopping from a notification, themes and the widget. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Signed-in main screen from TestSupport.login, new for each test because login first clears
     * the process-wide state and the activities of earlier tests.
     */
    private MainActivity main;
    private App app;

    @Before
    public void setUp() throws Exception {
        // login starts from fresh stub data and fresh static state, so each test sees the sample
        // data with nothing left by an earlier test.
        main = TestSupport.login();
        // The running App instance: tests read its in-memory article list and use it as the
        // context for DAOs and system services.
        app = (App) main.getApplication();
    }

    /** Drawer footer > settings > a row of the settings list; the screen is kept so a test can leave the app. */
    private ActivityController<SettingActivity> screen(int row) throws Exception {
        // The settings footer in the main screen starts SettingsActivity; nextStarted waits for
        // that intent and open creates and resumes it.
        main.findViewById(R.id.settings).performClick();
        SettingsActivity settings = (SettingsActivity) TestSupport.open(TestSupport.nextStarted(SettingsActivity.class));
        ListView list = (ListView) settings.findViewById(R.id.settings_list_view);
        // The row's view is built first so the list's click handling gets a real child; the row
        // index is also passed as position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // SettingActivity is built with setup rather than TestSupport.open, so it is not in
        // TestSupport's opened list and the test pauses or destroys it itself; row 0 holds the
        // sync keys, 2 the notification keys and 5 the cache keys, as the tests below use them.
        ActivityController<SettingActivity> c =
                Robolectric.buildActivity(SettingActivity.class, TestSupport.nextStarted(SettingActivity.class)).setup();
        // Lets the preference fragment attach and any loading finish before preferences are looked
        // up.
        settle();
        return c;
    }

    /**
     * Looks up the preference in the PreferenceFragment placed in R.id.container; a key that the
     * screen lacks gives null, which then fails in the caller.
     */
    private static Preference pref(ActivityController<SettingActivity> c, String key) {
        return ((PreferenceFragment) c.get().getFragmentManager().findFragmentById(R.id.container)).findPreference(key);
    }

    /** Picks a value in a list preference's dialog. */
    private static void choose(Preference p, String value) {
        // The change listener runs first and the value is stored only if it accepts, as a list
        // dialog does, so side effects such as scheduling an alarm happen inside the listener
        // call. This throws if no change listener is set or the preference is not a
        // ListPreference.
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) ((ListPreference) p).setValue(value);
    }

    private static void click(Preference p) {
        // Calls the click listener directly instead of performClick, so only the app's own handler
        // runs; settle then waits for the dialog or the work it starts.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        settle();
    }

    private static void ok() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> service) {
        // Returns the first scheduled alarm whose PendingIntent's saved intent names the given
        // service class, or null when there is none, so callers fail on their first use of the
        // result.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) return a;
        return null;
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Firing sends the alarm's PendingIntent; settle then takes the started service and runs
        // it on a worker thread.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        settle();
    }

    /** Marks an entry on the server, as another client of the account would. */
    private void mark(String action, String entryId) throws Exception {
        // Posts straight to the stub's markers endpoint with the app's stored token, so the change
        // exists only on the server until the app syncs. For mark("keepUnread", "td-004") the body
        // carries action keepUnread, type entries and that one id, put in as it is, so an id must
        // hold no quote or backslash.
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.base() + "/v3/markers").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "OAuth " + AccountUtils.getAccessToken(app).access_token);
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"action\":\"" + action + "\",\"type\":\"entries\",\"entryIds\":[\"" + entryId + "\"]}").getBytes("UTF-8"));
        // Any status other than 200 fails the test here rather than in a later, less clear
        // assertion.
        assertEquals(200, c.getResponseCode());
    }

    private Notification notification(int id) {
        // Reads the notification posted under this id through the shadow notification manager;
        // null when nothing is posted under it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Auto sync every 30 minutes; when the alarm fires with the app left, new unread items are notified. */
    @Test
    public void scheduledSyncNotifiesNewUnreadItems() throws Exception {
        // Choosing auto_sync 1 and then sync_frequency 30 makes the sync screen's listeners
        // schedule a SyncingService alarm.
        ActivityController<SettingActivity> sync = screen(0);
        choose(pref(sync, "auto_sync"), "1");
        choose(pref(sync, "sync_frequency"), "30");
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(SyncingService.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // 30 minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
        assertEquals(30 * 60 * 1000L, alarm.interval);
        ActivityController<SettingActivity> notify = screen(2);
        ((CheckBoxPreference) pref(notify, "notification_vibrate")).setChecked(true);
        ((CheckBoxPreference) pref(notify, "notification_led")).setChecked(true);
        // Both screens are paused so that the alarm fires with the app left.
        sync.pause();
        notify.pause(); // the app is left

        // td-004 is made unread on the server only, so the fired sync must fetch it and count one
        // new unread item.
        mark("keepUnread", "td-004"); // by another client
        fire(alarm);
        assertTrue(ArticleDao.getInstance(app).hasArticle("td-004"));
        Notification n = notification(1000120);
        assertNotNull(n);
        // The content text must begin with the one-item form of the unread string; startsWith
        // allows more text after it.
        assertTrue(shadowOf(n).getContentText().toString().startsWith(app.getString(R.string.synchronization_to_unread_items, 1)));
        // Vibrate and LED follow the check boxes set above, and a tap on the notification opens
        // MainActivity.
        assertNotNull(n.vibrate);
        assertEquals(Color.BLUE, n.ledARGB);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Tapping the ongoing sync or download notification and confirming stops the work. */
    @Test
    public void stopFromTheOngoingNotifications() throws Exception {
        // The flags are set by hand so the app treats a manual sync as running; no SyncingService
        // is actually started.
        SyncingService.syncing = SyncingService.manualSync = true;
        // Posts the ongoing progress notification under the id that is read back below.
        SyncUtils.showProgressNotification(app, "sync", 0, 0, true, true);
        // Opening the notification's content intent as the system would brings up the confirmation
        // dialog that confirm presses.
        TestSupport.open(shadowOf(notification(1000120).contentIntent).getSavedIntent());
        confirm(dialog());
        // Confirming clears keepRunning, and the same notification is updated to the stopping
        // text.
        assertFalse(SyncingService.keepRunning);
        assertEquals(app.getString(R.string.stopping), shadowOf(notification(1000120)).getContentText());

        // Downloads take the same path, with their own running flag, notification and
        // keepDownloading flag.
        DownloadService.downloading = true;
        ArticleDownloadUtils.showDownloadProgress(app, "download", "", 0, 0, true);
        TestSupport.open(shadowOf(notification(1000121).contentIntent).getSavedIntent());
        confirm(dialog());
        assertFalse(DownloadService.keepDownloading);
        assertEquals(app.getString(R.string.stopping), shadowOf(notification(1000121)).getContentText());
    }

    /** Keep read items 1 day; the cleanup alarm removes older read items, starred ones kept. */
    @Test
    public void scheduledCleanupRemovesOldReadItems() throws Exception {
        // Keeping read items for 1 day schedules a ClearCacheService alarm that repeats every
        // three hours.
        ActivityController<SettingActivity> cache = screen(5);
        choose(pref(cache, "read_items_keep_days"), "1");
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(ClearCacheService.class);
        assertEquals(AlarmManager.INTERVAL_HOUR * 3, alarm.interval);
        // Read times are written straight into the database, since the screens cannot backdate
        // them: td-001 and td-003 two days back, td-002 now.
        DatabaseHelper helper = new DatabaseHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        // INTERVAL_DAY is 86,400,000 ms, so this is 172,800,000 ms before now, older than the
        // one-day limit.
        long twoDaysAgo = System.currentTimeMillis() - 2 * AlarmManager.INTERVAL_DAY;
        db.execSQL("update article set unread = 0, read_time = ? where id in ('td-001', 'td-003')", new Object[]{twoDaysAgo});
        db.execSQL("update article set unread = 0, read_time = ? where id = 'td-002'", new Object[]{System.currentTimeMillis()});
        // The test's own helper is closed before the service opens the database.
        helper.close();
        cache.pause();

        fire(alarm);
        assertFalse(ArticleDao.getInstance(app).hasArticle("td-001"));
        assertTrue(ArticleDao.getInstance(app).hasArticle("td-002")); // read today
        // td-003 was also read two days back, yet it stays as a starred item.
        assertTrue(ArticleDao.getInstance(app).hasArticle("td-003")); // starred
    }

    /** Each settings screen opens with its stored values shown. */
    @Test
    public void everyScreenShowsTheCurrentValues() throws Exception {
        // The values are stored before any screen opens, so each screen must show them when it is
        // created; commit writes them at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sync_frequency", "30")
                .putString("entry_list_text_size", "18").putString("swipe_left_to_right", "3")
                .putString("read_items_keep_days", "7").putString("article_volume_key", "1").commit();
        // Row 6 is left out of this loop; each other screen is opened, checked and destroyed
        // before the next one.
        for (int row : new int[]{0, 1, 2, 3, 4, 5, 7, 8}) {
            ActivityController<SettingActivity> c = screen(row);
            PreferenceScreen all = ((PreferenceFragment) c.get().getFragmentManager().findFragmentById(R.id.container)).getPreferenceScreen();
            for (int i = 0; i < all.getPreferenceCount(); i++) {
                Preference p = all.getPreference(i);
                // For every list preference that sits directly on the screen, the stored value
                // must map to an entry and the summary must show that entry. Preferences nested
                // inside categories are not reached by getPreference.
                if (p instanceof ListPreference) {
                    assertNotNull(p.getKey(), ((ListPreference) p).getEntry());
                    assertEquals(p.getKey(), ((ListPreference) p).getEntry().toString(), String.valueOf(p.getSummary()));
                }
            }
            // Destroyed here because screen does not register it in TestSupport's opened list.
            c.pause().stop().destroy();
        }
        ActivityController<SettingActivity> prefs = screen(3);
        assertEquals("18", ((ListPreference) pref(prefs, "entry_list_text_size")).getValue());
        // The stored swipe value 3 is an index into the swipe action titles array.
        assertEquals(app.getResources().getStringArray(R.array.swipe_action_titles)[3], pref(prefs, "swipe_left_to_right").getSummary());
        ActivityController<SettingActivity> notify = screen(2);
        assertEquals(app.getString(R.string.notification_select_ringtone_summary), pref(notify, "notification_select_ringtone").getSummary());
        ActivityController<SettingActivity> about = screen(8);
        assertEquals("1.0", pref(about, "version").getSummary());
        assertEquals("mailto:feedback@app.example?subject=About FeedlyReader 1.0", pref(about, "feedback").getIntent().getDataString());
        // Clicking the version shows a custom dialog whose content starts with the thanks string.
        click(pref(about, "version"));
        assertTrue(((TextView) dialog().findViewById(R.id.dialog_custom_content)).getText().toString()
                .startsWith(app.getString(R.string.special_thanks)));
    }

    /** Remove offline data clears the stored copies and the cached marks. */
    @Test
    public void removeOfflineData() throws Exception {
        // External storage reports mounted before the article's cache directory is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The in-memory article, its database row and a page file in its cache directory are all
        // marked cached, so all three must be undone.
        Article article = app.getArticles().get(0);
        article.cached = 1;
        ArticleDao.getInstance(app).setCached(article.id, 1);
        File dir = ArticleDownloadUtils.getArticleCacheFile(article);
        dir.mkdirs();
        new FileOutputStream(new File(dir, "page.html")).close();

        // Row 1's remove_offline_data asks first in an AlertDialog, and ok presses its positive
        // button.
        click(pref(screen(1), "remove_offline_data"));
        ok();
        assertFalse(dir.exists());
        // article is the object held in the app's list, so this shows the app resets that object
        // in place.
        assertEquals(0, article.cached);
        assertEquals(0, ArticleDao.getInstance(app).getCached(article.id));
    }

    /** Clear the articles cache and the images cache. */
    @Test
    public void clearCaches() throws Exception {
        ActivityController<SettingActivity> cache = screen(5);
        // Clearing the article cache must empty both the database count and the app's in-memory
        // list.
        click(pref(cache, "clear_articles_cache"));
        ok();
        assertEquals(0, ArticleDao.getInstance(app).countArticles(true));
        assertTrue(app.getArticles().isEmpty());

        // A file put into the image loader's disk cache directory must be gone after clearing.
        File image = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "image0");
        new FileOutputStream(image).close();
        click(pref(cache, "clear_images_cache"));
        ok();
        assertFalse(image.exists());
    }

    /** A swatch of the theme picker restarts the screen in that theme. */
    @Test
    public void themePickerRestartsInTheChosenTheme() throws Exception {
        // The themes footer opens a dialog; its swatches sit in a GridView that find reaches by
        // walking the dialog's views.
        main.findViewById(R.id.themes).performClick();
        GridView grid = find(dialog().getWindow().getDecorView(), GridView.class);
        // Swatch 5 must give the blue primary colour checked below.
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        Intent restart = TestSupport.nextStarted(MainActivity.class);
        // The theme change restarts MainActivity with is_reload set.
        assertTrue(restart.getBooleanExtra("is_reload", false));
        MainActivity again = (MainActivity) TestSupport.open(restart);
        TypedValue primary = new TypedValue();
        // The restarted activity's theme must resolve colorPrimary to the blue colour resource.
        again.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(app.getResources().getColor(R.color.blue), primary.data);
    }

    /**
     * Depth-first search through a view tree, the root included, for the first view of the type;
     * null when there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** The widget shows the chosen feed's unread count, follows marks, and a tap opens that feed. */
    @Test
    public void widgetShowsAFeedsUnreadCountAndOpensIt() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget is created through the shadow manager, and its configure activity is launched
        // with that widget id in the extra.
        int widgetId = widgets.createWidget(IconAppWidgetProvider.class, R.layout.app_widget_icon);
        ActivityController<IconAppWidgetConfigure> configure = Robolectric.buildActivity(IconAppWidgetConfigure.class,
                new Intent(app, IconAppWidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        settle();
        ExpandableListView list = (ExpandableListView) configure.get().findViewById(R.id.drawer_list);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // Walks every group's children for the feed titled Tech Daily, expands its group so the
        // child has a flat position, then clicks it. Every match is clicked, so a feed listed
        // under two categories is picked twice.
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int ch = 0; ch < a.getChildrenCount(g); ch++)
                if (((Item) a.getChild(g, ch)).getTitle().equals("Tech Daily")) {
                    list.expandGroup(g);
                    int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, ch));
                    list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                }
        // Picking a feed ends configuration with RESULT_OK and draws the tile: Tech Daily with 3
        // unread.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(configure.get()).getResultCode());
        View tile = widgets.getViewFor(widgetId);
        assertEquals("Tech Daily", ((TextView) tile.findViewById(R.id.title)).getText().toString());
        assertEquals("3", ((TextView) tile.findViewById(R.id.unread)).getText().toString());

        // One of its items is marked read on the server; the toolbar refresh syncs, and the tile
        // drops from 3 to 2.
        mark("markAsRead", "td-001");
        main.getToolbar().getMenu().performIdentifierAction(R.id.action_refresh, 0);
        settle();
        assertEquals("2", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.unread)).getText().toString());

        // Tapping the tile starts MainActivity on that feed, and every loaded article must belong
        // to its subscription.
        widgets.getViewFor(widgetId).findViewById(R.id.widget).performClick();
        MainActivity feed = (MainActivity) TestSupport.open(TestSupport.nextStarted(MainActivity.class));
        assertEquals("Tech Daily", ((App) feed.getApplication()).getCurrentItem().getTitle());
        assertFalse(app.getArticles().isEmpty());
        for (Article article : app.getArticles()) assertEquals("feed/http://tech.example.org/rss", article.subscription.id);
    }
}
