/*
 * Holds a user account profile, with names, email, picture, locale and ids. It converts to and
 * from JSON with the Gson instance from GsonUtils, and toString prints all ten fields in
 * declaration order.
 */
package com.dalnonix.feedlyreader.app.model;

import com.dalnonix.feedlyreader.app.dialog.GsonUtils;

public class Account {

    public String id;
    public String client;
    public String email;
    public String familyName;
    public String givenName;
    public String google;
    public String gender;
    public String picture;
    public String locale;
    public String fullName;

    /**
     * Parses with the shared Gson from GsonUtils, so any naming rules set there apply to these
     * fields.
     */
    public static Account fromJson(String json) {
        return GsonUtils.getGson().fromJson(json, Account.class);
    }

    public static String toJson(Account account) {
        return GsonUtils.getGson().toJson(account);
    }

    @Override
    public String toString() {
        return "Account{" +
                "id='" + id + '\'' +
                ", client='" + client + '\'' +
                ", email='" + email + '\'' +
                ", familyName='" + familyName + '\'' +
                ", givenName='" + givenName + '\'' +
                ", google='" + google + '\'' +
                ", gender='" + gender + '\'' +
                ", picture='" + picture + '\'' +
                ", locale='" + locale + '\'' +
                ", fullName='" + fullName + '\'' +
                '}';
    }
}
