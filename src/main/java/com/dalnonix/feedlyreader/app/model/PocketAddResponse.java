/*
 * Holds only the status number from an add response.
 */
package com.dalnonix.feedlyreader.app.model;

public class PocketAddResponse {

    public int status;

}
