/*
 * Holds the access token and username from an authorisation response.
 */
package com.dalnonix.feedlyreader.app.model;

public class PocketAuthReponse {

    public String access_token;
    public String username;

}
