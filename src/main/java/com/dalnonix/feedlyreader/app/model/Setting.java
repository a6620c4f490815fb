/*
 * Pairs an icon value with a title, both set by the constructor.
 */
package com.dalnonix.feedlyreader.app.model;

public class Setting {

    public int icon;
    public String title;

    public Setting(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }
}
