/*
 * Settings screen for cached data: it loads the cache preference layout, binds the keep-days
 * summary through the inherited listener, and wires two clear actions. Each action first asks for
 * confirmation in a dialog, and cancel closes the dialog with no effect. Clearing articles wipes
 * stored article data and cached items and also empties the app-wide in-memory article list.
 * Clearing images only empties the image loader's disk cache.
 */
package com.dalnonix.feedlyreader.app.ui.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.dialog.ArticleUtils;
import com.dalnonix.feedlyreader.app.dialog.CacheUtils;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CacheSettingsFragment extends BaseSettingsFragment {


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_cache_settings);

        // Bind the summaries of preferences to their values. When their
        // values change, their summaries are updated to reflect the new value.
        bindPreferenceSummary(findPreference("read_items_keep_days"));

        // The keys looked up here must match entries in pref_cache_settings, because
        // findPreference returns null for a missing key and the listener call would then throw.
        Preference clearArticles = findPreference("clear_articles_cache");
        clearArticles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.clear_articles_cache)
                        .setMessage(R.string.clear_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A failure from either clear call is logged rather than shown to
                                // the user. If the first call throws, the second is skipped.
                                try {
                                    ArticleUtils.clearLocalDataAsync(getActivity());
                                    CacheUtils.cleanupAllItems(getActivity());
                                } catch (Exception e) {
                                    LogUtils.logErrorWithException("CacheSettingFragment", e.getMessage(), e);
                                }
                                // The in-memory list held by App is emptied outside the try, so
                                // screens reading it stop showing articles even when clearing the
                                // stored data failed. A null list is simply skipped.
                                List<Article> articles = ((App) getActivity().getApplication()).getArticles();
                                if (articles != null) {
                                    articles.clear();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                // Returning true marks the click as handled.
                return true;
            }
        });

        Preference clearImages = findPreference("clear_images_cache");
        clearImages.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.pref_clear_images_cache)
                        .setMessage(R.string.clear_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the disk cache is cleared; images already held in the
                                // loader's memory cache stay in place.
                                ImageLoader.getInstance().clearDiskCache();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            }
        });

    }
}
