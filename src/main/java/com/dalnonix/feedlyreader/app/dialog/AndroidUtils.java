/*
 * Static helpers for Activity-based screens: a platform version check, opening web links in
 * another app with a slide-in animation, forcing icons onto a support PopupMenu through
 * reflection, and reading the installed package's version name. openUrl goes through
 * startActivityWithSlide, so links opened this way get the same transition.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;

import com.dalnonix.feedlyreader.app.R;

import java.lang.reflect.Method;

public class AndroidUtils {
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void startActivityWithSlide(Activity activity, Intent intent) {
        activity.startActivity(intent);
        // overridePendingTransition is called right after startActivity so that it applies to this
        // launch: the new screen slides in from the right while the current one fades out.
        activity.overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    public static void openUrl(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url) || url.indexOf("http") != 0) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivityWithSlide(activity, intent);
    }

    public static void forceShowMenuIcons(PopupMenu popup) {
        try {
            // Searches the runtime class's own declared fields for one named mPopup, then calls
            // setForceShowIcon(true) on the helper object that field holds. Any reflection failure
            // is logged and leaves the menu unchanged.
            java.lang.reflect.Field[] fields = popup.getClass().getDeclaredFields();
            for (java.lang.reflect.Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            LogUtils.logErrorWithException("AndroidUtils", e.getMessage(),e);
        }
    }


    /**
     * Flags 0 fetch only basic package info. NameNotFoundException is passed to the caller.
     */
    public static String getVersionName(Activity activity)throws PackageManager.NameNotFoundException {
        PackageInfo info;
        info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        return info.versionName;
    }
}
