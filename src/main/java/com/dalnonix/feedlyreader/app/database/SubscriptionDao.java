/*
 * Keeps the subscription, category and subscription_category tables in step with a full
 * subscription list, and answers the queries needed by subscription lists and sync.
 * saveSubscriptions replaces the stored set in one batch. It drops all link rows and any
 * subscriptions missing from the list, refreshes or inserts the rest, rebuilds the links, then
 * prunes and saves categories. getSubscriptionsByCategory builds Subscription objects by hand from
 * a raw query so each one carries an unread count. getSyncExcludedIds merges exclusions set on
 * categories with those set on subscriptions.
 */
package com.dalnonix.feedlyreader.app.database;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.dalnonix.feedlyreader.app.database.model.Category;
import com.dalnonix.feedlyreader.app.database.model.Subscription;
import com.dalnonix.feedlyreader.app.database.model.SubscriptionCategory;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SubscriptionDao {
	private static SubscriptionDao instance;
	private RuntimeExceptionDao<Subscription, String> subscriptionDao;
	private RuntimeExceptionDao<Category, String> categoryDao;
	private RuntimeExceptionDao<SubscriptionCategory, String> subscriptionCategoryDao;

	private SubscriptionDao(Context context) {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		subscriptionDao = dbHelper.getSubscriptionDao();
		categoryDao = dbHelper.getCategoryDao();
		subscriptionCategoryDao = dbHelper.getSubscriptionCategoryDao();
	}

	public static SubscriptionDao getInstance(Context context) {
		if (instance == null) {
			instance = new SubscriptionDao(context);
		}
		return instance;
	}

	public List<Subscription> getAllSubscriptions() {
		return subscriptionDao.queryForAll();
	}

	public List<Subscription> getSubscriptionsByCategory(String category)
			throws SQLException {
		GenericRawResults<String[]> queryRaw;
		if (!TextUtils.isEmpty(category)) {
			// The left join attaches each subscription's number of unread articles, leaving count
			// null for subscriptions with none. A non-empty category limits the result to its
			// members through the link table, with @categoryid bound to the single argument.
			queryRaw = subscriptionDao
					.queryRaw(
							"select "
									+ "id,title,web_site,updated,sync_excluded,count,load_content,offline_content"
									+ " from subscription as s left join "
									+ "(select subscription_id,count(subscription_id) as count from article where unread = 1"
									+ " group by subscription_id) as a on a.subscription_id = s.id"
									+ " where s.id in (select subscription_id from subscription_category where category_id = @categoryid) order by title asc",
							category);
		} else {
			// A null or empty category selects the subscriptions that belong to no category.
			queryRaw = subscriptionDao
					.queryRaw(
							"select "
									+ "id,title,web_site,updated,sync_excluded,count,load_content,offline_content"
									+ " from subscription as s left join "
									+ "(select subscription_id,count(subscription_id) as count from article where unread = 1"
									+ " group by subscription_id) as a on a.subscription_id = s.id"
									+ " where s.id not in (select subscription_id from subscription_category) order by title asc");
		}
		List<Subscription> subscriptions = new ArrayList<Subscription>();
		// Columns are read by position, in the select list's order: id, title, web_site, updated,
		// sync_excluded, count, load_content, offline_content.
		for (String[] resultArray : queryRaw) {
			Subscription subscription = new Subscription();
			subscription.id = resultArray[0];
			subscription.title = resultArray[1];
			subscription.website = resultArray[2];
			subscription.updated = Long.parseLong(resultArray[3]);
			subscription.syncExcluded = resultArray[4].equals("1");
			// A missing count from the left join arrives null or empty and becomes 0.
			subscription.count = TextUtils.isEmpty(resultArray[5]) ? 0
					: Integer.parseInt(resultArray[5]);
			subscription.load_content = Integer.parseInt(resultArray[6]);
			subscription.offline_content = Integer.parseInt(resultArray[7]);
			subscriptions.add(subscription);
		}
		// Closes the raw results once every row has been read.
		queryRaw.close();
		return subscriptions;
	}

	public void saveSubscriptions(final List<Subscription> subscriptions) {
		subscriptionDao.callBatchTasks(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// All link rows are deleted first because the loop below recreates them from the
				// incoming list; without this each save would add duplicates.
				subscriptionCategoryDao.deleteBuilder().delete();
				List<Subscription> subscriptionsInDb = subscriptionDao
						.queryForAll();
				for (Subscription subscription : subscriptionsInDb) {
					// Membership is judged by Subscription.equals, and stored subscriptions absent
					// from the list are deleted.
					if (!subscriptions.contains(subscription)) {
						subscriptionDao.delete(subscription);
					}
				}
				List<Category> categories = Lists.newArrayList();
				for (Subscription subscription : subscriptions) {
					// An existing subscription gets only title, updated and web_site refreshed, so
					// other stored columns such as offline_content keep their values. A new
					// subscription is inserted whole.
					if (subscriptionDao.idExists(subscriptionDao
							.extractId(subscription))) {
						UpdateBuilder<Subscription, String> ub = subscriptionDao
								.updateBuilder();
						ub.updateColumnValue("title", new SelectArg(
								subscription.title));
						ub.updateColumnValue("updated", new SelectArg(subscription.updated));
						ub.updateColumnValue("web_site", new SelectArg(subscription.website));
						ub.where().eq("id",
								new SelectArg(subscription.id));
						ub.update();
					} else {
						subscriptionDao.createOrUpdate(subscription);
					}
					if (subscription.categories != null) {
						for (Category category : subscription.categories) {
							// categories gathers each distinct category once, in first-seen order,
							// for the pruning and saving below.
							if (!categories.contains(category)) {
								categories.add(category);
							}
							subscriptionCategoryDao
									.create(new SubscriptionCategory(
											subscription, category));
						}
					}
				}
				// Deletes stored categories that no incoming subscription references.
				List<Category> categoriesInDb = categoryDao.queryForAll();
				for (Category category : categoriesInDb) {
					if (!categories.contains(category)) {
						categoryDao.delete(category);
					}
				}
				for (Category category : categories) {
					// An existing category gets only its label refreshed, and a new one is
					// inserted.
					if (categoryDao.idExists(categoryDao.extractId(category))) {
						UpdateBuilder<Category, String> ub = categoryDao
								.updateBuilder();
						ub.updateColumnValue("label", new SelectArg(
								category.label));
						ub.where().eq("id", new SelectArg(category.id));
						ub.update();
					} else {
						categoryDao.createOrUpdate(category);
					}
				}
				return null;
			}
		});
	}

	public int getOfflineContent(Subscription subscription) throws SQLException {
		QueryBuilder<Subscription, String> builder = subscriptionDao
				.queryBuilder();
		builder.where().eq("id", new SelectArg(subscription.id));
		// The subscription must exist: queryForFirst yields null when no row matches.
		return builder.queryForFirst().offline_content;
	}

	public void saveSubscription(Subscription subscription) {
		subscriptionDao.createOrUpdate(subscription);
	}

	public List<String> getSyncExcludedIds() throws SQLException {
		// Holds Subscription objects, kept free of duplicates with contains, which are turned into
		// id strings only at the end.
		List<Subscription> ids = Lists.newArrayList();
		// The first source is every subscription linked to a category flagged sync_excluded.
		List<Category> categories = categoryDao
				.queryBuilder()
				.where()
				.eq("sync_excluded",
						true).query();
		for (Category category : categories) {
			List<SubscriptionCategory> sc = subscriptionCategoryDao
					.queryBuilder()
					.where()
					.eq("category_id",
							new SelectArg(category.id)).query();
			for (SubscriptionCategory subscriptionCategory : sc) {
				Subscription subscription = subscriptionCategory.subscription;
				if (!ids.contains(subscription)) {
					ids.add(subscription);
				}
			}
		}
		// The second source is subscriptions that are flagged sync_excluded themselves.
		List<Subscription> subscriptions = subscriptionDao
				.queryBuilder()
				.where()
				.eq("sync_excluded",
						true).query();
		for (Subscription subscription : subscriptions) {
			if (!ids.contains(subscription)) {
				ids.add(subscription);
			}
		}
		List<String> idStrings = Lists.newArrayList();
		for (Subscription subscription : ids) {
			idStrings.add(subscription.id);
		}
		return idStrings;
	}
}
