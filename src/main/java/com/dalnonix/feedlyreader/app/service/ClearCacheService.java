/*
 * A single-threaded background service that, for each intent it handles, logs the call and clears
 * cached read articles, but only when AppSettings.isTop returns false and an account is logged in.
 */
package com.dalnonix.feedlyreader.app.service;

import android.app.IntentService;
import android.content.Intent;

import com.dalnonix.feedlyreader.app.dialog.AccountUtils;
import com.dalnonix.feedlyreader.app.dialog.CacheUtils;
import com.dalnonix.feedlyreader.app.dialog.AppSettings;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;

public class ClearCacheService extends IntentService {

    private static final String TAG = "ClearService";

    //单线程后台服务
    public ClearCacheService() {
        // IntentService also uses this name for the worker thread it creates.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.logError(TAG, "onHandlerIntent");
        if (!AppSettings.isTop(this) && AccountUtils.isLoggedIn(this)) {
            CacheUtils.cleanupReadItems(this);  //清理缓存（读过的文章）
        }
    }
}
