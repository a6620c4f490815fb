/*
 * Runs the navigation drawer, an expandable list with an account header, a footer for themes and
 * settings, and group rows for starred and all items that NavDataLoader fills in. Tapping a row
 * only records it as the app's current item and closes the drawer. The host activity and the bus
 * hear about the selection in onDrawerClosed, which compares the current item with selectedItem.
 * Bus events rebuild the list, update unread counts and lock the drawer while an article is open.
 * setUp supplies the DrawerLayout and drawer view that the close, open-state and toggle code uses.
 */
package com.dalnonix.feedlyreader.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.dialog.AccountUtils;
import com.dalnonix.feedlyreader.app.dialog.AndroidUtils;
import com.dalnonix.feedlyreader.app.dialog.ArticleUtils;
import com.dalnonix.feedlyreader.app.dialog.DialogUtils;
import com.dalnonix.feedlyreader.app.dialog.DisplayUtils;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.dialog.NavDataLoader;
import com.dalnonix.feedlyreader.app.dialog.ThemeUtils;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.DualFlagEvent;
import com.dalnonix.feedlyreader.app.event.DrawerSelectionEvent;
import com.dalnonix.feedlyreader.app.event.RefreshDrawerEvent;
import com.dalnonix.feedlyreader.app.event.IntPairEvent;
import com.dalnonix.feedlyreader.app.model.Account;
import com.dalnonix.feedlyreader.app.ui.MainActivity;
import com.dalnonix.feedlyreader.app.ui.SettingsActivity;
import com.dalnonix.feedlyreader.app.ui.adapter.DrawerAdapter;
import com.dalnonix.feedlyreader.app.ui.drawer.item.AllItem;
import com.dalnonix.feedlyreader.app.ui.drawer.item.FolderItem;
import com.dalnonix.feedlyreader.app.ui.drawer.item.Item;
import com.dalnonix.feedlyreader.app.ui.drawer.item.StarItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.squareup.otto.Subscribe;

import java.util.List;

public class NavigationDrawerFragment extends BaseFragment {

    /**
     * Implemented by the host activity, which onAttach casts to this type.
     */
    public interface OnDrawerItemSelectedListener {
        public void onDrawerItemSelected(Item navigationDrawerItem);
    }

    private OnDrawerItemSelectedListener callbacks;
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private ExpandableListView drawerList;
    private View drawerView;

    private App app;
    
    /**
     * The last selection reported to listeners. onDrawerClosed compares the app's current item
     * against it.
     */
    private Item selectedItem;
    /**
     * Flat list position of the last tapped row, which is later used to mark that row checked when
     * the selection is reported.
     */
    private int selectedPosition = 0;

    /**
     * Parallel lists: childItems.get(i) holds the children of groupItems.get(i) and is null for
     * groups without child rows.
     */
    private List<Item> groupItems;
    private List<List<Item>> childItems;
    
    private AllItem allItemsItem;
    private StarItem starredItem;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instance is retained across configuration changes, so fields such as selectedItem
        // survive when the activity is recreated.
        setRetainInstance(true);
        app =  (App) getActivity().getApplication();
        if (null != savedInstanceState) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_group_position");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the items on every resume. super.onResume registers with the bus first, so the
        // registration is in place before the load starts.
        refreshDrawer();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.navigation_drawer;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        drawerList = (ExpandableListView) view.findViewById(R.id.drawer_list);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View header = inflater.inflate(R.layout.navigation_drawer_info, null);
        // Setting a click listener, even a null one, makes the header clickable, so the header
        // absorbs its own taps.
        header.setOnClickListener(null);

        Account account = AccountUtils.getAccount(getActivity());
        // Without an account, the header keeps its layout defaults.
        if (account != null) {
            ImageView icon = (ImageView) header.findViewById(R.id.icon);
            TextView name = (TextView) header.findViewById(R.id.name);
            TextView email = (TextView) header.findViewById(R.id.email);

            if (!TextUtils.isEmpty(account.fullName)) {
                name.setText(account.fullName);
            }
            if (!TextUtils.isEmpty(account.email)) {
                email.setText(account.email);
            }
            if (!TextUtils.isEmpty(account.picture)) {

                // The picture is drawn with a 20dp corner radius converted to pixels, and it is
                // cached in memory and on disk.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .displayer(new RoundedBitmapDisplayer(DisplayUtils.dpToPx(getActivity(), 20.0F)))
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build();

                ImageLoader.getInstance().displayImage(account.picture, icon, options);
            }
        }
        // The header and footer are added here, before onNavLoad later calls setAdapter.
        drawerList.addHeaderView(header);

        View footer = inflater.inflate(R.layout.navigation_drawer_settings, null);
        View themes = footer.findViewById(R.id.themes);
        View settings = footer.findViewById(R.id.settings);

        themes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThemeUtils.showThemePicker(getActivity());
                closeDrawer();
            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.startActivityWithSlide(getActivity(), new Intent(getActivity(), SettingsActivity.class));
                closeDrawer();
            }
        });

        drawerList.addFooterView(footer);
        // Single-choice mode lets notifySelection mark one flat position as checked at a time.
        drawerList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // groupPosition indexes groupItems directly, because header and footer rows are
                // not counted as groups.
                Item item = groupItems.get(groupPosition);
                // Stores the flat position, which counts the header row, so that setItemChecked
                // later marks the right row.
                selectedPosition = parent.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
                selectItem(item);
                closeDrawer();
                // Returning true consumes the click, so tapping a group does not toggle its
                // expansion.
                return true;
            }
        });

        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {

                Item item = childItems.get(groupPosition).get(childPosition);
                // Same flat-position bookkeeping as for group taps, but packed from both the group
                // and child indexes.
                selectedPosition = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                selectItem(item);
                closeDrawer();
                return true;
            }
        });

        drawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Item item = null;
                // The long-click position is a flat position. Header and footer rows map to a
                // packed type that is neither group nor child, which leaves item null and shows no
                // menu.
                long pos = drawerList.getExpandableListPosition(position);
                int pType = ExpandableListView.getPackedPositionType(pos);

                if (pType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
                    item = groupItems.get(groupPosition);
                } else if (pType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
                    int childPosition = ExpandableListView.getPackedPositionChild(pos);
                    item = childItems.get(groupPosition).get(childPosition);
                }

                if (item != null) {
                    DialogUtils.showDrawerContextMenu(getActivity(), item);
                }

                // Returns true even when no menu is shown, so the long press is always consumed.
                return true;
            }
        });

    }
    
    public void closeDrawer()
    {
    	// Before setUp runs, drawerLayout is null and this does nothing.
    	if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }
    
    private void selectItem(Item item) 
    {	
        // The current item switches at once, but listeners are told only in onDrawerClosed, which
        // compares it with selectedItem.
        app.setCurrentItem(item.getType(), item.getId(), item.getTitle(), item.getCount());
        
        // Remember which folders are currently expanded
        List<String> categoryIds = app.getExpandedCategoryIds();
        // Cleared first so that only folders expanded at the moment of this tap are recorded.
        categoryIds.clear();

        // Only FolderItem groups count, so the starred and all-items rows are skipped even if
        // expanded. c serves as the group index for both groupItems and isGroupExpanded.
        for (int c = 0; c < groupItems.size(); c++) {
            if (groupItems.get(c) instanceof FolderItem && drawerList.isGroupExpanded(c)) {
                categoryIds.add(groupItems.get(c).getId());
            }
        }

    }

    @Subscribe @SuppressWarnings("unused")
    public void onArticleOpenView(DualFlagEvent event) 
    {
        // articleOpen true keeps the drawer locked closed; false lets it be swiped open again.
        if (event.articleOpen) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }
    
    
    @Subscribe @SuppressWarnings("unused")
    public void onRefreshDrawer(RefreshDrawerEvent event) {
        refreshDrawer();
    }
    
    @Subscribe @SuppressWarnings("unused")
    public void onNavLoad(IntPairEvent event) {
        
    	// Counts are set on the item objects already in groupItems, so the adapter built next
    	// shows them. The null checks cover an event that arrives before loadDrawerItems has run.
    	if (allItemsItem != null) {
            allItemsItem.setCount(event.unreadCount);
        }
        if (starredItem != null) {
            starredItem.setCount(event.starredUnreadCount);
        }

        // A new adapter on each load replaces the previous one and starts with every group
        // collapsed, which is why the loop below expands groups again.
        DrawerAdapter adapter = new DrawerAdapter(getActivity(), drawerList, groupItems, childItems);
        drawerList.setAdapter(adapter);
        drawerList.setVisibility(View.VISIBLE);

        // Expand every group that contains the currently selected item
        if (groupItems != null && !groupItems.isEmpty() && childItems != null && !childItems.isEmpty()) {
            // For example, if the current item's id matches a child in group 3, group 3 is
            // expanded and the scan moves on to the next group.
            for (int c = 0; c < childItems.size(); c++) {
                List<Item> categoryItems = childItems.get(c);
                if (categoryItems != null && !categoryItems.isEmpty()) {
                    for (Item categoryItem : categoryItems) {
                        // getCurrentItem is non-null here because loadDrawerItems creates one when
                        // none exists.
                        if (app.getCurrentItem().getId().equals(categoryItem.getId())) {
                            drawerList.expandGroup(c);
                            break;
                        }
                    }
                }
            }
        }
    }

   
    private void refreshDrawer() {
        // Runs only while the fragment is both added and resumed, so a refresh requested at any
        // other time is dropped.
        if (isAdded() && isResumed()) 
        {
            LogUtils.logDebug("DrawerFragment", "RefreshDrawer");
            
            // Fresh group and child lists are built before each load, and the loader receives them
            // along with the show-all-articles setting.
            loadDrawerItems();
            new NavDataLoader().load(getActivity(), groupItems, childItems, ArticleUtils.isShowAllArticles(getActivity()));
        }
    }
    
    
    private void loadDrawerItems()
    {
    	 // The lists are replaced rather than cleared, so an adapter built earlier keeps its old
    	 // lists.
    	 groupItems = Lists.newArrayList();
         childItems = Lists.newArrayList();

         // Icons come from theme attributes, so they follow the active theme. Index 0 is the
         // all-items icon and index 1 is the star icon, matching the array order.
         TypedArray ta = getActivity().getTheme().obtainStyledAttributes(
                 new int[] { R.attr.drawer_all_icon, R.attr.drawer_star_icon });

         // Starred is added first, so it becomes group 0 and all items becomes group 1.
         starredItem = new StarItem(getString(R.string.star_entry), ta.getResourceId(1, 0), 0);
         addItem(starredItem, null);


         allItemsItem = new AllItem(getString(R.string.all_items), ta.getResourceId(0, 0));
         addItem(allItemsItem, null);       
         
         // Recycled only after both resource ids have been read.
         ta.recycle();
         
         // Guarantees a current item exists, defaulting to all items, before anything reads getCurrentItem.
         if ( app.getCurrentItem() == null ) {
             app.setCurrentItem(allItemsItem.getType(), allItemsItem.getId(), allItemsItem.getTitle(), allItemsItem.getCount());
         }

         // selectedItem is seeded only while it is null, which in practice is the first load.
         // After that, it changes only in onDrawerClosed.
         if (selectedItem == null) {
             if (app.getCurrentItem() == null) {
                 selectedItem = allItemsItem;
             } else {
                 selectedItem = app.getCurrentItem();
             }
         }
    }
    
    /**
     * Keeps groupItems and childItems the same length. A null children list marks a group with no
     * child rows.
     */
    private void addItem(Item item, List<Item> children) {
        groupItems.add(item);
        childItems.add(children);
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp has run.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * fragmentId names the drawer's own view in the activity layout. closeDrawer and isDrawerOpen
     * pass that view to drawerLayout.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        // The shadow is drawn along the start edge.
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, 
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
        
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                // Acts only while the fragment is added and hosted by a MainActivity.
                if (isAdded() && getActivity() instanceof MainActivity) {

                    Item currentItem = app.getCurrentItem();

                    // Listeners fire only when the current item differs from the last known selection.
                    // Afterwards selectedItem matches it, so closing again without a new pick
                    // fires nothing.
                    if (currentItem != null && selectedItem != null && !selectedItem.getId().equals(currentItem.getId())) {
                        notifySelection(selectedPosition, currentItem);
                    }

                    // Updated after every close, even when nothing was reported, and even when the
                    // current item is null.
                    selectedItem = currentItem;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // The toggle becomes the drawer's listener, so the close callback above runs on every
        // close.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    private void notifySelection(int position, Item item) {
        if (drawerList != null) {
            // Marks the stored flat position as checked in single-choice mode.
            drawerList.setItemChecked(position, true);
        }
        // The bus event is posted only when an activity listener is attached.
        if (callbacks != null) {
            callbacks.onDrawerItemSelected(item);

            BusProvider.getBus().post(new DrawerSelectionEvent());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // OnDrawerItemSelectedListener.
        callbacks = (OnDrawerItemSelectedListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that notifySelection stops reporting to a detached activity.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance at the menu item, and anything it does not handle goes
        // to super.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

}
