/*
 * Robolectric tests of the article viewer, run through the MainActivity returned by
 * TestSupport.login. Cards are opened by clicking list children, viewer actions are fired through
 * the article toolbar's menu, and the shown article is checked through the WebView shadow's last
 * load. settle() follows each step before anything is asserted. The test also subscribes on the
 * event bus and records every DualFlagEvent, whose articleOpen and scrollToCurrent flags show how
 * the viewer opened and closed; the entries' read and starred state is read back from
 * TestSupport.state().
 */
package com.dalnonix.feedlyreader.app;

import static com.dalnonix.feedlyreader.app.TestSupport.pick;
import static com.dalnonix.feedlyreader.app.TestSupport.settle;
import static com.dalnonix.feedlyreader.app.TestSupport.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.dalnonix.feedlyreader.app.api.InstapaperApi;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.dialog.AppSettings;
import com.dalnonix.feedlyreader.app.dialog.ArticleDownloadUtils;
import com.dalnonix.feedlyreader.app.dialog.ReadServicePrefs;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.DualFlagEvent;
import com.dalnonix.feedlyreader.app.ui.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.ReadLaterStub;

/** The article viewer: open from a card, page, close; volume keys; star / keep unread; send; offline copy. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    private MainActivity main;
    private App app;
    /**
     * Every DualFlagEvent received since setUp, in order of arrival.
     */
    private final List<DualFlagEvent> toggles = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        main = TestSupport.login();
        app = (App) main.getApplication();
        // The bus comes from a static provider and is shared, so tearDown must unregister this
        // instance or it would go on receiving events from later tests.
        BusProvider.getBus().register(this);
    }

    @After
    public void tearDown() {
        BusProvider.getBus().unregister(this);
    }

    @Subscribe
    public void onArticleViewToggle(DualFlagEvent event) {
        toggles.add(event);
    }

    /** Taps the card at a list position. */
    private void open(int position) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.stream_recycler_view);
        // findViewByPosition returns null for an item that is not laid out, so only positions on
        // screen can be opened this way.
        list.getLayoutManager().findViewByPosition(position).performClick();
        settle();
    }

    private void action(int id) {
        ((Toolbar) main.findViewById(R.id.article_tool_bar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private WebView web() {
        return (WebView) main.findViewById(R.id.article_web_view);
    }

    private boolean shows(int position) {
        // Only content passed to loadDataWithBaseURL is checked here, not URL loads, and the title
        // is compared in HTML-encoded form, for example A & B as A &amp; B.
        String page = shadowOf(web()).getLastLoadDataWithBaseURL().data;
        return page.contains(TextUtils.htmlEncode(app.getArticles().get(position).title));
    }

    private JsonObject entry(String id) {
        // Searches the entries array of the state by id; an unknown id fails the test instead of
        // returning null.
        for (JsonElement e : state().getAsJsonArray("entries"))
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        throw new AssertionError("no entry " + id);
    }

    /** A tapped card opens in the viewer, which pages next / previous; back closes it and the list scrolls back. */
    @Test
    public void tappedCardOpensPagesAndBackReturnsToTheList() throws Exception {
        open(1);
        assertTrue(main.isArticleShown());
        assertTrue(shows(1));
        // The first recorded event is the one from opening.
        assertTrue(toggles.get(0).articleOpen);
        assertEquals(View.GONE, main.getToolbar().getVisibility());

        action(R.id.action_article_next);
        assertTrue(shows(2));
        action(R.id.action_article_previous);
        // Two steps back from 2 reach 0, and the stored current position follows the viewer.
        action(R.id.action_article_previous);
        assertTrue(shows(0));
        assertEquals(0, AppSettings.getCurrentPosition(main));

        main.onBackPressed();
        settle();
        assertFalse(main.isArticleShown());
        DualFlagEvent close = toggles.get(toggles.size() - 1);
        assertFalse(close.articleOpen);
        // Closing asks the list to scroll back to the last article shown.
        assertTrue(close.scrollToCurrent);
        assertEquals(View.VISIBLE, main.getToolbar().getVisibility());
    }

    /** After another stream is chosen in the drawer, Next on its last article loads nothing and the back key closes the viewer. */
    @Test
    public void nextAtTheEndAndTheBackKeyAfterAStreamSwitch() throws Exception {
        main.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true); // as a finger leaves it
        settle();
        TestSupport.browse(main, 1); // Starred: 2 articles
        assertEquals(2, app.getArticles().size());
        open(1);
        // On the last of the two articles, Next leaves article 1 in the viewer.
        action(R.id.action_article_next);
        assertTrue(shows(1));
        assertEquals(View.GONE, main.findViewById(R.id.hint).getVisibility());

        // Back is sent as a down/up key pair through dispatchKeyEvent rather than through
        // onBackPressed.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertFalse(main.isArticleShown());
    }

    /** With "previous / next article" the volume keys page the viewer, and both key events are taken. */
    @Test
    public void volumeKeysPageTheViewer() throws Exception {
        // The preference is stored as a string, so it is written with putString.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("article_volume_key", "2").commit();
        open(0);
        // Both the DOWN and the UP event must return true, meaning the activity consumed the key
        // instead of leaving it to default handling.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        settle();
        assertEquals(1, AppSettings.getCurrentPosition(main));
        assertTrue(shows(1));
        // Volume up pages back, and only its DOWN event is sent here.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        settle();
        assertTrue(shows(0));
    }

    /** The shown article is read; star and keep unread from the viewer reach the reader. */
    @Test
    public void starAndKeepUnreadFromTheViewer() throws Exception {
        // Picks the first article that is unread and not starred, so both toggles change state;
        // the loop relies on such an article existing in the loaded list.
        int position = 0;
        while (!app.getArticles().get(position).unread || app.getArticles().get(position).star) position++;
        Article article = app.getArticles().get(position);
        open(position);
        // Opening alone marks the entry read in the state.
        assertFalse(entry(article.id).get("unread").getAsBoolean());

        action(R.id.action_article_star);
        assertTrue(entry(article.id).get("saved").getAsBoolean());
        assertTrue(((Toolbar) main.findViewById(R.id.article_tool_bar)).getMenu()
                .findItem(R.id.action_article_star).isChecked());

        action(R.id.action_article_keep_unread);
        assertTrue(entry(article.id).get("unread").getAsBoolean());
        // The in-memory Article changes too, not only the stored entry.
        assertTrue(article.unread);
    }

    /** Send picks a read-later service, which becomes the default for the next send. */
    @Test
    public void sendFromTheViewer() throws Exception {
        InstapaperApi.saveCredentials(main, ReadLaterStub.USER, ReadLaterStub.PASSWORD);
        open(0);
        action(R.id.action_article_send);
        // The first send shows a choice; choice 2 becomes the default, so the second send needs no
        // pick.
        pick(2);
        assertEquals(2, ReadServicePrefs.getDefaultReadService(main));
        action(R.id.action_article_send);

        JsonArray saved = JsonParser.parseString(TestSupport.http("GET",
                TestSupport.base() + "/instapaper/saved")).getAsJsonArray();
        // Two sends give two saved items, and item 1 is checked against article 0's url.
        assertEquals(2, saved.size());
        assertEquals(app.getArticles().get(0).url, saved.get(1).getAsJsonObject().get("url").getAsString());
    }

    /** A downloaded article opens from its stored copy (whole page, or feed content with local images). */
    @Test
    public void cachedArticleShowsItsStoredCopy() throws Exception {
        // The shadow reports external storage as mounted before any download is queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Article page = app.getArticles().get(0);
        ArticleDownloadUtils.enqueueArticle(main, page);
        settle();
        // cached is 2 after a default download, and the viewer then loads the stored page as a
        // file URL.
        assertEquals(2, page.cached);
        open(0);
        assertEquals("file://" + ArticleDownloadUtils.getArticlePagePath(page.id), shadowOf(web()).getLastLoadedUrl());
        main.onBackPressed();

        // With save_article_content set to "1", the next download gives cached 1, and the feed
        // content is shown with local images.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("save_article_content", "1").commit();
        Article content = app.getArticles().get(1);
        ArticleDownloadUtils.enqueueArticle(main, content);
        settle();
        assertEquals(1, content.cached);
        open(1);
        String dir = ArticleDownloadUtils.getArticleDirPath(content.id);
        // The content is loaded as data with the article's directory as its base URL, and the
        // image links inside it point to files in that directory, starting with image0.
        assertEquals("file://" + dir + File.separator, shadowOf(web()).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web()).getLastLoadDataWithBaseURL().data.contains("file://" + dir + File.separator + "image0"));
    }
}
