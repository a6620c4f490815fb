package com.dalnonix.feedlyreader.app.event;

import com.dalnonix.feedlyreader.app.database.model.Article;

import java.util.List;

/**
 * Pairs a flag with an article list that is stored by reference, not copied.
 */
public class ArticlesEvent {
    public boolean flag;
    public List<Article> articles;

    public ArticlesEvent(boolean flag, List<Article> articles) {
        this.flag = flag;
        this.articles = articles;
    }
}
