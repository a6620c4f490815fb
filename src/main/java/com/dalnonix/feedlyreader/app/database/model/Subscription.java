/*
 * Stores a feed subscription row keyed by id, with a set of per-feed option columns, and converts
 * it to and from JSON through GsonUtils. categories and count are not columns. Two instances with
 * the same id are equal, whatever their other fields hold.
 */
package com.dalnonix.feedlyreader.app.database.model;

import com.dalnonix.feedlyreader.app.dialog.GsonUtils;
import com.j256.ormlite.field.DatabaseField;

import java.util.List;

public class Subscription {

    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String title;
    @DatabaseField(columnName = "web_site")
    public String website;
    @DatabaseField
    public long updated;
    @DatabaseField
    public boolean hidden;
    @DatabaseField(columnName = "sync_excluded")
    public boolean syncExcluded;
    @DatabaseField
    public int image_fit;
    @DatabaseField
    public int auto_readability;
    @DatabaseField
    public int load_content;
    @DatabaseField
    public int javascript;
    @DatabaseField
    public int offline_content;
    @DatabaseField
    public int notification;
    @DatabaseField
    public int sort;
    @DatabaseField
    public int user_agent;
    @DatabaseField
    public int sort2;
    @DatabaseField
    public int newest_item_time;
    @DatabaseField
    public int sync_time;
    public List<Category> categories;
    public int count;

    public Subscription() {
    }

    /**
     * Sets only the id, which is enough to act as a foreign key reference.
     */
    public Subscription(String id) {
        this.id = id;
    }

    public static Subscription fromJson(String json) {
        return GsonUtils.fromJson(json, Subscription.class);
    }

    public static String toJson(Subscription subscription) {
        return GsonUtils.toJson(subscription);
    }


    @Override
    public boolean equals(Object o) {
        // A null id on this object throws when it is compared with another Subscription.
        return o == this || (o instanceof Subscription && ((Subscription) o).id.equals(id));
    }

}
