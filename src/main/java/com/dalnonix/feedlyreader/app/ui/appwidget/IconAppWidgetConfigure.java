/*
 * Lets the user pick the feed entry that an icon widget opens, then stores that choice for that
 * widget and redraws it. onCreate reads the widget id from the launching intent, builds two fixed
 * groups (starred and all), and passes the lists to NavDataLoader. The list gets its adapter only
 * when an IntPairEvent reaches onNavLoad. A click on a group or a child passes the Item to
 * saveSelection, which writes type, id, title and a zero count into one SharedPreferences file
 * keyed by widget id, then returns RESULT_OK. IconAppWidgetProvider reads the same keys through
 * the static getters and deletes them through clearWidgetPrefs.
 */
package com.dalnonix.feedlyreader.app.ui.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.common.collect.Lists;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.event.IntPairEvent;
import com.dalnonix.feedlyreader.app.dialog.NavDataLoader;
import com.dalnonix.feedlyreader.app.dialog.WidgetUtils;
import com.dalnonix.feedlyreader.app.ui.adapter.DrawerAdapter;
import com.dalnonix.feedlyreader.app.ui.ToolbarHost;
import com.dalnonix.feedlyreader.app.ui.drawer.item.AllItem;
import com.dalnonix.feedlyreader.app.ui.drawer.item.Item;
import com.dalnonix.feedlyreader.app.ui.drawer.item.StarItem;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * 选择订阅源/分类/标签
 */
public class IconAppWidgetConfigure extends ToolbarHost {

    /**
     * Drawer list that shows the choices; it receives its adapter and becomes visible only in
     * onNavLoad.
     */
    private ExpandableListView listView;

    /**
     * Widget being configured; it stays INVALID_APPWIDGET_ID when the intent carries no id, which
     * makes onCreate call finish().
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getToolbar() != null) {
            getToolbar().setTitle(getString(R.string.select_source));
            // Resolves the theme attribute to a drawable resource, falling back to 0 if the theme
            // lacks it; the TypedArray is recycled right after reading.
            TypedArray ta = obtainStyledAttributes(new int[]{R.attr.loginNavigationIcon});
            getToolbar().setNavigationIcon(ta.getResourceId(0, 0));
            ta.recycle();
        }

        // Set before anything else, so leaving the screen by back or by the finish below reports
        // cancellation, which tells the widget host not to place the widget.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        listView = (ExpandableListView) findViewById(R.id.drawer_list);
        listView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

        // Returning true consumes the click, so a tapped group is not expanded; selecting a group
        // saves it directly.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                Item item = items.get(groupPosition);
                saveSelection(item);
                return true;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The index pair maps into the parallel childItems list; groups added with a null
                // child list, such as starred and all, have no children to click.
                Item item = childItems.get(groupPosition).get(childPosition);
                saveSelection(item);
                return true;
            }
        });

        // The lists must exist before the loader gets them; the loader receives the same list
        // objects that onNavLoad later hands to the adapter.
        initItems();
        new NavDataLoader().load(this, items, childItems, true);
    }

    /**
     * 保存widget对应的订阅源/分类
     *
     * @param item 选择的订阅源/分类
     */
    private void saveSelection(Item item) {
        // A null item changes nothing and leaves the activity open.
        if (item != null) {
            // Preferences are written before the widget is redrawn because updateWidget reads them
            // back; apply() updates the in-memory values at once, so that read sees the new
            // choice.
            setType(IconAppWidgetConfigure.this, widgetId, item.getType());
            setId(IconAppWidgetConfigure.this, widgetId, item.getId());
            setTitle(IconAppWidgetConfigure.this, widgetId, item.getTitle());
            // Count starts at 0, so the first draw hides the unread badge.
            setCount(IconAppWidgetConfigure.this, widgetId, 0);
            WidgetUtils.refreshWidgets(IconAppWidgetConfigure.this);
            IconAppWidgetProvider.updateWidget(IconAppWidgetConfigure.this, AppWidgetManager
                    .getInstance(IconAppWidgetConfigure.this), widgetId);
            // The host expects the widget id echoed back in the result intent with RESULT_OK
            // before it accepts the placement.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    }

    /******************************************* type/source prefs methods **********************************************/

    public static void setType(Context context, int widgetId, int type) {
        // All widgets share one private file named after the provider class. Keys end
        // with the widget id, so widget 42 uses "type_42".
        SharedPreferences prefs = context.getSharedPreferences(IconAppWidgetProvider.class.getName(), Context.MODE_PRIVATE);
        prefs.edit().putInt("type_" + String.valueOf(widgetId), type).apply();
    }

    /**
     * Returns -1 when the widget has never been configured; updateWidget treats -1 as nothing to
     * draw.
     */
    public static int getType(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences(IconAppWidgetProvider.class.getName(), Context.MODE_PRIVATE);
        return prefs.getInt("type_" + String.valueOf(widgetId), -1);
    }

    public static void setId(Context context, int widgetId, String id) {
        SharedPreferences prefs = context.getSharedPreferences(IconAppWidgetProvider.class.getName(), Context.MODE_PRIVATE);
        prefs.edit().putString("id_" + String.valueOf(widgetId), id).apply();
    }

    /**
     * Returns null when unset; an unset or empty id also stops updateWidget from drawing.
     */
    public static String getId(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences(IconAppWidgetProvider.class.getName(), Context.MODE_PRIVATE);
        return prefs.getString("id_" + String.valueOf(widgetId), null);
    }

    public static void setTitle(Context context, int widgetId, String title) {
        SharedPreferences prefs = context.getSharedPreferences(IconAppWidgetProvider.class.getName(), Context.MODE_PRIVATE);
        prefs.edit().putString("title_" + String.valueOf(widgetId), title).apply();
    }

    /**
     * Falls back to an empty string rather than null, so the widget text can be set without a
     * check.
     */
    public static String getTitle(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences(IconAppWidgetProvider.class.getName(), Context.MODE_PRIVATE);
        return prefs.getString("title_" + String.valueOf(widgetId), "");
    }

    public static void setCount(Context context, int widgetId, int count) {
        SharedPreferences prefs = context.getSharedPreferences(IconAppWidgetProvider.class.getName(), Context.MODE_PRIVATE);
        prefs.edit().putInt("count_" + String.valueOf(widgetId), count).apply();
    }

    /**
     * Returns 0 when unset, which keeps the unread badge hidden.
     */
    public static int getCount(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences(IconAppWidgetProvider.class.getName(), Context.MODE_PRIVATE);
        return prefs.getInt("count_" + String.valueOf(widgetId), 0);
    }

    /**
     * Removes all four keys of one widget in a single edit; it is called from
     * IconAppWidgetProvider.onDeleted, and other widgets' entries stay untouched.
     */
    public static void clearWidgetPrefs(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences(IconAppWidgetProvider.class.getName(), Context.MODE_PRIVATE);
        prefs.edit().remove("type_" + String.valueOf(widgetId))
                .remove("id_" + String.valueOf(widgetId))
                .remove("title_" + String.valueOf(widgetId))
                .remove("count_" + String.valueOf(widgetId)).apply();
    }

    /**
     * Layout given to the base class; onCreate expects drawer_list inside it.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_icon_widget;
    }


    /****************************************** FOR DRAWER ****************************************************/

    private List<Item> items;
    /**
     * Parallel to items: entry i holds the children of group i, or null when the group has none.
     * addItem keeps both lists the same length.
     */
    private List<List<Item>> childItems;

    private void initItems() {
        items = Lists.newArrayList();
        childItems = Lists.newArrayList();

        // Attribute order fixes the indices below: 0 is the all icon and 1 is the star icon.
        TypedArray ta = obtainStyledAttributes(new int[]{
                R.attr.drawer_all_icon,
                R.attr.drawer_star_icon
        });

        StarItem starItem = new StarItem(getString(R.string.star_entry),
                ta.getResourceId(1, 0), 0);
        AllItem allItem = new AllItem(getString(R.string.all_items), ta.getResourceId(0, 0));

        ta.recycle();

        // Starred is added first, so it is group 0 and all items is group 1, ahead of anything the
        // loader adds.
        addItem(starItem, null);
        addItem(allItem, null);
    }

    private void addItem(Item item, List<Item> childItems) {
        items.add(item);
        this.childItems.add(childItems);
    }

    /**
     * Runs when an IntPairEvent is posted on the bus; the adapter is built from the lists as they
     * stand at that moment, with unread counts turned off.
     */
    @Subscribe
    public void onNavLoad(IntPairEvent event) {
        DrawerAdapter adapter = new DrawerAdapter(this, listView, items, childItems);
        adapter.setShowCounts(false);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
    }

}
