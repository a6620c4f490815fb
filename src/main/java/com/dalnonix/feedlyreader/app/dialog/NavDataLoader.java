/*
 * Fills the navigation drawer's lists off the main thread, then reports the unread and
 * starred-unread counts. load stores the caller's two lists and the includeEmpty flag in fields.
 * NavLoadTask then queries the database in the background, appending items to those lists and
 * storing counts in fields. onPostExecute posts the counts as an IntPairEvent on the bus. The
 * lists are parallel: index i of the children list holds the children of item i, or null for a
 * leaf.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.os.AsyncTaskCompat;

import com.google.common.collect.Lists;
import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.database.ArticleDao;
import com.dalnonix.feedlyreader.app.database.CategoryDao;
import com.dalnonix.feedlyreader.app.database.SubscriptionDao;
import com.dalnonix.feedlyreader.app.database.TagDao;
import com.dalnonix.feedlyreader.app.database.model.Category;
import com.dalnonix.feedlyreader.app.database.model.Subscription;
import com.dalnonix.feedlyreader.app.database.model.Tag;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.IntPairEvent;
import com.dalnonix.feedlyreader.app.ui.drawer.item.FolderItem;
import com.dalnonix.feedlyreader.app.ui.drawer.item.Item;
import com.dalnonix.feedlyreader.app.ui.drawer.item.SubscriptionItem;
import com.dalnonix.feedlyreader.app.ui.drawer.item.TagItem;

import java.sql.SQLException;
import java.util.List;

/**
 * 此类包含：标签、专柜、订阅源、未读数、加星数
 */
public class NavDataLoader {
	
	/**
	 * A count keeps its earlier value when its query fails, so a failed first load reports 0.
	 */
	private int unreadCount;
	private int starredUnreadCount;
	private List<Item> categoryItems;
	private List<List<Item>> categoryChildItems;
	private boolean includeEmpty;

	/**
	 * 加载左导航栏所需数据
	 */
	public void load(final FragmentActivity act, List<Item> categoryItems, 
			List<List<Item>> categoryChildItems, boolean includeEmpty) {
		// The lists are only appended to, never cleared here.
		this.categoryItems = categoryItems;
		this.categoryChildItems = categoryChildItems;
		this.includeEmpty = includeEmpty;
		
		//启动异步任务加载数据
		AsyncTaskCompat.executeParallel(new NavLoadTask(), act);
	}
	
	private class NavLoadTask extends AsyncTask<FragmentActivity, Void, Void> {

		@Override
		protected Void doInBackground(FragmentActivity... params) {
			final FragmentActivity act = params[0];
			
			// The call order fixes the drawer order: tags, then one folder per category, then
			// uncategorized subscriptions. A null activity skips every query, and the event still
			// posts the current counts.
			if (act != null) {
				loadStarredCount(act);
				loadTags(act);
				List<Category> categories = loadCategories(act);
				if (categories != null && !categories.isEmpty()) {
					for (Category category : categories) {
						if (category != null) {
							loadSubscriptions(act, category);
						}
					}
				}
				loadUncategorizedSubscriptions(act);
				loadUnreadCount(act);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground returns, so the counts are posted only
			// once every item has been appended.
			deliverCounts(result);
		}
		
		
		protected void deliverCounts(Void result) {
			IntPairEvent countEvent = new IntPairEvent();
			countEvent.unreadCount = unreadCount;
			countEvent.starredUnreadCount = starredUnreadCount;
			
			BusProvider.getBus().post(countEvent);
		}
	}
	
	/**
	 * 加载加星条目未读数
	 */
	private void loadStarredCount(FragmentActivity act) {
		try {
			starredUnreadCount = (int)ArticleDao.getInstance(act).countArticles(
					"star = 1 and unread = 1", 
					null, includeEmpty, ((App)act.getApplication()).getLastSyncTime());
		} catch (SQLException e) {
			LogUtils.logErrorWithException("NavDataLoader", e.getMessage(), e);
		}
	}
	
	/**
	 * 加载标签
	 */
	private void loadTags(FragmentActivity act) {
		try {
			List<Tag> tags = TagDao.getInstance(act).getTagsWithUnreadCount(includeEmpty);
			for (Tag tag : tags) {
				addItem(new TagItem(tag), null);
			}
		} catch (SQLException e) {
			LogUtils.logErrorWithException("NavDataLoader", e.getMessage(), e);
		}
	}
	
	/**
	 * 加载专柜
	 */
	private List<Category> loadCategories(FragmentActivity act) {
		List<Category> categories = null;
		try {
			categories = CategoryDao.getInstance(act).getAllCategories();
		} catch (SQLException e) {
			LogUtils.logErrorWithException("NavDataLoader", e.getMessage(), e);
		}
		
		return categories;
	}
	
	/**
	 * 加载分类中的订阅源
	 */
	private void loadSubscriptions(FragmentActivity act, Category category) {
		try {
			List<Subscription> subscriptions = SubscriptionDao.getInstance(act).getSubscriptionsByCategory(category.id);
			if (subscriptions != null && !subscriptions.isEmpty()) {
				List<Item> navSubscriptions = Lists.newArrayList();
				// The folder total sums every subscription in the category, including ones hidden
				// from its children. Counts 0 and 3 with includeEmpty false give a folder
				// totalling 3 with one child, and counts 0 and 0 give no folder.
				int totalCount = 0;
				
				for (Subscription subscription : subscriptions) {
					if (includeEmpty || subscription.count > 0) {
						navSubscriptions.add(new SubscriptionItem(subscription));
					}
					
					totalCount += subscription.count;
				}
				
				
				if (includeEmpty || totalCount > 0) {
					addItem(new FolderItem(category.id, category.label, 
							totalCount, category.syncExcluded), navSubscriptions);
				}
				
			}
		} catch (SQLException e) {
			LogUtils.logErrorWithException("NavDataLoader", e.getMessage(), e);
		}
	}
	
	/**
	 * 加载未分类的订阅源
	 */
	private void loadUncategorizedSubscriptions(FragmentActivity act) {
		try {
			// A null category id selects subscriptions outside any category; each becomes a
			// top-level leaf, filtered by count like folder children.
			List<Subscription> uncategorizedSubs = SubscriptionDao.getInstance(act).getSubscriptionsByCategory(null);
			if (uncategorizedSubs != null && !uncategorizedSubs.isEmpty()) {
				for (Subscription subscription : uncategorizedSubs) {
					if (includeEmpty || subscription.count > 0) {
						addItem(new SubscriptionItem(subscription), null);
					}
				}
			}
		} catch (SQLException e) {
			LogUtils.logErrorWithException("NavDataLoader", e.getMessage(), e);
		}
	}
	
	/**
	 * 加载未读数
	 */
	private void loadUnreadCount(FragmentActivity act) {
		try {
			unreadCount = (int)ArticleDao.getInstance(act).countArticles(false);
		} catch (SQLException e) {
			LogUtils.logErrorWithException("NavDataLoader", e.getMessage(), e);
		}
	}
	
	
	/**
	 * Appending to both lists together keeps them the same length.
	 */
	private void addItem(Item item, List<Item> childItems) {
		categoryItems.add(item);
		categoryChildItems.add(childItems);
	}
}
