/*
 * Request body pairing a consumer key with a code; toJson turns both fields into JSON through
 * GsonUtils.
 */
package com.dalnonix.feedlyreader.app.model;

import com.dalnonix.feedlyreader.app.dialog.GsonUtils;

public class PocketAuthRequest {

    public String consumer_key;
    public String code;

    public PocketAuthRequest(String consumer_key, String code) {
        this.consumer_key = consumer_key;
        this.code = code;
    }

    public String toJson(){
        return GsonUtils.toJson(this);
    }
}
