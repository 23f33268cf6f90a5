/*
 * Builds the encoded request string sent to the netdisk side. A subclass supplies its own entries
 * through addParams and putParam. buildRequest then adds the binder id, the session id, the SDK
 * version, an appinfo object describing the calling app and optional user info. It serializes
 * everything as JSON, URL-encodes it, XORs it with the RC4 keystream and Base64-encodes the bytes
 * without padding. SDKService.parseParams applies the same steps in reverse.
 */
package com.baidu.netdisk.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 类说明 : 通讯数据创建器
 */
abstract class DataCreator {

    private static final String TAG = "DataCreator";
    
    /**
     * appinfo 参数, 应用包名
     */
    private static String KEY_PACKAGE_NAME = "package_name";
    
    /**
     * appinfo 参数, 签名
     */
    private static String KEY_SIGN_MD5 = "sign_md5";
    
    /**
     * appinfo 参数, 应用APPID
     */
    private static String KEY_APP_ID = "app_id";
    
    /**
     * appinfo 参数, 应用版本名称
     */
    private static final String KEY_VERSION_NAME = "version_name";
    
    /**
     * appinfo 参数, 应用版本号
     */
    private static final String KEY_VERSION = "version";
    
    /**
     * 会话ID
     */
    private static final String KEY_SESSION_ID = "session_id";
    
    /**
     * 用户信息
     */
    private static final String KEY_USERINFO = "userinfo";
    
    /**
     * 当前sdk版本
     */
    private static final String KEY_SDK_VERSION = "sdk_version";
    
    /**
     * binder ID
     */
    private static String KEY_BINDER_ID = "binder_id";
    
    /**
     * 文件分类
     */
    private static String KEY_FILE_CATEGORY = "file_category";
    
    /**
     * 查询的会话ID
     */
    private static String KEY_QUERY_SESSION_ID = "query_session_id";
    
    /**
     * 应用信息
     */
    private static String KEY_APPINFO = "appinfo";

    /**
     * Shared by every buildRequest call on one instance and never cleared, so entries from earlier
     * calls stay unless a later put replaces the same key.
     */
    private Map<String, Object> params = new HashMap<String, Object>();

    protected abstract void addParams();
    
    protected final void putParam(String key, Object value) {
        params.put(key, value);
    }
    
    final String buildRequest(String sessionId, Context context, UserInfo userInfo) {
        // Runs first so that the common keys put below overwrite any subclass entry with the same
        // name.
        addParams();
        
        SharedPreferences sp = context.getSharedPreferences("BAIDUSDK", Context.MODE_PRIVATE);
        // May be null when nothing was stored under this key in the BAIDUSDK preferences.
        String binderId = sp.getString("binder_id", null);
        putParam(KEY_BINDER_ID, binderId);
        putParam(KEY_SESSION_ID, sessionId);
        putParam(KEY_SDK_VERSION, 3);
        
        JSONObject appInfo = new JSONObject();
        try  {
            String appId = SdkUtils.getAppId(context);
            SdkLogger.debug(TAG, "app id is " +appId);
            appInfo.put(KEY_APP_ID, appId);
            
            String packageName = SdkUtils.getPackageName(context);
            appInfo.put(KEY_PACKAGE_NAME, packageName);
            
            String versionName = SdkUtils.getVersionName(context);
            // The version name is added only when it is non-empty, and the version code below only
            // when it is zero or more.
            if (!TextUtils.isEmpty(versionName)) {
                appInfo.put(KEY_VERSION_NAME, versionName);
            }
            
            int versionCode = SdkUtils.getVersionCode(context);
            if (versionCode >= 0) {
                appInfo.put(KEY_VERSION, versionCode);
            }
            
            String signatureMD5 = SdkUtils.getSignatureMd5(context, packageName);
            // A missing signature MD5 aborts the request. This RuntimeException is not caught by
            // the JSONException handler, so it propagates out of buildRequest.
            if (signatureMD5 == null) {
                throw new RuntimeException("application check error !");
            }
            appInfo.put(KEY_SIGN_MD5, signatureMD5);
            SdkLogger.verbose(TAG, "app info is " + appInfo.toString());
        } catch (JSONException e)  {
            SdkLogger.error(TAG, e.getMessage(), e);
        }
        // appinfo is still added if a JSONException left it only partly filled.
        putParam(KEY_APPINFO, appInfo);
        
        if (userInfo != null) {
            try {
                JSONObject userInfoJson = userInfo.toJSON();
                SdkLogger.debug(TAG, "user info is added");
                putParam(KEY_USERINFO, userInfoJson);
            } catch (JSONException e) {
                SdkLogger.error(TAG, e.getMessage(), e);
            }
        }
        
        RC4 rc4 = new RC4();
        String result = buildEncodedJson();
        // Base64.encode leaves out '=' padding, and Base64.decode on the receiving side restores
        // it.
        return Base64.encode(rc4.cryptString(result));
    }

    private String buildEncodedJson() {
        SdkLogger.debug(TAG, "start build json");
        JSONObject json = new JSONObject();
        if (params != null && !params.isEmpty()) {
            json = new JSONObject(params);
        }
        String result = json.toString();
        SdkLogger.debug(TAG, "created json length is " + result.length());
        
        // Uri.encode escapes the JSON to ASCII, so the UTF-8 bytes that RC4 encrypts match the
        // characters one to one.
        return Uri.encode(result);
    }
}
