package com.dalnonix.feedlyreader.app.event;

import com.dalnonix.feedlyreader.app.database.model.Article;

/**
 * Bundles an article with two ints; the constructor takes article, position, count in that order.
 */
public class ArticlePositionEvent {
    public Article article;
    public int position;
    public int count;

    public ArticlePositionEvent(Article article, int position, int count) {
        this.position = position;
        this.count = count;
        this.article = article;
    }
}
