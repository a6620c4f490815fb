/*
 * Reads and writes article rows and their tag links through two ORMLite DAOs taken from a
 * DatabaseHelper that the private constructor builds, with getInstance handing out one shared
 * object. Sync code passes fetched articles to saveArticles, which links tags and either inserts
 * new rows or refreshes the state of existing ones. List screens use countArticles and
 * queryArticles, and both share buildWhereClause so a count and its pages apply the same filter.
 * The mark and set methods change the unread and star columns in bulk and keep read_time in step
 * with unread: the current time when an article becomes read, zero when it becomes unread.
 * deleteOlderThan and the read_time filter depend on those read_time values.
 */
package com.dalnonix.feedlyreader.app.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.database.model.ArticleTag;
import com.dalnonix.feedlyreader.app.database.model.Tag;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class ArticleDao {
	private static ArticleDao instance;
	private RuntimeExceptionDao<Article, String> articleDao;
	private RuntimeExceptionDao<ArticleTag, String> articleTagDao;

	private ArticleDao(Context context) {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		articleDao = dbHelper.getArticleDao();
		articleTagDao = dbHelper.getArticleTagDao();
	}

	/**
	 * Creates the instance on the first call only; later calls ignore the context passed and
	 * return the same object.
	 */
	public static ArticleDao getInstance(Context context) {
		if (instance == null) {
			instance = new ArticleDao(context);
		}
		return instance;
	}

	public void deleteBySubscription(String id) throws SQLException {
		DeleteBuilder<Article, String> db = articleDao.deleteBuilder();
		// SelectArg binds the id as a statement parameter instead of writing it into the SQL text.
		db.where().eq("subscription_id", new SelectArg(id));
		db.delete();
	}

	/**
	 * Deletes read articles whose read_time is at least the given number of days old. When
	 * keepStarred is true, starred articles are kept.
	 */
	public void deleteOlderThan(int days, boolean keepStarred) throws SQLException {
		DeleteBuilder<Article, String> db = articleDao.deleteBuilder();
		Where<Article, String> where = db.where();
		where.eq("unread", false);
		if (keepStarred) {
			where.and().eq("star", false);
		}
		// The 24L literal makes the product long, so large day counts cannot overflow int; for 7
		// days the span is 604,800,000 ms and the cutoff is now minus that span.
		long time = days * 24L * 60 * 60 * 1000;
		long current = System.currentTimeMillis();
		long older = current - time;
		where.and().le("read_time", older);
		db.delete();
	}

	public List<String> getStarredUnreadIds() throws SQLException {
		List<String> ids = Lists.newArrayList();
		QueryBuilder<Article, String> qb = articleDao.queryBuilder();
		// Only the id column is selected, so the returned Article objects carry nothing but their
		// ids.
		qb.selectColumns("id");
		qb.where().eq("star", true).and().eq("unread", true);
		List<Article> articles = qb.query();
		for (Article article : articles) {
			ids.add(article.id);
		}
		return ids;
	}

	public List<String> getUnreadIdsByTag(String id) throws SQLException {
		QueryBuilder<ArticleTag, String> qb = articleTagDao.queryBuilder();
		qb.selectColumns("article_id");
		qb.where().eq("tag_id", new SelectArg(id));
		QueryBuilder<Article, String> q = articleDao.queryBuilder();
		// The tag-link query is embedded as an IN subquery, so a single SQL statement returns the
		// unread articles that carry the tag.
		q.where().in("id", qb).and().eq("unread", true);
		List<Article> articles = q.query();
		List<String> ids = Lists.newArrayList();
		for (Article article : articles) {
			ids.add(article.id);
		}
		return ids;
	}

	public String getLatestArticleId() throws SQLException {
		// Picks the newest article by updated_time, with the larger id breaking ties; the method
		// returns null when the table is empty.
		Article entry = articleDao.queryBuilder()
				.orderBy("updated_time", false)
				.orderBy("id", false).queryForFirst();
		return entry == null ? null : entry.id;
	}

	public boolean hasArticle(String id) {
		return articleDao.idExists(id);
	}

	public int getCached(String id) throws SQLException {
		QueryBuilder<Article, String> qb = articleDao.queryBuilder();
		qb.where().eq("id", new SelectArg(id));
		// The id must exist: queryForFirst yields null when no row matches.
		return qb.queryForFirst().cached;
	}

	public void setCached(String id, int cached) throws SQLException {
		UpdateBuilder<Article, String> ub = articleDao.updateBuilder();
		ub.updateColumnValue("cached", cached);
		ub.where().eq("id", new SelectArg(id));
		ub.update();
	}

	public void clearCached() throws SQLException {
		UpdateBuilder<Article, String> ub = articleDao.updateBuilder();
		// There is no where clause, so every article's cached value is reset to 0.
		ub.updateColumnValue("cached", 0);
		ub.update();
	}

	public void markCategoryRead(String id) throws SQLException {
		// Raw SQL is used because the filter goes through the subscription_category link table;
		// the timestamp is concatenated as a number while the category id is bound to the ?
		// placeholder.
		String sql = "UPDATE article SET unread = 0,read_time = "
				+ System.currentTimeMillis()
				+ " WHERE subscription_id in (select subscription_id from subscription_category where category_id = ?) and unread = 1";
		articleDao.executeRaw(sql, id);
	}

	public void markAllRead() throws SQLException {
		UpdateBuilder ub = articleDao.updateBuilder();
		ub.where().eq("unread", true);
		ub.updateColumnValue("unread", false);
		ub.updateColumnValue("read_time", System.currentTimeMillis());
		ub.where().eq("unread", true);
		ub.update();
	}

	public void markStarredRead() throws SQLException {
		UpdateBuilder ub = articleDao.updateBuilder();
		ub.updateColumnValue("unread", false);
		ub.updateColumnValue("read_time", System.currentTimeMillis());
		ub.where().eq("star", true).and().eq("unread", true);
		ub.update();
	}

	public void clearStars() throws SQLException {
		UpdateBuilder ub = articleDao.updateBuilder();
		// There is no where clause, so every article loses its star.
		ub.updateColumnValue("star", false);
		ub.update();
	}

	public void markOnlyStarred(final List<String> ids) {
		articleDao.callBatchTasks(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// Both updates run in one batch. The first clears every star and the second stars
				// only the listed ids, which leaves the starred set equal to ids. In the opposite
				// order no article would end up starred.
				UpdateBuilder ub = articleDao.updateBuilder();
				ub.updateColumnValue("star", false);
				ub.update();
				ub = articleDao.updateBuilder();
				ub.updateColumnValue("star", true);
				ub.where().in("id", ids);
				ub.update();
				return null;
			}
		});
	}

	public void markOnlyUnread(final List<String> ids) throws SQLException {
		articleDao.callBatchTasks(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				// First every unread article becomes read at the current time, then the listed ids
				// become unread with read_time 0. The order matters, because the second update
				// must win for the listed ids.
				UpdateBuilder ub = articleDao.updateBuilder();
				ub.updateColumnValue("unread", false);
				ub.updateColumnValue("read_time", System.currentTimeMillis());
				ub.where().eq("unread", true);
				ub.update();
				ub = articleDao.updateBuilder();
				ub.updateColumnValue("unread", true);
				ub.updateColumnValue("read_time", 0);
				ub.where().in("id", ids);
				ub.update();
				return null;
			}
		});
	}

	public void markSubscriptionsRead(List<String> subscriptionIds)
			throws SQLException {
		UpdateBuilder ub = articleDao.updateBuilder();
		ub.updateColumnValue("unread", false);
		ub.updateColumnValue("read_time", System.currentTimeMillis());
		ub.where().in("subscription_id", subscriptionIds).and()
				.eq("unread", true);
		ub.update();
	}

	public void setUnread(List<String> ids, boolean unread) throws SQLException {
		UpdateBuilder ub = articleDao.updateBuilder();
		ub.updateColumnValue("unread", unread);
		// read_time is 0 for unread articles and the moment of reading for read ones; the fudge
		// filter and deleteOlderThan both compare against it.
		if (unread) {
			ub.updateColumnValue("read_time", 0);
		} else {
			ub.updateColumnValue("read_time", System.currentTimeMillis());
		}
		ub.where().in("id", ids);
		ub.update();
	}

	public void setStarred(String id, boolean starred) throws SQLException {
		UpdateBuilder ub = articleDao.updateBuilder();
		ub.updateColumnValue("star", starred);
		ub.where().eq("id", id);
		ub.update();
	}

	public void saveArticles(final List<Article> articles) {
		articleDao.callBatchTasks(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// A null or empty list writes nothing.
				if (articles != null && !articles.isEmpty()) {
					for (Article article : articles) {
						// Each article's set helpers run before its tags are handled and before it
						// is persisted.
						article.setText();
						article.setSubscription();
						article.setUrl();
						article.setImage();
						if (article.tags != null) {
							for (Tag tag : article.tags) {
								if (tag != null
										&& !TextUtils.isEmpty(tag.id)) {
									// The global saved tag only switches star on and never off.
									// Global read and global unsaved tags are skipped, and every
									// other tag gets a link row.
									if (tag.id.contains("/tag/global.saved")) {
										article.star = true;
									} else if (!tag.id
											.contains("/tag/global.read")
											&& !tag.id
													.contains("/tag/global.unsaved")) {
										// The count check stops a repeated save of the same
										// article from creating duplicate article-tag links.
										long count = articleTagDao
												.queryBuilder()
												.where()
												.eq("article_id",
														article.id).and()
												.eq("tag_id", tag.id)
												.countOf();
										if (count == 0) {
											ArticleTag at = new ArticleTag(
													article, tag);
											articleTagDao.create(at);
										}
									}
								}
							}
						}
						// New ids are inserted with every field.
						if (!articleDao.idExists(article.id)) {
							articleDao.createOrUpdate(article);
						} else {
							// Existing articles only get their state and image refreshed
							UpdateBuilder ub = articleDao.updateBuilder();
							ub.where().eq("id", article.id);
							ub.updateColumnValue("star", article.star);
							ub.updateColumnValue("unread", article.unread);
							ub.updateColumnValue("image", new SelectArg(article.image));
							ub.update();
						}
					}
				}
				return null;
			}
		});
	}

	public long countArticles(boolean all) throws SQLException {
		QueryBuilder<Article, String> qb = articleDao.queryBuilder();
		if (all) {
			return qb.countOf();
		} else {
			// With all false only unread articles are counted.
			return qb.where().eq("unread", true).countOf();
		}
	}

	public long countArticles(String where, String search, boolean all,
			long qbFudge) throws SQLException {
		QueryBuilder<Article, String> qb = articleDao.queryBuilder();
		// Uses the same filter as queryArticles, so the count matches the pages shown.
		String query = buildWhereClause(where, search, all, qbFudge);
		if (!TextUtils.isEmpty(query)) {
			qb.where().raw(query);
		}
		return qb.countOf();
	}

	public List<Article> queryArticles(String where, boolean all,
			String search, long qbFudge, long page, long perPage, boolean asc)
			throws SQLException {
	    QueryBuilder<Article, String> qb = articleDao.queryBuilder();
		String query = buildWhereClause(where, search, all, qbFudge);
		if (!TextUtils.isEmpty(query)) {
			qb.where().raw(query);
		}
		qb.orderBy("updated_time", asc).orderBy("id", false)
				.limit(perPage).offset(perPage * page);
		LogUtils.logDebug("ArticleDao", qb.prepareStatementString());
		List<Article> entries = qb.query();
		for (Article article : entries) {
			// Tags are loaded with one extra query per article and copied from the link rows onto
			// article.tags.
			List<ArticleTag> articleTags = articleTagDao.queryBuilder().where()
					.eq("article_id", new SelectArg(article.id))
					.query();
			List<Tag> tags = Lists.newArrayList();
			for (ArticleTag at : articleTags) {
				tags.add(at.tag);
			}
			article.tags = tags;
		}
		return entries;
	}

	public int countUnread(String id) throws SQLException {
		QueryBuilder<Article, String> qb = articleDao.queryBuilder();
		Where<Article, String> where = qb.where();
		where.eq("unread", true);
		// A null or empty id counts unread articles across all subscriptions.
		if (!TextUtils.isEmpty(id)) {
			where.and().eq("subscription_id", new SelectArg(id));
			qb.groupBy("subscription_id");
		}
		return (int) qb.countOf();
	}

	public int countStarredUnread() throws SQLException {
		QueryBuilder<Article, String> qb = articleDao.queryBuilder();
		Where<Article, String> where = qb.where();
		where.eq("star", true);
		where.and();
		where.eq("unread", true);
		return (int) qb.countOf();
	}

	/**
	 * Joins the optional conditions with and. For example, where "subscription_id = 'x'", all
	 * false, search "foo" and qbFudge 1000 give: subscription_id = 'x' and (unread = 1 or
	 * read_time > 1000) and (title LIKE '%foo%' OR text LIKE '%foo%').
	 */
	private String buildWhereClause(String where, String search, boolean all,
			long qbFudge) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(where)) {
			sb.append(where);
		}
		// The exact string star = 1 skips the unread-or-recent condition, so starred views also
		// show read articles. Otherwise, unless all is set, a read article stays visible only
		// while its read_time is after qbFudge.
		if ((TextUtils.isEmpty(where) || !where.equals("star = 1")) && !all) {
			if (!TextUtils.isEmpty(sb)) {
				sb.append(" and ");
			}
			sb.append("(");
			sb.append("unread").append(" = 1");
			sb.append(" or ");
			sb.append("read_time").append(" > ").append(qbFudge);
			sb.append(")");
		}
		if (!TextUtils.isEmpty(search)) {
			if (!TextUtils.isEmpty(sb)) {
				sb.append(" and ");
			}
			sb.append("(");
			sb.append("title").append(" LIKE ")
					.append(DatabaseUtils.sqlEscapeString("%" + search + "%"))
					.append(" OR ");
			sb.append("text").append(" LIKE ")
					.append(DatabaseUtils.sqlEscapeString("%" + search + "%"))
					.append(")");
		}
		// Returns null instead of an empty string when no condition applies, and callers then add
		// no where clause.
		return TextUtils.isEmpty(sb) ? null : sb.toString();
	}
}
