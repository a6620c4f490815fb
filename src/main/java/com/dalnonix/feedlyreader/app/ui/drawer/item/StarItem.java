/*
 * Drawer entry for starred articles, with type 2 and a constant id string; its title and icon are
 * fixed at construction. The count is given to the constructor and can be changed later through
 * setCount.
 */
package com.dalnonix.feedlyreader.app.ui.drawer.item;

/**
 * STAR ITEM
 */
public class StarItem implements Item {

    private String title;
    private int iconResId;
    private int count;

    public StarItem(String title, int iconResId, int count) {
        this.title = title;
        this.iconResId = iconResId;
        this.count = count;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }

    @Override
    public String getId() {
        return "{*#star#*}";
    }

    @Override
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
