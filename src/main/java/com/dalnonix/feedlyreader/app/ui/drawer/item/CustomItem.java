/*
 * Immutable Item whose type, id, title and count are all supplied by the caller, so unlike the
 * fixed-type items it can report any type code and any id.
 */
package com.dalnonix.feedlyreader.app.ui.drawer.item;

/**
 * 自定义ITEM
 */
public class CustomItem implements Item {

    private int type;
    private String id;
    private String title;
    private int count;

    public CustomItem(int type, String id, String title, int count) {

        this.type = type;
        this.id = id;
        this.title = title;
        this.count = count;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getType() {
        return type;
    }

}
