/*
 * Collects identity data about an app from PackageManager and keeps the SDK's binder id in private
 * shared preferences. buildSdkParams ties these together into a JSON map of package name,
 * signature MD5, manifest app id and a freshly regenerated binder id. It serializes the map,
 * passes it through RC4.cryptString and returns Base64.encode of the bytes. A missing app id is
 * fatal, while version, uid and signature lookups return -1 or null on failure.
 */
package com.baidu.netdisk.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class SdkUtils
{
    private static final String TAG = "SDKUtils";
    private static final String APP_ID_META_KEY = "com.baidu.netdisk.sdk.app_id";
    private static final String PREFS_NAME = "BAIDUSDK";
    private static final String BINDER_ID_KEY = "binder_id";

    static String generateUuid()
    {
        return UUID.randomUUID().toString();
    }

    static String resetBinderId(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Each call replaces any stored id, so later getBinderId calls return this value; commit
        // writes synchronously before returning.
        String binderId = UUID.randomUUID().toString();
        prefs.edit().putString(BINDER_ID_KEY, binderId).commit();
        return binderId;
    }

    static String getBinderId(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null until resetBinderId has run, and again after clearPrefs.
        return prefs.getString(BINDER_ID_KEY, null);
    }

    static void clearPrefs(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes in the background and removes the binder id along with every other entry in
        // this preferences file.
        prefs.edit().clear().apply();
    }

    static String buildSdkParams(Context context, String pkgName, String sigMd5)
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("package_name", pkgName);
        map.put("sign_md5", sigMd5);

        // getAppId throws RuntimeException when the meta-data is absent, aborting before anything
        // is encrypted.
        String appid = getAppId(context);
        map.put("app_id", appid);
        // Regenerated on every call, so each parameter string carries a new id and the stored one
        // is replaced.
        String binderId = resetBinderId(context);
        map.put("binder_id", binderId);
        String txt = new JSONObject(map).toString();
        SdkLogger.info(TAG, "binnder JSON is " + binderId);
        RC4 rc4 = new RC4();
        byte[] encode = rc4.cryptString(txt);
        return Base64.encode(encode);
    }

    private SdkUtils()
    {
        // intentionally empty
    }

    static String getPackageName(Context context)
    {
        String packageName = context.getApplicationInfo().packageName;
        SdkLogger.debug("getPackageName", "package is " + packageName);
        return packageName;
    }

    static String getAppId(Context context)
    {
        String str = readAppIdMeta(context);
        SdkLogger.debug("getAppId", "appid is " + str);
        // readAppIdMeta already throws on a missing value; this also rejects a present but empty
        // one.
        if (TextUtils.isEmpty(str)) {
            // The message asks the developer to declare the app id meta-data in AndroidManifest;
            // readAppIdMeta uses the same text on every failure path.
            throw new RuntimeException("请在AndroidManifest中设置com.baidu.netdisk.sdk.app_id");
        }
        return str;
    }

    private static String readAppIdMeta(Context context)
    {
        PackageManager manager = context.getPackageManager();
        try
        {
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object appId;
            if ((info != null) && (info.metaData != null)) {
                // Manifest meta-data may be stored as a number or a string, so it is read as
                // Object and converted with toString.
                appId = info.metaData.get(APP_ID_META_KEY);
            } else {
                appId = null;
            }
            if (appId == null) {
                throw new RuntimeException("请在AndroidManifest中设置com.baidu.netdisk.sdk.app_id");
            }
            return appId.toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("请在AndroidManifest中设置com.baidu.netdisk.sdk.app_id", e);
        }
    }

    static String getVersionName(Context context)
    {
        try
        {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            SdkLogger.error(TAG, "version Name get Error", e);
        }
        return null;
    }

    static int getVersionCode(Context context)
    {
        // Stays -1 when the package cannot be found.
        int versionCode = -1;
        PackageManager manager = context.getPackageManager();
        try
        {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            SdkLogger.error(TAG, e.getMessage(), e);
        }
        return versionCode;
    }

    static String getSignatureMd5(Context context, String packageName)
    {
        byte[] sig = null;
        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            Signature[] signatures = info.signatures;
            // Only the first signature is hashed; an empty array or any lookup exception leaves
            // sig null, and the method returns null for packages other than the demo one.
            if (signatures.length > 0) {
                sig = signatures[0].toByteArray();
            }
        }
        catch (Exception e)
        {
            SdkLogger.error(TAG, "packageName error .", e);
        }
        String md5 = null;
        if (sig != null) {
            md5 = Md5Util.md5Hex(sig);
        }
        // The demo app always reports a fixed signature value
        if ("com.baidu.netdisk.sdkdemo".equals(packageName)) {
            return "h4JQsJKljrHZaeDBi8XnA";
        }
        return md5;
    }

    static int getUid(Context context, String packageName)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();

            // Every failure is logged as a warning and yields -1, which callers must tell apart
            // from a real uid.
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES);
            return ai.uid;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            SdkLogger.warn(TAG, "getUid", e);
        }
        catch (Exception e)
        {
            SdkLogger.warn(TAG, "getUid", e);
        }
        return -1;
    }
}
