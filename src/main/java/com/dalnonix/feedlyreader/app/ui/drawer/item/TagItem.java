/*
 * Drawer entry of type 4 backed by a Tag; it reads the label as its title, plus the id and count,
 * from the tag on each call.
 */
package com.dalnonix.feedlyreader.app.ui.drawer.item;

import com.dalnonix.feedlyreader.app.database.model.Tag;

/**
 * TAG ITEM
 */
public class TagItem implements Item {

    private Tag tag;

    public TagItem(Tag tag) {
        this.tag = tag;
    }

    @Override
    public String getTitle() {
        // Only the title tolerates a null tag.
        return tag != null ? tag.label : null;
    }

    @Override
    public int getType() {
        return 4;
    }

    public Tag getTag() {
        return tag;
    }

    @Override
    public String getId() {
        return tag.id;
    }

    @Override
    public int getCount() {
        return tag.count;
    }
}
