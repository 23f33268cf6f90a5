/*
 * Callback for a request's start, its resulting file list, or an error code, each tagged with a
 * session id.
 */
package com.baidu.netdisk.sdk;

import com.baidu.netdisk.open.FileInfo;

import java.util.List;

public interface ResultCallBack {

    public void onStart(String action, String sessionId);
    
    public void onEvent(String action, String sessionId, List<FileInfo> fileInfos);
    
    public void onError(String sessionId, int errorCode);
}
