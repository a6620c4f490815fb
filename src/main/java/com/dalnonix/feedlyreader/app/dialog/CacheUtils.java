/*
 * Schedules and runs deletion of stored articles. scheduleCleanup sets a repeating wake-up alarm
 * that starts ClearCacheService, and stopSchedule cancels it through the same PendingIntent.
 * cleanupReadItems deletes old rows according to the keep-days and keep-starred settings.
 * cleanupAllItems wipes all data in the background behind a wait dialog.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.os.AsyncTaskCompat;

import com.dalnonix.feedlyreader.app.database.ArticleDao;
import com.dalnonix.feedlyreader.app.database.DatabaseHelper;
import com.dalnonix.feedlyreader.app.service.ClearCacheService;

import java.sql.SQLException;

public class CacheUtils {
	
	public static void scheduleCleanup(Context ctx) {
		int clearItemsOlderThanDays = AppSettings.getReadItemsKeepDays(ctx);
		
		scheduleCleanup(ctx, clearItemsOlderThanDays);
	}
	
	public static void scheduleCleanup(Context ctx, int keepDays) {
		LogUtils.logError("CacheUtils", "scheduleCleanup "+keepDays);
		// Zero or negative keepDays schedules nothing, and an alarm set earlier is not touched
		// here.
		if (keepDays > 0) {
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			// first run after five minutes, then every three hours
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + 300000L, 
					AlarmManager.INTERVAL_HOUR * 3, cleanupPendingIntent(ctx));
		}
	}
	
	public static void stopSchedule(Context ctx) {
		LogUtils.logError("CacheUtils", "stopSchedule");
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		am.cancel(cleanupPendingIntent(ctx));
	}
	
	/**
	 * Scheduling and cancelling both use request code 3 with the same intent; FLAG_CANCEL_CURRENT
	 * drops any earlier pending intent before making a new one.
	 */
	private static PendingIntent cleanupPendingIntent(Context ctx) {
		Intent intent = new Intent(ctx, ClearCacheService.class);
		return PendingIntent.getService(ctx, 3, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	public static void cleanupReadItems(Context ctx) {
		LogUtils.logDebug("CacheUtils", "cleanupReadItems");
		int cleanupDays = AppSettings.getReadItemsKeepDays(ctx);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Starred items are kept unless this preference is off; a SQLException is logged and the
		// cleanup simply ends.
		boolean keepStarred = prefs.getBoolean("keep_starred_items", true);
		ArticleDao articleDao = ArticleDao.getInstance(ctx);
		try {
			articleDao.deleteOlderThan(cleanupDays, keepStarred);
		} catch (SQLException e) {
			LogUtils.logErrorWithException("CacheUtils", e.getMessage(), e);
		}
	}
	
	public static void cleanupAllItems(final Activity act) {
		LogUtils.logDebug("CacheUtils", "cleanupAllItems");
		final ProgressDialog progress = DialogUtils.createWaitDialog(act);
		
		// Runs on the parallel executor. The dialog is dismissed even when clearAllData fails,
		// because the exception is caught inside doInBackground.
		AsyncTaskCompat.executeParallel(new AsyncTask<Context, Void, Void>(){
			
			protected void onPreExecute() {
				progress.show();
			}
			
			@Override
			protected Void doInBackground(Context... params) {
				try {
					new DatabaseHelper(act).clearAllData();
				} catch (SQLException e) {
					LogUtils.logErrorWithException("CacheUtils", e.getMessage(), e);
				}
				return null;
			}
			
			protected void onPostExecute(Void result) {
				progress.dismiss();
			}
			
		}, act);
	}
}
