/*
 * Builds the HTML page shown for one article. renderArticle gathers the relative time, blog name,
 * favicon and body from the Article. buildArticleHtml writes an inline stylesheet sized from the
 * article_text_size preference and colored from the current theme, then a header and the body.
 * Title, URL, blog name, author and favicon URL are HTML-encoded, while the relative time and body
 * are inserted as they are.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.database.model.Article;

public class ArticleHtmlRenderer {
	
	private static String buildArticleHtml(Context ctx, String title, String author, 
			String relativeSpan, String blogName, String faviconUrl, String originalUrl, String content) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String cntTextSize = prefs.getString("article_text_size", "19");
		// The preference is stored as a string. With the default 19, the title is 22px, the header
		// row 16px and the body 19px on 27px lines.
		int textSize = Integer.parseInt(cntTextSize);
		int textPadding = 16;
		
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		
		sb.append("<head>");
		sb.append("<style>");
		
		sb.append("body{word-break:normal!important;padding:").append(textPadding).append("px;color:");
		TypedArray colors = ctx.obtainStyledAttributes(new int[] {R.attr.primary_text_color, R.attr.link_text_color});
		// Theme attributes resolve to color resource strings; dropping "#ff" turns an opaque ARGB
		// value such as #ff112233 into the CSS form #112233.
		String textColor = ctx.getResources().getString(colors.getResourceId(0, 0)).replace("#ff", "#");
		String linkColor = ctx.getResources().getString(colors.getResourceId(1, 0)).replace("#ff", "#");
		colors.recycle();
		sb.append(textColor).append("}");
		sb.append("a{color:").append(linkColor).append(";text-decoration: none;}");
		
		sb.append("img{max-width:100%;height:auto;}");
		sb.append("iframe{max-width:100%;}");
		sb.append(".title{padding-bottom:").append(textPadding).append("px;}");
		sb.append(".title a{font-weight:bold;font-size:").append(textSize+3).append("px;color:").append(textColor).append("}");
		sb.append(".top{margin-bottom:").append(textPadding).append("px;width:100%;font-size:").append(textSize-3).append("px}");
		sb.append(".date{margin-left:").append(textPadding).append("px}");
		sb.append(".feedlyreadericon{");
		sb.append("width:16px;height:16px;margin-right:4px;");
		sb.append("vertical-align:middle;margin-top:-2px");
		sb.append("}");
		sb.append(".content{word-wrap:break-word;font-size:").append(textSize).append("px;line-height:").append(textSize+8).append("px;}");
		sb.append(".content img{clear:both;display:block;margin:0 auto!important;}");
		sb.append("</style>");
		sb.append("</head>");
		
		sb.append("<body>");
		sb.append("<div class=\"title\">");
		sb.append("<a href=\"").append(htmlEncode(originalUrl)).append("\">").append(htmlEncode(title)).append("</a>");
		sb.append("</div>");
		
		sb.append("<div class=\"top\">");
		sb.append("<div style=\"float:right;\">");
		sb.append(relativeSpan).append("</div>");
		
		sb.append("<div>");
		sb.append("<img class=\"feedlyreadericon\" src=\"").append(htmlEncode(faviconUrl)).append("\" />");
		sb.append(htmlEncode(blogName));
		if (!TextUtils.isEmpty(author)) {
			sb.append(" by ").append(htmlEncode(author));
		}
		sb.append("</div>");
		sb.append("</div>");
		
		sb.append("<div class=\"content\">");
		if (!TextUtils.isEmpty(content)) {
			sb.append(content);
		}
		
		sb.append("</div></body>");
		sb.append("</html>");
		
		String html = sb.toString();
		// The contains check skips the regex on most pages. When that host path is present, each
		// run of <br> tags followed by an anchor containing it is removed, anchor included.
		if (html.contains("da.feedsportal.com/r")) {
			 html = html.replaceAll("(<br>)+<a.*?da\\.feedsportal\\.com/r.*?</a>", "");
		}
		
		return html;
	}
	
	private static String htmlEncode(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	public static String renderArticle(Context ctx, Article article, String originalHtml) {
		// Relative time runs from crawled to now with one-second resolution. Without a
		// subscription, the blog name and favicon stay empty strings, and an empty originalHtml
		// falls back to article.text.
		CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(
				article.crawled, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
		String blogName = "";
		String faviconUrl = "";
		
		if (article.subscription != null) {
			blogName = article.subscription.title;
			faviconUrl = SubscriptionUtils.getFaviconUrl(article.subscription.website);
		}
		
		return ArticleHtmlRenderer.buildArticleHtml(ctx, 
				article.title, 
				article.author, 
				relativeTime.toString(), 
				blogName,
				faviconUrl,
				article.url, 
				TextUtils.isEmpty(originalHtml) ? article.text : originalHtml);
	}
}
