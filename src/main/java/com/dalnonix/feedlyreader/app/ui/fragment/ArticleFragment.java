/*
 * Shows one article of App's shared list in a side drawer that opens over the stream. The host
 * calls setupDrawer once; openDrawer and closeDrawer then lock the drawer open or closed and swap
 * the list toolbar and the system UI. showArticle and onArticleListChanged keep position equal to
 * AppSettings' current position. Each article is loaded from its offline copy, the feed content, a
 * mobilizer or the web page, and showing an unread article marks it read. Paging past the loaded
 * list asks ArticleUtils for another page and moves on when StateEvent arrives.
 */
package com.dalnonix.feedlyreader.app.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.api.InstapaperApi;
import com.dalnonix.feedlyreader.app.api.PocketApi;
import com.dalnonix.feedlyreader.app.api.ReadabilityApi;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.dialog.AndroidUtils;
import com.dalnonix.feedlyreader.app.dialog.ApiClient;
import com.dalnonix.feedlyreader.app.dialog.AppSettings;
import com.dalnonix.feedlyreader.app.dialog.ArticleDownloadUtils;
import com.dalnonix.feedlyreader.app.dialog.ArticleHtmlRenderer;
import com.dalnonix.feedlyreader.app.dialog.ArticleUtils;
import com.dalnonix.feedlyreader.app.dialog.DialogUtils;
import com.dalnonix.feedlyreader.app.dialog.GsonUtils;
import com.dalnonix.feedlyreader.app.dialog.IoUtils;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.dialog.NetworkUtils;
import com.dalnonix.feedlyreader.app.dialog.ReadServicePrefs;
import com.dalnonix.feedlyreader.app.dialog.ShareUtils;
import com.dalnonix.feedlyreader.app.dialog.SystemUiHelper;
import com.dalnonix.feedlyreader.app.event.ArticleEvent;
import com.dalnonix.feedlyreader.app.event.ArticleListEvent;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.DualFlagEvent;
import com.dalnonix.feedlyreader.app.event.StarChangedEvent;
import com.dalnonix.feedlyreader.app.event.StateEvent;
import com.dalnonix.feedlyreader.app.model.Readability;
import com.dalnonix.feedlyreader.app.ui.ToolbarHost;
import com.dalnonix.feedlyreader.app.ui.dialog.ListDialog;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 文章阅读的fragment: a drawer over the stream list showing the article at AppSettings' current
 * position in App's shared list.
 */
public class ArticleFragment extends BaseFragment {

    private static final String TAG = "ArticleFragment";

    private DrawerLayout drawerLayout;
    private View drawerView;
    private Toolbar toolbar;
    private WebView webView;
    private GestureDetector gestureDetector;
    private SystemUiHelper systemUiHelper;

    private App app;
    /**
     * The article on screen; the async mobilizer reply compares against it to drop results for an
     * article the user has already left.
     */
    private Article article;
    /**
     * Index of article in app.getArticles(), mirrored into AppSettings' current position.
     */
    private int position;
    /**
     * Position when the drawer opened, compared in closeDrawer to decide whether the list scrolls
     * back.
     */
    private int openedPosition;
    /**
     * True while a next page is loading, so repeated next presses start only one load;
     * onStreamLoaded clears it.
     */
    private boolean loadingMore;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_article;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        app = (App) getActivity().getApplication();

        toolbar = (Toolbar) view.findViewById(R.id.article_tool_bar);
        toolbar.inflateMenu(R.menu.article);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_article_previous:
                        // An index below 0 is ignored by showArticle, so previous on the first
                        // article does nothing.
                        showArticle(position - 1);
                        break;
                    case R.id.action_article_next:
                        showNextArticle();
                        break;
                    case R.id.action_article_star:
                        toggleStar();
                        break;
                    case R.id.action_article_keep_unread:
                        // Toggles the current flag; setUnread refreshes the list and the menu
                        // checkmarks.
                        setUnread(!article.unread);
                        break;
                    case R.id.action_article_send:
                        chooseReadService();
                        break;
                }
                // Every item counts as handled, including ids not listed above.
                return true;
            }
        });

        webView = (WebView) view.findViewById(R.id.article_web_view);
        WebSettings settings = webView.getSettings();
        // Offline copies are read from the external cache through file:// urls
        settings.setAllowFileAccess(true);
        // 0 never loads images, 1 always, 2 only on Wi-Fi
        int downloadImage = AppSettings.getArticleDownloadImage(getActivity());
        // Because && binds before ||, this reads as setting 0, or setting 2 without Wi-Fi; for
        // example 2 on mobile data blocks images and 1 never does. It is checked only when the
        // view is created.
        settings.setBlockNetworkImage(downloadImage == 0
                || downloadImage == 2 && !NetworkUtils.isWifiConnected(getActivity()));
        if (!AppSettings.isHardwareAcceleration(getActivity())) {
            // Switching to a software layer only when the setting turns hardware acceleration off.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                performDoubleClickAction();
                return true;
            }
        });
        // onTouch returns false so the WebView still scrolls and follows links; the detector only
        // watches the events for double taps.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * The host calls this once; the drawer stays locked closed until an article is opened.
     */
    public void setupDrawer(int fragmentId, DrawerLayout drawerLayout) {
        // The drawer view is looked up in the activity, since it belongs to the host's layout.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerView);
        // DrawerLayout would take the back key itself when focused and not close a locked drawer
        this.drawerLayout.setFocusable(false);
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Opens the article at the current position; nothing opens when the list has no article there.
     */
    public void openDrawer() {
        // showArticle returns false for an index outside the list, such as a stale position after
        // the list shrank, and the drawer then stays closed.
        if (!showArticle(AppSettings.getCurrentPosition(getActivity()))) {
            return;
        }
        openedPosition = position;
        // Without the slide the drawer is open at once, so back and the volume keys reach it at once
        drawerLayout.openDrawer(drawerView, false);
        // Locked open so a swipe cannot close it; only closeDrawer does.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawerView);
        // The list's toolbar is shown again by StreamFragment when the article closes
        Toolbar listToolbar = ((ToolbarHost) getActivity()).getToolbar();
        if (listToolbar != null) {
            listToolbar.setVisibility(View.GONE);
        }
        if (AppSettings.isArticleHideSystemUi(getActivity())) {
            // create may return null, in which case the system UI stays visible.
            systemUiHelper = SystemUiHelper.create(getActivity(), getActivity().getWindow().getDecorView(), null);
            if (systemUiHelper != null) {
                systemUiHelper.enterImmersiveMode();
            }
        }
        // Posted with true here and with false in closeDrawer, so subscribers can track whether an
        // article is shown.
        BusProvider.getBus().post(new DualFlagEvent(true));
    }

    public void closeDrawer() {
        // Closed without animation, like the open in openDrawer.
        drawerLayout.closeDrawer(drawerView, false);
        // Locked closed again so the drawer can only be opened through openDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerView);
        if (systemUiHelper != null) {
            // Leaves immersive mode only if openDrawer entered it; the helper is dropped so the
            // next open checks the setting again.
            systemUiHelper.exitImmersiveMode();
            systemUiHelper = null;
        }
        DualFlagEvent event = new DualFlagEvent(false);
        // The list scrolls back only when another article was paged to
        event.scrollToCurrent = position != openedPosition;
        BusProvider.getBus().post(event);
    }

    /**
     * Volume keys (article_volume_key): 1 scrolls the page, 2 goes to the previous / next article.
     * The matching ACTION_UP is swallowed too.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Other keys return false and are left to the caller.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }
        // Only ACTION_DOWN acts; holding a key repeats ACTION_DOWN, so a held key keeps paging.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean down = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
            // Any setting value other than 2 scrolls, not only 1.
            if (AppSettings.getArticleVolumeKey(getActivity()) == 2) {
                if (down) {
                    showNextArticle();
                } else {
                    showArticle(position - 1);
                }
            } else if (down) {
                // false moves by one page instead of jumping to the bottom.
                webView.pageDown(false);
            } else {
                webView.pageUp(false);
            }
        }
        return true;
    }

    private boolean showArticle(int index) {
        List<Article> articles = app.getArticles();
        // An index outside the list leaves position, article and the web view unchanged.
        if (articles == null || index < 0 || index >= articles.size()) {
            return false;
        }
        position = index;
        // Stored so the stream list and a later openDrawer start from this article.
        AppSettings.setCurrentPosition(getActivity(), index);
        article = articles.get(index);
        loadArticle();
        // setUnread already refreshes the menu, so updateMenu is needed only when the article was
        // read already.
        if (article.unread) {
            setUnread(false);
        } else {
            updateMenu();
        }
        return true;
    }

    /**
     * At the end of the loaded list the next page is loaded while the stream holds more articles
     * (as StreamFragment pages); StateEvent tells when it is in.
     */
    private void showNextArticle() {
        // Example: 20 loaded, position 19, articles count 50, so showArticle(20) fails and a load
        // starts. When the count equals the list size, or a load is pending, nothing happens.
        if (!showArticle(position + 1) && !loadingMore
                && app.getArticles().size() < AppSettings.getArticlesCount(getActivity())) {
            loadingMore = true;
            ArticleUtils.reloadArticles(getActivity(), false, true);
        }
    }

    /**
     * A cached article shows its stored copy: page.html holds the feed content with local image
     * paths (cached 1) or the whole web page with relative resources (cached 2). Otherwise the
     * load mode of the feed (load_content, 0 = default) or of the settings decides: 0 feed content,
     * 1 mobilizer, 2 web page.
     */
    private void loadArticle() {
        // The offline copy is used only when auto-loading the cache is on; otherwise the online
        // modes below decide.
        if (article.cached != 0 && AppSettings.isAutoLoadCache(getActivity())) {
            String path = ArticleDownloadUtils.getArticlePagePath(article.id);
            // If the file is gone, the code falls through to the online modes even though cached
            // is set.
            if (path != null && new File(path).exists()) {
                if (article.cached == 2) {
                    // The whole page is loaded as a file so its relative resources resolve against
                    // its own directory.
                    webView.loadUrl("file://" + path);
                    return;
                }
                try {
                    FileInputStream in = new FileInputStream(path);
                    try {
                        // The base url is the article's directory with a trailing separator, so
                        // the local image paths in the html resolve under it.
                        showHtml(IoUtils.readToString(in, "UTF-8"),
                                "file://" + ArticleDownloadUtils.getArticleDirPath(article.id) + File.separator);
                    } finally {
                        IoUtils.closeQuietly(in);
                    }
                    return;
                } catch (IOException e) {
                    // A read failure is logged, and the online path below is used instead.
                    LogUtils.logErrorWithException(TAG, e.getMessage(), e);
                }
            }
        }
        int mode = AppSettings.getLoadArticleContent(getActivity());
        if (article.subscription != null && article.subscription.load_content > 0) {
            // load_content stores the mode plus 1 so that 0 can mean use the default; for example
            // load_content 3 gives mode 2, the web page.
            mode = article.subscription.load_content - 1;
        }
        if (mode == 2) {
            webView.loadUrl(article.url);
        } else {
            // The feed content is shown first; in mode 1 the mobilizer result replaces it once it
            // arrives.
            showHtml(null, article.url);
            if (mode == 1) {
                mobilize(article);
            }
        }
    }

    private void showHtml(String originalHtml, String baseUrl) {
        // originalHtml is null for feed content, or holds the cached or mobilized html;
        // ArticleHtmlRenderer builds the page from the article and that html, and baseUrl resolves
        // its relative links and images.
        webView.loadDataWithBaseURL(baseUrl,
                ArticleHtmlRenderer.renderArticle(getActivity(), article, originalHtml),
                "text/html", "utf-8", null);
    }

    /**
     * Uses the default mobilizer (0 Google, 1 Readability, 2 Instapaper); the first one chosen
     * becomes the default, which Service settings can clear.
     */
    private void mobilize(final Article current) {
        int mobilizer = ReadServicePrefs.getDefaultMobilizer(getActivity());
        // -1 means no default has been chosen yet.
        if (mobilizer == -1) {
            String[] names = new String[3];
            for (int i = 0; i < names.length; i++) {
                names[i] = ReadServicePrefs.getMobilizerName(getActivity(), i);
            }
            ListDialog dialog = DialogUtils.createListDialog(getActivity(),
                    getString(R.string.article_choose_mobilizer), names).build();
            dialog.setItemClickListener(new ListDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int selectedIndex, String[] options, String selection) {
                    ReadServicePrefs.setDefaultMobilizer(getActivity(), selectedIndex);
                    // After the choice is saved, the method runs again and now takes the default
                    // path.
                    mobilize(current);
                }
            });
            dialog.show();
            return;
        }
        // While the dialog was open the user may have paged to another article; the result would
        // then be for an article no longer shown, so nothing loads.
        if (current != article) {
            return;
        }
        try {
            String url = URLEncoder.encode(current.url, "utf-8");
            switch (mobilizer) {
                case 0:
                    // The host comes from the google.mobilizer.base property on each call, like
                    // the other service bases.
                    webView.loadUrl(System.getProperty("google.mobilizer.base", "http://www.google.com")
                            + "/gwt/x?u=" + url);
                    break;
                case 1:
                    final ProgressDialog progress = DialogUtils.createProgressDialog(getActivity(), R.string.loading);
                    progress.show();
                    // A null return is treated as no request having started, so the progress
                    // dialog is closed at once.
                    if (ApiClient.get(getActivity(), ReadabilityApi.base()
                            + "/api/content/v1/parser?url=" + url + "&token=" + getString(R.string.readability_parser_token),
                            null, null, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            progress.dismiss();
                            Readability readability = GsonUtils.fromJson(responseString, Readability.class);
                            // The parsed content is shown only if the same article is still on
                            // screen; the progress dialog is dismissed either way.
                            if (current == article && readability != null) {
                                // The article url is the base, so relative links in the parsed
                                // content resolve against the original site.
                                showHtml(readability.content, current.url);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // On failure the feed content shown earlier stays.
                            progress.dismiss();
                        }
                    }) == null) {
                        progress.dismiss();
                    }
                    break;
                case 2:
                    webView.loadUrl(InstapaperApi.base()
                            + "/text?u=" + url);
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            LogUtils.logErrorWithException(TAG, e.getMessage(), e);
        }
    }

    private void toggleStar() {
        // The article's current local flag decides whether to add or remove the star.
        if (article.star) {
            ArticleUtils.removeStar(getActivity(), article, true, false);
        } else {
            ArticleUtils.addStar(getActivity(), article, true, false);
        }
    }

    private void setUnread(boolean unread) {
        // Wrapped in a one-element list because the helper takes a list.
        List<Article> list = new ArrayList<>();
        list.add(article);
        ArticleUtils.setArticlesUnreadAndRefresh(getActivity(), list, unread, true, false);
        // Refreshes the checkmarks from the article's flags right after the helper call.
        updateMenu();
    }

    /**
     * article_double_click: 0 nothing, 1 star / unstar, 2 share, 3 open in the browser.
     */
    private void performDoubleClickAction() {
        // A double tap can arrive before any article was opened.
        if (article == null) {
            return;
        }
        // Any other value, including 0, does nothing.
        switch (AppSettings.getDoubleClickAction(getActivity())) {
            case 1:
                toggleStar();
                break;
            case 2:
                ShareUtils.share(getActivity(), article);
                break;
            case 3:
                AndroidUtils.openUrl(getActivity(), article.url);
                break;
        }
    }

    /**
     * Sends to the default read service (0 Pocket, 1 Readability, 2 Instapaper); the first one
     * chosen becomes the default, which Service settings can clear.
     */
    private void chooseReadService() {
        int service = ReadServicePrefs.getDefaultReadService(getActivity());
        // -1 means no default service has been chosen yet.
        if (service != -1) {
            sendArticle(service);
            return;
        }
        String[] names = new String[3];
        for (int i = 0; i < names.length; i++) {
            names[i] = ReadServicePrefs.getReadServiceName(getActivity(), i);
        }
        ListDialog dialog = DialogUtils.createListDialog(getActivity(), getString(R.string.article_send), names).build();
        dialog.setItemClickListener(new ListDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int selectedIndex, String[] options, String selection) {
                // The choice is saved before sending, so the next send skips the dialog.
                ReadServicePrefs.setDefaultReadService(getActivity(), selectedIndex);
                sendArticle(selectedIndex);
            }
        });
        dialog.show();
    }

    private void sendArticle(int service) {
        try {
            // A value outside 0 to 2 sends nothing; an encoding failure is only logged.
            switch (service) {
                case 0:
                    PocketApi.sendToPocket(getActivity(), article);
                    break;
                case 1:
                    ReadabilityApi.sendToReadability(getActivity(), article);
                    break;
                case 2:
                    InstapaperApi.sendToInstapaper(getActivity(), article);
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            LogUtils.logErrorWithException(TAG, e.getMessage(), e);
        }
    }

    private void updateMenu() {
        // Guards against calls before onViewCreated set the toolbar, or before any article was
        // shown.
        if (article != null && toolbar != null) {
            toolbar.getMenu().findItem(R.id.action_article_star).setChecked(article.star);
            toolbar.getMenu().findItem(R.id.action_article_keep_unread).setChecked(article.unread);
        }
    }

    /**
     * The shared list was changed or reloaded: follow the shown article to its new position.
     */
    @Subscribe
    public void onArticleListChanged(ArticleListEvent event) {
        if (article != null) {
            // indexOf compares with equals and gives -1 when the article left the list; position
            // is kept in that case.
            int index = app.getArticles().indexOf(article);
            if (index >= 0 && index != position) {
                position = index;
                AppSettings.setCurrentPosition(getActivity(), index);
            }
        }
        // Runs even when the position did not move, since the article's flags may have changed.
        updateMenu();
    }

    @Subscribe
    public void onStarChanged(StarChangedEvent event) {
        updateMenu();
    }

    @Subscribe
    public void onArticleChanged(ArticleEvent event) {
        updateMenu();
    }

    /**
     * A list page finished loading; a pending "next" moves on if the page brought more articles.
     */
    @Subscribe
    public void onStreamLoaded(StateEvent event) {
        // A StateEvent that arrives with no pending load is ignored.
        if (loadingMore) {
            loadingMore = false;
            // If the drawer was closed in the meantime, the load still completes but no article is
            // opened.
            if (isDrawerOpen()) {
                // If the page brought no new articles, showArticle fails and nothing changes;
                // loadingMore is already cleared, so another next press can try again.
                showArticle(position + 1);
            }
        }
    }
}
