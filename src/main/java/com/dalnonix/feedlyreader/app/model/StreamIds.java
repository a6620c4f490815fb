/*
 * Holds only a list of id strings.
 */
package com.dalnonix.feedlyreader.app.model;

import java.util.List;

public class StreamIds {

    public List<String> ids;

}
