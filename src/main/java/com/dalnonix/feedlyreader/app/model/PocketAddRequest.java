/*
 * Request body with a URL, title, tags, consumer key and access token; toJson turns it into JSON.
 */
package com.dalnonix.feedlyreader.app.model;

import com.dalnonix.feedlyreader.app.dialog.GsonUtils;

public class PocketAddRequest {
    public String url;
    public String title;
    public String tags;
    public String consumer_key;
    public String access_token;

    public String toJson(){
        return GsonUtils.toJson(this);
    }
}
