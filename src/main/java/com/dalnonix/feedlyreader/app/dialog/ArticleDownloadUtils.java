/*
 * Turns article pages into offline copies and manages their files on external storage and the
 * download notification. enqueueArticles adds articles to the application's download queue and
 * starts DownloadService when its downloading flag is false. The HTML helpers parse a page with
 * Jsoup and rewrite image, stylesheet and anchor URLs. Each original image or stylesheet URL goes
 * into a caller-owned list, and its index becomes the local file name. The path helpers return
 * null when external storage is not mounted, and the notification helpers share one static builder
 * and one notification id.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.event.ArticleEvent;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.service.DownloadService;
import com.dalnonix.feedlyreader.app.ui.StopActivity;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ArticleDownloadUtils {
	
	/**
	 * Built on the first showDownloadProgress call and then reused, so the icon, ongoing flag and
	 * stop intent set at creation stay on every later update.
	 */
	private static NotificationCompat.Builder downloadNotification;
	
	/**
	 * Articles already in the queue (by equals) are skipped, so the same article enqueued twice is
	 * added once; a null or empty list still reaches the service check.
	 */
	public static void enqueueArticles(Context ctx, List<Article> articles) throws IOException {
		List<Article> downloadQueue = ((App)ctx.getApplicationContext()).getDownloadQueue();
		if (downloadQueue == null) {
			downloadQueue = Lists.newArrayList();
		}
		
		if (articles != null && !articles.isEmpty()) {
			for (Article article : articles) {
				if (!downloadQueue.contains(article)) {
					downloadQueue.add(article);
				}
			}
		}
		
		// Starts the service only when it is not already running; a running service is left alone.
		if (!DownloadService.downloading) {
			ctx.startService(new Intent(ctx, DownloadService.class));
		}
	}
	
	public static void enqueueArticle(Context ctx, Article article) throws IOException {
		List<Article> articles = Lists.newArrayList();
		articles.add(article);
		
		enqueueArticles(ctx, articles);
	}
	
	public static void removeArticleCache(Activity act, Article article) throws IOException, SQLException {
		File cacheFile = getArticleCacheFile(article);
		// A null file means the article was null or storage is not mounted, and nothing is
		// changed.
		if (cacheFile == null) {
			return;
		}
		
		// Only a non-zero cached flag triggers the work: delete the file, reset the flag in memory
		// and in the database, then post an ArticleEvent carrying the updated article.
		if (article.cached != 0) {
			FileUtil.delete(cacheFile);
						
			article.cached = 0;
			ArticleUtils.setCached(act, article.id, 0);
			
			ArticleEvent event = new ArticleEvent();
			event.article = article;
			BusProvider.getBus().post(event);
		}
	}
	
	public static void clearArticleCache() throws IOException {
		File dir = getArticlesDir();
		FileUtil.delete(dir);
	}
	
	/**
	 * Find image links in html, replace them with local links, and add the original links to images
	 */
	public static String localizeImages(String html, List<String> images, int localizationMode, String articleId) {
		// Images with class feedlyreadericon are skipped, which leaves the favicon that
		// ArticleHtmlRenderer writes with that class on its remote URL. Mode 1 gives an absolute
		// file URL inside the article directory, and any other mode gives a bare relative name.
		// For example, with an empty list the first distinct src becomes image0 and the next
		// distinct one image1.
		Document doc = Jsoup.parse(html);
		Elements imgs = doc.select("img");
		
		for (Element img : imgs) {
			String cls = img.attr("class");
			if (cls.equals("feedlyreadericon")) {
				continue;
			}
			String src = img.attr("src");
			if (!TextUtils.isEmpty(src)) {
				if (!images.contains(src)) {
					images.add(src);
				}
				// An image used again takes the file of its first use.
				int index = images.indexOf(src);
				if (localizationMode == 1) {
					img.attr("src", "file://"+getArticleDirPath(articleId)+File.separator+"image"+index);
				} else {
					img.attr("src", "image"+index);
				}
			}
		}
		
		return doc.toString();
	}
	
	/**
	 * Each anchor href is resolved through resolveUrl. An anchor with no href has an empty string,
	 * which resolves to the page's directory URL plus a slash.
	 */
	public static String absolutizeLinks(String html, String url) throws MalformedURLException {
		Document doc = Jsoup.parse(html);
		Elements links = doc.select("a");
		
		for (Element link : links) {
			String rel = link.attr("href");
			rel = resolveUrl(rel, url);
			link.attr("href", rel);
		}
		
		return doc.toString();
	}
	
	/**
	 * parse html, get css styles, name them as 0-n.css 
	 */
	public static String localizeStylesheets(String html, List<String> styles) {
		// Only rel exactly "stylesheet" is rewritten. The first distinct href becomes 0.css, the
		// next 1.css, and a repeated href reuses its earlier number.
		Document doc = Jsoup.parse(html);
		Elements links = doc.select("link");
		
		for (Element link : links) {
			String rel = link.attr("rel");
			if (rel.equals("stylesheet")) {
				String href = link.attr("href");
				if (!TextUtils.isEmpty(href)) {
					if (!styles.contains(href)) {
						styles.add(href);
					}
					int index = styles.indexOf(href);
					link.attr("href", index+".css");
				}
			}
		}
		
		return doc.toString();
	}
	
	public static String resolveUrl(String rel, String url) throws MalformedURLException {
		String r = rel;
		
		URL localUrl = new URL(url);
		String protocol = localUrl.getProtocol();
		String host = localUrl.getPort() == -1 ? localUrl.getHost() : localUrl.getHost() + ":" + localUrl.getPort();
		String path = localUrl.getPath();
		int lastSlash = path.lastIndexOf("/");
		path = lastSlash >= 0 ? path.substring(0, lastSlash) : "";
		
		// Links with a scheme (http:, mailto:, ...) and anchors in the page stay as they are.
		if (!rel.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*") && rel.indexOf("#") != 0) {
			if (rel.indexOf("//") == 0) {
				r = protocol+":"+rel;
			} else if (rel.indexOf("/") == 0) {
				r = protocol+"://"+host+rel;
			} else {
				r = protocol+"://"+host+path+"/"+rel;
			}
		}
		
		return r;
	}
	
	/**
	 * The directory name is the decimal hashCode of the id, which can be negative; page.html sits
	 * inside the same directory that getArticleDirPath returns.
	 */
	public static String getArticlePagePath(String articleId) {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return getCacheDir().getPath()+File.separator+"articles"+File.separator+articleId.hashCode()+File.separator+"page.html";
		} else {
			return null;
		}
	}
	
	public static String getArticleDirPath(String articleId) {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return getCacheDir().getPath()+File.separator+"articles"+File.separator+articleId.hashCode();
		} else {
			return null;
		}
	}
	
	public static File getArticlesDir() {
		String state = Environment.getExternalStorageState();
		File dir = null;
		
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			dir = new File(getCacheDir().getPath()+File.separator+"articles");
		} 
		
		return dir;
	}
	
	public static File getCacheDir() {
		String state = Environment.getExternalStorageState();
		File dir = null;
		
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File externalStorage = Environment.getExternalStorageDirectory();
			dir = new File(externalStorage + File.separator+"FeedlyReader"+File.separator+"cache");
		} 
		
		return dir;
	}
	
	/**
	 * Returns null for a null article or unmounted storage. Otherwise it names a file by the
	 * hashCode of article.id directly under the articles directory, the path that
	 * removeArticleCache deletes.
	 */
	public static File getArticleCacheFile(Article article) {
		if (article == null) {
			return null;
		}
		
		String state = Environment.getExternalStorageState();
		File f = null;
		
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			String filename = String.valueOf(article.id.hashCode());
			f = new File(getArticlesDir() + File.separator + filename);
		} 
		
		return f;
	}
	
	/**
	 * Later calls change only the title, text and progress, then repost under the same id so the
	 * existing notification updates instead of a new one appearing. indeterminate true makes the
	 * bar ignore progress and maxProgress.
	 */
	public static void showDownloadProgress(Context ctx, String title,
			String description, int progress, int maxProgress, boolean indeterminate) {
		
		if (downloadNotification == null) {
			downloadNotification = new NotificationCompat.Builder(ctx)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(title)
				.setContentText(description)
				.setOngoing(true)
				.setProgress(maxProgress, progress, indeterminate)
				.setContentIntent(createStopPendingIntent(ctx));
		} else {
			downloadNotification.setContentTitle(title)
				.setContentText(description)
				.setProgress(maxProgress, progress, indeterminate);
		}
		
		postNotification(ctx, downloadNotification);
	}
	
	public static void postNotification(Context ctx, NotificationCompat.Builder builder) {
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// This fixed id matches the one in cancelDownloadNotification, so anything posted here is
		// replaced by the next post and removed by that cancel.
		nm.notify(1000121, builder.build());
	}
	
	public static void cancelDownloadNotification(Context ctx) {
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1000121);
	}
	
	/**
	 * A tap opens StopActivity with extras marking a download stop from the notification;
	 * FLAG_UPDATE_CURRENT makes an existing pending intent with this request code take these
	 * extras.
	 */
	private static PendingIntent createStopPendingIntent(Context ctx) {
		Intent intent = new Intent(ctx, StopActivity.class);
		intent.putExtra("from_notification_start", true);
		intent.putExtra("stop_type", "download");
		
		return PendingIntent.getActivity(ctx, 111001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
}
