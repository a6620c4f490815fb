/*
 * Article is stored by ORMLite under its id, and it also holds parsed feed parts that have no
 * @DatabaseField: content, summary, origin, alternate links, visual and tags. The set methods copy
 * those parts into stored columns. setSubscription takes origin, setText flattens the body, setUrl
 * picks a link and setImage picks a picture. They read the parsed fields, so they must run after
 * those fields are filled and before the article is saved. Equality compares ids only.
 */
package com.dalnonix.feedlyreader.app.database.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;

import java.util.List;

public class Article {

    @DatabaseField(id = true)
    public String id;

    @DatabaseField(columnName = "url")
    public String url;

    /**
     * Not a column; setUrl uses it as the fallback link.
     */
    public String originId;

    @DatabaseField
    public String title;
    @DatabaseField
    public String audio;
    @DatabaseField
    public String video;
    @DatabaseField
    public String image;
    @DatabaseField
    public String author;
    /**
     * Stored in the updated_time column.
     */
    @DatabaseField(columnName = "updated_time")
    public long crawled;
    @DatabaseField
    public boolean star;
    @DatabaseField
    public boolean unread;
    @DatabaseField(columnName = "read_time")
    public long readTime;
    /**
     * Foreign key to the subscription table; foreignAutoRefresh makes ORMLite load the
     * subscription row whenever an article is read.
     */
    @DatabaseField(columnName = "subscription_id", foreign = true, foreignAutoRefresh = true)
    public Subscription subscription;

    @DatabaseField
    public String text;

    @DatabaseField
    public int cached;

    public boolean isAddedReadability;
    public boolean isAddedPocket;
    public boolean isAddedInstapaper;

    public Content summary;
    public Origin origin;
    public Content content;
    public List<Alternate> alternate;
    public List<Tag> tags;
    public Visual visual;

    /**
     * Builds a subscription holding only origin's stream id, which fills the foreign key column;
     * when origin is null the field is left unchanged.
     */
    public void setSubscription() {
        if (origin != null) {
            subscription = new Subscription();
            subscription.id = origin.streamId;
        }
    }

    public void setText() {
        text = getText();
    }

    /**
     * Prefers content over summary, returns "" when both are null, then trims and removes newline
     * characters, so " a\nb " becomes "ab".
     */
    public String getText() {
        String text = "";
        if (content != null)
            text = content.content;
        else if (summary != null)
            text = summary.content;
        if (!TextUtils.isEmpty(text))
            text = text.trim().replaceAll("\\n", "");
        return text;
    }

    /**
     * Takes the first alternate href if it starts with "http", otherwise originId if it starts
     * with "http"; if neither does, url keeps its old value.
     */
    public void setUrl() {
        if (alternate != null && alternate.size() > 0
                && !TextUtils.isEmpty(alternate.get(0).href)
                && alternate.get(0).href.indexOf("http") == 0) {
            url = alternate.get(0).href;
        } else if (!TextUtils.isEmpty(originId) && originId.indexOf("http") == 0) {
            url = originId;
        }
    }


    /**
     * Copies visual.url only when the url and contentType are both non-empty and the content type
     * contains "image".
     */
    public void setImage(){
        if (visual != null){
            if (!TextUtils.isEmpty(visual.url) && !TextUtils.isEmpty(visual.contentType)
                    && visual.contentType.contains("image")){
                image = visual.url;
            }
        }
    }

    /**
     * Holds one text body; toString returns it unchanged.
     */
    public static class Content {
        public String content;
        public Content(String content) {
            this.content = content;
        }
        public String direction;

        @Override
        public String toString() {
            return content;
        }
    }

    public static class Alternate {
        public String href;
        public String type;
    }

    public static class Origin {

        public Origin() {
        }

        public Origin(String htmlUrl, String streamId, String title) {
            this.htmlUrl = htmlUrl;
            this.streamId = streamId;
            this.title = title;
        }

        @DatabaseField
        public String htmlUrl;
        /**
         * streamId is the key when an Origin is stored, and setSubscription uses it as the
         * subscription id.
         */
        @DatabaseField(id = true)
        public String streamId;
        @DatabaseField
        public String title;
    }

    /**
     * Two distinct Article objects are equal when their ids match; a null id on this object throws
     * when it is compared with another Article.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = this == obj;
        if (!isEqual && obj instanceof Article) {
            isEqual = id.equals(((Article) obj).id);
        }
        return isEqual;
    }

    public static class Visual{
        public String contentType;
        public String url;
    }

}
