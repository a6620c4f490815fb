/*
 * Folder entry in the drawer with type code 1; id, title and count come from the caller. The sync
 * exclusion flag is extra data outside the Item interface, so callers need a FolderItem reference
 * to read it.
 */
package com.dalnonix.feedlyreader.app.ui.drawer.item;

/**
 * FOLDER　分类ITEM
 */
public class FolderItem implements Item {

    private String title;
    private String id;
    private int count;
    private boolean syncExcluded;

    /**
     * The count and sync exclusion are fixed at construction; there are no setters.
     */
    public FolderItem(String id, String title, int count, boolean syncExcluded) {

        this.id = id;
        this.title = title;
        this.count = count;
        this.syncExcluded = syncExcluded;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getCount() {
        return count;
    }

    public boolean isSyncExcluded() {
        return syncExcluded;
    }
}
