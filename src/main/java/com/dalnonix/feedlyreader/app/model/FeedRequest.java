/*
 * Request body naming a feed id, a title and the categories to file the feed under; toJson
 * serialises the whole object through GsonUtils. The nested Category carries only a label and an
 * id.
 */
package com.dalnonix.feedlyreader.app.model;

import com.dalnonix.feedlyreader.app.dialog.GsonUtils;

import java.util.List;

public class FeedRequest {

    public String id;
    public String title;
    public List<Category> categories;

    public FeedRequest(String id, String title, List<Category> categories) {
        this.id = id;
        this.title = title;
        this.categories = categories;
    }

    public static class Category {

        public Category(String label, String id) {
            this.label = label;
            this.id = id;
        }

        public String label;
        public String id;
    }

    public String toJson() {
        return GsonUtils.toJson(this);
    }

}
