/*
 * Downloads queued articles for offline reading, one at a time, on the IntentService worker
 * thread. onCreate resets the shared static flags and takes both the full article list and the
 * download queue from App. onHandleIntent then walks the queue, skipping articles whose cached
 * value is not 0. For each remaining article, saveArticle writes page.html into the article's
 * cache folder along with any images and stylesheets, and markDownloadFinished records the result.
 * The static keepDownloading flag, set to false by stopDownloading, is checked after each article,
 * image and stylesheet so that a run can end early.
 */
package com.dalnonix.feedlyreader.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.dialog.ArticleDownloadUtils;
import com.dalnonix.feedlyreader.app.dialog.ArticleUtils;
import com.dalnonix.feedlyreader.app.dialog.AppSettings;
import com.dalnonix.feedlyreader.app.dialog.FileUtil;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.dialog.NetworkUtils;
import com.dalnonix.feedlyreader.app.dialog.SubscriptionUtils;
import com.dalnonix.feedlyreader.app.dialog.ToastUtils;
import com.dalnonix.feedlyreader.app.event.ArticleEvent;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class DownloadService extends IntentService {
    private static final String TAG = "DownloadService";
    /**
     * In-memory articles that markDownloadFinished searches by id, so a finished download also
     * updates the copy that listeners receive.
     */
    private List<Article> feedArticles;
    private Handler mainHandler;

    /**
     * Queue of articles to fetch; it is emptied in the finally block at the end of every run.
     */
    public static List<Article> articles;
    /**
     * Volatile so that a write from stopDownloading on another thread is seen by the worker loops
     * that read it.
     */
    public static volatile boolean keepDownloading = true;
    /**
     * True only while onHandleIntent is inside its download loop; stopDownloading reads it to
     * decide whether to show the stopping notification.
     */
    public static volatile boolean downloading;
    public int currentIndex;

    private SyncHttpClient httpClient;

    //单线程后台服务
    public DownloadService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Static state survives between service instances, so each new instance starts from a
        // clean, not-stopped state.
        keepDownloading = true;
        downloading = false;
        currentIndex = 0;

        feedArticles = ((App) getApplication()).getArticles();      //获取所有文章
        articles = ((App) getApplication()).getDownloadQueue();    //获取待下载的文章
        httpClient = new SyncHttpClient();
        // Follows redirects, but not relative or circular ones.
        httpClient.setEnableRedirects(true, false, false);
        // Bound to the main looper so that work posted from the worker thread, such as toasts,
        // runs on the UI thread.
        mainHandler = new Handler(getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            //没有网络时提示并结束
            if (NetworkUtils.isNetworkAvailable(this)) {
                // An early return still passes through the finally block, which resets the flags
                // and clears the queue.
                if (articles == null || downloading) {
                    return;
                }
                // Set before the loop so that a stopDownloading call during the run shows the
                // stopping notification.
                downloading = true;
                keepDownloading = true;
                //扫描下载
                for (int i = 0; i < articles.size(); i++) {
                    Article article = null;
                    try {
                        currentIndex = i;
                        article = articles.get(i);
                        if (article != null) {
                            int cached = ArticleUtils.getCached(this, article.id);
                            // Only articles for which getCached returns 0 are fetched; all
                            // others are skipped.
                            if (cached == 0) {
                                // Gives the progress total. For example, i = 2 and size = 5
                                // produce "(3/5)" in the title and progress 3 of 5.
                                int size = articles.size();
                                String title = article.title;
                                // Prefixes the subscription title, or failing that the origin
                                // title. For example, "News" and "Headline" give "(News)
                                // Headline".
                                if (article.subscription != null && !TextUtils.isEmpty(article.subscription.title)) {
                                    title = "(" + article.subscription.title + ") " + title;
                                } else if (article.origin != null && !TextUtils.isEmpty(article.origin.title)) {
                                    title = "(" + article.origin.title + ") " + title;
                                }
                                //文章没下载过,下载这篇文章
                                ArticleDownloadUtils.showDownloadProgress(this, buildTitle(this, i, size), title, i + 1, size, false);
                                saveArticle(article);
                                // Checked only after saveArticle returns, so the current article
                                // finishes before the loop stops.
                                if (!keepDownloading) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Failures are caught per article, so one bad article does not end the
                        // rest of the queue.
                        LogUtils.logErrorWithException(TAG, ex.getMessage(), ex);
                    }
                }
            } else {
                showToast(R.string.not_network);
            }
        } catch (Exception ex) {
            LogUtils.logErrorWithException(TAG, ex.getMessage(), ex);
        } finally {              //初始化信息
            // This runs after success, an early return or an exception, so the next intent starts
            // fresh; articles left unprocessed after a stop are dropped along with the rest.
            keepDownloading = true;
            downloading = false;
            currentIndex = 0;
            if (articles != null) {
                articles.clear();
            }
            ArticleDownloadUtils.cancelDownloadNotification(this);//关闭通知
        }
    }

    //下载文章
    private void saveArticle(Article article) throws Exception {
        // Rebuilds the article's folder from scratch and writes page.html last. IOExceptions are
        // caught below, while any other exception propagates to the per-article catch in
        // onHandleIntent.
        LogUtils.logDebug(TAG, "save:" + article.title + " " + article.url);
        File parent = ArticleDownloadUtils.getArticleCacheFile(article);
        // A null folder, or a failed mkdirs below, means nothing is saved and no error is raised.
        if (parent != null) {
            if (parent.exists()) {
                FileUtil.deleteDirectory(parent);       //删除文章，重新下载
            }
            if (parent.mkdirs()) {
                String content = null;
                try {
                    // A positive subscription value overrides the global one, 0 keeps it, and -1
                    // skips the article. For example, a global value of 1 with a subscription
                    // value of 2 saves the full page.
                    int saveType = AppSettings.getSaveArticleContent(this);     //文章保存类型
                    int subscriptionSaveType = SubscriptionUtils.getOfflineContent(this, article.subscription);//文章订阅保存类型
                    if (subscriptionSaveType > 0) {
                        saveType = subscriptionSaveType;        //更新类型
                    } else if (subscriptionSaveType == -1) {
                        //dont save
                        return;
                    }
                    // Type 1 stores the article text, type 2 fetches the whole page with the
                    // configured user agent, and any other value leaves content null so that
                    // nothing is written.
                    switch (saveType) {
                        case 1:
                            if (!TextUtils.isEmpty(article.text)) {
                                content = article.text;
                            } else {
                                content = article.getText();
                            }
                            break;
                        case 2:
                            Document doc = Jsoup.connect(article.url)       //下载整个web页面
                                    .header("User-Agent", AppSettings.getUserAgent(this))
                                    .get();
                            // Sets these attributes on every meta element so that the stored page
                            // declares UTF-8, matching temp.getBytes(), which encodes with the
                            // Android default of UTF-8.
                            doc.select("meta").attr("charset", "UTF-8")
                                    .attr("content", "text/html; charset=UTF-8");
                            content = doc.toString();
                            break;
                    }
                    if (!TextUtils.isEmpty(content)) {
                        List<String> imageList = Lists.newArrayList();      //放着下载图片的地址
                        String temp;
                        if (AppSettings.isOfflineDownloadImages(this)) {        //需要下载图片资源
                            // Returns the text used from here on and adds each image address to
                            // imageList. downloadImage saves entry i as the file image<i>.
                            temp = ArticleDownloadUtils.localizeImages(content, imageList, saveType, article.id);
                        } else {
                            temp = content;
                        }
                        List<String> styleList = Lists.newArrayList();      //放着style的地址
                        // Stylesheets are handled whatever the image setting is, and the remaining
                        // links are then made absolute against the article URL.
                        temp = ArticleDownloadUtils.localizeStylesheets(temp, styleList);
                        temp = ArticleDownloadUtils.absolutizeLinks(temp, article.url);

                        // Assets are fetched before page.html is created, so the page only exists
                        // once their downloads have been attempted.
                        if (imageList.size() > 0) {
                            downloadImages(parent, article, imageList);     //下载图片
                        }
                        if (styleList.size() > 0) {
                            downloadStyles(parent, article, styleList);     //下载样式文件
                        }

                        File indexFile = new File(parent, "page.html");     //存文章内容
                        if (indexFile.createNewFile()) {
                            if (!TextUtils.isEmpty(temp)) {
                                FileUtil.writeBytes(indexFile, temp.getBytes());
                                // The article is marked as cached only when a non-empty page was
                                // actually written.
                                markDownloadFinished(article, saveType);
                            }
                        }
                    }
                } catch (IOException ex) {
                    LogUtils.logErrorWithException(TAG, ex.getMessage(), ex);
                    // An IOException, for example from the Jsoup fetch, may leave the fresh folder
                    // empty; in that case it is removed.
                    if (parent.listFiles().length == 0) {
                        FileUtil.deleteDirectory(parent);       //刚刚建立的文件夹如果为空就删除
                    }
                }
            }
        }
    }

    //下载图片
    private void downloadImages(File parent, Article article, List<String> imageList) throws IOException {
        if (imageList != null) {
            // Each image's errors are logged and skipped so that the remaining images are still
            // tried.
            for (int i = 0; i < imageList.size(); i++) {
                try {
                    downloadImage(parent, article, imageList.get(i), i);
                    if (!keepDownloading) {
                        break;
                    }
                } catch (Exception ex) {
                    LogUtils.logErrorWithException(TAG, ex.getMessage(), ex);
                }
            }
        }
    }

    //下载图片
    private void downloadImage(File parent, Article article, String resource, int index) throws IOException {
        String absoluteImageUrl = ArticleDownloadUtils.resolveUrl(resource, article.url);     //图片的url地址
        LogUtils.logDebug(TAG, "startDownloadImage:" + index + " " + article.title + " " + absoluteImageUrl);
        // Files are named by list position, so index 2 becomes "image2".
        File file = new File(parent, "image" + index);              //需要保存的地方
        // Any stale file is deleted so that createNewFile can succeed.
        if (file.exists()) {
            FileUtil.deleteFile(file);
        }
        if (file.createNewFile()) {
            // SyncHttpClient blocks until the request completes, and FileAsyncHttpResponseHandler
            // writes the body into the file before this call returns.
            httpClient.get(this, absoluteImageUrl,
                    new Header[]{new BasicHeader("User-Agent", AppSettings.getUserAgent(this))},
                    null, new FileAsyncHttpResponseHandler(file) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, File response) {
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File errorResponse) {
                            if (throwable != null) {
                                // Errors with status 404, 301 or 303 are not logged; all other
                                // failures that carry a throwable are.
                                if (statusCode != HttpStatus.SC_NOT_FOUND && statusCode != HttpStatus.SC_MOVED_PERMANENTLY && statusCode != HttpStatus.SC_SEE_OTHER) {
                                    LogUtils.logErrorWithException(TAG, throwable.getMessage(), throwable);
                                }
                            }
                        }
                    });
        }
    }

    //下载style
    private void downloadStyles(File parent, Article article, List<String> styleList) throws IOException {
        if (styleList != null) {
            for (int i = 0; i < styleList.size(); i++) {
                String absoluteCssUrl = ArticleDownloadUtils.resolveUrl(styleList.get(i), article.url);
                LogUtils.logDebug(TAG, "startDownloadCss:" + i + " " + article.title + " " + absoluteCssUrl);
                // Stylesheets are saved by index as "0.css", "1.css" and so on.
                File file = new File(parent, i + ".css");
                if (file.exists()) {
                    FileUtil.deleteFile(file);
                }
                if (file.createNewFile()) {
                    httpClient.get(this, absoluteCssUrl,
                            new Header[]{new BasicHeader("User-Agent", AppSettings.getUserAgent(this))},
                            null, new FileAsyncHttpResponseHandler(file) {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, File response) {
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File errorResponse) {
                                    if (throwable != null) {
                                        if (statusCode != HttpStatus.SC_NOT_FOUND && statusCode != HttpStatus.SC_MOVED_PERMANENTLY && statusCode != HttpStatus.SC_SEE_OTHER) {
                                            LogUtils.logErrorWithException(TAG, throwable.getMessage(), throwable);
                                        }
                                    }
                                }
                            });
                }
                // Checked after each stylesheet. An IOException from createNewFile is not caught
                // in this loop and reaches saveArticle's catch.
                if (!keepDownloading) {
                    break;
                }
            }
        }
    }

    //下载完成后的操作
    private void markDownloadFinished(Article article, int saveType) {
        // Updates only the first in-memory article with a matching id, posts it to the bus for
        // subscribers, and then persists the cached type. An SQLException is only logged.
        LogUtils.logDebug(TAG, "markDownloadFinished:" + article.title);
        try {
            if (feedArticles != null) {
                for (Article ar : feedArticles) {
                    if (ar.id.equals(article.id)) {
                        ar.cached = saveType;
                        //将这篇文章放入消息总线，通知订阅者
                        ArticleEvent articleEvent = new ArticleEvent();
                        articleEvent.article = ar;
                        BusProvider.getBus().post(articleEvent);
                        break;
                    }
                }
            }
            //保存缓存状态
            ArticleUtils.setCached(this, article.id, saveType);
        } catch (SQLException ex) {
            LogUtils.logErrorWithException(TAG, ex.getMessage(), ex);
        }
    }

    //通知标题
    public static String buildTitle(Context context, int position, int totalCount) {
        String title = context.getString(R.string.app_name) + " " + context.getString(R.string.downloading);
        // With totalCount 0, as stopDownloading uses, the counter is omitted. Position 0 of 3
        // gives "<app name> <downloading> (1/3)".
        if (totalCount != 0) {
            title = title + " (" + (position + 1) + "/" + totalCount + ")";
        }
        return title;
    }

    //停止下载的操作
    public static void stopDownloading(Context context) {
        // This only raises the flag; the worker stops at its next check, after the current
        // article, image or stylesheet.
        keepDownloading = false;    //停下下载
        if (downloading) {
            ArticleDownloadUtils.showDownloadProgress(context, buildTitle(context, 0, 0), context.getString(R.string.stopping), 0, 0, true);
        }
    }

    private void showToast(final int resId) {
        // onHandleIntent runs on a worker thread, so the toast is posted to the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(DownloadService.this, resId);
            }
        });
    }
}
