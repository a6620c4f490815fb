package com.dalnonix.feedlyreader.app.event;

import com.dalnonix.feedlyreader.app.database.model.Article;

import java.util.List;

/**
 * Pairs a reset with an article list that is stored by reference, not copied.
 */
public class ArticlesEvent {
    public boolean reset;
    public List<Article> articles;

    public ArticlesEvent(boolean reset, List<Article> articles) {
        this.reset = reset;
        this.articles = articles;
    }
}
