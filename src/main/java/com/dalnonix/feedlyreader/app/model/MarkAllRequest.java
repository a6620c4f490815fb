/*
 * Request body carrying category ids, a type, an action and a last-read entry id; toJson
 * serialises all four fields with the Gson instance from GsonUtils.
 */
package com.dalnonix.feedlyreader.app.model;

import com.dalnonix.feedlyreader.app.dialog.GsonUtils;

import java.util.List;

public class MarkAllRequest {

    public List<String> categoryIds;
    public String type;
    public String action;
    public String lastReadEntryId;

    public MarkAllRequest(List<String> categoryIds, String type, String action, String lastReadEntryId) {
        this.categoryIds = categoryIds;
        this.type = type;
        this.action = action;
        this.lastReadEntryId = lastReadEntryId;
    }

    public String toJson(){
        return GsonUtils.getGson().toJson(this);
    }

}
