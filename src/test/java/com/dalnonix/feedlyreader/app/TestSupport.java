/*
 * Shared harness for the Robolectric tests. base and stopStub manage the reader stub and point
 * every outside service URL at it. login clears state and signs in through the app's own screens,
 * and settle with idle drives the main looper, started IntentServices and worker pools until
 * nothing moves. Activities created through open and restore are kept in opened so fresh can
 * destroy them before the next sign-in. base must run before ApiUrls loads, because ApiUrls keeps
 * the base it first reads.
 */
package com.dalnonix.feedlyreader.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dalnonix.feedlyreader.app.api.ApiUrls;
import com.dalnonix.feedlyreader.app.dialog.ApiClient;
import com.dalnonix.feedlyreader.app.service.DownloadService;
import com.dalnonix.feedlyreader.app.service.SyncingService;
import com.dalnonix.feedlyreader.app.ui.AccountActivity;
import com.dalnonix.feedlyreader.app.ui.MainActivity;
import com.dalnonix.feedlyreader.app.ui.dialog.ListDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.ReaderStub;

/**
 * Helpers shared by the tests: the reader stub (stubs.ReaderStub) with the sample data, sign-in through the app's
 * own login screen, and waiting for the app's background work.
 */
public class TestSupport {

    /**
     * Controllers of activities created here and not yet destroyed; fresh takes each one down so
     * it leaves the event bus.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Base URL of the stub; starts it (sample data) if none answers, and points every outside base URL at it. */
    public static String base() {
        // A stub that answers at the stored address is reused. Otherwise a new one starts on that
        // address's port, or with port 0 when no address was set.
        String base = System.getProperty("reader.api.base");
        try {
            if (base == null || http("GET", base + "/stub/state") == null) {
                // Port 0 lets the stub choose a free port. After stopStub the stored base keeps
                // its port, so the app, which already points there, reaches the restarted stub.
                int port = base == null ? 0 : new URL(base).getPort();
                base = ReaderStub.start(port, new File("stubs/data/sample.json")).base();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("reader.api.base", base);
        // Every outside site and service base property is pointed at the stub, with one path per
        // service.
        for (String site : new String[]{"favicon", "plus.favicon", "google.mobilizer"}) System.setProperty(site + ".base", base);
        for (String service : new String[]{"pocket", "readability", "instapaper"}) System.setProperty(service + ".api.base", base + "/" + service);
        // ApiUrls reads its base once per sandbox: had a test loaded it before this, the app would call the real host.
        if (!ApiUrls.BASE.equals(base)) throw new IllegalStateException("ApiUrls was loaded before TestSupport.base()");
        return base;
    }

    /** The stub's state as it answers GET /stub/state. */
    public static JsonObject state() {
        // If the stub gives no 2xx answer, http returns null and parsing fails, so state never
        // returns null.
        return JsonParser.parseString(http("GET", base() + "/stub/state")).getAsJsonObject();
    }

    /** Stops the stub; the next base() starts it again on the same port. */
    public static void stopStub() {
        // Posts stop, then polls every 20 ms until the state endpoint stops answering, so the port
        // is free for the next start.
        String base = base();
        http("POST", base + "/stub/stop");
        while (http("GET", base + "/stub/state") != null) idle(20);
    }

    /** GET or POST without a body; the body of a 2xx answer, else null. */
    public static String http(String method, String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            // Any status of 300 or more, or any exception such as a refused connection, gives
            // null.
            if (c.getResponseCode() >= 300) return null;
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fresh stub state and fresh process-wide state (what a new app process has); the activities of earlier tests are
     * closed so they leave the event bus.
     */
    public static void fresh() throws Exception {
        // The stub is reset first so its data is back to the sample before any activity syncs.
        http("POST", base() + "/stub/reset");
        for (ActivityController<?> c : opened) {
            try {
                // A controller whose activity has already finished may throw here, and that is
                // ignored.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        opened.clear();
        // Clears the static instance field of each DAO class by reflection, so none carries over
        // from an earlier test; a class without that field makes this throw.
        for (String dao : new String[]{"ArticleDao", "TagDao", "CategoryDao", "SubscriptionDao"}) {
            Field instance = Class.forName("com.dalnonix.feedlyreader.app.database." + dao).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Static flags are set back to their values in a new process, with keepRunning starting as
        // true.
        App.startupSyncDone = false;
        SyncingService.syncing = false;
        SyncingService.manualSync = false;
        SyncingService.keepRunning = true;
        DownloadService.downloading = false;
    }

    /**
     * Starts the app as the launcher does, signs in and waits until the first sync has finished. The WebView's part
     * is played here: load the auth page over HTTP and hand the redirect to the app's WebViewClient.
     */
    public static MainActivity login() throws Exception {
        fresh();
        App app = (App) RuntimeEnvironment.getApplication();
        // The launch intent is opened as the system would, and the app's start of AccountActivity
        // is then waited for.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        AccountActivity account = (AccountActivity) open(nextStarted(AccountActivity.class));
        WebView web = (WebView) account.findViewById(R.id.login);
        // Requests the page the WebView was last told to load, without following redirects, so the
        // Location header holds the redirect target.
        HttpURLConnection auth = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        auth.setInstanceFollowRedirects(false);
        // The app's WebViewClient receives that redirect as a page start, as it would in a real
        // WebView, and the app then starts MainActivity.
        shadowOf(web).getWebViewClient().onPageStarted(web, auth.getHeaderField("Location"), null);
        MainActivity main = (MainActivity) open(nextStarted(MainActivity.class));
        // Waits until the first sync has finished.
        settle();
        return main;
    }

    /** Creates and resumes the activity an intent names, as the system would (one that finishes in onCreate ends). */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // create runs alone first, so an activity that finishes in onCreate is destroyed and not
        // tracked.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
        if (c.get().isFinishing()) {
            c.destroy();
        } else {
            // Otherwise the activity is brought to resumed and visible, then tracked for fresh.
            c.start().postCreate(null).resume().visible();
            opened.add(c);
        }
        settle();
        return c.get();
    }

    /** The user leaves an activity opened here and comes back to it. */
    public static void comeBack(Activity activity) {
        // Only a tracked activity is cycled; any other one is left as it is.
        for (ActivityController<?> c : opened) if (c.get() == activity) c.pause().stop().restart().start().resume();
        settle();
    }

    /** The system ends the app while the activity is in the background, and restores the activity from its saved state. */
    public static Activity restore(Activity activity) {
        for (ActivityController<?> c : opened) {
            if (c.get() != activity) continue;
            Bundle saved = new Bundle();
            // State is saved between pause and stop, the old instance is destroyed, and a new one
            // is built from the same class and intent with that bundle.
            c.pause().saveInstanceState(saved).stop().destroy();
            // Removing inside the loop works only because the method returns before the next
            // iteration.
            opened.remove(c);
            ActivityController<? extends Activity> again = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(saved);
            opened.add(again);
            settle();
            return again.get();
        }
        throw new IllegalArgumentException("not opened here");
    }

    /** Waits for the app to start an activity of the given class and returns its intent (others are dropped). */
    public static Intent nextStarted(Class<? extends Activity> cls) {
        // Polls up to 400 times. An intent for another class is dropped and the next one read at
        // once, while an empty queue waits 25 ms, so the waiting tops out near 400 * 25 = 10,000
        // ms.
        for (int i = 0; i < 400; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(cls.getName())) return intent;
            if (intent == null) idle(25);
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    /** Opens the navigation drawer, taps the row at this flat position and lets the drawer close (its slide is not animated here). */
    public static void browse(MainActivity main, int row) {
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // false skips the slide, so the drawer opens and closes at once.
        layout.openDrawer(GravityCompat.START, false);
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.drawer_list);
        // row is a flat position that counts group rows and expanded child rows together.
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        layout.closeDrawer(GravityCompat.START, false);
        settle();
    }

    /**
     * Runs what the app has set going until all is quiet: the main looper, started services (an IntentService's work
     * on a worker thread, as on a phone), HTTP requests, AsyncTasks and loaders.
     */
    public static void settle() {
        // Ends after four quiet rounds in a row, or after 800 rounds. Each round runs one started
        // service if any, idles 15 ms, then checks the looper, the HTTP client's pool and both
        // AsyncTask pools. Running a service sets quiet back to 0, so at least four more rounds
        // follow it.
        int quiet = 0;
        for (int i = 0; i < 800 && quiet < 4; i++) {
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                runService(service);
                quiet = 0;
            }
            idle(15);
            // Only running tasks count as busy, not queued ones; four quiet rounds in a row give
            // queued work time to begin.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || busy(ApiClient.client.getThreadPool())
                    || busy(AsyncTask.THREAD_POOL_EXECUTOR) || busy(modernAsyncTaskExecutor());
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Runs the main looper, lets other threads go on for a while and moves the main looper's clock as far. */
    public static void idle(long millis) {
        // Runs due main-looper tasks, sleeps in real time so other threads can progress, then
        // moves the looper clock by the same amount so delayed main tasks fall due in step.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void runService(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // Only IntentService subclasses are run; other started services are never created.
            if (!IntentService.class.isAssignableFrom(cls)) return;
            @SuppressWarnings({"unchecked", "rawtypes"})
            org.robolectric.android.controller.IntentServiceController<?> c =
                    Robolectric.buildIntentService((Class) cls, intent).create();
            handle((IntentService) c.get(), intent);
            c.destroy();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** One intent handled by the given service on a worker thread, as IntentService does, while the main looper runs. */
    public static void handle(IntentService service, Intent intent) throws Exception {
        // getDeclaredMethod looks only at the service's own class, so onHandleIntent must be
        // declared there and not only inherited.
        Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(service, intent);
            } catch (Exception e) {
                // The exception is thrown on the worker thread, so it ends that thread rather than
                // the caller.
                throw new RuntimeException(e);
            }
        });
        // The main looper keeps running in 10 ms steps while the worker is alive, so the service's
        // posts to the main thread are handled.
        worker.start();
        while (worker.isAlive()) idle(10);
    }

    private static boolean busy(Executor executor) {
        // A null executor, or one that is not a ThreadPoolExecutor, counts as idle.
        return executor instanceof ThreadPoolExecutor && ((ThreadPoolExecutor) executor).getActiveCount() > 0;
    }

    private static Executor modernAsyncTaskExecutor() {
        try {
            // The support library's loader executor is read by reflection; if the class or field
            // is absent, null is returned and busy treats it as idle.
            Field f = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            f.setAccessible(true);
            return (Executor) f.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** The dialog shown last. */
    public static Dialog dialog() {
        // The dialog Robolectric recorded as shown last, or null before any dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the confirm button of a ThemedDialog (side by side or stacked). */
    public static void confirm(Dialog dialog) {
        View button = dialog.findViewById(R.id.dialog_custom_confirm);
        // The side-by-side button's parent is hidden when the stacked layout is in use, so the
        // stacked button is pressed instead.
        if (((View) button.getParent()).getVisibility() != View.VISIBLE) {
            button = dialog.findViewById(R.id.dialog_custom_confirm_stacked);
        }
        button.performClick();
        settle();
    }

    /** Taps row n of the list in the dialog shown last (ListDialog or a dialog with a ListView @id/list). */
    public static void pick(int n) {
        Dialog d = dialog();
        // A ListDialog gives its own list; any other dialog must hold a ListView with id list.
        ListView list = d instanceof ListDialog ? ((ListDialog) d).getListView() : (ListView) d.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
        settle();
    }
}
