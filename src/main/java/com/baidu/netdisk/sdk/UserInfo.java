/*
 * Holds a user's account fields as public strings and serializes them to JSON, which
 * DataCreator.buildRequest sends under the userinfo key.
 */
package com.baidu.netdisk.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final static String KEY_UID = "uid";
    private final static String KEY_BDUSS = "bduss";
    private final static String KEY_DISPLAY_NAME = "display_name";
    private final static String KEY_AVATAR_URL = "avatar_url";
    private final static String KEY_USERNAME = "username";
    private final static String KEY_PTOKEN = "ptoken";
    private final static String KEY_STOKEN = "stoken";
    
    /**
     * Fields are public and unchecked; callers set them directly before calling toJSON.
     */
    public String mUid;
    
    public String mBduss;
    
    public String mDisplayName;
    
    public String mAvatarUrl;
    
    public String mUsername;
    
    public String mPtoken;
    
    public String mStoken;

    /**
     * Lists every field in declaration order and prints unset fields as null.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "mUid='" + mUid + '\'' +
                ", mBduss='" + mBduss + '\'' +
                ", mDisplayName='" + mDisplayName + '\'' +
                ", mAvatarUrl='" + mAvatarUrl + '\'' +
                ", mUsername='" + mUsername + '\'' +
                ", mPtoken='" + mPtoken + '\'' +
                ", mStoken='" + mStoken + '\'' +
                '}';
    }

    /**
     * Uses the KEY_ constants as JSON keys. With org.json, putting a null value removes the key,
     * so unset fields are left out of the object instead of being sent as null.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_UID, mUid);
        jsonObject.put(KEY_BDUSS, mBduss);
        jsonObject.put(KEY_DISPLAY_NAME, mDisplayName);
        jsonObject.put(KEY_AVATAR_URL, mAvatarUrl);
        jsonObject.put(KEY_USERNAME, mUsername);
        jsonObject.put(KEY_PTOKEN, mPtoken);
        jsonObject.put(KEY_STOKEN, mStoken);
        return jsonObject;
    }
}
