/*
 * A bound Android service through which the netdisk app hands back a file list. The binder's
 * setCallback receives encoded content, and parseParams reverses DataCreator's encoding into JSON.
 * isValidParams accepts the result only when the binder caller's uid is the netdisk package's uid
 * and the sign_md5 inside appinfo matches that package's signature. Accepted params go to
 * NetDiskSDK.requestList with this service as the ResultCallBack. onEvent then starts the host
 * app's entry activity with the files and stops the service.
 */
package com.baidu.netdisk.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.baidu.netdisk.open.FileInfo;
import com.baidu.netdisk.open.ICallback;
import com.baidu.netdisk.open.INetdiskManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKService extends Service implements ResultCallBack {
    private static final String TAG = "SDKService"; 
    
    /**
     * Returned to every client by onBind; during setCallback, Binder.getCallingUid in
     * isValidParams reports the remote caller.
     */
    private final INetdiskManager.Stub binder = new INetdiskManager.Stub() {
        @Override
        public final void setCallback(ICallback callback, String content) throws RemoteException {
            SdkLogger.debug(TAG, "mBinder:" + this);
            SdkLogger.debug(TAG, "content:" + content);
            JSONObject params = parseParams(content);
            // Content that is invalid or can't be decoded is dropped silently, and the caller gets
            // no error back.
            if (!isValidParams(params)) {
                SdkLogger.debug(TAG, "setCallback参数不合法");
                return;
            }
            SdkLogger.debug(TAG, "params : " + params.toString());
            
            NetDiskSDK.getInstance().requestList(getApplicationContext(), params, SDKService.this);
        }
        
    };
    
    /**
     * Appended to the host app's package name, so the entry activity must sit in that package's
     * yunsdk subpackage.
     */
    private static final String ACTIVITY_SUFFIX = ".yunsdk.BaiduYunEntryActivity";
    
    // 校验调用方: uid 须为网盘应用的 uid, 且签名MD5一致
    private boolean isValidParams(JSONObject params) {
        if (params == null) {
            SdkLogger.debug(TAG, "params is null");
            return false;
        }
        
        JSONObject appInfo = params.optJSONObject("appinfo");
        if (appInfo == null) {
            SdkLogger.debug(TAG, "appinfo is null");
            return false;
        }
        
        // optString returns an empty string for a missing key, so the isEmpty check covers both a
        // missing and an empty value.
        String signMD5 = appInfo.optString("sign_md5");
        if (TextUtils.isEmpty(signMD5)) {
            SdkLogger.debug(TAG, "signMD5 is null");
            return false;
        }
        
        int uid = SdkUtils.getUid(getApplicationContext(), "com.baidu.netdisk");
        SdkLogger.debug(TAG, "uid:" + uid);
        int callingUid = Binder.getCallingUid();
        // Both checks must pass. The uid ties the call to the installed netdisk package, and the
        // MD5 sent in the payload must equal that package's signature MD5.
        if (uid != callingUid) {
            SdkLogger.debug(TAG, "应用包名对应的callingUid与传入的uid不符");
            return false;
        }
        
        String md5 = SdkUtils.getSignatureMd5(getApplicationContext(), "com.baidu.netdisk");
        SdkLogger.debug(TAG, md5);
        return signMD5.equals(md5);
    }

    // Base64 解码, RC4 解密, 再 URL 解码为 JSON
    private static JSONObject parseParams(String content) {
        if (content == null) {
            return null;
        }
        
        JSONObject params = null;
        try {
            // Reverses DataCreator.buildRequest: Base64 without padding, then the RC4 keystream,
            // then UTF-8, then URL decoding. If Base64.decode returns null, the failure in crypt
            // falls into the catch below, so malformed content of any kind yields null.
            String decryptData = Uri.decode(new String(new RC4().crypt(Base64.decode(content)), "UTF-8"));
            params = new JSONObject(decryptData);
            SdkLogger.debug(TAG, "parseData:" + params);
        } catch (JSONException e) {
            SdkLogger.error(TAG, e.getMessage(), e);
        } catch (Exception e) {
            SdkLogger.error(TAG, e.getMessage(), e);
        }
        return params;
    }

    /**
     * Applies the same uid and signature rule as isValidParams, but takes the MD5 directly.
     */
    private boolean isCallerValid(String md5) {
        int uid = SdkUtils.getUid(getApplicationContext(), "com.baidu.netdisk");
        SdkLogger.debug(TAG, "uid:" + uid);
        int callingUid = Binder.getCallingUid();
        if (uid != callingUid) {
            SdkLogger.debug(TAG, "应用包名对应的callingUid与传入的uid不符");
            return false;
        }
        
        String md5Signature = SdkUtils.getSignatureMd5(getApplicationContext(), "com.baidu.netdisk");
        SdkLogger.debug(TAG, md5Signature);
        return md5.equals(md5Signature);
    }

    @Override
    public IBinder onBind(Intent intent) {
        SdkLogger.debug(TAG, "onBind:mBinder=" + binder + ",intent=" + intent);
        return binder;
    }

    @Override
    public void onStart(String action, String sessionId) {
        SdkLogger.debug(TAG, "action : " + action + " | session id :" + sessionId);
    }

    @Override
    public void onEvent(String action, String sessionId, List<FileInfo> fileInfos) {
        Context context = getApplicationContext();
        if (context == null) {
            return;
        }
        
        String packageName = getApplicationContext().getPackageName();
        String activityName = packageName + ACTIVITY_SUFFIX;
        try {
            // Class.forName looks up the activity class by name; if it is absent, the error is
            // logged and the service still stops below.
            Intent intent = new Intent(getApplicationContext(), Class.forName(activityName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The list is cast to ArrayList because putParcelableArrayListExtra accepts only that
            // type.
            intent.putParcelableArrayListExtra("com.baidu.netdisk.extra.file_list", (ArrayList<? extends Parcelable>)fileInfos);
            getApplicationContext().startActivity(intent);
        } catch (ClassNotFoundException e) {
            SdkLogger.error(TAG, "调起Activity不存在", e);
        }
        
        // Stops after one delivery, whether or not the activity started.
        stopSelf();
    }

    @Override
    public void onError(String sessionId, int errorCode) {
        // Errors are only logged; nothing is passed on to the host app.
        SdkLogger.debug(TAG, "errorCode : " + errorCode + " | session id :" + sessionId);
    }

}
