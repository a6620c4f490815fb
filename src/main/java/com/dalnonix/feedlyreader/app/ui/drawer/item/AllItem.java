/*
 * Drawer entry for all articles, with type 0, a constant id string and an icon resource. Title and
 * icon are fixed; only the count can change, through setCount.
 */
package com.dalnonix.feedlyreader.app.ui.drawer.item;

/**
 * ALL ITEM
 */
public class AllItem implements Item {

    private int iconResId;
    private String title;
    /**
     * Starts at 0, since the constructor takes no count.
     */
    private int count;

    public AllItem(String title, int iconResId) {
        this.title = title;
        this.iconResId = iconResId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getType() {
        return 0;
    }

    public int getIconResId() {
        return iconResId;
    }

    @Override
    public String getId() {
        return "{*#all#*}";
    }

    @Override
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
