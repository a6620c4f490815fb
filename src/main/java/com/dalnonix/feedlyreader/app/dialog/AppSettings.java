/*
 * Reads and writes app settings in the default SharedPreferences file, with a fixed key and
 * default value for each setting. Most numeric settings are stored as strings and parsed with
 * Integer.parseInt, so a stored non-numeric value throws NumberFormatException in the getter.
 * setTop saves with apply, which is asynchronous, while the other setters use commit, which blocks
 * until the value is written. The same default file also holds the keys used by ReadServicePrefs
 * and ShareUtils, so key names must stay distinct across all three classes.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalnonix.feedlyreader.app.R;

public class AppSettings {

	/**
	 * Every accessor goes through this default preference file, so a key written here can be read
	 * by any other code that uses getDefaultSharedPreferences.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void setTop(Context context, boolean top) {
		// apply returns before the write reaches disk; the in-memory value can be read at once,
		// but the on-disk save can be lost if the process dies first.
		getPrefs(context).edit().putBoolean("is_top", top).apply();
	}

	public static boolean isTop(Context context) {
		return getPrefs(context).getBoolean("is_top", false);
	}

	public static boolean isShowSummary(Context context) {
		return getPrefs(context).getBoolean("entry_list_show_summary", true);
	}

	public static void setCurrentPosition(Context context, int position) {
		// commit writes synchronously, so a getCurrentPosition call made right after sees the new
		// value on disk as well as in memory.
		getPrefs(context).edit().putInt("current_position", position).commit();
	}

	public static int getCurrentPosition(Context context) {
		// Returns 0 until a position has been saved.
		return getPrefs(context).getInt("current_position", 0);
	}

	public static void setArticlesCount(Context context, int count) {
		getPrefs(context).edit().putInt("articles_count", count).commit();
	}

	public static int getArticlesCount(Context context) {
		return getPrefs(context).getInt("articles_count", 0);
	}

	/**
	 * The size is stored as a string and parsed here; with nothing stored, the default "16" yields
	 * 16.
	 */
	public static int getTextSize(Context context) {
		return Integer.parseInt(getPrefs(context).getString(
				"entry_list_text_size", "16"));
	}

	public static int getEntryListVolumeKey(Context context) {
		return Integer.parseInt(getPrefs(context).getString(
				"entry_list_volume_key", "0"));
	}

	public static int getDoubleClickAction(Context context) {
		// With nothing stored, the default "3" is parsed to 3; the meaning of each number is
		// decided by the callers.
		return Integer.parseInt(getPrefs(context).getString(
				"article_double_click", "3"));
	}

	public static int getArticleVolumeKey(Context context) {
		return Integer.parseInt(getPrefs(context).getString(
				"article_volume_key", "0"));
	}

	public static boolean isArticleHideSystemUi(Context context) {
		return getPrefs(context).getBoolean("article_hide_system_ui", false);
	}

	public static boolean isSyncingNotificationEnabled(Context context) {
		return getPrefs(context).getBoolean("enable_syncing_notification",
				true);
	}

	public static boolean isNotificationEnabled(Context context) {
		return getPrefs(context).getBoolean("enable_notification", true);
	}

	public static boolean isRingtoneEnabled(Context context) {
		return getPrefs(context).getBoolean("notification_enable_ringtone",
				false);
	}

	public static String getRingtone(Context context) {
		// Returns the empty string when no ringtone has been chosen, so callers should test for
		// empty rather than null.
		return getPrefs(context).getString("notification_select_ringtone", "");
	}

	public static boolean isVibrateEnabled(Context context) {
		return getPrefs(context).getBoolean("notification_vibrate", false);
	}

	public static boolean isLedEnabled(Context context) {
		return getPrefs(context).getBoolean("notification_led", false);
	}

	/**
	 * Returns 0 when unset; these list-style values are only parsed here and interpreted
	 * elsewhere.
	 */
	public static int getStartAutoSync(Context context) {
		return Integer.parseInt(getPrefs(context).getString(
				"start_auto_sync", "0"));
	}

	public static int getAutoSync(Context context) {
		return Integer.parseInt(getPrefs(context).getString("auto_sync", "0"));
	}

	public static boolean isSyncStar(Context context) {
		return getPrefs(context).getBoolean("sync_star", false);
	}

	public static boolean isSyncRead(Context context) {
		return getPrefs(context).getBoolean("sync_read", false);
	}

	public static String getSyncEntryCount(Context context) {
		// Unlike the parsed getters, this returns the raw string (default "1000"), so the caller
		// must convert it and handle a non-numeric value.
		return getPrefs(context).getString("sync_entry_count", "1000");
	}

	public static int getImagesKeepCount(Context context) {
		return Integer.parseInt(getPrefs(context).getString(
				"images_keep_count", "1000"));
	}

	/**
	 * Returns 0 when unset; the value is parsed here, and what 0 means is decided where it is
	 * used.
	 */
	public static int getReadItemsKeepDays(Context context) {
		return Integer.parseInt(getPrefs(context).getString(
				"read_items_keep_days", "0"));
	}

	public static int getLoadArticleContent(Context context) {
		return Integer.parseInt(getPrefs(context).getString(
				"load_article_content", "0"));
	}

	public static int getUserAgentIndex(Context context) {
		return Integer.parseInt(getPrefs(context)
				.getString("user_agent", "0"));
	}

	public static String getUserAgent(Context context) {
		// Uses the stored index as a position in R.array.user_agents. For example, the default "0"
		// selects the first entry; an index beyond the array length throws
		// ArrayIndexOutOfBoundsException.
		return context.getResources().getStringArray(R.array.user_agents)[getUserAgentIndex(context)];
	}

	public static int getArticleDownloadImage(Context context) {
		return Integer.parseInt(getPrefs(context).getString(
				"article_download_image", "2"));
	}

	public static boolean isSwipeToggle(Context context) {
		return getPrefs(context).getBoolean("swipe_toggle", true);
	}

	public static int getSwipeLeftToRight(Context context) {
		return Integer.parseInt(getPrefs(context).getString(
				"swipe_left_to_right", "1"));
	}

	public static int getSwipeRightToLeft(Context context) {
		return Integer.parseInt(getPrefs(context).getString(
				"swipe_right_to_left", "0"));
	}

	public static boolean isHardwareAcceleration(Context context) {
		return getPrefs(context).getBoolean("hardware_acceleration", false);
	}

	public static boolean isOldest(Context context) {
		return getPrefs(context).getBoolean("oldest", false);
	}

	public static void setOldest(Context context, boolean oldest) {
		// Saved with commit, so the next isOldest call sees the new sort order even if the process
		// stops right after.
		getPrefs(context).edit().putBoolean("oldest", oldest).commit();
	}

	public static boolean isAutoMarkRead(Context context) {
		return getPrefs(context).getBoolean("auto_mark_read", false);
	}

	public static void setAutoMarkRead(Context context, boolean autoMarkRead) {
		getPrefs(context).edit().putBoolean("auto_mark_read", autoMarkRead)
				.commit();
	}

	public static int getEntryListThumbnail(Context context) {
		return Integer.parseInt(getPrefs(context).getString(
				"entry_list_show_thumbnail", "2"));
	}

	public static int getAutoOffline(Context context) {
		return Integer.parseInt(getPrefs(context)
				.getString("auto_offline", "0"));
	}

	public static String getSyncStarCount(Context context) {
		// Also returned as an unparsed string, default "50", like getSyncEntryCount.
		return getPrefs(context).getString("sync_star_count", "50");
	}

	public static boolean isAutoLoadCache(Context context) {
		return getPrefs(context).getBoolean("auto_load_cache", true);
	}

	public static boolean isLoadYoutubePlayer(Context context) {
		return getPrefs(context).getBoolean("load_youtube_player", true);
	}

	public static boolean isOfflineDownloadImages(Context context) {
		return getPrefs(context).getBoolean("offline_download_images", true);
	}

	public static boolean isShowControlbar(Context context) {
		return getPrefs(context).getBoolean("show_controlbar", false);
	}

	public static void setShowControlbar(Context context, boolean showControlbar) {
		getPrefs(context).edit().putBoolean("show_controlbar", showControlbar)
				.commit();
	}

	public static int getSaveArticleContent(Context context) {
		// The default "2" applies until the user picks another option.
		return Integer.parseInt(getPrefs(context).getString(
				"save_article_content", "2"));
	}

}
