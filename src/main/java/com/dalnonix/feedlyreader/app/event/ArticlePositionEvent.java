package com.dalnonix.feedlyreader.app.event;

import com.dalnonix.feedlyreader.app.database.model.Article;

/**
 * Bundles an article with a menu action and its list position, in that order.
 */
public class ArticlePositionEvent {
    public Article article;
    public int action;
    public int position;

    public ArticlePositionEvent(Article article, int action, int position) {
        this.action = action;
        this.position = position;
        this.article = article;
    }
}
