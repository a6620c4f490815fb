/*
 * Robolectric tests run the reader's everyday jobs against a stub of the feed service: the
 * signed-in start, token refresh, sync, drawer browsing, marking read, stars, tags, sharing,
 * offline copies, subscription and category edits, and logout. Each test starts from
 * TestSupport.login and acts only through the UI (toolbar menu, long-press menus on cards and
 * drawer rows, dialogs). It then checks both the app's side (shown articles, DAOs, settings) and
 * the stub's side, read as JSON through state(). That state holds entries with unread, saved and
 * tags fields, subscriptions, categories, tags, and a log of requests written as "METHOD path"
 * strings that count tallies. Menu rows are chosen by index, so changing a menu's order changes
 * which action a test runs.
 */
package com.dalnonix.feedlyreader.app;

import static com.dalnonix.feedlyreader.app.TestSupport.confirm;
import static com.dalnonix.feedlyreader.app.TestSupport.dialog;
import static com.dalnonix.feedlyreader.app.TestSupport.idle;
import static com.dalnonix.feedlyreader.app.TestSupport.pick;
import static com.dalnonix.feedlyreader.app.TestSupport.settle;
import static com.dalnonix.feedlyreader.app.TestSupport.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnonix.feedlyreader.app.database.ArticleDao;
import com.dalnonix.feedlyreader.app.database.CategoryDao;
import com.dalnonix.feedlyreader.app.database.SubscriptionDao;
import com.dalnonix.feedlyreader.app.database.TagDao;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.database.model.Category;
import com.dalnonix.feedlyreader.app.database.model.Subscription;
import com.dalnonix.feedlyreader.app.database.model.Tag;
import com.dalnonix.feedlyreader.app.dialog.AccountUtils;
import com.dalnonix.feedlyreader.app.dialog.AppSettings;
import com.dalnonix.feedlyreader.app.dialog.ArticleUtils;
import com.dalnonix.feedlyreader.app.dialog.CacheUtils;
import com.dalnonix.feedlyreader.app.service.SyncingService;
import com.dalnonix.feedlyreader.app.ui.AccountActivity;
import com.dalnonix.feedlyreader.app.ui.FeedActivity;
import com.dalnonix.feedlyreader.app.ui.MainActivity;
import com.dalnonix.feedlyreader.app.ui.SettingActivity;
import com.dalnonix.feedlyreader.app.ui.SettingsActivity;
import com.dalnonix.feedlyreader.app.ui.drawer.item.Item;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Against the reader stub: sign-in, sync, browsing, marking, tags, subscriptions, logout. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

    /**
     * Category ids in the stub's form for user u1001, compared with the stub's category keys and
     * with DAO ids.
     */
    private static final String TECH = "user/u1001/category/Tech", NEWS = "user/u1001/category/News";
    private MainActivity main;
    private App app;

    @Before
    public void setUp() throws Exception {
        main = TestSupport.login();
        app = (App) main.getApplication();
    }

    // ---- the screen ----

    private List<String> shown() {
        // Ids in the order the app lists its articles, so tests can compare whole lists with
        // List.of.
        List<String> ids = new ArrayList<>();
        for (Article a : app.getArticles()) ids.add(a.id);
        return ids;
    }

    /**
     * Returns null when the article is not listed, a case manualSyncTakesServerChanges accepts as
     * read.
     */
    private Article shown(String id) {
        for (Article a : app.getArticles()) if (a.id.equals(id)) return a;
        return null;
    }

    private void menu(int id) {
        // performIdentifierAction runs the toolbar item's handler as a tap would, and settle lets
        // its work finish.
        main.getToolbar().getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Long press on the card at a list position, then a row of the context menu. */
    private void cardMenu(int position, int row) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.stream_recycler_view);
        View card = list.getLayoutManager().findViewByPosition(position);
        // The card's centre is where the press lands; holding the down event for 1000 ms of idle
        // time gives a long press rather than a tap.
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + card.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
        // pick chooses a row of the context menu by its index.
        pick(row);
    }

    /** Flat position of the drawer row with this title (its folder expanded), -1 if none. */
    private int drawerRow(String title) {
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.drawer_list);
        ExpandableListAdapter a = drawer.getExpandableListAdapter();
        // Groups are top-level drawer rows and folders; children are the rows inside a folder.
        for (int g = 0; g < a.getGroupCount(); g++) {
            // A group match returns the group's own flat position without expanding anything.
            if (((Item) a.getGroup(g)).getTitle().equals(title))
                return drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                if (((Item) a.getChild(g, c)).getTitle().equals(title)) {
                    // The folder is expanded first because a child of a collapsed group has no
                    // flat position, and getFlatListPosition would give -1.
                    drawer.expandGroup(g);
                    return drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                }
            }
        }
        return -1;
    }

    /** As drawerRow; the drawer reloads on resume, so a test of another job comes back to the app if the row lacks. */
    private int row(String title) {
        // The second lookup is returned as it is, so a title that is still missing gives -1 to the
        // caller.
        if (drawerRow(title) < 0) TestSupport.comeBack(main);
        return drawerRow(title);
    }

    private Item drawerItem(String title) {
        int row = drawerRow(title);
        // Fails with the title in the message instead of reading a -1 position.
        assertTrue("no drawer row " + title, row >= 0);
        return (Item) ((ExpandableListView) main.findViewById(R.id.drawer_list)).getItemAtPosition(row);
    }

    /** Taps the drawer row with this title. */
    private void browse(String title) {
        TestSupport.browse(main, row(title));
    }

    /** Long press on a drawer row, then a row of its menu. */
    private void drawerMenu(String title, int menuRow) {
        int row = row(title);
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.drawer_list);
        // The long-click listener is called directly with a null view, and the row serves as both
        // position and id.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, row, row);
        settle();
        pick(menuRow);
    }

    /** Searches feeds in the subscribe screen and opens the add dialog of the first result. */
    private void openAddDialog(FeedActivity feeds, String query) {
        // The search field is the action view of the toolbar's search item; setQuery with true
        // submits it.
        SearchView search = (SearchView) MenuItemCompat.getActionView(feeds.getToolbar().getMenu().findItem(R.id.action_search));
        search.setQuery(query, true);
        settle();
        ListView list = (ListView) feeds.findViewById(R.id.feed_list);
        // The add button is taken from a freshly built view of the first result row and clicked
        // there.
        list.getAdapter().getView(0, null, list).findViewById(R.id.add_feed).performClick();
        settle();
    }

    private void type(Dialog d, String text) {
        ((EditText) d.findViewById(R.id.title)).setText(text);
    }

    private static List<String> titles(List<Subscription> subscriptions) {
        List<String> titles = new ArrayList<>();
        for (Subscription s : subscriptions) titles.add(s.title);
        return titles;
    }

    private Intent started() {
        // Takes the next intent started through the application, or null when none is pending.
        return shadowOf(app).getNextStartedActivity();
    }

    // ---- the stub ----

    private JsonObject entry(String id) {
        // A linear scan of the stub's entries; a missing id fails the test at once, unlike
        // subscription, which returns null so absence can be asserted.
        for (JsonElement e : state().getAsJsonArray("entries"))
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        throw new AssertionError("no entry " + id);
    }

    private boolean unread(String id) {
        return entry(id).get("unread").getAsBoolean();
    }

    private JsonObject subscription(String feedId) {
        for (JsonElement s : state().getAsJsonArray("subscriptions"))
            if (s.getAsJsonObject().get("id").getAsString().equals(feedId)) return s.getAsJsonObject();
        return null;
    }

    private int count(String request) {
        int n = 0;
        // Matching is by prefix, so any logged request whose line begins with the given method and
        // path is counted.
        for (JsonElement r : state().getAsJsonArray("requests")) if (r.getAsString().startsWith(request)) n++;
        return n;
    }

    /** A call to the stub with the app's stored token, as the app would send it. */
    private int api(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.base() + path).openConnection();
        c.setRequestMethod(method);
        // The header carries the token the app currently stores, so after a refresh the call shows
        // whether the new token is accepted.
        c.setRequestProperty("Authorization", "OAuth " + AccountUtils.getAccessToken(app).access_token);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // Only the status code is returned; the body is never read.
        return c.getResponseCode();
    }

    // ---- jobs ----

    @Test
    public void logInSyncsAndShowsAllItems() throws Exception {
        // After login, one entries mget has run, and the stream shows all nine entries with td-001
        // first and cn-002 starred.
        assertEquals("u1001", AccountUtils.getAccount(app).id);
        assertEquals(1, count("POST /v3/entries/.mget"));
        assertEquals(main.getString(R.string.all_items), main.getToolbar().getTitle());
        assertEquals(9, app.getArticles().size());
        assertEquals("td-001", shown().get(0));
        assertTrue(shown("cn-002").star);
    }

    @Test
    public void tokenIsRefreshedAtStartAndWhenTheServerSaysExpired() throws Exception {
        assertEquals(2, count("POST /v3/auth/token")); // code, then MainActivity's refresh
        String before = AccountUtils.getAccessToken(app).access_token;
        // The stub is told to treat the current token as expired, so the refresh's first call is
        // refused.
        TestSupport.http("POST", TestSupport.base() + "/stub/expire");
        int subscriptions = count("GET /v3/subscriptions");
        menu(R.id.action_refresh);
        // The refused call costs exactly one more token request.
        assertEquals(3, count("POST /v3/auth/token"));
        assertEquals(subscriptions + 1, count("GET /v3/subscriptions")); // the sync goes on once, not twice
        assertNotEquals(before, AccountUtils.getAccessToken(app).access_token);
        // A 200 on the profile shows the stub accepts the token the app now holds.
        assertEquals(200, api("GET", "/v3/profile", null));
    }

    @Test
    public void manualSyncTakesServerChanges() throws Exception {
        // The mark is made on the server behind the app's back, so only the refresh can bring it
        // into the app.
        api("POST", "/v3/markers", "{\"entryIds\":[\"td-001\"],\"action\":\"markAsRead\",\"type\":\"entries\"}");
        menu(R.id.action_refresh);
        assertEquals(8, ArticleDao.getInstance(app).countUnread(""));
        Article a = shown("td-001");
        // td-001 may leave the list or stay listed as read; both outcomes pass.
        assertTrue(a == null || !a.unread);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("read_items_keep_days", "1").commit();
        CacheUtils.cleanupReadItems(app); // read just now: kept for the day set
        assertTrue(ArticleDao.getInstance(app).hasArticle("td-001"));
    }

    /** One service instance handles a second queued sync as fully as the first. */
    @Test
    public void aSecondSyncOnTheSameServiceSavesArticles() throws Exception {
        // The IntentService is created but never started; TestSupport.handle delivers both intents
        // to this same instance.
        SyncingService service = Robolectric.buildIntentService(SyncingService.class).create().get();
        Intent manual = new Intent(app, SyncingService.class).putExtra("manual", true);
        TestSupport.handle(service, manual);
        // Removing the Tech Daily feed's articles between the runs means td-001 comes back only if
        // the second run saves articles again.
        ArticleDao.getInstance(app).deleteBySubscription("feed/http://tech.example.org/rss");
        TestSupport.handle(service, manual);
        assertTrue(ArticleDao.getInstance(app).hasArticle("td-001"));
    }

    @Test
    public void drawerBrowsesEachStreamKind() {
        // A phone without Wi-Fi: the cards' Wi-Fi-only thumbnails stay hidden.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        browse("Tech");
        assertEquals("Tech", main.getToolbar().getTitle());
        // Tech holds six of the nine articles; the lists after it give each stream kind's exact
        // ids in order.
        assertEquals(6, app.getArticles().size());
        browse("World Report");
        assertEquals(List.of("wr-001", "wr-002", "wr-003"), shown());
        browse("later");
        assertEquals(List.of("td-002", "cn-002"), shown());
        browse(main.getString(R.string.star_entry));
        assertEquals(List.of("cn-002", "td-003"), shown());
        browse(main.getString(R.string.all_items));
        assertEquals(9, app.getArticles().size());
    }

    @Test
    public void drawerShowsAccountAndUnreadCounts() {
        assertEquals("Robin Reader", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertEquals(9, drawerItem(main.getString(R.string.all_items)).getCount());
        assertEquals(2, drawerItem(main.getString(R.string.star_entry)).getCount());
        assertEquals(6, drawerItem("News").getCount());
        assertEquals(3, drawerItem("Code Notes").getCount());
        assertEquals(2, drawerItem("later").getCount());
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.drawer_list);
        Dialog before = ShadowDialog.getLatestDialog();
        // Position 0 is the header row; an unchanged latest dialog shows that the long press
        // opened nothing.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, 0, 0); // the header row has no menu
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void searchFiltersTheStream() {
        SearchView search = (SearchView) MenuItemCompat.getActionView(main.getToolbar().getMenu().findItem(R.id.action_search));
        // The query is typed without being submitted, so the list is expected to filter as the
        // text changes, leaving only wr-002.
        search.setQuery("rail", false);
        settle();
        assertEquals(List.of("wr-002"), shown());
    }

    @Test
    public void menuTogglesUnreadOnlyOldestFirstAndMarkOnScroll() {
        // Marking td-001 read first makes unread-only show 8 of the 9 articles.
        cardMenu(0, 1);
        menu(R.id.action_show_unread);
        assertFalse(ArticleUtils.isShowAllArticles(app));
        assertEquals(8, app.getArticles().size());
        menu(R.id.action_show_unread);
        assertEquals(9, app.getArticles().size());
        // Oldest first puts wr-003 at the top.
        menu(R.id.action_oldest);
        assertEquals("wr-003", shown().get(0));
        boolean markOnScroll = AppSettings.isAutoMarkRead(app);
        menu(R.id.action_mark_read_on_scroll);
        assertEquals(!markOnScroll, AppSettings.isAutoMarkRead(app));
    }

    @Test
    public void contextMenuMarksReadKeepsUnreadAndMarksUpToHere() {
        // Card menu rows: 1 marks read, 0 keeps unread, 2 marks read up to the pressed card; at
        // position 2 that covers td-001, cn-001 and wr-001, while td-002 stays unread.
        cardMenu(0, 1);
        assertFalse(unread("td-001"));
        assertFalse(shown("td-001").unread);
        cardMenu(0, 0);
        assertTrue(unread("td-001"));
        cardMenu(2, 2);
        assertFalse(unread("td-001") || unread("cn-001") || unread("wr-001"));
        assertTrue(unread("td-002"));
    }

    @Test
    public void contextMenuStarsAndUnstars() {
        // Row 6 toggles the star, checked on the stub's saved field and on the listed article.
        cardMenu(0, 6);
        assertTrue(entry("td-001").get("saved").getAsBoolean());
        assertTrue(shown("td-001").star);
        cardMenu(0, 6);
        assertFalse(entry("td-001").get("saved").getAsBoolean());
        assertFalse(shown("td-001").star);
    }

    @Test
    public void contextMenuTagsWithANewTag() throws Exception {
        // Row 7 opens the tag picker; its new-tag button opens a second dialog for the label, and
        // confirming that dialog and then the picker applies the tag.
        cardMenu(0, 7);
        Dialog picker = dialog();
        picker.findViewById(R.id.dialog_custom_new).performClick();
        type(dialog(), "work");
        confirm(dialog());
        confirm(picker);
        // The stub stores the tag under the user's tag id, user/u1001/tag/work.
        assertTrue(entry("td-001").get("tags").toString().contains("user/u1001/tag/work"));
        assertEquals("work", TagDao.getInstance(app).getArticleTags("td-001").get(0).tag.label);
    }

    @Test
    public void contextMenuSharesToTheChosenApp() throws Exception {
        ComponentName target = new ComponentName("org.example.notes", "org.example.notes.Share");
        // A share target for text/plain is registered with the package manager so that the share
        // grid has an entry at position 0.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        cardMenu(0, 3);
        GridView grid = (GridView) dialog().findViewById(R.id.share_list);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent sent = started();
        assertEquals(target, sent.getComponent());
        // The shared text ends with the article's page URL on the stub.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/pages/td-001.html"));
    }

    @Test
    public void contextMenuOpensInBrowserAndMarksRead() {
        // Row 8 opens the article in the browser and also marks it read on the stub.
        cardMenu(0, 8);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(TestSupport.base() + "/pages/td-001.html", view.getDataString());
        assertFalse(unread("td-001"));
    }

    @Test
    public void contextMenuSavesForOfflineAndDeletesTheCopy() throws Exception {
        // External storage is reported as mounted so the offline copy can be written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cardMenu(0, 4);
        assertNotEquals(0, ArticleDao.getInstance(app).getCached("td-001"));
        // The copy's folder is named by the String.hashCode of the article id, under
        // FeedlyReader/cache/articles.
        File page = new File(Environment.getExternalStorageDirectory(), "FeedlyReader/cache/articles/" + "td-001".hashCode());
        assertTrue(new File(page, "page.html").exists());
        // The page, its image and its stylesheet are each fetched exactly once.
        assertEquals(1, count("GET /pages/td-001.html"));
        assertEquals(1, count("GET /pages/td-001.png"));
        assertEquals(1, count("GET /pages/style.css"));
        String html = new String(Files.readAllBytes(new File(page, "page.html").toPath()), "UTF-8");
        // References to the image and stylesheet no longer point at the stub, while a link to
        // another page stays absolute, and anchor and mailto links are left alone.
        assertFalse(html.contains(TestSupport.base() + "/pages/td-001.png") || html.contains(TestSupport.base() + "/pages/style.css"));
        assertTrue(html.contains("href=\"" + TestSupport.base() + "/pages/index.html\""));
        assertTrue(html.contains("href=\"#top\"") && html.contains("href=\"mailto:desk@example.org\""));
        // Choosing row 4 again on a saved article deletes the copy and clears its cached mark.
        cardMenu(0, 4);
        assertEquals(0, ArticleDao.getInstance(app).getCached("td-001"));
        assertFalse(new File(page, "page.html").exists());
    }

    @Test
    public void markAllReadFromTheMenu() {
        // Mark all read asks for confirmation before it acts.
        menu(R.id.action_mark_all_read);
        confirm(dialog());
        for (String id : List.of("td-001", "cn-003", "wr-003")) assertFalse(unread(id));
        for (Article a : app.getArticles()) assertFalse(a.unread);
    }

    @Test
    public void drawerMarksAFeedRead() {
        // Drawer menus differ by row kind; on a feed row, row 4 marks the feed read.
        drawerMenu("Code Notes", 4);
        assertFalse(unread("cn-001") || unread("cn-003"));
        assertTrue(unread("td-001"));
        assertFalse(shown("cn-001").unread || shown("cn-003").unread);
    }

    @Test
    public void drawerMarksACategoryRead() throws Exception {
        // On a category row, row 2 marks the whole category read.
        drawerMenu("News", 2);
        assertFalse(unread("wr-001") || unread("cn-001"));
        assertTrue(unread("td-001"));
    }

    @Test
    public void drawerMarksATagRead() {
        // On a tag row, row 1 marks the tagged articles read.
        drawerMenu("later", 1);
        assertFalse(unread("td-002") || unread("cn-002"));
        assertTrue(unread("td-001"));
    }

    @Test
    public void drawerMarksStarredRead() {
        // On the starred row, the only used row, 0, marks the starred articles read.
        drawerMenu(main.getString(R.string.star_entry), 0);
        assertFalse(unread("cn-002") || unread("td-003"));
        assertTrue(unread("td-001"));
    }

    @Test
    public void searchesAFeedAndSubscribes() throws Exception {
        menu(R.id.action_subscribe);
        Activity left = TestSupport.open(TestSupport.nextStarted(FeedActivity.class));
        FeedActivity feeds = (FeedActivity) TestSupport.restore(left); // after the app was ended in the background
        openAddDialog(feeds, "garden");
        type(dialog(), "My Garden");
        confirm(dialog());
        // The stub keeps the title typed in the dialog, not the feed's own title.
        assertEquals("My Garden", subscription("feed/http://garden.example.org/atom").get("title").getAsString());
        assertTrue(titles(SubscriptionDao.getInstance(app).getAllSubscriptions()).contains("My Garden"));
    }

    @Test
    public void drawerOpensAFeedsWebsite() {
        // On a feed row, row 0 opens the feed's website.
        drawerMenu("Tech Daily", 0);
        assertEquals("http://tech.example.org", started().getDataString());
    }

    @Test
    public void drawerRenamesAFeed() {
        drawerMenu("Tech Daily", 1);
        type(dialog(), "Tech Today");
        confirm(dialog());
        assertEquals("Tech Today", subscription("feed/http://tech.example.org/rss").get("title").getAsString());
        assertEquals("Tech Today", drawerItem("Tech Today").getTitle());
    }

    @Test
    public void drawerChoosesAFeedsCategories() throws Exception {
        // Row 2 opens the category chooser; ticking Tech adds it to the feed's existing category,
        // giving two.
        drawerMenu("World Report", 2);
        ListView list = (ListView) dialog().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Category) list.getAdapter().getItem(i)).label.equals("Tech")) list.getAdapter().getView(i, null, list).performClick();
        }
        confirm(dialog());
        assertEquals(2, subscription("feed/http://world.example.com/news.rss").getAsJsonArray("categories").size());
        assertTrue(titles(SubscriptionDao.getInstance(app).getSubscriptionsByCategory(TECH)).contains("World Report"));
    }

    @Test
    public void drawerUnsubscribesAFeed() {
        // Row 3 unsubscribes after a confirm, removing the feed on the stub and locally.
        drawerMenu("World Report", 3);
        confirm(dialog());
        assertNull(subscription("feed/http://world.example.com/news.rss"));
        assertFalse(titles(SubscriptionDao.getInstance(app).getAllSubscriptions()).contains("World Report"));
    }

    @Test
    public void drawerRenamesACategory() throws Exception {
        // On a category row, row 0 renames and row 1 deletes.
        drawerMenu("News", 0);
        type(dialog(), "World");
        confirm(dialog());
        assertEquals("World", state().getAsJsonObject("categories").get(NEWS).getAsString());
        assertEquals("World", drawerItem("World").getTitle());
    }

    @Test
    public void drawerDeletesACategory() throws Exception {
        drawerMenu("News", 1);
        confirm(dialog());
        assertFalse(state().getAsJsonObject("categories").has(NEWS));
        for (Category c : CategoryDao.getInstance(app).getAllCategories()) assertNotEquals(NEWS, c.id);
    }

    @Test
    public void drawerDeletesATag() throws Exception {
        // On a tag row, row 0 deletes the tag after a confirm.
        drawerMenu("later", 0);
        confirm(dialog());
        assertFalse(state().getAsJsonArray("tags").toString().contains("tag/later"));
        for (Tag t : TagDao.getInstance(app).getAllTags()) assertNotEquals("later", t.label);
    }

    @Test
    public void logOutFromSettings() throws Exception {
        main.findViewById(R.id.settings).performClick();
        SettingsActivity settings = (SettingsActivity) TestSupport.open(TestSupport.nextStarted(SettingsActivity.class));
        ListView list = (ListView) settings.findViewById(R.id.settings_list_view);
        // Row 7 of the settings list leads to the account screen.
        list.performItemClick(list.getAdapter().getView(7, null, list), 7, 7);
        SettingActivity account = (SettingActivity) TestSupport.open(TestSupport.nextStarted(SettingActivity.class));
        android.preference.Preference pref = ((PreferenceFragment) account.getFragmentManager().findFragmentById(R.id.container)).findPreference("account");
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        confirm(dialog());
        assertFalse(AccountUtils.isLoggedIn(app));
        // Logging out leaves no stored articles.
        assertEquals(0, ArticleDao.getInstance(app).countArticles(true));
        // After logout, MainActivity is started and then sends the user on to AccountActivity.
        TestSupport.open(TestSupport.nextStarted(MainActivity.class));
        TestSupport.nextStarted(AccountActivity.class);
    }

    @Test
    public void stoppedServerGivesTheAppsToastNotACrash() throws Exception {
        menu(R.id.action_subscribe);
        openAddDialog((FeedActivity) TestSupport.open(TestSupport.nextStarted(FeedActivity.class)), "garden");
        // The stub stops only after the add dialog is open, so only the confirmed subscribe meets
        // a dead server.
        TestSupport.stopStub();
        confirm(dialog());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the wait dialog of the failed subscribe
        cardMenu(0, 6);
        // Starring with the stub down shows the not_network toast.
        assertEquals(main.getString(R.string.not_network), ShadowToast.getTextOfLatestToast());
        // The local star is set even though the server call failed.
        assertTrue(shown("td-001").star);
    }
}
