/*
 * Holds one page of a stream: its id, update time, a list of Article items and a continuation
 * value, converted to and from JSON with GsonUtils' Gson. The items are the same Article class the
 * database stores.
 */
package com.dalnonix.feedlyreader.app.model;

import com.dalnonix.feedlyreader.app.dialog.GsonUtils;
import com.dalnonix.feedlyreader.app.database.model.Article;

import java.util.List;

public class Stream {

    public String id;
    public long updated;
    public List<Article> items;
    public String continuation;

    public static Stream fromJson(String json){
        return GsonUtils.getGson().fromJson(json, Stream.class);
    }

    public static String toJson(Stream stream){
        return GsonUtils.getGson().toJson(stream);
    }
}
