package com.baidu.netdisk.sdk.yunsdk;

import android.app.Activity;

/** Stands in for the integrating app's entry activity, which SDKService starts with the files. */
public class BaiduYunEntryActivity extends Activity {
}
