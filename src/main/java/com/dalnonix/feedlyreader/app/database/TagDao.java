/*
 * Wraps three ORMLite runtime-exception DAOs, for tags, article-tag links and articles, and offers
 * the tag operations: saving and listing tags, counting unread articles per tag, linking and
 * unlinking articles and tags, and marking a tag's articles read. All three DAOs come from one
 * DatabaseHelper built in the constructor. getInstance keeps one shared instance after the first
 * call. Lookups and deletes bind caller values through SelectArg, while the per-tag unread counts
 * and the mark-read update run raw SQL over the tag, article_tag and article tables.
 */
package com.dalnonix.feedlyreader.app.database;

import android.content.Context;
import android.text.TextUtils;

import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.database.model.ArticleTag;
import com.dalnonix.feedlyreader.app.database.model.Tag;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TagDao {

    private RuntimeExceptionDao<Tag, String> tagDao;
    private RuntimeExceptionDao<ArticleTag, String> articleTagDao;
    private RuntimeExceptionDao<Article, String> articleDao;
    private static TagDao instance;

    public TagDao(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        tagDao = databaseHelper.getTagDao();
        articleTagDao = databaseHelper.getArticleTagDao();
        articleDao = databaseHelper.getArticleDao();
    }

    /**
     * Returns the first instance created; the context passed on later calls is not used.
     */
    public static TagDao getInstance(Context context) {
        if (instance == null) {
            instance = new TagDao(context);
        }
        return instance;
    }

    public void saveTag(Tag tag) {
        tagDao.createOrUpdate(tag);
    }

    public List<Tag> getAllTags() throws SQLException {
        // Tags come back sorted ascending by label.
        return tagDao.queryBuilder().orderBy("label", true).query();
    }

    public List<Tag> getTagsWithUnreadCount(boolean includeTagWithZeroCount) throws SQLException {
        // The left join keeps every tag, and the subquery counts only articles with unread = 1,
        // grouped by tag_id. A tag with no unread articles gets a null count column.
        final GenericRawResults<String[]> tags = tagDao.queryRaw("select id,label,count from tag left join (select tag_id,count(article_id) as count from article_tag where article_id in (select id from article where unread = 1) group by tag_id)  as t on t.tag_id = tag.id");
        final List<Tag> tagsWithCount = new ArrayList<Tag>();
        for (String[] tagArray : tags) {
            // Columns arrive as strings in select order: id, label, count. A null or empty count
            // becomes 0, so the row {"t1", "News", null} gets count 0 and is dropped unless
            // includeTagWithZeroCount is true.
            int count = !TextUtils.isEmpty(tagArray[2]) ? Integer.parseInt(tagArray[2]) : 0;
            if (includeTagWithZeroCount)
                tagsWithCount.add(new Tag(tagArray[0], tagArray[1], count));
            else {
                if (count > 0)
                    tagsWithCount.add(new Tag(tagArray[0], tagArray[1], count));
            }
        }
        return tagsWithCount;
    }

    public List<ArticleTag> getArticleTags(String articleId) throws SQLException {
        return articleTagDao.queryBuilder().where().eq(Tag.ARTICLE_ID_FIELD_NAME,
                new SelectArg(articleId)).query();
    }

    public void addArticleTag(final ArticleTag articleTag) throws SQLException {
        // Counts existing links for the same article id and tag id first, so calling this twice
        // for one pair still leaves a single link row.
        long entriesCount = articleTagDao.queryBuilder().where().eq(Tag.ARTICLE_ID_FIELD_NAME,
                new SelectArg(articleTag.article.id)).and().eq("tag_id", new SelectArg(articleTag.tag.id)).countOf();
        if (entriesCount == 0) {
            articleTagDao.create(articleTag);
        }
    }

    /**
     * Runs every write in one batch; tags with a null or empty label are skipped, and the others
     * are inserted or updated by id.
     */
    public void saveTags(final Tag[] tags) {
        tagDao.callBatchTasks(new Callable() {
            @Override
            public Void call() throws Exception {
                for (Tag tag : tags) {
                    if (!TextUtils.isEmpty(tag.label))
                        tagDao.createOrUpdate(tag);
                }
                return null;
            }
        });
    }

    /**
     * Removes, in one batch, the link between the article and each listed tag id; an id with no
     * link deletes nothing.
     */
    public void removeArticleTags(final String articleId, final List<String> tagIds) {
        articleTagDao.callBatchTasks(new Callable<Object>() {
            @Override
            public Void call() throws Exception {
                DeleteBuilder<ArticleTag, String> deleteBuilder = articleTagDao.deleteBuilder();
                for (String tagId : tagIds) {
                    // The article and tag condition is built again for each tag id before that
                    // delete runs.
                    deleteBuilder.where().eq(Tag.ARTICLE_ID_FIELD_NAME,
                            new SelectArg(articleId)).and().eq("tag_id", new SelectArg(tagId));
                    deleteBuilder.delete();
                }
                return null;
            }

        });
    }

    /**
     * Removes every article link for the tag; the tag row itself stays until deleteTag is called.
     */
    public void deleteArticleTagsForTag(Tag tag) throws SQLException {
        DeleteBuilder<ArticleTag, String> deleteBuilder = articleTagDao.deleteBuilder();
        deleteBuilder.where().eq("tag_id", new SelectArg(tag.id));
        deleteBuilder.delete();
    }

    public void deleteTag(Tag tag) {
        tagDao.delete(tag);
    }

    /**
     * Sets unread to 0 only on articles that are still unread and are linked to the tag through
     * article_tag.
     */
    public void markTagArticlesRead(String tagId) {
        tagDao.updateRaw("update article set unread = 0 where id in ( select article_id from article_tag where tag_id = " +
                "@tagid) and unread = 1", tagId);
    }

    /**
     * Counts unread articles whose id is in the article_id column of the tag's links, using an IN
     * subquery; a tag with no links gives 0.
     */
    public int countUnreadArticles(String tagId) throws SQLException {
        QueryBuilder<ArticleTag, String> articleTags = articleTagDao.queryBuilder();
        articleTags.selectColumns("article_id");
        articleTags.where().eq("tag_id", new SelectArg(tagId));
        QueryBuilder<Article, String> articles = articleDao.queryBuilder();
        articles.where().eq("unread", true).and().in("id", articleTags);
        return (int) articles.countOf();
    }

}
