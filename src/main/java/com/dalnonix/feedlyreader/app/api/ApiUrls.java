/*
 * Builds every cloud reader endpoint from one base, which is read once when the class loads, so
 * changing reader.api.base afterwards does not change these constants. The templates that contain
 * %s are filled in with String.format.
 */
package com.dalnonix.feedlyreader.app.api;

/**
 * Cloud reader API urls. The base is the system property reader.api.base (default the real host),
 * so a run can point the app at another server.
 */
public class ApiUrls {

    public static final String BASE = System.getProperty("reader.api.base", "https://cloud.feedly.com");

    public static final String authUrl = BASE + "/v3/auth/auth";
    public static final String tokenUrl = BASE + "/v3/auth/token";
    public static final String profileUrl = BASE + "/v3/profile";
    public static final String subscriptionsUrl = BASE + "/v3/subscriptions";
    public static final String categoriesUrl = BASE + "/v3/categories";
    public static final String markersUrl = BASE + "/v3/markers";
    public static final String markerCountsUrl = BASE + "/v3/markers/counts";
    public static final String tagsUrl = BASE + "/v3/tags";
    /**
     * Ends with a slash so a tag id can be appended directly.
     */
    public static final String tagsPrefixUrl = tagsUrl + "/";
    public static final String searchFeedsUrl = BASE + "/v3/search/feeds";
    // %s = the URL-encoded stream id
    public static final String streamContentsUrl = BASE + "/v3/streams/%s/contents";
    /**
     * Takes the same URL-encoded stream id in %s as streamContentsUrl.
     */
    public static final String STREAM_IDS_URL = BASE + "/v3/streams/%s/ids";
    public static final String ENTRIES_MGET_URL = BASE + "/v3/entries/.mget";
}
