/*
 * Holds one feed result with its subscriber count and subscribed flag.
 */
package com.dalnonix.feedlyreader.app.model;

public class Feed {

    public String feedId;
    public String website;
    public String title;
    public String description;
    public int subscribers;
    public boolean subscribed;

}
