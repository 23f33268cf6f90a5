/*
 * Tells whether the netdisk client package is installed by asking PackageManager for its
 * PackageInfo. Success means no download is needed; NameNotFoundException is logged and means one
 * is.
 */
package com.baidu.netdisk.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

final class BaiduYunCheckUtil
{
    private static final String TAG = "BaiduYunCheckUtil";
    private static final String PACKAGE_NAME = "com.baidu.netdisk";

    private BaiduYunCheckUtil()
    {
        // intentionally empty
    }

    // 未安装网盘客户端时需要下载
    static boolean isNeedToDownloadBaiduYun(Context context)
    {
        try
        {
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            return false;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            SdkLogger.warn(TAG, "netdisk is not installed", e);
        }
        return true;
    }
}
