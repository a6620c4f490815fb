/*
 * Shares an article as a plain-text ACTION_SEND intent. share uses the remembered default package
 * and activity pair when both are stored; otherwise it opens DialogUtils.showShareDialog.
 * shareToActivity builds the intent for an explicit target, with text set by the share_template
 * setting. It starts the activity only when the system can resolve it. The default target is
 * stored as two preference keys that are always written or removed together.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalnonix.feedlyreader.app.database.model.Article;

import java.util.List;

public class ShareUtils {

	public static void share(Activity activity, Article article) {
		// Both halves of the target must be present; if either is null or empty, the user picks
		// from the dialog instead.
		if (TextUtils.isEmpty(getDefaultSharePackage(activity))
				|| TextUtils.isEmpty(getDefaultShareActivity(activity))) {
			DialogUtils.showShareDialog(activity, article);
		} else {
			shareToActivity(activity, article, getDefaultSharePackage(activity),
					getDefaultShareActivity(activity));
		}
	}

	public static void shareToActivity(Activity activity, Article article,
			String packageName, String activityName) {
		// A null article does nothing at all, so no activity is started.
		if (article == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// An explicit component sends the intent straight to that activity, with no chooser shown.
		intent.setComponent(new ComponentName(packageName, activityName));
		intent.putExtra(Intent.EXTRA_TITLE, article.title);
		intent.putExtra(Intent.EXTRA_SUBJECT, article.title);
		// Template 0 sends only the URL. Template 1 and any other value send the title, a space
		// and the URL; for example, title "News" and URL U give "News U".
		switch (getShareTemplate(activity)) {
		case 0:
			intent.putExtra(Intent.EXTRA_TEXT, article.url);
			break;
		case 1:
			intent.putExtra(Intent.EXTRA_TEXT, article.title + " " + article.url);
			break;
		default:
			intent.putExtra(Intent.EXTRA_TEXT, article.title + " " + article.url);
		}
		// NEW_TASK starts the target in its own task rather than on top of this activity's stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If the stored target is no longer installed, the query returns an empty list and nothing
		// starts, rather than startActivity throwing ActivityNotFoundException.
		List<ResolveInfo> list = activity.getPackageManager()
				.queryIntentActivities(intent, 0);
		if (list != null && !list.isEmpty()) {
			activity.startActivity(intent);
		}
	}

	public static void setDefaultShareTarget(Context context,
			String packageName, String activityName) {
		// Both keys go into one commit, so the package and activity names are saved as a matched
		// pair.
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putString("default_share_package_name", packageName)
				.putString("default_share_activity_name", activityName)
				.commit();
	}

	public static String getDefaultSharePackage(Context context) {
		// Returns null when no default has been saved; share treats that the same as an empty
		// value.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"default_share_package_name",
				null);
	}

	public static String getDefaultShareActivity(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"default_share_activity_name",
				null);
	}

	public static void clearDefaultShareTarget(Context context) {
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.remove("default_share_package_name")
				.remove("default_share_activity_name")
				.commit();
	}

	public static int getShareTemplate(Context context) {
		// The template is stored as a string; the default "1" selects title plus URL.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(
				context).getString(
				"share_template",
				"1"));
	}
}
