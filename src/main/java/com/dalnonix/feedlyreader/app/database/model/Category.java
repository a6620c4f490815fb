/*
 * Stores a category row keyed by id, with label, sort, hidden and sync-excluded columns; checked
 * exists only in memory, and equality compares ids only.
 */
package com.dalnonix.feedlyreader.app.database.model;

import com.j256.ormlite.field.DatabaseField;

public class Category {

    public Category() {

    }

    public Category(String id, String label, boolean checked, boolean syncExcluded) {
        this.id = id;
        this.label = label;
        this.syncExcluded = syncExcluded;
        this.checked = checked;
    }

    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String label;
    @DatabaseField
    public int sort;
    @DatabaseField
    public boolean hidden;
    @DatabaseField(columnName = "sync_excluded")
    public boolean syncExcluded;

    public boolean checked;

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof Category && ((Category) o).id.equals(id));
    }

}
