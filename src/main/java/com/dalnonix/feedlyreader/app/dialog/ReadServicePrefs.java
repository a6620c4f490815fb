/*
 * Stores the user's default mobilizer and default read service as integer ids in the default
 * SharedPreferences, with -1 meaning unset. Each setting has its own setter, getter and clearer,
 * all saved with commit. The two name methods map ids 0, 1 and 2 to string resources for display.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dalnonix.feedlyreader.app.R;

public class ReadServicePrefs {

	public static void setDefaultMobilizer(Context context, int mobilizer) {
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putInt("default_mobilizer", mobilizer)
				.commit();
	}

	/**
	 * Returns -1 when nothing is stored, including after clearDefaultMobilizer has removed the
	 * key.
	 */
	public static int getDefaultMobilizer(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"default_mobilizer",
				-1);
	}

	public static void clearDefaultMobilizer(Context context) {
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.remove("default_mobilizer")
				.commit();
	}

	/**
	 * Ids 0, 1 and 2 map to the google, readability and instapaper mobilizer strings; any other
	 * id, including the -1 for unset, returns null, so callers must check for null.
	 */
	public static String getMobilizerName(Context context, int id) {
		String name = null;
		switch (id) {
		case 0:
			name = context.getString(R.string.google_mobilizer);
			break;
		case 1:
			name = context.getString(R.string.readability_mobilizer);
			break;
		case 2:
			name = context.getString(R.string.instapaper_mobilizer);
			break;
		}
		return name;
	}

	public static void setDefaultReadService(Context context, int service) {
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putInt("default_read_service", service)
				.commit();
	}

	/**
	 * Returns -1 when no service has been chosen or after clearDefaultReadService.
	 */
	public static int getDefaultReadService(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"default_read_service",
				-1);
	}

	public static void clearDefaultReadService(Context context) {
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.remove("default_read_service")
				.commit();
	}

	/**
	 * Maps 0 to pocket, 1 to readability and 2 to instapaper; any other id, including -1, gives
	 * null.
	 */
	public static String getReadServiceName(Context context, int id) {
		String name = null;
		switch (id) {
		case 0:
			name = context.getString(R.string.pocket);
			break;
		case 1:
			name = context.getString(R.string.readability);
			break;
		case 2:
			name = context.getString(R.string.instapaper);
			break;
		}
		return name;
	}
}
