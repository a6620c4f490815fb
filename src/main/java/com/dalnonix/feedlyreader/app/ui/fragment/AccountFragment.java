/*
 * Shows the signed-in account on the account preference, with the full name as title and the email
 * as summary. A tap on that preference starts a logout confirmation.
 */
package com.dalnonix.feedlyreader.app.ui.fragment;

import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.dialog.AccountUtils;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.model.Account;

public class AccountFragment extends BaseSettingsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_account_settings);

        // Any exception while reading the account is caught and logged, which leaves the
        // preference as it is defined in XML.
        try {
            Preference accountPref = findPreference("account");

            if (accountPref != null) {
            	    Account account = AccountUtils.getAccount(getActivity());
                // With no account, the preference keeps its XML title and summary and gets no
                // click listener.
                if (account != null) {
                    // A null or empty name or email keeps the XML text instead of showing a blank
                    // line.
                    if (!TextUtils.isEmpty(account.fullName)) {
                        accountPref.setTitle(account.fullName);
                    }
                    if (!TextUtils.isEmpty(account.email)) {
                        accountPref.setSummary(account.email);
                    }

                    accountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The confirmation and any logout are handled by AccountUtils.
                            // Returning true marks the click as consumed.
                            AccountUtils.confirmLogout(getActivity());
                            return true;
                        }
                    });
                }
            }

        } catch (Exception e) {
            LogUtils.logErrorWithException("AccountFragment", e.getMessage(), e);
        }

    }
}
