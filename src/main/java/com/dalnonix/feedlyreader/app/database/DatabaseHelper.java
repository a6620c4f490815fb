/*
 * Names the SQLite database file and schema version 21 for ORMLite, creates the six tables on
 * first open, and migrates versions 19 and 20 by adding columns. Each DAO class builds one of
 * these helpers and takes its table DAOs from the lazy getters, which cache each runtime-exception
 * DAO in a field after its first use. clearAllData empties every table.
 */
package com.dalnonix.feedlyreader.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.database.model.ArticleTag;
import com.dalnonix.feedlyreader.app.database.model.Category;
import com.dalnonix.feedlyreader.app.database.model.Subscription;
import com.dalnonix.feedlyreader.app.database.model.SubscriptionCategory;
import com.dalnonix.feedlyreader.app.database.model.Tag;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private RuntimeExceptionDao<Subscription, String> subscriptionDao;
	private RuntimeExceptionDao<Article, String> articleDao;
	private RuntimeExceptionDao<Tag, String> tagDao;
	private RuntimeExceptionDao<Category, String> categoryDao;
	private RuntimeExceptionDao<SubscriptionCategory, String> subscriptionCategoryDao;
	private RuntimeExceptionDao<ArticleTag, String> articleTagDao;

	public DatabaseHelper(Context context) {
		// Raising the version number makes existing installs run onUpgrade; null selects the
		// default cursor factory.
		super(context, "feedlyreader.db", null, 21);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connection) {
		try {
			// Tables are created from the model classes' ORMLite mappings; a failure is rethrown
			// unchecked because this override cannot throw SQLException.
			TableUtils.createTable(connection, Subscription.class);
			TableUtils.createTable(connection, Article.class);
			TableUtils.createTable(connection, Tag.class);
			TableUtils.createTable(connection, Category.class);
			TableUtils.createTable(connection, SubscriptionCategory.class);
			TableUtils.createTable(connection, ArticleTag.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Only an upgrade from 19 or 20 to 21 changes the schema, and any other pair of versions
		// does nothing here. Version 20 already has the image column, so only 19 adds it; both
		// versions get every other column.
		if ((oldVersion == 19 || oldVersion == 20) && newVersion == 21) {
			if (oldVersion == 19) {
				getArticleDao().executeRaw(
						"ALTER TABLE article ADD COLUMN image TEXT;");
			}
			// DEFAULT 0 makes SQLite fill existing rows with 0 rather than NULL for the new
			// integer columns.
			getArticleDao().executeRaw(
					"ALTER TABLE article ADD COLUMN cached INTEGER DEFAULT 0;");
			getArticleDao().executeRaw(
					"ALTER TABLE article ADD COLUMN audio TEXT;");
			getArticleDao().executeRaw(
					"ALTER TABLE article ADD COLUMN video TEXT;");
			getSubscriptionDao()
					.executeRaw(
							"ALTER TABLE subscription ADD COLUMN sort INTEGER DEFAULT 0;");
			getSubscriptionDao()
					.executeRaw(
							"ALTER TABLE subscription ADD COLUMN sort2 INTEGER DEFAULT 0;");
			getSubscriptionDao()
					.executeRaw(
							"ALTER TABLE subscription ADD COLUMN javascript INTEGER DEFAULT 0;");
			getSubscriptionDao()
					.executeRaw(
							"ALTER TABLE subscription ADD COLUMN newest_item_time INTEGER DEFAULT 0;");
			getSubscriptionDao()
					.executeRaw(
							"ALTER TABLE subscription ADD COLUMN sync_time INTEGER DEFAULT 0;");
			getSubscriptionDao()
					.executeRaw(
							"ALTER TABLE subscription ADD COLUMN image_fit INTEGER DEFAULT 0;");
			getSubscriptionDao()
					.executeRaw(
							"ALTER TABLE subscription ADD COLUMN offline_content INTEGER DEFAULT 0;");
			getSubscriptionDao()
					.executeRaw(
							"ALTER TABLE subscription ADD COLUMN load_content INTEGER DEFAULT 0;");
			getSubscriptionDao()
					.executeRaw(
							"ALTER TABLE subscription ADD COLUMN auto_readability INTEGER DEFAULT 0;");
			getSubscriptionDao()
					.executeRaw(
							"ALTER TABLE subscription ADD COLUMN user_agent INTEGER DEFAULT 0;");
			getSubscriptionDao()
					.executeRaw(
							"ALTER TABLE subscription ADD COLUMN notification INTEGER DEFAULT 0;");
			getSubscriptionDao()
					.executeRaw(
							"ALTER TABLE subscription ADD COLUMN hidden INTEGER DEFAULT 0;");
			getTagDao()
					.executeRaw(
							"ALTER TABLE tag ADD COLUMN sort INTEGER DEFAULT 0;");
			getTagDao()
					.executeRaw(
							"ALTER TABLE tag ADD COLUMN hidden INTEGER DEFAULT 0;");
			getCategoryDao()
					.executeRaw(
							"ALTER TABLE category ADD COLUMN sort INTEGER DEFAULT 0;");
			getCategoryDao()
					.executeRaw(
							"ALTER TABLE category ADD COLUMN hidden INTEGER DEFAULT 0;");
		}
	}

	/**
	 * Each getter creates its DAO on the first call and returns the cached one afterwards;
	 * onUpgrade uses these getters as well.
	 */
	public RuntimeExceptionDao<Subscription, String> getSubscriptionDao() {
		if (subscriptionDao == null) {
			subscriptionDao = getRuntimeExceptionDao(Subscription.class);
		}
		return subscriptionDao;
	}

	public RuntimeExceptionDao<Article, String> getArticleDao() {
		if (articleDao == null) {
			articleDao = getRuntimeExceptionDao(Article.class);
		}
		return articleDao;
	}

	public RuntimeExceptionDao<Tag, String> getTagDao() {
		if (tagDao == null) {
			tagDao = getRuntimeExceptionDao(Tag.class);
		}
		return tagDao;
	}

	public RuntimeExceptionDao<Category, String> getCategoryDao() {
		if (categoryDao == null) {
			categoryDao = getRuntimeExceptionDao(Category.class);
		}
		return categoryDao;
	}

	public RuntimeExceptionDao<SubscriptionCategory, String> getSubscriptionCategoryDao() {
		if (subscriptionCategoryDao == null) {
			subscriptionCategoryDao = getRuntimeExceptionDao(SubscriptionCategory.class);
		}
		return subscriptionCategoryDao;
	}

	public RuntimeExceptionDao<ArticleTag, String> getArticleTagDao() {
		if (articleTagDao == null) {
			articleTagDao = getRuntimeExceptionDao(ArticleTag.class);
		}
		return articleTagDao;
	}

	/**
	 * Each table is emptied by its own delete, in the order shown; if one throws, the tables
	 * before it have already been emptied.
	 */
	public void clearAllData() throws SQLException {
		getSubscriptionDao().deleteBuilder().delete();
		getArticleDao().deleteBuilder().delete();
		getTagDao().deleteBuilder().delete();
		getCategoryDao().deleteBuilder().delete();
		getSubscriptionCategoryDao().deleteBuilder().delete();
		getArticleTagDao().deleteBuilder().delete();
	}
}
