/*
 * Lists feeds, each row showing the feed's favicon, title, subscriber count, site address and
 * optional description, plus an add button. The favicon load falls back to a second favicon URL
 * when the first one fails. Tapping add does not subscribe here; it posts a FeedEvent carrying
 * that feed on the app's event bus for a listener to act on. The first row gets extra top padding.
 */
package com.dalnonix.feedlyreader.app.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.dialog.DisplayUtils;
import com.dalnonix.feedlyreader.app.dialog.SubscriptionUtils;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.FeedEvent;
import com.dalnonix.feedlyreader.app.model.Feed;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class FeedAdapter extends BaseAdapter {

  private Context context;
  private LayoutInflater inflater;
  /**
   * Held by reference; the adapter only reads it.
   */
  private List<Feed> feeds;

  public FeedAdapter(Context context, List<Feed> feeds) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.feeds = feeds;
  }

  @Override
  public int getCount() {
    return feeds.size();
  }

  @Override
  public Object getItem(int position) {
    return getFeed(position);
  }

  /**
   * Typed form of getItem.
   */
  public Feed getFeed(int position) {
    return feeds.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    FeedViewHolder holder;
    if (view == null) {
      view = inflater.inflate(R.layout.fragment_feed_item, viewGroup, false);
      holder = new FeedViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (FeedViewHolder) view.getTag();
    }
    final Feed feed = feeds.get(position);
    // icon
    TypedArray typedArray =
        context.obtainStyledAttributes(new int[]{R.attr.list_subscription_icon});
    // The default icon goes in first so a reused row does not keep the previous feed's favicon
    // while the new one loads or when no URL can be built.
    holder.icon.setImageResource(typedArray.getResourceId(0, 0));
    typedArray.recycle();
    String url = SubscriptionUtils.getFaviconUrl(feed.website);
    if (!TextUtils.isEmpty(url)) {
      // A final copy is needed because the anonymous listener below can only capture final locals.
      final FeedViewHolder finalHolder = holder;
      ImageLoader.getInstance().displayImage(url, holder.icon, new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
          // On failure the same icon view is loaded from the alternate favicon URL for the feed's
          // website, with no listener attached.
          ImageLoader.getInstance().displayImage(SubscriptionUtils.getPlusFaviconUrl(feed.website),
              finalHolder.icon);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
      });
    }
    // data
    holder.title.setText(feed.title);
    // subscriber_count is a format string, and feed.subscribers fills its placeholder.
    holder.subscribers.setText(
        String.format(context.getString(R.string.subscriber_count), feed.subscribers));
    holder.website.setText(feed.website);
    // GONE, so a null or empty description takes no room in the row.
    if (TextUtils.isEmpty(feed.description)) {
      holder.description.setVisibility(View.GONE);
    } else {
      holder.description.setText(feed.description);
      holder.description.setVisibility(View.VISIBLE);
    }
    // An already-subscribed feed keeps its button, but the button cannot be tapped.
    holder.addButton.setEnabled(!feed.subscribed);
    holder.addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        BusProvider.getBus().post(new FeedEvent(feed));
      }
    });
    // Only the first row gets 4dp of top padding; every other row is set back to zero because a
    // recycled view may have been row 0. Left, right and bottom padding stay as they were.
    if (position == 0) {
      view.setPadding(view.getPaddingLeft(), DisplayUtils.dpToPx(context, 4.0F),
          view.getPaddingRight(), view.getPaddingBottom());
    } else {
      view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), view.getPaddingBottom());
    }
    return view;
  }

  private class FeedViewHolder {
    public ImageView icon;
    public TextView title;
    public TextView subscribers;
    public TextView website;
    public TextView description;
    public ImageView addButton;

    private FeedViewHolder(View view) {
      icon = (ImageView) view.findViewById(R.id.icon);
      title = (TextView) view.findViewById(R.id.title);
      subscribers = (TextView) view.findViewById(R.id.subscribers);
      website = (TextView) view.findViewById(R.id.website);
      description = (TextView) view.findViewById(R.id.desc);
      addButton = (ImageView) view.findViewById(R.id.add_feed);
    }
  }
}
