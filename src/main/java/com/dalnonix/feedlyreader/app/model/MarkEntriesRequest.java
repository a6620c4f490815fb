/*
 * Request body that applies one action, with a type, to a list of entry ids. toJson serialises it
 * through GsonUtils, and toString prints the three fields.
 */
package com.dalnonix.feedlyreader.app.model;

import com.dalnonix.feedlyreader.app.dialog.GsonUtils;

import java.util.List;

public class MarkEntriesRequest {

    public List<String> entryIds;
    public String action;
    public String type;

    public MarkEntriesRequest(List<String> entryIds, String action, String type) {
        this.entryIds = entryIds;
        this.action = action;
        this.type = type;
    }

    public String toJson(){
        return GsonUtils.toJson(this);
    }

    @Override
    public String toString() {
        return "MarkEntriesRequest{" +
                "entryIds=" + entryIds +
                ", action='" + action + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
