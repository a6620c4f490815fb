/*
 * Maps one ORMLite row that links an article to a tag. The no-argument constructor lets ORMLite
 * build rows when reading, and the two-argument one is for inserting. Only the tag is
 * auto-refreshed on query, so article holds just its id until it is refreshed.
 */
package com.dalnonix.feedlyreader.app.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Join row for the article_tag table. It stores the two foreign ids, article_id and tag_id; the
 * tag is refreshed on query so its label can be shown.
 */
@DatabaseTable(tableName = "article_tag")
public class ArticleTag {

    public ArticleTag() {
    }

    public ArticleTag(Article article, Tag tag) {
        this.article = article;
        this.tag = tag;
    }

    /**
     * Uses the column name constant from Tag, so both classes name the join column the same way.
     */
    @DatabaseField(columnName = Tag.ARTICLE_ID_FIELD_NAME, foreign = true)
    public Article article;
    @DatabaseField(columnName = "tag_id", foreign = true, foreignAutoRefresh = true)
    public Tag tag;

}
