/*
 * Holds an access token's fields: access and refresh token, type, expiry, plan, provider and id.
 * It converts to and from JSON with the Gson instance from GsonUtils, and toString prints all
 * seven fields.
 */
package com.dalnonix.feedlyreader.app.model;

import com.dalnonix.feedlyreader.app.dialog.GsonUtils;

public class AccessToken {

    public String id;
    public String refresh_token;
    public String token_type;
    public String access_token;
    public long expires_in;
    public String plan;
    public String provider;

    public static String toJson(AccessToken accessToken) {
        return GsonUtils.getGson().toJson(accessToken);
    }

    public static AccessToken fromJson(String json) {
        return GsonUtils.getGson().fromJson(json, AccessToken.class);
    }

    @Override
    public String toString() {
        return "AccessToken{" +
                "access_token='" + access_token + '\'' +
                ", refresh_token='" + refresh_token + '\'' +
                ", token_type='" + token_type + '\'' +
                ", expires_in=" + expires_in +
                ", plan='" + plan + '\'' +
                ", id='" + id + '\'' +
                ", provider='" + provider + '\'' +
                '}';
    }
}
