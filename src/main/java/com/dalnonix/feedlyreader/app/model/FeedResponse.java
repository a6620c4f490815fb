/*
 * Holds a list of Feed results and the query type they came from.
 */
package com.dalnonix.feedlyreader.app.model;

import java.util.List;

public class FeedResponse {

    public List<Feed> results;
    public String queryType;

}
