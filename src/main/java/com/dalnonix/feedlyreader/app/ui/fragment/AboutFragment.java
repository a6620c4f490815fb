/*
 * Sets up the about preference screen. The app version fills the version summary and the subject
 * of the feedback mail. Tapping the version opens a text dialog with a thanks list, themed dark or
 * light to match the app.
 */
package com.dalnonix.feedlyreader.app.ui.fragment;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.dialog.AndroidUtils;
import com.dalnonix.feedlyreader.app.dialog.DialogUtils;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.dialog.ThemeUtils;

public class AboutFragment extends BaseSettingsFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_about_settings);

		// Both preferences need versionName. If the package lookup throws NameNotFoundException,
		// neither preference is set up and the error is only logged.
		try {

			String versionName = AndroidUtils.getVersionName(getActivity());

			Preference versionPref = findPreference("version");
			if (versionPref != null) {
				versionPref.setSummary(versionName);
				versionPref
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								// The dialog starts with an empty body, which setContent replaces.
								// Its dark theme follows the app theme.
								DialogUtils
										.createTextDialog(
												getActivity(),
												getString(R.string.about),
												"")
										.setDarkTheme(
												ThemeUtils.isDarkTheme(getActivity()))
										.setContent(getActivity().getString(R.string.special_thanks)
												+ ":\n\nИван Петров (Русский)\nMax Mustermann (Deutsch)")
										.build()
										.show();
								// Returning true marks the click as handled.
								return true;
							}
						});
			}

			Preference feedback = findPreference("feedback");
			// Replaces the data on the intent declared for the feedback preference, so the mail
			// subject ends with the current versionName.
			feedback.getIntent().setData(Uri.parse("mailto:feedback@app.example?subject=About FeedlyReader " + versionName));

		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.logErrorWithException("AboutFragment", e.getMessage(), e);
		}
	}
}
