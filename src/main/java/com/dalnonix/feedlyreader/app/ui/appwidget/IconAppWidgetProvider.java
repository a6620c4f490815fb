/*
 * Draws icon widgets from the choices that IconAppWidgetConfigure stores for each widget, and
 * deletes those choices when a widget is removed. The configure screen also calls updateWidget
 * directly right after a selection is saved.
 */
package com.dalnonix.feedlyreader.app.ui.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.ui.MainActivity;

public class IconAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id is drawn separately, from its own saved keys.
        for (int widgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Drops the saved keys, so no entries remain for removed widgets.
        for (int widgetId : appWidgetIds) {
            IconAppWidgetConfigure.clearWidgetPrefs(context, widgetId);
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                    int widgetId) {
        int type = IconAppWidgetConfigure.getType(context, widgetId);
        String id = IconAppWidgetConfigure.getId(context, widgetId);
        String title = IconAppWidgetConfigure.getTitle(context, widgetId);
        int count = IconAppWidgetConfigure.getCount(context, widgetId);

        // Widgets with no saved type or id get no update pushed and stay as the host shows them.
        if (type != -1 && !TextUtils.isEmpty(id)) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_icon);

            // 打开应用
            Intent clickIntent = new Intent(context, MainActivity.class);
            // The extras carry the saved choice so MainActivity can open that entry; the count is
            // sent exactly as saved.
            clickIntent.putExtra("nav_type", type);
            clickIntent.putExtra("nav_id", id);
            clickIntent.putExtra("nav_title", title);
            clickIntent.putExtra("nav_count", count);

            // Places the manifest parent chain of MainActivity under the intent, so back
            // navigation from it follows that chain.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(clickIntent);

            // The request code is the widget id, so each widget gets its own PendingIntent instead
            // of sharing one; FLAG_CANCEL_CURRENT replaces any earlier one so the extras are
            // current. For example, widgets 7 and 8 pointing at different feeds each keep their
            // own extras.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(widgetId, PendingIntent
                    .FLAG_CANCEL_CURRENT);

            views.setOnClickPendingIntent(R.id.widget, pendingIntent);

            views.setTextViewText(R.id.title, title);

            // A count of 0 hides the badge; a count of 5 would show the text "5".
            if (count == 0) {
                views.setViewVisibility(R.id.unread, View.GONE);
            } else {
                views.setTextViewText(R.id.unread, String.valueOf(count));
                views.setViewVisibility(R.id.unread, View.VISIBLE);
            }

            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

}
