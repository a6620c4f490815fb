/*
 * Shows the current feed's articles in a swipeable staggered grid with pull-to-refresh, search and
 * an options menu. The article list is shared: onViewCreated takes it from App, and App and the
 * adapter hold the same instance, so loads change it in place and then call refreshList.
 * loadArticles asks ArticleUtils for a load, guarded by the loading flag. The results come back as
 * an ArticlesEvent whose handler appends them, advances the page index and sets hasMore and the
 * footer state. Syncing runs in SyncingService, started by syncNow, and its BooleanEvent ends the
 * spinner and reloads. Swipe and context-menu gestures pass integer action codes to switch-based
 * handlers.
 */
package com.dalnonix.feedlyreader.app.ui.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.api.InstapaperApi;
import com.dalnonix.feedlyreader.app.api.PocketApi;
import com.dalnonix.feedlyreader.app.api.ReadabilityApi;
import com.dalnonix.feedlyreader.app.dialog.ArticleDownloadUtils;
import com.dalnonix.feedlyreader.app.dialog.ArticleUtils;
import com.dalnonix.feedlyreader.app.dialog.AndroidUtils;
import com.dalnonix.feedlyreader.app.dialog.AppSettings;
import com.dalnonix.feedlyreader.app.dialog.CacheUtils;
import com.dalnonix.feedlyreader.app.dialog.DialogUtils;
import com.dalnonix.feedlyreader.app.dialog.DisplayUtils;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.dialog.NetworkUtils;
import com.dalnonix.feedlyreader.app.dialog.ShareUtils;
import com.dalnonix.feedlyreader.app.dialog.SyncUtils;
import com.dalnonix.feedlyreader.app.dialog.ThemeUtils;
import com.dalnonix.feedlyreader.app.event.ArticleEvent;
import com.dalnonix.feedlyreader.app.event.ArticlePositionEvent;
import com.dalnonix.feedlyreader.app.event.ArticlesEvent;
import com.dalnonix.feedlyreader.app.event.BooleanEvent;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.DualFlagEvent;
import com.dalnonix.feedlyreader.app.event.MarkReadFinishedEvent;
import com.dalnonix.feedlyreader.app.event.SearchViewCloseEvent;
import com.dalnonix.feedlyreader.app.event.StateEvent;
import com.dalnonix.feedlyreader.app.event.StreamShownEvent;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.service.DownloadService;
import com.dalnonix.feedlyreader.app.service.SyncingService;
import com.dalnonix.feedlyreader.app.ui.FeedActivity;
import com.dalnonix.feedlyreader.app.ui.MainActivity;
import com.dalnonix.feedlyreader.app.ui.ToolbarHost;
import com.dalnonix.feedlyreader.app.ui.adapter.StreamAdapter;
import com.dalnonix.feedlyreader.app.ui.swipelistview.SwipeCallback;
import com.dalnonix.feedlyreader.app.ui.swipelistview.SwipeController;
import com.dalnonix.feedlyreader.app.ui.swipelistview.SwipeRecyclerView;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 流布局的文章列表的fragment
 */
public class StreamFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {
    /**
     * Cleared at the end of the first onResume. Until then onResume skips its redraw and all-read
     * hint, since onViewCreated has just started a load or a sync.
     */
    private boolean firstResume = true; //第一次执行onResume标志
    private ProgressBar progressBar;  //进度条
    private TextView hintView; // 显示提示文本

    private StaggeredGridLayoutManager layoutManager;
    private SwipeRecyclerView recyclerView;
    private StreamAdapter adapter;
    private List<Article> articles;
    private SwipeController swipeController;

    private SwipeRefreshLayout refreshLayout;
    private MenuItem markAllReadItem;
    private MenuItem showUnreadItem;
    private MenuItem markReadOnScrollItem;
    private MenuItem oldestItem;
    private MenuItem refreshItem;
    /**
     * Lets the dragging branch capture firstVisiblePosition only once per gesture, when the
     * gesture starts from rest. It turns true again at the next idle state.
     */
    private boolean scrollIdle = true;//列表是否滑动停止
    /**
     * Cleared by scrollToCurrentArticle so that the idle state ending that programmatic scroll
     * marks nothing. The idle branch sets it back to true afterwards.
     */
    private boolean canMarkOnIdle = true;
    /**
     * Range used by mark-on-scroll. The first position is captured when a drag starts, or reset to
     * 0 by scrollToTop. The last is computed when scrolling stops.
     */
    private int firstVisiblePosition, lastVisiblePosition; //列表第1个和最后1个显示的item position
    /**
     * loading lets only one ArticleUtils load run at a time and is cleared by
     * onArticlesLoadFinished and onStop. syncing is written only by setSyncing.
     */
    private boolean loading,syncing;  //是否正在加载列表内容，是否正在同步

    private App app;
    private SearchView searchView;
    private Toolbar toolbar; //顶部标题
    /**
     * True while fewer articles are loaded than the configured article count. It gates onLoadMore
     * and decides how far mark-on-scroll reaches at the end of the list.
     */
    private boolean hasMore;

    public static StreamFragment newInstance() {
        return new StreamFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置Fragment想要使用自己的option菜单
        setHasOptionsMenu(true);
        // The instance and its fields outlive activity recreation, while the views are rebuilt in
        // onViewCreated each time.
        setRetainInstance(true);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_stream;
    }


    /**
     * Builds the views and wires the gestures and the adapter. It then picks the first data action
     * from the launch intent: a first-run sync or a local load, with an optional startup sync on
     * top.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        app = ((App) getActivity().getApplication());

        // Reusing and clearing App's list keeps a single shared instance, so anything reading it
        // through App sees the same contents as the adapter. A new list is created and stored only
        // when App has none.
        articles = app.getArticles();
        if (articles != null) {
            articles.clear();
        } else {
            articles = Lists.newArrayList();
            app.setArticles(articles);
        }

        // Drops any search filter left from an earlier view so that the first load is unfiltered.
        app.setSearchQuery(null);

        toolbar = ((ToolbarHost) getActivity()).getToolbar();
        if (toolbar != null) {
            if (app.getCurrentItem() != null) {
                toolbar.setTitle(app.getCurrentItem().getTitle());
            }
            // Tapping the toolbar scrolls the list to the top. onArticleViewToggle sets the same
            // listener again.
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scrollToTop();
                }
            });
        }

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                R.color.holo_blue_light,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_red_light);
        hintView = (TextView) view.findViewById(R.id.hint);

        // The column count depends on the screen. onConfigurationChanged updates the span count
        // when it changes.
        layoutManager = new StaggeredGridLayoutManager(DisplayUtils.getColumnCount(getActivity()),
                StaggeredGridLayoutManager.VERTICAL); //瀑布流布局
        recyclerView = (SwipeRecyclerView) view.findViewById(R.id.stream_recycler_view);
        recyclerView.setLayoutManager(layoutManager);

        /**
         * 完成列表点击事件的监听
         */
        swipeController = new SwipeController(recyclerView, layoutManager,
                new SwipeCallback() {
                    @Override
                    public void onSwipe(int position, boolean leftToRight) {
                        // Every gesture callback indexes into the shared articles list, so each
                        // first checks that the position lies inside it. Positions outside it,
                        // such as the footer index or -1, are ignored.
                        if (articles.size() > 0 && position >= 0 && position < articles.size()) {
                            Article article = articles.get(position);
                            if (leftToRight) {
                                // The swipe direction chooses which configured action code runs.
                                // The codes are decoded in performStreamAction.
                                performStreamAction(
                                        AppSettings.getSwipeLeftToRight(getActivity()),
                                        article, position);

                            } else {
                                performStreamAction(
                                        AppSettings.getSwipeRightToLeft(getActivity()),
                                        article, position);
                            }
                        }
                    }

                    @Override
                    public void onSwipeEnd(int position) {
                        // Pull-to-refresh is turned off while a row is being swiped so the
                        // horizontal gesture cannot also start a refresh. It is turned back on
                        // here.
                        refreshLayout.setEnabled(true);
                    }

                    @Override
                    public void onSwipeStart(int position) {
                        if (articles.size() > 0 && position >= 0 && position < articles.size()) {
                            refreshLayout.setEnabled(false);
                        }
                    }

                    @Override
                    public void onLoadMore() {
                        //需要加载更多文章列表
                        if (hasMore) {
                            // Passes reset false, so the list is not scrolled to the top.
                            // loadArticles drops the call if a load is already running.
                            refreshArticles(false);
                        }
                    }

                    @Override
                    public void onScrollStateChanged(int state) {
                        //Mark viewed articles as read on scroll
                        switch (state) {
                            // The view is not scrolling.
                            case RecyclerView.SCROLL_STATE_IDLE:
                                // Example with auto-mark on: a drag starts with item 3 first on
                                // screen and stops with item 10 first, while hasMore is true. The
                                // range becomes 3 to 9, and each unread article in it is marked
                                // read.
                                scrollIdle = true;
                                if (scrollIdle && canMarkOnIdle && articles != null && !articles.isEmpty()) {
                                    // When nothing more can be loaded and the footer index, equal
                                    // to articles.size(), is on screen, the range instead runs to
                                    // the footer so the last rows are marked too. The size check
                                    // below skips the footer itself.
                                    if (!hasMore && (findLastVisiblePosition() == articles.size())) {
                                        //没有更多文章且看完最后1页文章
                                        lastVisiblePosition = findLastVisiblePosition();
                                    } else {
                                        // Otherwise the range ends before the first visible item, so
                                        // only articles scrolled off the top are marked and rows
                                        // still on screen stay unread.
                                        lastVisiblePosition = layoutManager.findFirstVisibleItemPositions(null)[0] - 1;
                                    }
                                    // A scroll back up leaves the last position below the first,
                                    // so nothing is marked.
                                    if (lastVisiblePosition >= firstVisiblePosition) {
                                        if (AppSettings.isAutoMarkRead(getActivity())) {
                                            if (firstVisiblePosition >= 0 && lastVisiblePosition >= 0) {
                                                List<Article> list = Lists.newArrayList();
                                                //收集要设置已读的文章
                                                for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                                                    if (i < articles.size()) {
                                                        Article article = articles.get(i);
                                                        if (article.unread) {
                                                            list.add(article);
                                                        }
                                                    }
                                                }
                                                // Only unread articles are sent, and no call is made
                                                // when none are found.
                                                if (list.size() > 0) {
                                                    ArticleUtils.setArticlesUnread(getActivity(), list, false);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Re-armed after every idle state, so only the one idle state that
                                // follows scrollToCurrentArticle is skipped.
                                canMarkOnIdle = true;
                                break;
                            // The user is scrolling using touch and their finger is still on the screen
                            case RecyclerView.SCROLL_STATE_DRAGGING:
                                // Repeated dragging reports within one gesture keep the position
                                // taken at its start.
                                if (scrollIdle) {
                                    scrollIdle = false;
                                    // Index 0 is the first span's first visible item.
                                    firstVisiblePosition = layoutManager.findFirstVisibleItemPositions(null)[0];
                                }
                                break;
                            // The screen is currently animating to a final position
                            case RecyclerView.SCROLL_STATE_SETTLING:
                                break;
                        }

                        // Shows how far down the list the user is. With 50 configured articles and
                        // item 19 the last fully visible, the bar reads 19 of 50. It drops to 0
                        // whenever item 0 is fully visible.
                        progressBar.setProgress(findLastCompletelyVisiblePosition());
                        progressBar.setMax(AppSettings.getArticlesCount(getActivity()));
                        //第一个全完显示的item position等于0
                        if (layoutManager.findFirstCompletelyVisibleItemPositions(null)[0] == 0) {
                            progressBar.setProgress(0);
                        }
                    }

                    @Override
                    public void onItemClick(int position) {
                        //Save current position
                        if (articles.size() > 0 && position >= 0 && position < articles.size()) {
                            // Saved so that scrollToCurrentArticle can bring the list back to this
                            // row when the stream is shown again.
                            AppSettings.setCurrentPosition(getActivity(), position);
                            //Open article
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).openArticle();
                            }

                        }
                    }

                    @Override
                    public void onItemLongClick(int position) {
                        //Show context menu
                        if (articles.size() > 0 && position >= 0 && position < articles.size()) {
                            // The position goes with the article so that range actions from the
                            // menu know where to end.
                            DialogUtils.showArticleContextMenu(
                                    getActivity(),
                                    articles.get(position),
                                    position);
                        }
                    }
                });
        //set scroll listener
        recyclerView.setOnScrollListener(swipeController.getScrollListener());

        // The adapter gets the same list object, so in-place changes appear after refreshList.
        adapter = new StreamAdapter(getActivity(), this, articles, layoutManager);
        recyclerView.setAdapter(adapter);
        // Called once directly because the observer below is registered only after setAdapter.
        swipeController.notifyDataSetChanged();
        // Keeps the swipe controller in step with every full data change, such as those made by
        // refreshList.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                swipeController.notifyDataSetChanged();
            }
        });


        recyclerView.setSwipeController(swipeController);
        // Launch extras decide the first action. Without an intent, the list is simply loaded.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // The extra is removed after it is read, so a later view built from the same intent
            // does not repeat the first-run sync.
            boolean isFirst = intent.getBooleanExtra("is_first", false);
            if (isFirst) {
                intent.removeExtra("is_first");
                //首次打开应用.同步服务列表文章
                resetRefreshOffset();
                // A first run syncs instead of loading locally, then schedules the periodic sync
                // and the cache cleanup.
                syncNow();

                SyncUtils.scheduleSync(getActivity()); //开启用户配置的同步周期时间
                CacheUtils.scheduleCleanup(getActivity());
            } else {
                loadArticles(true, false);
            }
            //配置了启动加载更新
            if (!App.startupSyncDone &&
                    !intent.getBooleanExtra("from_notification_start", false) &&
                    !intent.getBooleanExtra("is_reload", false) &&
                    NetworkUtils.isNetworkAvailable(getActivity())) { //网络可用

                intent.removeExtra("from_notification_start");
                intent.removeExtra("is_reload");
                // App.startupSyncDone is set after the first pass, so the startup sync runs at most
                // once while it stays true.
                App.startupSyncDone = true;

                int startSync = AppSettings.getStartAutoSync(getActivity());
                // && binds tighter than ||. Setting 1 always syncs, setting 2 syncs only on Wi-Fi,
                // and any other value never syncs.
                if (startSync == 1 || startSync == 2 && NetworkUtils.isWifiConnected(getActivity())) {
                    resetRefreshOffset();
                    syncNow();
                }
            }
        } else {
            //Load articles
            loadArticles(true, false);
        }

        // If a manual sync is already running when the view is built, the spinner and the syncing
        // state are restored.
        if (SyncingService.syncing && SyncingService.manualSync) {
            resetRefreshOffset();
            setSyncing(true);
        }
    }

    /**
     * Runs on every return to the foreground. It settles the sync state and notifications,
     * re-applies display settings that may have changed elsewhere, and reloads or redraws the
     * list.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A running sync that is not flagged manual is stopped while the list is in front.
        if (SyncingService.syncing && !SyncingService.manualSync) {
            SyncingService.stopSync(getActivity());
        }
        // The notification is cleared and the spinner hidden only when neither the service nor
        // this fragment reports a sync.
        if (!SyncingService.syncing && !syncing) {
            SyncUtils.cancelNotification(getActivity());
            setSyncing(false);
        }

        if (!DownloadService.downloading) {
            ArticleDownloadUtils.cancelDownloadNotification(getActivity());
        }

        // Settings are read again on each resume, so changes made on other screens apply without
        // rebuilding the adapter.
        if (adapter != null) {
            adapter.setTextSize(AppSettings.getTextSize(getActivity()));
            adapter.setShowExcerpt(AppSettings.isShowSummary(getActivity()));
            adapter.setNightMode(ThemeUtils.isDarkTheme(getActivity()));
            adapter.setImageMode(AppSettings.getEntryListThumbnail(getActivity()));
        }
        if (swipeController != null) {
            // Swiping can be switched off in settings, and the controller is told so on each
            // resume.
            swipeController.setSwipeEnabled(AppSettings.isSwipeToggle(getActivity()));
        }
        // App's data-changed flag triggers a single reload and is then cleared. A launch from a
        // notification skips that reload, and the extra is removed.
        if (app.isDataChanged()) {
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                if (!intent.getBooleanExtra("from_notification_start", false)) {
                    loadArticles(true, false);
                }
                intent.removeExtra("from_notification_start");
            } else {
                loadArticles(true, false);
            }
            app.setDataChanged(false);
        } else {
            // Without a data change the list is only redrawn, and not on the first resume. An
            // empty list gets footer state 0 and the all-read hint.
            if (adapter != null && !firstResume) {
                if (articles == null || articles.isEmpty()) {
                    adapter.setFooterState(0);
                    if (!firstResume) {
                        hintView.setText(R.string.all_read);
                    }
                }
                refreshList();
            }
        }

        // Clears any action view left on the mark-all-read item, as onMarkAllRead does when
        // marking finishes.
        if (markAllReadItem != null) {
            markAllReadItem.setActionView(null);
        }

        if ((articles == null || articles.isEmpty()) && progressBar != null) {
            progressBar.setProgress(0);
        }

        firstResume = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Collapses the search view only when its query is empty, so an active search stays open.
        if (searchView != null && TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setIconified(true);
        }
        // Reset so that a load begun before the stop does not block loadArticles afterwards.
        loading = false;
    }

    private void resetRefreshOffset() {
        // The spinner travels from the top edge to 22 dp down.
        refreshLayout.setProgressViewOffset(false, 0, DisplayUtils.dpToPx(getActivity(), 22.0F));
    }

    private void moveRefreshOffsetUp() {
        // Starts the spinner 40 dp above the top so it sits out of view. Used after a sync ends.
        refreshLayout.setProgressViewOffset(false,
                DisplayUtils.dpToPx(getActivity(), 40.0F) * -1,
                DisplayUtils.dpToPx(getActivity(), 22.0F));
    }

    /**
     * Builds the menu only when the drawer is closed. The cast means the host must be a
     * MainActivity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        //初始化各种action动作
        if (!((MainActivity) getActivity()).isDrawerOpen()) { //navigation左侧菜单不显示时
            if (!DisplayUtils.isLandscape(getActivity())) {
                // The two layouts may not hold the same items, so each lookup below is
                // null-checked.
                inflater.inflate(R.menu.stream, menu);
            } else {
                //横向界面
                inflater.inflate(R.menu.stream_landscape, menu);
            }

            markAllReadItem = menu.findItem(R.id.action_mark_all_read);
            showUnreadItem = menu.findItem(R.id.action_show_unread);
            markReadOnScrollItem = menu.findItem(R.id.action_mark_read_on_scroll);
            oldestItem = menu.findItem(R.id.action_oldest);
            refreshItem = menu.findItem(R.id.action_refresh);

            if (showUnreadItem != null) {
                // Checked means unread only, the inverse of the stored show-all flag.
                showUnreadItem.setChecked(!ArticleUtils.isShowAllArticles(getActivity()));
            }

            if (markReadOnScrollItem != null) {
                markReadOnScrollItem.setChecked(AppSettings.isAutoMarkRead(getActivity()));
            }

            if (oldestItem != null) {
                oldestItem.setChecked(AppSettings.isOldest(getActivity()));
            }

            MenuItem searchItem = menu.findItem(R.id.action_search);
            if (searchItem != null) {
                searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                if (searchView != null) {
                    searchView.setOnQueryTextListener(this);
                }
            }

            // show the current feed this fragment represents to the user
            updateTitle();
        }
    }

    /**
     * 处理动作菜单选项事件
     *
     * @param item: menu item
     * @return true/false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_mark_all_read:
                // Does nothing when the list is empty or there is no network.
                if (articles.size() > 0 && NetworkUtils.isNetworkAvailable(getActivity())) {
                    ArticleUtils.confirmMarkAllRead(getActivity(), markAllReadItem);
                }
                break;
            case R.id.action_refresh:
                syncNow();
                break;
            case R.id.action_subscribe:
                AndroidUtils.startActivityWithSlide(getActivity(), FeedActivity.newIntent(getActivity()));
                break;
            case R.id.action_show_unread:
                // Flips the check, stores its inverse as show-all and reloads from the top. For
                // example, unchecking the item saves show-all as true.
                app.setLastSyncTime(System.currentTimeMillis());
                progressBar.setProgress(0);
                showUnreadItem.setChecked(!showUnreadItem.isChecked());
                ArticleUtils.setShowAllArticles(getActivity(), !showUnreadItem.isChecked());
                refreshArticles(true);
                break;
            case R.id.action_mark_read_on_scroll:
                // Only stores the new flag. The idle branch of the scroll callback reads it on
                // each stop.
                markReadOnScrollItem.setChecked(!markReadOnScrollItem.isChecked());
                AppSettings.setAutoMarkRead(getActivity(), markReadOnScrollItem.isChecked());
                break;
            case R.id.action_oldest:
                // Flips the sort setting and reloads from the top.
                oldestItem.setChecked(!oldestItem.isChecked());
                AppSettings.setOldest(getActivity(), oldestItem.isChecked());
                refreshArticles(true);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * 显示顶部标题
     */
    private void updateTitle() {
        if (toolbar != null && app.getCurrentItem() != null) {
            toolbar.setTitle(app.getCurrentItem().getTitle());
        }
    }

    public MenuItem getMarkAllReadItem() {
        return markAllReadItem;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit is consumed with no action, since filtering already happens on each text change.
        return true;
    }

    //搜索框查询文章
    @Override
    public boolean onQueryTextChange(String query) {
        // Empty text is stored as null so that clearing the box removes the filter. Every change
        // reloads from the top.
        if (!TextUtils.isEmpty(query)) {
            app.setSearchQuery(query);
        } else {
            app.setSearchQuery(null);
        }
        refreshArticles(true); //搜索内容变动，重载当前列表
        return true;
    }

    /**
     * 标记一篇文章的已读/未读
     *
     * @param article 文章
     */
    private void markArticle(Article article, boolean read) {
        // read true sends unread false. Swipe action 0 passes article.unread, so an unread article
        // becomes read and a read one becomes unread.
        List<Article> list = new ArrayList<>();
        list.add(article);
        ArticleUtils.setArticlesUnread(getActivity(), list, !read);
    }

    /**
     * 标记从上面到当前列表部分设置为已读
     *
     * @param position 最后1个要设置已读的一个位置
     */
    private void markArticlesUpTo(int position, boolean read) {
        // Collects every article from index 0 through position inclusive, read or not. Position 4
        // sends 5 articles.
        List<Article> list = Lists.newArrayList();
        for (int i = 0; i <= position; i++) {
            list.add(articles.get(i));
        }
        ArticleUtils.setArticlesUnread(getActivity(), list, !read);
    }

    private void starArticle(Article article) {
        ArticleUtils.addStar(getActivity(), article);
    }

    private void unstarArticle(Article article) {
        ArticleUtils.removeStar(getActivity(), article);
    }

    /**
     * 列表下拉刷新事件
     */
    @Override
    public void onRefresh() {
        // Pull-down refresh goes through the same guarded syncNow as the menu refresh.
        syncNow();
    }


    /**
     * 开始同步文章内容
     */
    public void syncNow() {
        // While a sync is running, further calls are ignored, so the service is not started twice.
        if (!syncing) {
            setSyncing(true);
            Intent intent = new Intent(getActivity(), SyncingService.class);
            intent.putExtra("manual", true);
            getActivity().startService(intent);
        }
    }

    /**
     * Acts only when the article view closes. It restores the toolbar and its scroll-to-top click,
     * redraws, optionally returns to the current article, then announces that the stream is shown.
     */
    @Subscribe
    public void onArticleViewToggle(DualFlagEvent event) {
        if (!event.articleOpen) {
            if (toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);
                toolbar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Scroll to top when the app title is clicked
                        scrollToTop();
                    }
                });
            }
            //Move to current selected article when back
            refreshList();
            if (adapter != null) {
                int count = adapter.getItemCount();
                // Scrolling back to the current article is attempted only when the adapter holds
                // more than one item and scrollToCurrent asks for it.
                if (count > 1) {
                    if (event.scrollToCurrent) {
                        scrollToCurrentArticle();
                    }
                }
            }
            // Posted after the redraw and any scroll request.
            BusProvider.getBus().post(new StreamShownEvent());
        }
    }

    @Subscribe
    public void onMarkArticlesAsRead(ArticleEvent event) {
        refreshList();
    }

    @Subscribe
    public void onMarkAllRead(MarkReadFinishedEvent event) {
        if (markAllReadItem != null) {
            markAllReadItem.setActionView(null);
        }
    }

    /**
     * Update successfully
     */
    @Subscribe
    public void onUpdated(BooleanEvent event) {
        // Only a visible spinner ends the syncing state here, after the spinner is moved out of
        // view.
        app.setDataChanged(false);
        if (refreshLayout.isRefreshing()) {
            moveRefreshOffsetUp();
            setSyncing(false);
        }

        // Success reloads from the top. Failure only sets the all-read hint on an empty list.
        if (event.success) {
            //Reload current articles
            refreshArticles(true);
        } else {
            if (articles.size() == 0) {
                hintView.setText(R.string.all_read);
            }
        }
    }

    /**
     * 文章列表加载完成
     */
    @Subscribe
    public void onArticlesLoadFinished(ArticlesEvent event) {
        // Recreates the shared list if it is missing and rebinds it to App and the adapter before
        // anything is added.
        if (articles == null) {
            articles = Lists.newArrayList();
            app.setArticles(articles);
            if (adapter != null) {
                adapter.setArticles(articles);
            }
        }
        //Set last position to 0
        if (adapter != null) {
            adapter.setFooterState(0);
        }
        //列表文章重置并加载完毕的
        if (event.reset && articles != null) {
            //reset
            articles.clear();
        }

        if (event.articles != null && !event.articles.isEmpty() && articles != null) {
            articles.addAll(event.articles);
            //Increase page index
            ArticleUtils.setPageIndex(getActivity(), ArticleUtils.getPageIndex(getActivity()) + 1);
            hintView.setVisibility(View.GONE);
            // With 50 configured articles, 30 loaded gives footer 1 and further loads, while 50
            // gives footer 2 and stops onLoadMore.
            hasMore = (articles.size() < AppSettings.getArticlesCount(getActivity()));
            if (!hasMore) {
                //Load last view when scroll to end
                adapter.setFooterState(2);
            } else {
                //Load last view
                adapter.setFooterState(1);
            }
        } else {
            hasMore = false;
            // While a sync runs, the hint keeps the syncing text set by setSyncing.
            if (!syncing) {
                //没有获取到消息，说明文章已看完全部
                hintView.setText(R.string.all_read);
            }
            hintView.setVisibility(View.VISIBLE);
        }
        refreshList();

        // Cleared only after the list is updated, which lets the next loadArticles through.
        // StateEvent passes the reset flag on.
        loading = false;

        BusProvider.getBus().post(new StateEvent(event.reset));
    }

    @Subscribe
    public void onSearchViewClose(SearchViewCloseEvent event) {
        if (searchView != null) {
            searchView.setIconified(true);
        }
    }

    /**
     * Handle stream context menu item click
     */
    @Subscribe
    public void OnStreamContextMenuClick(ArticlePositionEvent event) {
        // Events without an article are ignored, even for range actions that mainly use the
        // position.
        if (event == null || event.article == null) {
            return;
        }
        // event.action selects the action. event.position is the list index that range actions end
        // at.
        switch (event.action) {
            case 0:
                //keep article unread
                markArticle(event.article, false);
                break;
            case 1:
                //mark article as read
                markArticle(event.article, true);
                break;
            case 2:
                //mark article as read to here
                markArticlesUpTo(event.position, true);
                break;
            case 3:
                //share article
                ShareUtils.share(getActivity(), event.article);
                break;
            case 4:
                //download article
                try {
                    // Toggles the offline copy: an uncached article is queued for download, and a
                    // cached one has its cache removed.
                    if (event.article.cached == 0) {
                        ArticleDownloadUtils.enqueueArticle(getActivity(), event.article);
                    } else {
                        ArticleDownloadUtils.removeArticleCache(getActivity(), event.article);
                    }
                } catch (Exception e) {
                    // Failures are only logged, and the menu action has no other effect.
                    LogUtils.logErrorWithException("StreamFragment", e.getMessage(), e);
                }
                break;
            case 5:
                //download this article to here
                try {
                    // Like markArticlesUpTo, this takes indexes 0 through position inclusive.
                    List<Article> list = Lists.newArrayList();
                    //从上面到当前文章窗口,全部添加进来
                    for (int i = 0; i <= event.position; i++) {
                        list.add(articles.get(i));
                    }
                    ArticleDownloadUtils.enqueueArticles(getActivity(), list);
                } catch (IOException e) {
                    LogUtils.logErrorWithException("StreamFragment", e.getMessage(), e);
                }
                break;
            case 6:
                //star or unstar article
                if (event.article.star) {
                    unstarArticle(event.article);
                } else {
                    starArticle(event.article);
                }
                break;
            case 7:
                //add tags
                try {
                    DialogUtils.showArticleTagDialog(getActivity(), event.article);
                } catch (SQLException e) {
                    LogUtils.logErrorWithException("StreamFragment", e.getMessage(), e);
                }
                break;
            case 8:
                //open in web browser
                List<Article> list = new ArrayList<>();
                list.add(event.article);
                // The article is marked read before its link is opened.
                ArticleUtils.setArticlesUnread(getActivity(), list, false);
                AndroidUtils.openUrl(getActivity(), event.article.url);
                break;
        }
    }

    /**
     * Load articles of the specified feed
     */
    public void loadArticles(boolean scrollTop, boolean notifyList) {
        // Scrolls first if asked and shows the loading hint only over an empty list. It then
        // starts a load unless one is already running, and a skipped call is not queued.
        if (scrollTop) {
            scrollToTop();
        }

        if (articles.size() == 0) {
            hintView.setText(R.string.loading);
            hintView.setVisibility(View.VISIBLE);
        }

        if (!loading) {
            loading = true;
            ArticleUtils.reloadArticles(getActivity(), scrollTop, notifyList);
        }
    }

    /**
     * reset means scroll to the top, and notifyList is always true here.
     */
    public void refreshArticles(boolean reset) {
        loadArticles(reset, true);
    }

    /**
     * Scroll to the first item
     */
    private void scrollToTop() {
        // Needs more than one item to scroll. Resetting firstVisiblePosition makes the next
        // mark-on-scroll range start at the top.
        if (layoutManager != null && layoutManager.getItemCount() > 1) {
            firstVisiblePosition = 0;
            recyclerView.smoothScrollToPosition(0);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
    }

    /**
     * Scroll to the current article in list
     */
    private void scrollToCurrentArticle() {
        //Scroll to the current position
        int position = AppSettings.getCurrentPosition(getActivity());

        // 最后的文章position可能大于items.size()（上次列表读取完了），处理到最后1个Item即可
        if (position < (layoutManager.getItemCount() - 1) && position >= 0) {
            // With 10 items, saved positions 0 to 8 are scrolled to, and 9 or more are ignored.
            recyclerView.smoothScrollToPosition(position);
        }
        // Set even when no scroll happens, so the next idle state skips marking.
        canMarkOnIdle = false;
    }

    /**
     * 设置同步信息
     */
    public void setSyncing(boolean syncing) {
        // Starting a sync puts the syncing text in the hint, and ending one leaves the text as it
        // is. The hint shows only over an empty list, and the refresh item is disabled during a
        // sync.
        if (syncing) {
            hintView.setText(R.string.syncing);
        }
        this.syncing = syncing;

        refreshLayout.setRefreshing(syncing);
        if (refreshItem != null) {
            refreshItem.setEnabled(!syncing);
        }

        if (articles == null || articles.isEmpty()) {
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
        }

    }


    /**
     * 左滑 右滑 两种 动作
     */
    private void performStreamAction(int action, Article article, int position) {
        // Codes come from the swipe settings. 0 toggles the read state, 1 toggles the star, 2
        // marks through this row, 3 shares, 4 opens in the browser and 5 tags. 6 to 8 hand the
        // article to the three reading-service APIs, and any other code does nothing.
        switch (action) {
            case 0:
                // mark article as read / unread
                markArticle(article, article.unread);
                break;
            case 1:
                // star / unstar article
                if (!article.star) {
                    starArticle(article);
                } else {
                    unstarArticle(article);
                }
                break;
            case 2:
                //mark article as read to here
                markArticlesUpTo(position, true);
                break;
            case 3:
                //share article
                ShareUtils.share(getActivity(), article);
                break;
            case 4:
                //open in web browser
                List<Article> list = new ArrayList<>();
                list.add(article);
                ArticleUtils.setArticlesUnread(getActivity(), list, false);
                AndroidUtils.openUrl(getActivity(), article.url);
                break;
            case 5:
                try {
                    //add tags
                    DialogUtils.showArticleTagDialog(getActivity(), article);
                } catch (SQLException e) {
                    LogUtils.logErrorWithException("StreamFragment", e.getMessage(), e);
                }
                break;
            case 6:
                //send to pocket
                try {
                    PocketApi.sendToPocket(getActivity(), article);
                } catch (UnsupportedEncodingException e) {
                    LogUtils.logErrorWithException("StreamFragment", e.getMessage(), e);
                }
                break;
            case 7:
                //send to readability
                try {
                    ReadabilityApi.sendToReadability(getActivity(), article);
                } catch (UnsupportedEncodingException e) {
                    LogUtils.logErrorWithException("StreamFragment", e.getMessage(), e);
                }
                break;
            case 8:
                //send to instapaper
                InstapaperApi.sendToInstapaper(getActivity(), article);
                break;
        }
    }

    /**
     * 通知刷新list
     */
    private void refreshList() {
        // Full redraw. The data observer registered in onViewCreated then updates the swipe
        // controller.
        LogUtils.logDebug("StreamFragment", "notifyDataSetChanged");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the menu, which differs between portrait and landscape, and resets the column count
     * for the new screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getActivity().supportInvalidateOptionsMenu();
        layoutManager.setSpanCount(DisplayUtils.getColumnCount(getActivity()));
        refreshList();
    }

    /**
     * Scroll down or scroll up the recycler view
     *
     * @param down true(下) false(上)
     * @param read true(标记下半部已读状态) false(不标记)
     */
    public void scrollPage(boolean down, boolean read) {
        // Moves one screen height less 50 px, so 50 px of the previous page stays visible. A 1000
        // px list scrolls 950 px down, or 950 px up.
        if (down) {
            //计算出想要上移动的(单位为pixel像素点)
            recyclerView.smoothScrollBy(0, recyclerView.getHeight() - 50);
            if (read) {
                // Positions are read while the animated scroll has only just begun, so the rows
                // marked are those on screen when the call is made. Indexes outside the list are
                // skipped.
                int first = layoutManager.findFirstVisibleItemPositions(null)[0];
                int last = findLastVisiblePosition();
                List<Article> list = new ArrayList<>();
                for (int i = first; i <= last; i++) {
                    // the footer view sits after the last article
                    if (i < 0 || i >= articles.size()) {
                        continue;
                    }
                    Article article = articles.get(i);
                    if (article.unread && (!list.contains(article))) {
                        list.add(article);
                    }
                }
                ArticleUtils.setArticlesUnread(getActivity(), list, false);
            }
        } else {
            int offset = (recyclerView.getHeight() * -1 + 50);
            recyclerView.smoothScrollBy(0, offset);
        }
    }

    /**
     * 返回最后显示在屏幕上的item位置
     */
    private int findLastVisiblePosition() {
        // With two spans the second span's value is returned, otherwise the first's. With three
        // columns, span 0's entry is used.
        int[] lastPositions = layoutManager.findLastVisibleItemPositions(null);
        return lastPositions.length == 2 ? lastPositions[1] : lastPositions[0];
    }

    /**
     * 返回最后一个完整显示在屏幕中的item位置
     */
    private int findLastCompletelyVisiblePosition() {
        // Uses the same span choice as findLastVisiblePosition, for fully visible items.
        int[] lastPositions = layoutManager.findLastCompletelyVisibleItemPositions(null);
        return lastPositions.length == 2 ? lastPositions[1] : lastPositions[0];
    }

}
