/*
 * Request body carrying an action, a type, a list of feed ids and a last-read entry id; toJson
 * serialises all four through GsonUtils.
 */
package com.dalnonix.feedlyreader.app.model;

import com.dalnonix.feedlyreader.app.dialog.GsonUtils;

import java.util.List;

public class MarkFeedRequeset {

    public String action;
    public String type;
    public List<String> feedIds;
    public String lastReadEntryId;

    public MarkFeedRequeset(String action, String type, List<String> feedIds, String lastReadEntryId) {
        this.action = action;
        this.type = type;
        this.feedIds = feedIds;
        this.lastReadEntryId = lastReadEntryId;
    }

    public String toJson(){
        return GsonUtils.toJson(this);
    }
}
