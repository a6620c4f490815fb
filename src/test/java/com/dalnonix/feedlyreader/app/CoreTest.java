/*
 * Robolectric test of the database layer alone: it saves one tag and two articles through
 * ArticleDao and TagDao, then checks the unread count per tag and the tag stream query. setUp
 * clears the static instance field of both DAOs by reflection so that getInstance builds them
 * again with this test's application; if the field were renamed, setUp would fail with
 * NoSuchFieldException.
 */
package com.dalnonix.feedlyreader.app;

import static org.junit.Assert.assertEquals;


import com.dalnonix.feedlyreader.app.database.ArticleDao;
import com.dalnonix.feedlyreader.app.database.TagDao;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.database.model.Tag;
import com.dalnonix.feedlyreader.app.dialog.SqlFilters;
import com.google.common.collect.Lists;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private App app;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // The DAOs are process-wide singletons; give each test the database of its own app.
        for (Class<?> dao : new Class<?>[]{ArticleDao.class, TagDao.class}) {
            Field instance = dao.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Builds an unread article; a tagId links it to one Tag whose label is null, so any label read
     * back must come from the saved tag row.
     */
    private static Article article(String id, String tagId) {
        Article article = new Article();
        article.id = id;
        article.title = "title " + id;
        article.unread = true;
        if (tagId != null) {
            article.tags = Lists.newArrayList(new Tag(tagId, null));
        }
        return article;
    }

    /** Links saved with an entry land in article_tag, which the tag stream and the drawer's raw SQL read. */
    @Test
    public void tagLinkFeedsTagStreamAndDrawerCount() throws Exception {
        String tagId = "user/u1/tag/News";
        TagDao.getInstance(app).saveTag(new Tag(tagId, "News"));
        ArticleDao.getInstance(app).saveArticles(Lists.newArrayList(article("a1", tagId), article("a2", null)));

        List<Tag> counts = TagDao.getInstance(app).getTagsWithUnreadCount(false);
        // Only a1 is tagged, so the single tag counts exactly one unread article.
        assertEquals(1, counts.size());
        assertEquals(1, counts.get(0).count);

        List<Article> stream = ArticleDao.getInstance(app).queryArticles(
                SqlFilters.buildSelection(4, tagId), true, null, 0, 0, 50, false);
        // a2 has no tag link, so the tag stream holds a1 alone.
        assertEquals(1, stream.size());
        assertEquals("a1", stream.get(0).id);
        // The label comes from the tag row, not from the link.
        assertEquals("News", stream.get(0).tags.get(0).label);
    }
}
