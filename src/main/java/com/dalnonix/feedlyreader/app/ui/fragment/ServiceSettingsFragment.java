/*
 * Settings screen for read-later accounts and stored defaults. Three account entries show the
 * signed-in user name as their summary. Clicking one either offers to remove the account or starts
 * that service's sign-in. Three default entries show in their title which share app, mobilizer or
 * read service is stored, and clicking one offers to clear it. Preferences are looked up and
 * listeners attached in onStart, while the bus is registered only between onResume and onPause, so
 * the auth events that refresh summaries arrive only after the fields are set.
 */
package com.dalnonix.feedlyreader.app.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.api.InstapaperApi;
import com.dalnonix.feedlyreader.app.api.PocketApi;
import com.dalnonix.feedlyreader.app.api.ReadabilityApi;
import com.dalnonix.feedlyreader.app.dialog.DialogUtils;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.dialog.ReadServicePrefs;
import com.dalnonix.feedlyreader.app.dialog.ShareUtils;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.PocketAuthFinishedEvent;
import com.dalnonix.feedlyreader.app.event.ReadabilityAuthFinishedEvent;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ServiceSettingsFragment extends BaseSettingsFragment {

    /**
     * Set in onStart and read by the summary helpers and the auth event handlers.
     */
    private Preference pocketPreference;
    private Preference readabilityPreference;
    private Preference instapaperPreference;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is loaded here. Lookups and listeners wait for onStart, which runs again
        // each time the screen returns, so titles and summaries are refreshed then.
        addPreferencesFromResource(R.xml.pref_service_settings);
    }

    @Override
    public void onStart() {
        super.onStart();

        // These keys must exist in pref_service_settings; findPreference returns null for a
        // missing key, and the calls below would then throw.
        pocketPreference = findPreference("pocket");
        readabilityPreference = findPreference("readability");
        instapaperPreference = findPreference("instapaper");

        // Kept final because the dialog callbacks below reset their titles.
        final Preference shareTargetPreference = findPreference("clear_default_share");
        final Preference mobilizerPreference = findPreference("clear_default_mobilizer");
        final Preference readServicePreference = findPreference("clear_default_read_service");

        // Shows the stored user name when signed in; when signed out, the summary is not touched
        // here.
        updatePocketSummary();
        pocketPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // When signed in, the click offers account removal; when signed out, it starts
                // authorization, and the summary refreshes when a PocketAuthFinishedEvent arrives.
                if (PocketApi.isLoggedIn(getActivity())) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.pocket)
                            .setMessage(getString(R.string.remove_account))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PocketApi.clearCredentials(getActivity());
                                    // Clearing the summary at once keeps the entry in step with
                                    // the removed credentials.
                                    pocketPreference.setSummary("");
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else {
                    PocketApi.authorize(getActivity());
                }
                return true;
            }
        });

        updateReadabilitySummary();
        readabilityPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (ReadabilityApi.isLoggedIn(getActivity())) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.readability)
                            .setMessage(getString(R.string.remove_account))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ReadabilityApi.clearCredentials(getActivity());
                                    readabilityPreference.setSummary("");
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else {
                    // Readability sign-in goes through a login dialog, and a
                    // ReadabilityAuthFinishedEvent later refreshes the summary.
                    DialogUtils.showReadabilityLogin(getActivity());
                }
                return true;
            }
        });

        updateInstapaperSummary();
        instapaperPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (InstapaperApi.isLoggedIn(getActivity())) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.instapaper)
                            .setMessage(getString(R.string.remove_account))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    InstapaperApi.clearCredentials(getActivity());
                                    instapaperPreference.setSummary("");
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else {
                    // Unlike the other two services, the Instapaper login dialog receives the
                    // preference itself, and no Instapaper auth event is handled here.
                    DialogUtils.showInstapaperLogin(getActivity(), instapaperPreference);
                }
                return true;
            }
        });

        // An empty or null package name means no default share target is stored, so the title
        // stays plain.
        String packageName = ShareUtils.getDefaultSharePackage(getActivity());
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager pm = getActivity().getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                // The app's display label is appended in parentheses, so a label Mail turns the
                // title into clear_default_title followed by " (Mail)".
                CharSequence label = packageInfo.applicationInfo.loadLabel(getActivity().getPackageManager());
                shareTargetPreference.setTitle(getString(R.string.clear_default_title) + " (" + label + ")");
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.logErrorWithException("ServiceFragment", e.getMessage(), e);
            }
        }
        shareTargetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.clear_default_title)
                        .setMessage(R.string.clear_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ShareUtils.clearDefaultShareTarget(getActivity());
                                // Resetting the title drops the appended label, so the entry no
                                // longer names a default.
                                shareTargetPreference.setTitle(R.string.clear_default_title);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            }
        });

        int mobilizer = ReadServicePrefs.getDefaultMobilizer(getActivity());
        // -1 is treated as no stored mobilizer. Any other value is turned into a display name and
        // appended to the title.
        if (mobilizer != -1) {
            mobilizerPreference.setTitle(getString(R.string.clear_default_title) + " (" +
                    ReadServicePrefs.getMobilizerName(getActivity(), mobilizer) + ")");
        }
        mobilizerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.clear_default_title)
                        .setMessage(R.string.clear_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ReadServicePrefs.clearDefaultMobilizer(getActivity());
                                mobilizerPreference.setTitle(R.string.clear_default_title);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            }
        });

        int readService = ReadServicePrefs.getDefaultReadService(getActivity());
        // Same rule as for the mobilizer: -1 leaves the plain title, and other values are named in
        // parentheses.
        if (readService != -1) {
            readServicePreference.setTitle(getString(R.string.clear_default_title) + " (" +
                    ReadServicePrefs.getReadServiceName(getActivity(), readService) + ")");
        }
        readServicePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.clear_default_title)
                        .setMessage(R.string.clear_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ReadServicePrefs.clearDefaultReadService(getActivity());
                                readServicePreference.setTitle(R.string.clear_default_title);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            }
        });
    }

    /**
     * Leaves the summary unchanged when signed out; signing out through the dialog clears it
     * separately.
     */
    private void updatePocketSummary() {
        if (PocketApi.isLoggedIn(getActivity())) {
            pocketPreference.setSummary(PocketApi.getUserName(getActivity()));
        }
    }

    private void updateReadabilitySummary() {
        if (ReadabilityApi.isLoggedIn(getActivity())) {
            readabilityPreference.setSummary(ReadabilityApi.getUserName(getActivity()));
        }
    }

    private void updateInstapaperSummary() {
        if (InstapaperApi.isLoggedIn(getActivity())) {
            try {
                instapaperPreference.setSummary(
                        URLDecoder.decode(InstapaperApi.getUserName(getActivity()), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                LogUtils.logErrorWithException("ServiceFragment", e.getMessage(), e);
            }
        }
    }

    /**
     * Otto handler that runs only while the bus registration from onResume is active, which is
     * after onStart has assigned the preference fields.
     */
    @Subscribe
    public void onAuthFinished(PocketAuthFinishedEvent event) {
        updatePocketSummary();
    }

    /**
     * Overloaded on the event type, so Otto routes Readability completions here and Pocket ones to
     * the handler above.
     */
    @Subscribe
    public void onAuthFinished(ReadabilityAuthFinishedEvent event) {
        updateReadabilitySummary();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause limits event delivery to the period
        // when the fragment is resumed, so no events are handled while it is paused.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }
}
