/*
 * Compares the installed versionCode with a hard-coded latest code of 2 and exposes static fields
 * that describe that release.
 */
package com.telrotix.renxiao.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class CheckAppUtil {
    // 最新版本的信息
    private static final int LATEST_VERSION_CODE = 2;
    public static String version = "1.1";
    public static String appsize = "20MB";
    public static String apkDescription = "修复已知问题，优化使用体验";
    public static boolean updateForce = false;

    /**
     * 已安装的版本号不低于最新版本时返回true
     */
    public static boolean isLatest(Context context) throws PackageManager.NameNotFoundException {
        // Looks up the app's own package, and any NameNotFoundException goes to the caller; for
        // example, installed code 1 gives false, while 2 or 3 gives true.
        int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        return installed >= LATEST_VERSION_CODE;
    }
}
