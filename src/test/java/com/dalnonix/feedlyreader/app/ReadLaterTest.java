/*
 * Robolectric tests drive the read-later accounts screen and the stream's swipe action against a
 * stub server that stands in for Pocket, Readability and Instapaper. Each test starts from a
 * logged-in MainActivity, reaches the services screen through the settings list, and signs in
 * through the UI. It then checks both the app's side (isLoggedIn, preference summaries, article
 * flags, toasts) and the stub's list of saved URLs. Pocket signs in through a browser round trip
 * that the test plays itself, while the other two services use a user and password dialog. The
 * services activity controller is kept in a field so tearDown can close it after every test.
 */
package com.dalnonix.feedlyreader.app;

import static com.dalnonix.feedlyreader.app.TestSupport.confirm;
import static com.dalnonix.feedlyreader.app.TestSupport.dialog;
import static com.dalnonix.feedlyreader.app.TestSupport.idle;
import static com.dalnonix.feedlyreader.app.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnonix.feedlyreader.app.api.InstapaperApi;
import com.dalnonix.feedlyreader.app.api.PocketApi;
import com.dalnonix.feedlyreader.app.api.ReadabilityApi;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.ui.MainActivity;
import com.dalnonix.feedlyreader.app.ui.ServiceSettingActivity;
import com.dalnonix.feedlyreader.app.ui.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import stubs.ReadLaterStub;

/** Read-later services: accounts in Settings > services, sending from a swipe. */
@RunWith(RobolectricTestRunner.class)
public class ReadLaterTest {

    /**
     * The logged-in activity from setUp; it is the Context for the isLoggedIn checks and holds the
     * stream list that swipe works on.
     */
    private MainActivity main;
    /**
     * Set only by openServices, so it stays null in tests that never open the services screen;
     * that is why tearDown checks it first.
     */
    private ActivityController<ServiceSettingActivity> services;

    @Before
    public void setUp() throws Exception {
        main = TestSupport.login();
    }

    @After
    public void tearDown() {
        // Winds the services activity down through pause, stop and destroy so its lifecycle ends
        // before the next test.
        if (services != null) services.pause().stop().destroy();
    }

    /** Settings > services, as the drawer's settings row and the settings list lead there. */
    private PreferenceFragment openServices() throws Exception {
        main.findViewById(R.id.settings).performClick();
        // The settings click starts SettingsActivity by intent; nextStarted takes that intent and
        // open builds the activity from it.
        SettingsActivity settings = (SettingsActivity) TestSupport.open(TestSupport.nextStarted(SettingsActivity.class));
        ListView list = (ListView) settings.findViewById(R.id.settings_list_view);
        // Row 6 of the settings list leads to the services screen, and the same index is passed as
        // position and id.
        list.performItemClick(list.getAdapter().getView(6, null, list), 6, 6);
        // Built through a controller rather than TestSupport.open, so that connectAll can deliver
        // a new intent to it and tearDown can destroy it.
        services = Robolectric.buildActivity(ServiceSettingActivity.class, TestSupport.nextStarted(ServiceSettingActivity.class)).setup();
        settle();
        return (PreferenceFragment) services.get().getFragmentManager().findFragmentById(R.id.container);
    }

    private Preference click(PreferenceFragment fragment, String key) {
        Preference pref = fragment.findPreference(key);
        // Calls the click listener directly instead of tapping the preference row; settle then
        // lets the dialog or work it starts show up.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        settle();
        return pref;
    }

    private void waitFor(java.util.function.BooleanSupplier done) {
        // Polls for at most 200 rounds of idle(20) and returns quietly when time runs out, so a
        // condition that never comes true fails at the caller's next assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) idle(20);
    }

    /** Types into the user / password dialog and saves. */
    private void signIn(String user, String password) {
        ((EditText) dialog().findViewById(R.id.username)).setText(user);
        ((EditText) dialog().findViewById(R.id.password)).setText(password);
        // confirm presses the dialog's save button, which starts the sign-in with the typed
        // values.
        confirm(dialog());
    }

    /** Pocket, then Readability, then Instapaper signed in from the services screen. */
    private PreferenceFragment connectAll() throws Exception {
        PreferenceFragment fragment = openServices();
        click(fragment, "pocket");
        Intent browser = null;
        // The Pocket click starts its browser intent only after background work, so started
        // intents are polled for up to 200 rounds, and intents with other actions are skipped.
        for (int i = 0; i < 200 && browser == null; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) browser = next;
            else idle(20);
        }
        assertNotNull(browser);
        // the browser's part: the authorize page redirects to the app's scheme
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed because the test needs the Location header itself, which
        // carries the callback URI for the app's scheme.
        page.setInstanceFollowRedirects(false);
        // Handing that URI to the running services activity as a new VIEW intent stands in for the
        // browser returning to the app.
        services.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        waitFor(() -> PocketApi.isLoggedIn(main));
        settle();
        // After sign-in, the preference summary shows the account's user name.
        assertEquals(ReadLaterStub.USER, fragment.findPreference("pocket").getSummary());

        click(fragment, "readability");
        signIn(ReadLaterStub.USER, ReadLaterStub.PASSWORD);
        waitFor(() -> ReadabilityApi.isLoggedIn(main));
        settle();
        assertEquals(ReadLaterStub.USER, fragment.findPreference("readability").getSummary());

        click(fragment, "instapaper");
        signIn(ReadLaterStub.USER, ReadLaterStub.PASSWORD);
        // Unlike Pocket and Readability, no waitFor precedes this check, so the Instapaper summary
        // is expected to be set by the time signIn returns.
        assertEquals(ReadLaterStub.USER, fragment.findPreference("instapaper").getSummary());
        return fragment;
    }

    @Test
    public void connectAndDisconnectEachService() throws Exception {
        PreferenceFragment fragment = connectAll();
        services.pause().stop().start().resume(); // the summaries come back from the stored accounts
        for (String key : new String[]{"pocket", "readability", "instapaper"}) {
            assertEquals(ReadLaterStub.USER, fragment.findPreference(key).getSummary());
            click(fragment, key);
            ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            // A disconnected service shows an empty summary, not a null one.
            assertEquals("", fragment.findPreference(key).getSummary());
        }
        assertFalse(PocketApi.isLoggedIn(main) || ReadabilityApi.isLoggedIn(main) || InstapaperApi.isLoggedIn(main));
    }

    /** Swipes the first card left to right with the given swipe action. */
    private Article swipe(int action) {
        // The swipe action is read from default shared preferences as a string; commit stores it
        // before the gesture starts.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("swipe_left_to_right", "" + action).commit();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.stream_recycler_view);
        View card = list.getLayoutManager().findViewByPosition(0);
        // The drag starts at the card's centre and moves 60% of its width to the right; a 1000 px
        // card moves 600 px, in ten steps of 60 px.
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + card.getHeight() / 2f, dx = card.getWidth() * 0.6f;
        // Every event shares the down time; t advances 10 ms per move and 500 ms before the up.
        long down = SystemClock.uptimeMillis(), t = down;
        list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, t += 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, t += 500, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Advances the main looper clock by 500 ms so the swipe's delayed callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
        // The swiped card is the first one, so the app's first article is the one the action was
        // applied to.
        return ((App) main.getApplication()).getArticles().get(0);
    }

    private String saved(String service) {
        // Reads the stub's record of what it holds as saved for one service, as the raw response
        // body.
        return TestSupport.http("GET", TestSupport.base() + "/" + service + "/saved");
    }

    @Test
    public void swipeSendsTheArticleToEachService() throws Exception {
        connectAll();
        // Swipe actions 6, 7 and 8 send to Pocket, Readability and Instapaper in turn, as the flag
        // each wait checks shows.
        Article article = swipe(6);
        waitFor(() -> article.isAddedPocket);
        // The stub's record is searched for the exact JSON url field of the swiped article.
        assertTrue(saved("pocket").contains("\"url\":\"" + article.url + "\""));
        swipe(7);
        waitFor(() -> article.isAddedReadability);
        assertTrue(saved("readability").contains("\"url\":\"" + article.url + "\""));
        swipe(8);
        waitFor(() -> article.isAddedInstapaper);
        assertTrue(saved("instapaper").contains("\"url\":\"" + article.url + "\""));
        // The latest toast names the last service used, Instapaper.
        assertEquals(main.getString(R.string.readlater_added, main.getString(R.string.instapaper)), ShadowToast.getTextOfLatestToast());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.stream_recycler_view);
        // The first card's R.id.pocket view is visible once the article has been sent to Pocket.
        assertEquals(View.VISIBLE, list.getLayoutManager().findViewByPosition(0).findViewById(R.id.pocket).getVisibility());
    }

    @Test
    public void wrongPasswordsGiveTheAppsError() throws Exception {
        PreferenceFragment fragment = openServices();
        // Cleared so that an earlier toast cannot end the wait below.
        ShadowToast.reset();
        click(fragment, "readability");
        signIn(ReadLaterStub.USER, "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.readlater_login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ReadabilityApi.isLoggedIn(main));

        // The Instapaper sign-in with a bad password is not checked here; the toast reset after it
        // keeps only a failure raised by the swipe.
        click(fragment, "instapaper");
        signIn(ReadLaterStub.USER, "wrong");
        ShadowToast.reset();
        Article article = swipe(8);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.readlater_login_failed), ShadowToast.getTextOfLatestToast());
        // A failed send leaves the article's Instapaper flag unset.
        assertFalse(article.isAddedInstapaper);
    }
}
