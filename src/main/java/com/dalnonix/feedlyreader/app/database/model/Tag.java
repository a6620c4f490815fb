/*
 * Stores a tag row keyed by id, with label, sort and hidden columns. checked, count and icon exist
 * only in memory, and TagDao's unread query fills count. ARTICLE_ID_FIELD_NAME names the article
 * column of the link table.
 */
package com.dalnonix.feedlyreader.app.database.model;

import com.j256.ormlite.field.DatabaseField;

public class Tag {

    public final static String ARTICLE_ID_FIELD_NAME = "article_id";

    public Tag() {
    }

    public Tag(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public Tag(String id, String label, int count) {
        this.id = id;
        this.label = label;
        this.count = count;
    }

    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String label;
    @DatabaseField
    public int sort;
    @DatabaseField
    public boolean hidden;
    public boolean checked;
    public int count;
    public int icon;

    @Override
    public boolean equals(Object o) {
        // Besides an object with the same id, a Tag also equals a String equal to its label.
        return this == o || (o instanceof Tag && ((Tag) o).id.equals(id)) || label.equals(o);
    }
}
