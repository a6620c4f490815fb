/*
 * Holds a content text and a next_page_id value.
 */
package com.dalnonix.feedlyreader.app.model;

public class Readability {

    public String content;
    public String next_page_id;

}
