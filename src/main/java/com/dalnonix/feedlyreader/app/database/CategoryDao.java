/*
 * Lists and saves feed categories and finds which categories a subscription belongs to through the
 * subscription_category link table. Its DAOs come from a DatabaseHelper built in the constructor,
 * and getInstance keeps one shared object.
 */
package com.dalnonix.feedlyreader.app.database;

import android.content.Context;

import com.google.common.collect.Lists;
import com.dalnonix.feedlyreader.app.database.model.Category;
import com.dalnonix.feedlyreader.app.database.model.Subscription;
import com.dalnonix.feedlyreader.app.database.model.SubscriptionCategory;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

public class CategoryDao {
	private static CategoryDao instance;
	private RuntimeExceptionDao<Category, String> categoryDao;
	private RuntimeExceptionDao<SubscriptionCategory, String> subscriptionCategoryDao;

	public CategoryDao(Context context) {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		categoryDao = dbHelper.getCategoryDao();
		subscriptionCategoryDao = dbHelper.getSubscriptionCategoryDao();
	}

	public static CategoryDao getInstance(Context context) {
		if (instance == null) {
			instance = new CategoryDao(context);
		}
		return instance;
	}

	public List<Category> getAllCategories() throws SQLException {
		// Categories are sorted by label in ascending order.
		return categoryDao.queryBuilder().orderBy("label", true).query();
	}

	public List<Category> getCategoriesForSubscription(Subscription subscription)
			throws SQLException {
		// Follows the link rows for the subscription and returns the category each row references,
		// in the order the rows come back.
		List<SubscriptionCategory> subscriptionCategories = subscriptionCategoryDao
				.queryBuilder()
				.where()
				.eq("subscription_id",
						new SelectArg(subscription.id)).query();
		List<Category> categories = Lists.newArrayList();
		for (SubscriptionCategory subscriptionCategory : subscriptionCategories) {
			categories.add(subscriptionCategory.category);
		}
		return categories;
	}

	public void saveCategory(Category category) {
		// Inserts the category, or replaces the stored row with the same id.
		categoryDao.createOrUpdate(category);
	}
}
