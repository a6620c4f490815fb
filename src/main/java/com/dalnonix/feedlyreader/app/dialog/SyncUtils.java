/*
 * Schedules a repeating wake-up alarm that starts SyncingService, cancels it, and posts the app's
 * one status-bar notification, either an unread-count alert or an ongoing progress bar. Both kinds
 * go through postNotification with the same id, so each post replaces whatever is showing and
 * cancelNotification removes either one. The progress builder is kept in a static field after the
 * first call, so later calls only change its text and progress. The sync interval is read as
 * minutes from default shared preferences, which also hold the last token refresh time.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.service.SyncingService;
import com.dalnonix.feedlyreader.app.ui.MainActivity;
import com.dalnonix.feedlyreader.app.ui.StopActivity;

public class SyncUtils {
    /**
     * Static, so one builder serves the whole process. Icon, title, ongoing flag and click target
     * are fixed by the first showProgressNotification call, and the stop value of later calls is
     * ignored.
     */
    private static NotificationCompat.Builder ongoingBuilder;

    /**
     * 调用同步服务
     */
    public static void scheduleSync(Context context) {
        // The stored interval applies, e.g. the default of 180 minutes becomes 10,800,000 ms.
        scheduleSync(context, getSyncIntervalMillis(context));
    }

    /**
     * 调用同步服务
     * @param intervalMillis 同步时间间隔,单位为毫秒
     */
    public static void scheduleSync(Context context, int intervalMillis) {
        LogUtils.logError("SyncUtils", "scheduleSync " + intervalMillis);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, ignores wall-clock changes and wakes the
        // device. The first run fires one interval from now, and later runs follow every interval
        // after that.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + intervalMillis, intervalMillis, createSyncIntent(context));
    }

    /**
     * 取消同步服务
     */
    public static void cancelSchedule(Context context) {
        LogUtils.logError("SyncUtils", "stopSchedule");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager matches alarms by an equal intent, so the freshly built PendingIntent is
        // enough to stop the alarm set in scheduleSync.
        alarmManager.cancel(createSyncIntent(context));
    }

    //显示未读信息通知, int unreadNumber 未读信息数
    public static void showUnreadNotification(Context context, int unreadNumber) {
        // Zero or negative counts post nothing and leave any notification already showing
        // untouched.
        if (unreadNumber > 0) {
            //获取未读总数
            int totalUnreadCount = SubscriptionUtils.getUnreadCount(context, null);
            //自定义软件通知栏信息
            NotificationCompat.Builder unreadBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification_rss)//通知图标
                    .setContentTitle(context.getString(R.string.app_name))//通知栏的标题文字
                    .setContentText(context.getString(R.string.synchronization_to_unread_items, unreadNumber) + " ("
                            + totalUnreadCount + " " + context.getString(R.string.unread) + ")")//详细内容文字
                    .setTicker(context.getString(R.string.synchronization_to_unread_items, unreadNumber))//设置在状态栏的通知提示信息
                    .setNumber(totalUnreadCount)//通知右侧显示的数字
                    .setAutoCancel(true)//点击通知栏后自动删除该通知
                    .setContentIntent(createContentIntent(context, false));//设置点击后打开的activity
            // Blue LED, on for 1000 ms and off for 1000 ms.
            if (AppSettings.isLedEnabled(context))
                unreadBuilder.setLights(Color.BLUE, 1000, 1000);
            // Sound is set only when it is enabled and a ringtone string is stored. An empty
            // stored value leaves the notification without a custom sound.
            if (AppSettings.isRingtoneEnabled(context) && !TextUtils.isEmpty(AppSettings.getRingtone(context))) {
                unreadBuilder.setSound(Uri.parse(AppSettings.getRingtone(context)));
            }
            //如果设置了震动,则设置震动模式
            if (AppSettings.isVibrateEnabled(context)) {
                // The first value is the delay before vibration starts, then on and off times
                // alternate: wait 1 s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
                unreadBuilder.setVibrate(new long[] {
                        1000, 1000, 1000, 1000, 1000
                });
            }
            // Uses the same id as the progress notification, so it replaces a progress bar if one
            // is showing.
            postNotification(context, unreadBuilder);
        }
    }

    /**
     * @param message
     * @param progress 进度
     * @param max 最大进度
     * @param indeterminate 不确定的，即长度不可知的
     * @param stop 是否是停止按钮,true的话,点击就会进入停止Activity;否则则会进入主Activity
     */
    public static NotificationCompat.Builder showProgressNotification(Context context, String message, int progress,
                                                                      int max, boolean indeterminate, boolean stop) {
        //自定义软件通知栏信息
        if (ongoingBuilder == null) {
            //若builder不存在，则新建一个builder, 新建后的builder将一直存在
            ongoingBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification_rss)//通知图标
                    .setContentTitle(context.getString(R.string.app_name))//通知栏的标题文字
                    .setContentText(message)//详细内容文字
                    .setOngoing(true)//ongoing通知,用户不能手动清除
                    .setProgress(max, progress, indeterminate)//设置通知进度
                    .setContentIntent(createContentIntent(context, stop));//设置点击后打开的activity
        } else {
            //否则,则只需要修改通知栏详细内容以及通知进度
            ongoingBuilder.setContentText(message).setProgress(max, progress, indeterminate);
        }
        // The builder is rebuilt and posted again on every call so the status bar shows the new
        // progress.
        postNotification(context, ongoingBuilder);//发送通知
        // Callers get the shared builder, which later calls to this method keep changing.
        return ongoingBuilder;//返回通知构造器,若需要改变通知栏内容,只需要调用此方法即可
    }

    public static void postNotification(Context context, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification from this class uses this one fixed id.
        manager.notify(1000120, builder.build());
    }

    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes whichever notification is showing. ongoingBuilder is kept, so the next progress
        // call reuses it.
        manager.cancel(1000120);
    }

    /**
     * 生成同步数据的PendingIntent
     */
    private static PendingIntent createSyncIntent(Context context) {
        Intent intent = new Intent(context, SyncingService.class);
        // Every alarm-driven start carries "manual" set to false.
        intent.putExtra("manual", false);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for this intent and request code
        // before it makes a new one.
        return PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * 创建一个跳转Activity的PendingIntent
     * @param stop 是否是停止服务的PendingIntent,true则为StopActivity,false则为MainActivity
     */
    private static PendingIntent createContentIntent(Context context, boolean stop) {
        Intent intent;
        // With stop set to true, the notification opens StopActivity with stop_type "sync".
        // Otherwise it opens MainActivity.
        if (stop) {//根据是否是停止服务的按钮生成相应的PendingIntent
            intent = new Intent(context, StopActivity.class);
            intent.putExtra("stop_type", "sync");
        } else {
            intent = new Intent(context, MainActivity.class);
        }
        //加入一个param参数,表明是从通知栏进入的
        intent.putExtra("from_notification_start", true);
        // Both targets share this request code. They stay separate PendingIntents because their
        // components differ, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        return PendingIntent.getActivity(context, 111000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 返回当前同步时间间隔
     */
    public static int getSyncIntervalMillis(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string of minutes. A non-numeric value throws
        // NumberFormatException. "30" gives 1,800,000 ms, and any value above 35791 overflows int.
        int minutes = Integer.parseInt(sharedPreferences.getString("sync_frequency", "180"));
        return minutes * 60 * 1000;
    }

    public static void setLastRefreshTokenTime(Context context, long lastRefreshTokenTime) {
        // apply() writes to disk in the background, while reads see the new value at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_refresh_token_time", lastRefreshTokenTime).apply();
    }

    public static long getLastRefreshTokenTime(Context context) {
        // Returns 0 if the time was never stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_refresh_token_time", 0);
    }
}
