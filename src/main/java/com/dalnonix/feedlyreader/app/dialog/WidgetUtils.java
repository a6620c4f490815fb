/*
 * Recomputes unread counts for every placed icon widget and pushes them to the widgets. Each
 * widget's configured type and id, kept by IconAppWidgetConfigure, decide which unread count
 * applies. refreshWidgets stores that count and then asks the provider to redraw that widget.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.dalnonix.feedlyreader.app.ui.appwidget.IconAppWidgetConfigure;
import com.dalnonix.feedlyreader.app.ui.appwidget.IconAppWidgetProvider;

public class WidgetUtils {

    public static int[] getWidgetIds(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, IconAppWidgetProvider.class);
        return manager.getAppWidgetIds(cn);
    }

    public static int getWidgetUnreadCount(Context context, int appWidgetId) {


        int type = IconAppWidgetConfigure.getType(context, appWidgetId);
        String id = IconAppWidgetConfigure.getId(context, appWidgetId);
        int count;
        // Type 0 counts all subscriptions (null id), 1 a category, 2 starred articles, 3 one
        // subscription and 4 a tag; any other type gives 0.
        switch (type) {
            case 0:
                count = SubscriptionUtils.getUnreadCount(context, null);
                break;
            case 1:
                count = CategoryUtils.getCategoryUnreadCount(context, id);
                break;
            case 2:
                count = ArticleUtils.getStarredUnreadCount(context);
                break;
            case 3:
                count = SubscriptionUtils.getUnreadCount(context, id);
                break;
            case 4:
                count = TagUtils.getUnreadCount(context, id);
                break;
            default:
                count = 0;
        }

        return count;
    }

    public static void refreshWidgets(Context context) {
        int[] ids = getWidgetIds(context);
        // When no widgets are placed the id array is empty and nothing is done.
        for (int id : ids) {

            int count = getWidgetUnreadCount(context, id);
            IconAppWidgetConfigure.setCount(context, id, count);

            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            IconAppWidgetProvider.updateWidget(context, manager, id);

        }

    }
}
