/*
 * Drawer entry contract: title, numeric type code, id and count.
 */
package com.dalnonix.feedlyreader.app.ui.drawer.item;

/**
 * ITEM INTERFACE
 */
public interface Item {

    String getTitle();

    int getType();

    String getId();

    int getCount();
}
