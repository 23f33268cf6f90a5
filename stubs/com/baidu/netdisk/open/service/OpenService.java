/*
 * Stand-in for the netdisk client's bound service, which can't be had here.
 * It keeps the ICallback and the handshake string that the SDK hands it in
 * setCallback, so that a run can answer the SDK through that callback as the
 * client would. Compiled for tests only.
 */
package com.baidu.netdisk.open.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.netdisk.open.ICallback;
import com.baidu.netdisk.open.INetdiskManager;

public class OpenService extends Service {

    public volatile ICallback callback;

    public volatile String content;

    private final INetdiskManager.Stub binder = new INetdiskManager.Stub() {
        @Override
        public void setCallback(ICallback callback, String content) {
            OpenService.this.callback = callback;
            OpenService.this.content = content;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
