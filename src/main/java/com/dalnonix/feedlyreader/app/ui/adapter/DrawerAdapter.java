/*
 * Feeds the navigation drawer's two-level list: top rows are the all-items entry, starred items,
 * folders, feeds and tags, and second-level rows are feeds. Each bind checks the row item's
 * concrete type to choose its icon, title and unread count, then paints the row as selected when
 * its id equals the App's current item id. A folder row carries its own expand button that drives
 * the ExpandableListView passed in, and every folder bind records its open or closed state in the
 * App's shared list of expanded category ids. One flag hides counts and the highlight together.
 */
package com.dalnonix.feedlyreader.app.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.dialog.SubscriptionUtils;
import com.dalnonix.feedlyreader.app.database.model.Subscription;
import com.dalnonix.feedlyreader.app.ui.drawer.item.AllItem;
import com.dalnonix.feedlyreader.app.ui.drawer.item.FolderItem;
import com.dalnonix.feedlyreader.app.ui.drawer.item.Item;
import com.dalnonix.feedlyreader.app.ui.drawer.item.StarItem;
import com.dalnonix.feedlyreader.app.ui.drawer.item.SubscriptionItem;
import com.dalnonix.feedlyreader.app.ui.drawer.item.TagItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DrawerAdapter extends BaseExpandableListAdapter {

  private LayoutInflater inflater;
  private Context context;
  private App app;

  /**
   * The constructor copies the outer lists, so adding or removing groups in the caller's lists
   * later has no effect here; the inner child lists are still the caller's own objects.
   */
  private List<Item> groups = Lists.newArrayList();
  private List<List<Item>> children = Lists.newArrayList();

  /**
   * Used only by the folder expand button to collapse or expand its group.
   */
  private ExpandableListView listView;

  private boolean showCounts = true;

  public DrawerAdapter(Context context, ExpandableListView listView, List<Item> groupList,
      List<List<Item>> childList) {
    this.inflater = LayoutInflater.from(context);
    this.context = context;
    this.app = (App) context.getApplicationContext();
    this.listView = listView;
    this.groups.addAll(groupList);
    this.children.addAll(childList);
  }

  @Override
  public int getGroupCount() {
    return groups.size();
  }

  @Override
  public int getChildrenCount(int groupPos) {
    // A null child list counts as an empty group, so groups with no children can pass null.
    return (children == null || children.get(groupPos) == null) ? 0 : children.get(groupPos).size();
  }

  @Override
  public Object getGroup(int groupPos) {
    return getGroupItem(groupPos);
  }

  @Override
  public Object getChild(int groupPos, int childPos) {
    return getChildItem(groupPos, childPos);
  }

  public Item getGroupItem(int groupPos) {
    return groups.get(groupPos);
  }

  public Item getChildItem(int groupPos, int childPos) {
    // Returns null instead of failing when the group has no child list; an out-of-range childPos
    // still throws.
    return (children != null && children.get(groupPos) != null) ? children.get(groupPos).get(
        childPos) : null;
  }

  @Override
  public long getGroupId(int groupPosition) {
    // Ids are plain positions; with hasStableIds returning false the list does not rely on them
    // across data changes.
    return groupPosition;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override
  public View getGroupView(final int position, final boolean expanded, View view,
      ViewGroup viewGroup) {
    final DrawerViewHolder holder;
    if (view == null) {
      view = inflater.inflate(R.layout.navigation_drawer_group_item, viewGroup, false);
      holder = new DrawerViewHolder();
      holder.iconLayout = view.findViewById(R.id.icon_layout);
      holder.icon = (ImageView) view.findViewById(R.id.icon);
      holder.label = (TextView) view.findViewById(R.id.label);
      holder.count = (TextView) view.findViewById(R.id.count);
      view.setTag(holder);
    } else {
      holder = (DrawerViewHolder) view.getTag();
    }
    // Reset on every bind because a recycled view may have been a folder row; only the folder
    // branch turns it back on.
    holder.iconLayout.setClickable(false);
    // A position past the end returns the recycled view unchanged.
    if (position < groups.size()) {
      final Item item = groups.get(position);
      if (item != null) {
        if (item instanceof AllItem) {
          final AllItem allItem = (AllItem) item;
          holder.label.setText(allItem.getTitle());
          holder.icon.setImageResource(allItem.getIconResId());
          if (allItem.getCount() > 0 && showCounts) {
            holder.count.setText(String.valueOf(allItem.getCount()));
            holder.count.setVisibility(View.VISIBLE);
          } else {
            holder.count.setVisibility(View.INVISIBLE);
          }
        } else if (item instanceof FolderItem) {
          final FolderItem folderItem = (FolderItem) item;
          TypedArray typedArray;
          // The folder icon follows the expanded flag passed in by the list, so it switches each
          // time the group is redrawn after a toggle.
          if (expanded) {
            typedArray =
                context.obtainStyledAttributes(new int[]{R.attr.drawer_category_expand_icon});
          } else {
            typedArray = context.obtainStyledAttributes(new int[]{R.attr.drawer_category_icon});
          }
          // category icon
          holder.icon.setImageResource(typedArray.getResourceId(0, 0));
          // Recycled right after the resource id is read, as TypedArray requires.
          typedArray.recycle();

          // on clicked
          holder.iconLayout.setClickable(true);
          holder.iconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Uses the state captured at bind time; after the toggle the list redraws the group,
              // which binds a new listener with the new state.
              if (expanded) {
                listView.collapseGroup(position);
              } else {
                listView.expandGroup(position);
              }
            }
          });

          if (folderItem.getCount() > 0 && showCounts) {
            holder.count.setText(String.valueOf(folderItem.getCount()));
            holder.count.setVisibility(View.VISIBLE);
          } else {
            holder.count.setVisibility(View.INVISIBLE);
          }
          // Struck through when the folder is excluded from sync, like an excluded feed below.
          if (folderItem.isSyncExcluded()) {
            SpannableString spannableString = new SpannableString(folderItem.getTitle());
            StrikethroughSpan span = new StrikethroughSpan();
            spannableString.setSpan(span, 0, folderItem.getTitle().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.label.setText(spannableString);
          } else {
            holder.label.setText(folderItem.getTitle());
          }
          // Keeps the App's expanded-id list in step with what is drawn; the contains check stops
          // a folder from being added twice when it is rebound while open.
          if (expanded) {
            if (!app.getExpandedCategoryIds().contains(item.getId())) {
              app.getExpandedCategoryIds().add(item.getId());
            }
          } else {
            app.getExpandedCategoryIds().remove(item.getId());
          }
        } else if (item instanceof StarItem) {
          final StarItem starItem = (StarItem) item;
          holder.icon.setImageResource(starItem.getIconResId());
          holder.label.setText(starItem.getTitle());
          if (starItem.getCount() > 0 && showCounts) {
            holder.count.setText(String.valueOf(starItem.getCount()));
            holder.count.setVisibility(View.VISIBLE);
          } else {
            holder.count.setVisibility(View.INVISIBLE);
          }
        } else if (item instanceof SubscriptionItem) {
          final Subscription subscription = ((SubscriptionItem) item).getSubscription();
          if (subscription != null) {
            // Strips anything shaped like a markup tag, non-greedy and across newlines; for
            // example "<b>Tech</b> News" becomes "Tech News". The cleaned title is stored back
            // into the Subscription itself.
            subscription.title = subscription.title.replaceAll("<(.|\n)*?>", "");
            holder.label.setText(subscription.title);
            // icon
            TypedArray typedArray =
                context.obtainStyledAttributes(new int[]{R.attr.list_subscription_icon});
            // The theme's default feed icon is set first so a recycled row does not keep another
            // feed's favicon; the loader replaces it when the favicon arrives, and it stays when
            // the URL is empty.
            holder.icon.setImageResource(typedArray.getResourceId(0, 0));
            typedArray.recycle();
            final String url = SubscriptionUtils.getFaviconUrl(subscription.website);
            if (!TextUtils.isEmpty(url)) {
              ImageLoader.getInstance().displayImage(url, holder.icon);
            }
            // count
            if (subscription.count > 0 && showCounts) {
              holder.count.setText(String.valueOf(subscription.count));
              holder.count.setVisibility(View.VISIBLE);
            } else {
              holder.count.setVisibility(View.INVISIBLE);
            }
          }
        } else if (item instanceof TagItem) {
          final TagItem tagItem = (TagItem) item;
          TypedArray typedArray = context.obtainStyledAttributes(new int[]{R.attr.drawer_tag_icon});
          // tag icon
          holder.icon.setImageResource(typedArray.getResourceId(0, 0));
          typedArray.recycle();

          holder.label.setText(tagItem.getTitle());
          if (tagItem.getCount() > 0 && showCounts) {
            holder.count.setText(String.valueOf(tagItem.getCount()));
            holder.count.setVisibility(View.VISIBLE);
          } else {
            holder.count.setVisibility(View.INVISIBLE);
          }
        }
        // Highlights the row whose id equals the current item's id. With showCounts off, no row
        // is highlighted.
        if (app.getCurrentItem() != null && app.getCurrentItem().getId().equals(item.getId())
            && showCounts) {
          TypedArray typedArray =
              context.obtainStyledAttributes(new int[]{R.attr.drawer_item_selected_bg_color});
          // Background comes from the theme's selected-color attribute; other rows get the stock
          // list selector, which also clears a highlight left on a recycled view.
          view.setBackgroundResource(typedArray.getResourceId(0, 0));
          typedArray.recycle();
        } else {
          view.setBackgroundResource(R.drawable.abc_list_selector_holo_light);
        }
      }
    }
    return view;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view,
      ViewGroup viewGroup) {
    DrawerViewHolder holder;
    if (view == null) {
      view = inflater.inflate(R.layout.navigation_drawer_child_item, viewGroup, false);
      holder = new DrawerViewHolder();
      holder.icon = (ImageView) view.findViewById(R.id.icon);
      holder.label = (TextView) view.findViewById(R.id.label);
      holder.count = (TextView) view.findViewById(R.id.count);
      view.setTag(holder);
    } else {
      holder = (DrawerViewHolder) view.getTag();
    }

    // Out-of-range positions return the recycled view unchanged.
    if (groupPosition < children.size() && childPosition < children.get(groupPosition).size()) {
      final Item item = children.get(groupPosition).get(childPosition);
      // Only feed rows are bound; any other item type in a child list leaves the reused view's
      // content as it was.
      if (item != null && item instanceof SubscriptionItem) {
        final Subscription subscription = ((SubscriptionItem) item).getSubscription();
        if (subscription != null) {
          subscription.title = subscription.title.replaceAll("<(.|\n)*?>", "");
          // A feed excluded from sync has its whole title struck through.
          if (subscription.syncExcluded) {
            SpannableString spannableString = new SpannableString(subscription.title);
            StrikethroughSpan span = new StrikethroughSpan();
            spannableString.setSpan(span, 0, subscription.title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.label.setText(spannableString);
          } else {
            holder.label.setText(subscription.title);
          }
          // icon
          final TypedArray typedArray =
              context.obtainStyledAttributes(new int[]{R.attr.list_subscription_icon});
          holder.icon.setImageResource(typedArray.getResourceId(0, 0));
          typedArray.recycle();

          final String url = SubscriptionUtils.getFaviconUrl(subscription.website);
          if (!TextUtils.isEmpty(url)) {
            ImageLoader.getInstance().displayImage(url, holder.icon);
          }
          // count
          if (subscription.count > 0 && showCounts) {
            holder.count.setText(String.valueOf(subscription.count));
            holder.count.setVisibility(View.VISIBLE);
          } else {
            holder.count.setVisibility(View.INVISIBLE);
          }
        }
      }
      // Same highlight rule as group rows, so a feed opened from inside a folder is marked too.
      if (app.getCurrentItem() != null && app.getCurrentItem().getId().equals(item.getId())
          && showCounts) {
        TypedArray typedArray =
            context.obtainStyledAttributes(new int[]{R.attr.drawer_item_selected_bg_color});
        view.setBackgroundResource(typedArray.getResourceId(0, 0));
        typedArray.recycle();
      } else {
        view.setBackgroundResource(R.drawable.abc_list_selector_holo_light);
      }
    }
    return view;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    // Every child row is selectable, so taps on feeds inside a folder reach the list's child click
    // handling.
    return true;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  /**
   * Read only while binding, so rows already on screen change once they are bound again.
   */
  public void setShowCounts(boolean showCounts) {
    this.showCounts = showCounts;
  }

  /**
   * One holder class serves both row layouts; child rows leave iconLayout null since only group
   * rows look it up.
   */
  private class DrawerViewHolder {
    public View iconLayout;
    public ImageView icon;
    public TextView label;
    public TextView count;
  }
}
