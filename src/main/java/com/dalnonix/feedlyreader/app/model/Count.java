/*
 * Holds a count together with its id and updated time, parsed from JSON by GsonUtils; toString
 * prints all three fields.
 */
package com.dalnonix.feedlyreader.app.model;

import com.dalnonix.feedlyreader.app.dialog.GsonUtils;

public class Count {
    public int count;
    public String id;
    public long updated;

    public static Count fromJson(String json){
        return GsonUtils.fromJson(json, Count.class);
    }

    @Override
    public String toString() {
        return "Count{" +
                "count=" + count +
                ", id='" + id + '\'' +
                ", updated=" + updated +
                '}';
    }
}
