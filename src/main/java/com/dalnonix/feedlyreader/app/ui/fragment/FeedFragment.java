/*
 * Feed search screen: the toolbar's search box sends submitted text to a search call, and the
 * results arrive later as bus events that fill a list. Results live in the feeds list, which the
 * adapter shows directly, so every change to it is followed by notifyDataSetChanged. After each
 * result set, a loader fetches the user's subscriptions to flag results that are already followed.
 * A subscribe event loads categories and opens the add-feed dialog. Each loader is destroyed once
 * it has delivered, so the next event starts a new one.
 */
package com.dalnonix.feedlyreader.app.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.dialog.DialogUtils;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.dialog.SearchUtils;
import com.dalnonix.feedlyreader.app.loader.CategoryLoader;
import com.dalnonix.feedlyreader.app.loader.SubscriptionLoader;
import com.dalnonix.feedlyreader.app.database.model.Category;
import com.dalnonix.feedlyreader.app.database.model.Subscription;
import com.dalnonix.feedlyreader.app.event.FeedEvent;
import com.dalnonix.feedlyreader.app.event.FeedsEvent;
import com.dalnonix.feedlyreader.app.event.Marker;
import com.dalnonix.feedlyreader.app.model.Feed;
import com.dalnonix.feedlyreader.app.ui.ToolbarHost;
import com.dalnonix.feedlyreader.app.ui.adapter.FeedAdapter;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class FeedFragment extends BaseFragment implements SearchView.OnQueryTextListener {

    private TextView hintView;
    /**
     * Shared by the adapter and the event handlers. It is cleared and refilled in place, so the
     * adapter keeps working on the same list object.
     */
    private List<Feed> feeds;
    private FeedAdapter adapter;
    private SearchView searchView;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Retaining the instance keeps feeds across configuration changes, which the null check
        // below relies on.
        this.setRetainInstance(true);
        ListView feedList = (ListView) view.findViewById(R.id.feed_list);
        hintView = (TextView) view.findViewById(R.id.hint);

        // The hosting activity must implement ToolbarHost, or this cast throws. Without a toolbar,
        // search is not wired and searchView stays null.
        Toolbar toolbar = ((ToolbarHost) getActivity()).getToolbar();
        if (toolbar != null) {
            MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            // Expanding the search view at once lets the user type without tapping the icon first.
            searchView.setIconified(false);
            searchView.setQueryHint(getString(R.string.keywords_or_url));
            searchView.setOnQueryTextListener(this);
        }

        // A fresh start creates the list. On recreation the retained instance still holds it; an
        // instance restored after the process ended starts with a new, empty list.
        if (savedInstanceState == null || feeds == null) {
            feeds = Lists.newArrayList();
        }

        if (feeds != null) {
            adapter = new FeedAdapter(getActivity(), feeds);
            feedList.setAdapter(adapter);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_feed;
    }

    @Subscribe
    public void onQuerySubscription(FeedsEvent event) {
        // A null event only shows the hint and leaves any earlier results in the list.
        if (event != null) {
            feeds.clear();
            // With no results, the cleared list is redrawn empty and the hint is shown.
            if (event.feeds.size() == 0) {
                hintView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            } else {
                hintView.setVisibility(View.GONE);
                feeds.addAll(event.feeds);
                // restartLoader drops any earlier loader under id 10006, so each result set
                // triggers a fresh subscriptions query.
                getActivity().getSupportLoaderManager().restartLoader(10006, null,
                        new LoaderManager.LoaderCallbacks() {
                            @Override
                            public Loader<List<Subscription>> onCreateLoader(int id, Bundle args) {
                                return new SubscriptionLoader(getActivity());
                            }

                            @Override
                            public void onLoadFinished(Loader loader, Object data) {
                                applySubscriptions((Loader<List<Subscription>>) loader,
                                        (List<Subscription>) data);
                            }

                            @Override
                            public void onLoaderReset(Loader loader) {
                            }

                            // Marks the found feeds that the user already subscribes to
                            public void applySubscriptions(Loader<List<Subscription>> loader, List<Subscription> subscriptions) {
                                if (subscriptions != null) {
                                    // Each result is matched by feedId against the subscription
                                    // ids and is flagged on the first hit; unmatched results keep
                                    // their flag. For example, results A and B with only B
                                    // subscribed leave B flagged and A as it was.
                                    for (Feed feed : feeds) {
                                        for (Subscription sub : subscriptions) {
                                            if (feed.feedId.equals(sub.id)) {
                                                feed.subscribed = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                // Destroying the loader ends its deliveries; the next result set
                                // creates a new one.
                                getActivity().getSupportLoaderManager().destroyLoader(10006);
                            }
                        });
            }
        } else {
            hintView.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onSubscribe(final FeedEvent event) {
        // The event is final so the callback can still pass its feed to the dialog once the
        // categories have loaded.
        getActivity().getSupportLoaderManager().restartLoader(10007, null,
                new LoaderManager.LoaderCallbacks() {
                    @Override
                    public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
                        return new CategoryLoader(getActivity());
                    }

                    @Override
                    public void onLoadFinished(Loader loader, Object data) {
                        applyCategories((Loader<List<Category>>) loader, (List<Category>) data);
                    }

                    @Override
                    public void onLoaderReset(Loader loader) {
                    }

                    public void applyCategories(Loader<List<Category>> loader, List<Category> categories) {
                        // The add-feed dialog opens only when a category list was loaded; the
                        // loader is destroyed either way.
                        if (categories != null) {
                            DialogUtils.showAddFeedDialog(getActivity(), event.feed, categories);
                        }
                        getActivity().getSupportLoaderManager().destroyLoader(10007);
                    }
                });
    }

    @Subscribe
    public void onFeedAddedEvent(Marker marker) {
        // Redraws the list so changes to the shared feed objects become visible.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Empty or null queries are ignored. Clearing focus after a search hides the soft
        // keyboard.
        if (!TextUtils.isEmpty(query)) {
            try {
                SearchUtils.searchFeedly(getActivity(), query);
                searchView.clearFocus();
            } catch (UnsupportedEncodingException e) {
                LogUtils.logErrorWithException("FeedFragment", e.getMessage(), e);
            }
        }
        // Returning true tells the SearchView the submit has been handled.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // Returning false leaves text changes to the SearchView's default handling.
        return false;
    }
}
