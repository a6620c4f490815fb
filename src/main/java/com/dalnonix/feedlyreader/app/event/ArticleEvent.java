/*
 * Carries one article, assigned through the public field; there is no constructor.
 */
package com.dalnonix.feedlyreader.app.event;

import com.dalnonix.feedlyreader.app.database.model.Article;

public class ArticleEvent {
    public Article article;
}
