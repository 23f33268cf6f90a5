package com.baidu.netdisk.open;

import com.baidu.netdisk.open.FileInfo;

interface ICallback {
    void onResult(String sessionId, String action, in List<FileInfo> fileInfo);

    void onError(String sessionId, int reason);
}
