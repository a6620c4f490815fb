/*
 * Offline settings screen that binds the summary for saving article content and wires a confirmed
 * action to remove offline data. Confirming resets the cached flag on every article in the
 * app-wide list and then clears the stored article data. Cancelling leaves both the flags and the
 * stored data untouched.
 */
package com.dalnonix.feedlyreader.app.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;

import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.dialog.ArticleUtils;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;

import java.util.Iterator;

public class OfflineSettingsFragment extends BaseSettingsFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_offline_settings);

        // Bind the summaries of preferences to their values. When their
        // values change, their summaries are updated to reflect the new value.
        bindPreferenceSummary(findPreference("save_article_content"));

        // The key must match an entry in pref_offline_settings, or findPreference returns null and
        // the listener call throws.
        Preference removeOfflineData = findPreference("remove_offline_data");
        removeOfflineData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.remove_offline_data_title)
                        .setMessage(R.string.clear_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Flags are reset in memory first, so screens reading App's
                                    // list stop treating those articles as cached without waiting
                                    // on the stored data.
                                    Iterator<Article> iterator = ((App) getActivity().getApplication()).getArticles().iterator();
                                    while (iterator.hasNext()) {
                                        Article art = iterator.next();
                                        art.cached = 0;
                                    }
                                    ArticleUtils.clearLocalDataAsync(getActivity());
                                } catch (Exception e) {
                                    LogUtils.logErrorWithException("OfflineFragment", e.getMessage(), e);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
