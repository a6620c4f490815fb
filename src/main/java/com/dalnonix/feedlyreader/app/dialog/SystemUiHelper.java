/*
 * Switches the system bars of an activity's root view between immersive full-screen mode and
 * normal display. Instances come only from create, which returns null below KitKat or when the
 * activity or view is null, so callers must check for null before calling the mode methods.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * 控制SystemUi的类
 */
public class SystemUiHelper {

    protected Activity activity;
    protected View rootView;

    /**
     * @param activity activity
     * @param rootView activity中的最根部的View
     * @param onSystemUiVisibilityChangeListener 系统UI改变的回调
     */
    public static SystemUiHelper create(Activity activity, View rootView,
            View.OnSystemUiVisibilityChangeListener onSystemUiVisibilityChangeListener) {
        // A null result means immersive mode is unavailable. Callers must not call the mode
        // methods on it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || activity == null || rootView == null)
            return null;
        else
            return new SystemUiHelper(activity, rootView, onSystemUiVisibilityChangeListener);
    }

    protected SystemUiHelper(Activity activity, View rootView,
            View.OnSystemUiVisibilityChangeListener onSystemUiVisibilityChangeListener) {
        this.activity = activity;
        this.rootView = rootView;
        // The listener is optional. The version check is repeated because subclasses can reach
        // this protected constructor without going through create.
        if (onSystemUiVisibilityChangeListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                this.rootView.setOnSystemUiVisibilityChangeListener(onSystemUiVisibilityChangeListener);
        }
    }

    /**
     * 进入沉浸式全屏模式
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void enterImmersiveMode() {
        // Plain IMMERSIVE, not sticky: a swipe from the screen edge brings the bars back, and they
        // stay until this method is called again. The layout flags keep the content from resizing
        // as the bars hide and show.
        rootView.setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION        /** 隐藏Navigation */
                | View.SYSTEM_UI_FLAG_IMMERSIVE              /** 启动“沉浸”模式 */
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION /** 布局延伸到Navigation下 */
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN      /** 布局延伸到Status Bar下 */
                | View.SYSTEM_UI_FLAG_FULLSCREEN             /** 隐藏Status Bar，跟SYSTEM_UI_FLAG_HIDE_NAVIGATION配套使用 */
        );
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void exitImmersiveMode() {
        // Below 5.0, zero clears every flag, so the bars show and the content stops extending
        // under them. On 5.0 and later the content still draws under both visible bars.
        int uiVisibility = 0;
        if(AndroidUtils.isLollipopOrLater()) {//如果版本在5.0以上
            uiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN//布局延伸到状态栏下
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;//布局延伸到导航栏下
        }
        rootView.setSystemUiVisibility(uiVisibility);//在View中设置其UI显示模式
    }

}
