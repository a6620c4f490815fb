/*
 * Drives the stream RecyclerView with made-up touch and key events after signing in, and checks
 * results in the stub's state (TestSupport.state) as well as in the app. drag builds every
 * gesture: a down, ten moves, a rest, a last move and an up, followed by looper time and settle.
 * One test swaps the sample stub for a 60-entry feed on the same port, and tearDown stops that
 * stub so that the next test's base call starts the sample again.
 */
package com.dalnonix.feedlyreader.app;

import static com.dalnonix.feedlyreader.app.TestSupport.settle;
import static com.dalnonix.feedlyreader.app.TestSupport.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.dialog.AppSettings;
import com.dalnonix.feedlyreader.app.ui.MainActivity;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import stubs.ReaderStub;

/** Touches on the stream list: swipe actions, tap, long press, paging and mark read on scroll. */
@RunWith(RobolectricTestRunner.class)
public class SwipeTest {

    private MainActivity main;
    private RecyclerView list;
    /**
     * Non-null only after a test has started its own stub.
     */
    private ReaderStub longStub;

    /**
     * Each test calls start itself, so a test can swap the stub before signing in.
     */
    private void start() throws Exception {
        main = TestSupport.login();
        list = (RecyclerView) main.findViewById(R.id.stream_recycler_view);
    }

    @After
    public void tearDown() {
        if (longStub != null) {
            longStub.stop(); // the next test's TestSupport.base() starts the sample again
        }
    }

    /** A finger goes down at (x, y), moves by (dx, dy) in steps, rests, then lifts. */
    private void drag(float x, float y, float dx, float dy) {
        // All events share the down time, which makes them one gesture. The moves advance 10 ms
        // each and cover dx and dy in ten equal parts, so dx 300 moves 30 px per step.
        long down = SystemClock.uptimeMillis(), t = down;
        list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            t += 10;
            list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        // The last move repeats the end point 500 ms later, so the lift carries no recent motion.
        t += 500;
        list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Advancing the main looper 500 ms runs the gesture's delayed callbacks, and settle then
        // waits for any sync they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
    }

    private View card(int position) {
        // Null when that position is not laid out on screen.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void swipe(int position, float fraction) {
        View card = card(position);
        // Starts at the card's centre and moves across by the given fraction of its width, where a
        // negative value moves right to left; a width of 600 with 0.6 drags 360 px.
        drag(card.getX() + card.getWidth() / 2f, card.getY() + card.getHeight() / 2f, card.getWidth() * fraction, 0);
    }

    private JsonElement entry(String id, String key) {
        // Reads one field of an entry from the stub's state; an absent id throws so a wrong id
        // fails clearly.
        for (JsonElement e : state().getAsJsonArray("entries"))
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject().get(key);
        throw new AssertionError("no entry " + id);
    }

    @Test
    public void swipesRunTheActionsOfControlSettings() throws Exception {
        start();
        App app = (App) main.getApplication();
        Article first = app.getArticles().get(0);
        // defaults: left to right stars (1), right to left marks read / unread (0)
        swipe(0, 0.6f);
        // With default settings, left to right stars the first item on the server and in the app's
        // list.
        assertTrue(entry(first.id, "saved").getAsBoolean());
        assertTrue(app.getArticles().get(0).star);
        swipe(0, -0.6f);
        assertFalse(entry(first.id, "unread").getAsBoolean());
        // 0.2 of the width is below the action threshold, so the item stays read and the card
        // returns to zero offset.
        swipe(0, -0.2f); // short of the threshold: nothing
        assertFalse(entry(first.id, "unread").getAsBoolean());
        assertEquals(0f, card(0).findViewById(R.id.front).getTranslationX(), 0f);

        // Left to right is set to action 0, but swipe_toggle false turns swipes off; comeBack
        // takes the activity through pause and resume so the new values apply.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("swipe_left_to_right", "0").putBoolean("swipe_toggle", false).commit();
        TestSupport.comeBack(main);
        swipe(0, 0.6f); // swipes are off
        assertFalse(entry(first.id, "unread").getAsBoolean());
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("swipe_toggle", true).commit();
        TestSupport.comeBack(main);
        // With swipes on again, left to right runs action 0 and turns the read item back to
        // unread.
        swipe(0, 0.6f);
        assertTrue(entry(first.id, "unread").getAsBoolean());
    }

    @Test
    public void longPressOpensTheMenuAndTapOpensTheArticle() throws Exception {
        start();
        View card = card(2);
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + card.getHeight() / 2f;
        // The down is held longer than the long-press timeout by advancing the looper, then lifted
        // in place.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
        // The long press shows a dialog and does not open the article.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(main.isArticleShown());

        // A drag of zero distance acts as a tap: it opens card 2 and stores 2 as the current
        // position.
        drag(x, y, 0, 0);
        assertEquals(2, AppSettings.getCurrentPosition(main));
        assertTrue(main.isArticleShown());
    }

    @Test
    public void scrollingLoadsTheNextPageAndMarksPassedCardsRead() throws Exception {
        // a feed longer than one page (50)
        StringBuilder entries = new StringBuilder();
        // Sixty entries, lg-0 to lg-59, each one minute older than the one before, so lg-0 is the
        // newest.
        for (int i = 0; i < 60; i++) {
            entries.append(i == 0 ? "" : ",").append("{\"id\":\"lg-").append(i).append("\",\"title\":\"Item ")
                    .append(i).append("\",\"ageMinutes\":").append(i + 1).append(",\"content\":\"<p>text</p>\"}");
        }
        File data = File.createTempFile("long", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), ("{\"user\":{\"id\":\"u1001\",\"fullName\":\"Robin Reader\",\"email\":\"r@example.org\"},"
                + "\"feeds\":[{\"id\":\"feed/http://long.example.org/rss\",\"title\":\"Long\",\"website\":\"http://long.example.org\","
                + "\"categories\":[\"Long\"],\"entries\":[" + entries + "]}]}").getBytes("UTF-8"));
        // The new stub keeps the old port so the app's base URL, which is read once, still reaches
        // it.
        int port = new URL(TestSupport.base()).getPort();
        TestSupport.stopStub();
        longStub = ReaderStub.start(port, data);
        start();
        // Auto mark read is turned on after sign-in, and the first page must hold 50 of the 60
        // entries.
        AppSettings.setAutoMarkRead(main, true);
        App app = (App) main.getApplication();
        assertEquals(50, app.getArticles().size());

        // Drags up from 80% of the list height by 60% of it. Cards that have left the top are
        // marked read, while cards still partly or fully visible stay unread.
        float x = list.getWidth() / 2f, y = list.getHeight() * 0.8f;
        drag(x, y, 0, -list.getHeight() * 0.6f);
        assertFalse(entry("lg-0", "unread").getAsBoolean()); // scrolled off the top
        int top = ((StaggeredGridLayoutManager) list.getLayoutManager()).findFirstVisibleItemPositions(null)[0];
        assertTrue(entry(app.getArticles().get(top).id, "unread").getAsBoolean()); // still partly on screen
        Article onScreen = app.getArticles().get(list.getChildAdapterPosition(list.getChildAt(list.getChildCount() - 1)));
        assertTrue(entry(onScreen.id, "unread").getAsBoolean());

        // Each flick starts at 96% of the height (0.8 * 1.2) and moves up 90% of it, repeated at
        // most 50 times until the next page arrives and the list holds all 60.
        for (int i = 0; i < 50 && app.getArticles().size() == 50; i++) {
            drag(x, y * 1.2f, 0, -list.getHeight() * 0.9f);
        }
        assertEquals(60, app.getArticles().size());
    }

    @Test
    public void volumeKeysPageTheListAndMarkThePageRead() throws Exception {
        start();
        // With value 2 for entry_list_volume_key, volume down must both page the list and mark the
        // page read, as the asserts check.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("entry_list_volume_key", "2").commit();
        Article first = ((App) main.getApplication()).getArticles().get(0);
        // The activity must consume the key, and a second of looper time lets the scroll and the
        // marking run.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        settle();
        assertFalse(entry(first.id, "unread").getAsBoolean());
        assertTrue(list.computeVerticalScrollOffset() > 0);
    }
}
