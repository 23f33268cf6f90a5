package com.baidu.netdisk.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.baidu.netdisk.open.FileInfo;
import com.baidu.netdisk.open.ICallback;
import com.baidu.netdisk.open.INetdiskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * SDK接口入口类，负责与百度网盘建立连接，发送请求。<br/>
 * 
 * @see com.baidu.netdisk.sdk.ResultCallBack
 */
public class NetDiskSDK {
	private static final String TAG = "NetDiskSDK";

	/** 百度云下载 Action **/
	public static final String ACTION_DOWNLOAD = "com.baidu.netdisk.action.DOWNLOAD";
	/** 查询百度云下载 Action **/
	public static final String ACTION_DOWNLOAD_QUERY = "com.baidu.netdisk.action.QUERY_DOWNLOAD";
	/** 百度云预览 Action **/
	public static final String ACTION_PREVIEW = "com.baidu.netdisk.action.PREVIEW";
	/** 查询百度云预览 Action **/
	public static final String ACTION_PREVIEW_QUERY = "com.baidu.netdisk.action.QUERY_PREVIEW";
	/** 获取直链 Action **/
	public static final String ACTION_GET_LIST = "com.baidu.netdisk.action.GET_DLINK";
    /** 百度云上传 Action **/
	public static final String ACTION_UPLOAD = "com.baidu.netdisk.action.UPLOAD";
    /** 百度云上传查询 Action **/
	public static final String ACTION_UPLOAD_QUERY = "com.baidu.netdisk.action.QUERY_UPLOAD";

	private static volatile NetDiskSDK instance;
	Handler mainHandler;
	Map<String, ResultCallBack> callbacks = null;
	/**
	 * Sessions are added on worker threads and read on binder threads, hence the synchronized set.
	 * The callbacks map is concurrent for the same reason.
	 */
	Set<String> sessions = Collections.synchronizedSet(new HashSet<>());

	private static final String MIME_TYPE_FILE = "application/vnd.netdisk.file";
	private static final String EXTRA_DATA = "com.baidu.netdisk.extra.DATA";
	private static String EXTRA_FILE_LIST = "com.baidu.netdisk.extra.file_list";
	private final static String PACKAGE_NAME = "com.baidu.netdisk";
	private static final String SERVICE_CLASS_NAME = "com.baidu.netdisk.open.service.OpenService";

	private INetdiskManager service;
	private NetDiskServiceConnection connection;
	private Set<String> activeActivities = new HashSet<>();

	private ExecutorService executor;

	private final ICallback.Stub callback = new ICallback.Stub() {

		/**
		 * 回调信息
		 * @param sessionId 唯一标识
		 * @param fileInfo 文件相关信息，可能为 null
		 * @param action 发起的 Action
		 * @throws RemoteException
		 */
		@Override
		public final void onResult(final String sessionId, final String action,
				final List<FileInfo> fileInfo) throws RemoteException {
			// Only sessions this instance started are forwarded; any other result arriving on the
			// shared callback is ignored.
			if (!sessions.contains(sessionId))
				return;

			SdkLogger.info(TAG, "receive result : SessionId " + sessionId
					+ " Action [" + action + "] fileInfo " + fileInfo);
			if (callbacks != null && callbacks.containsKey(sessionId)) {
				final ResultCallBack back = callbacks.get(sessionId);
				// This runs on a binder thread, so delivery is posted to mainHandler and onEvent
				// always runs on that looper's thread.
				if (back != null && mainHandler != null)
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							back.onEvent(action, sessionId, fileInfo);
						}
					});
			}
		}

		/**
		 * 出错回调
		 * @param sessionId 唯一标识
		 * @param reason 出错原因码
		 * @throws RemoteException
		 */
		@Override
		public final void onError(final String sessionId, final int reason)
				throws RemoteException {
			if (!sessions.contains(sessionId))
				return;

			SdkLogger.info(TAG, "receive Error : SessionId " + sessionId
					+ " reason [" + reason + "]");
			if (callbacks != null && callbacks.containsKey(sessionId)) {
				final ResultCallBack back = callbacks.get(sessionId);
				if (back != null && mainHandler != null)
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							back.onError(sessionId, reason);
						}
					});
			}
		}

	};

	private NetDiskSDK() {
		executor = Executors.newSingleThreadExecutor();
		callbacks = new ConcurrentHashMap<>();
	}

	/**
	 * 获取默认的 NetDiskSDK 实例
	 * 
	 * @return NetDiskSDK
	 */
	public static NetDiskSDK getInstance() {
		// Double-checked locking. The volatile field makes sure other threads never see a
		// half-built instance.
		if (instance == null) {
			synchronized (NetDiskSDK.class) {
				if (instance == null) {
					instance = new NetDiskSDK();
				}
			}
		}
		return instance;
	}

	private void submit(Activity activity, ConnectTask task) {
		// Each call replaces mainHandler, so binder results are posted to the looper of the most
		// recent caller.
		mainHandler = new Handler(activity.getMainLooper());
		if (activeActivities != null)
			activeActivities.add(activity.toString());
		if (executor == null)
			executor = Executors.newSingleThreadExecutor();
		// The single-thread executor runs tasks one at a time, so only the first task sees
		// connection as null and binds. Later tasks reuse the binding.
		executor.submit(task);
	}

	/**
	 * 请求直链。
	 * @param context 上下文Context
	 * @param data data域
	 */
	final void requestList(final Context context, final JSONObject data,
			final ResultCallBack callback) {
		mainHandler = new Handler(context.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This uses the same monitor as the synchronized sendRequest, so a direct-link
				// request and a queued request never build and record sessions at the same time.
				synchronized (NetDiskSDK.this) {
					if (connection == null) { // 未绑定
						Intent intent = new Intent().setClassName(PACKAGE_NAME,
								SERVICE_CLASS_NAME);
						final CountDownLatch latch = new CountDownLatch(1);
						connection = new NetDiskServiceConnection(
								context.getApplicationContext(), latch);
						context.getApplicationContext().bindService(intent,
								connection, Context.BIND_AUTO_CREATE);
						try {
							// This blocks until onServiceConnected counts down. ServiceConnection
							// callbacks arrive on the main thread, so this wait must stay on a
							// worker thread or it would never end.
							latch.await();
						} catch (InterruptedException e) {
							SdkLogger.error(TAG, e.getMessage(), e);
						}
					}

					SdkLogger.info(TAG, "连接成功！");
					String sessionId = UUID.randomUUID().toString();
					Intent intent = new Intent(ACTION_GET_LIST);
					intent.setType(MIME_TYPE_FILE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String request = new ReceiverDlinkDataCreator(data)
							.buildRequest(sessionId, context, null);
					intent.putExtra(EXTRA_DATA, request);
					try {
						context.startActivity(intent);
						// The callback is registered only after startActivity succeeds. If no
						// client is installed, it gets -1 directly and is never stored.
						if (callback != null) {
							callbacks.put(sessionId, callback);
							callback.onStart(ACTION_GET_LIST, sessionId);
						}
					} catch (ActivityNotFoundException e) {
						// 没有安装百度网盘客户端的情况
						if (callback != null)
							callback.onError(sessionId, -1);
					}
					// The session id is recorded even when startActivity failed.
					if (sessions != null)
						sessions.add(sessionId);
				}
			}
		}).start();
	}

	/**
	 * 释放资源，在 {@link Activity#onDestroy()} 中调用。
	 * 
	 * @param activity 调用SDK的 Activity
	 */
	public void doDestroy(Activity activity) {
		if (activity == null)
			throw new IllegalArgumentException("Activity can not be null !");
		SdkLogger.info(TAG, activeActivities.toString());
		if (service != null && activeActivities != null) {
			if (activeActivities.remove(activity.toString())) {
				// Unbinding and teardown happen only when the last recorded Activity is destroyed.
				// While service is still null, nothing is removed.
				if (activeActivities.isEmpty()) { // 最后一个 Activity
					activity.getApplication().unbindService(connection);
					executor.shutdown();
					// submit() recreates the executor, so a request after teardown still runs.
					executor = null;

					callbacks.clear();
					SdkUtils.clearPrefs(activity);
					service = null;
					connection = null;
				}
			}
		}
	}

	/**
	 * 发送消息请求网盘执行
	 * 
	 * @param activity
	 * @param request
	 */
	private synchronized void sendRequest(final Activity activity,
			IntentRequest request, ResultCallBack callback) {
		// A new random id for each request is the key into both callbacks and sessions.
		final String sessionId = UUID.randomUUID().toString();
		String data = request.creator.buildRequest(sessionId, activity,
				request.info);
		Intent intent = new Intent(request.action);
		// Only upload and file-list requests carry the netdisk MIME type. Preview, download and
		// all queries match on action and category alone.
		if (request.needsType)
			intent.setType(MIME_TYPE_FILE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_DATA, data);
		// A finishing Activity gets no startActivity call and no callback, but its session id is
		// still recorded below.
		if (activity != null && !activity.isFinishing()) {
			try {
				activity.startActivity(intent);
				if (callback != null) {
					callbacks.put(sessionId, callback);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onStart(request.action, sessionId);
						}
					});
				}
			} catch (ActivityNotFoundException e) {
				// 没有安装百度网盘客户端的情况
				if (callback != null)
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onError(sessionId, -1);
						}
					});
			}
		}
		if (sessions != null)
			sessions.add(sessionId);
	}

	/**
	 * 跳转到百度网盘预览文件。
	 * 
	 * @param activity 调用SDK的 Activity
	 * @param requestTypes 需要预览的文件类型
	 * @param info 用户信息
	 * @param callback 回调接口， {@link com.baidu.netdisk.sdk.ResultCallBack}
	 *        接口中的  {@link com.baidu.netdisk.sdk.ResultCallBack#onEvent(String, String, List)}
	 *        方法可以获取到回调的 sessionId 及 Action，接着可以从  {@link NetDiskSDK#handleIntent(Intent)} 
	 *        中获取文件信息。
	 * @see com.baidu.netdisk.sdk.FileCategory
	 * @see com.baidu.netdisk.sdk.ResultCallBack
	 */
	public final void previewFile(Activity activity, List<FileCategory> requestTypes,
			UserInfo info, ResultCallBack callback) {
		if (activity == null)
			throw new IllegalArgumentException("Activity can not be null !");
		// An empty category list is rejected just like null.
		if (requestTypes == null || requestTypes.isEmpty())
			throw new IllegalArgumentException("request types can not be null !");

		IntentRequest request = new IntentRequest(ACTION_PREVIEW,
				new PreviewDataCreator(requestTypes), info, false);
		submit(activity, new ConnectTask(callback, activity, request));
	}

	/**
	 * 跳转到百度网盘下载文件,要显示网盘界面选择下载。
	 * 
	 * @param activity 调用SDK的 Activity
	 * @param requestTypes 需要下载的文件类型
	 * @param info 用户信息
	 * @param callback 回调接口，同上方法
	 * @see   com.baidu.netdisk.sdk.FileCategory
	 * @see   com.baidu.netdisk.sdk.ResultCallBack
	 */
	public final void downloadFiles(Activity activity,
			List<FileCategory> requestTypes, UserInfo info,
			ResultCallBack callback) {
		if (activity == null)
			throw new IllegalArgumentException("Activity can not be null !");
		if (requestTypes == null || requestTypes.isEmpty())
			throw new IllegalArgumentException("request types can not be null !");

		IntentRequest request = new IntentRequest(ACTION_DOWNLOAD,
				new DownloadDataCreator(requestTypes), info, false);
		submit(activity, new ConnectTask(callback, activity, request));
	}


	/**
	 * 查询百度网盘下载
	 * 
	 * @param activity 调用SDK的 Activity
	 * @param sessionId 要查询的 SessionId
	 * @param info 用户信息
	 * 		
	 * @param callback
	 *          回调接口， {@link com.baidu.netdisk.sdk.ResultCallBack}
	 *          接口中的  {@link com.baidu.netdisk.sdk.ResultCallBack#onEvent(String, String, List)}
	 *          方法可以获取到回调的 sessionId 及 Action，接着可以从
	 *          {@link NetDiskSDK#handleIntent(Intent)} 中获取文件信息。
	 */
	public final void queryDownload(Activity activity, String sessionId,
			UserInfo info, ResultCallBack callback) {
		if (activity == null)
			throw new IllegalArgumentException("Activity can not be null !");
		if (TextUtils.isEmpty(sessionId))
			throw new IllegalArgumentException("query SessionId can not be empty !");

		IntentRequest request = new IntentRequest(ACTION_DOWNLOAD_QUERY,
				new DownloadDataCreator(sessionId), info, false);
		submit(activity, new ConnectTask(callback, activity, request));
	}

	/**
	 * 查询百度网盘预览
	 * 
	 * @param activity 调用SDK的 Activity
	 * @param sessionId 要查询的 SessionId
	 * @param info 用户信息
	 * @param callback 回调接口， {@link com.baidu.netdisk.sdk.ResultCallBack}
	 */
	public final void queryPreview(Activity activity, String sessionId,
			UserInfo info, ResultCallBack callback) {
		if (activity == null)
			throw new IllegalArgumentException("Activity can not be null !");
		if (TextUtils.isEmpty(sessionId))
			throw new IllegalArgumentException("query SessionId can not be empty !");

		IntentRequest request = new IntentRequest(ACTION_PREVIEW_QUERY,
				new PreviewDataCreator(sessionId), info, false);
		submit(activity, new ConnectTask(callback, activity, request));
	}


	/**
	 *上传文件 跳转到百度网盘上传界面
	 * 
	 * @param activity 调用SDK的 Activity
	 * @param strategy    冲突处理策略
	 * @param info 用户信息
	 * @param filePaths    上传的文件路径
	 * @param callback
	 *          回调接口， {@link com.baidu.netdisk.sdk.ResultCallBack}
	 *          接口中的  {@link com.baidu.netdisk.sdk.ResultCallBack#onEvent(String, String, List)}
	 *          方法可以获取到回调的 sessionId 及 Action，接着可以从
	 *          {@link NetDiskSDK#handleIntent(Intent)} 中获取文件信息。
     * @see   com.baidu.netdisk.sdk.ResultCallBack
     */
	public final void uploadFiles(Activity activity,
							   List<String> filePaths , ConflictStrategy strategy,
							   UserInfo info, ResultCallBack callback) {
		if (activity == null)
			throw new IllegalArgumentException("Activity can not be null !");
		if (strategy == null)
			throw new IllegalArgumentException("conflict Strategy can not be null !");
		if (filePaths == null || filePaths.isEmpty())
			throw new IllegalArgumentException("file path can not be null !");

		IntentRequest request = new IntentRequest(ACTION_UPLOAD,
				new UploadDataCreator(null,strategy,filePaths), info, true);
		submit(activity, new ConnectTask(callback, activity, request));
	}

    public final void uploadFile(Activity activity,
								 String filePath, String uploadPath , ConflictStrategy strategy,
								 UserInfo info, ResultCallBack callback) {
        if (activity == null)
            throw new IllegalArgumentException("Activity can not be null !");
        if (strategy == null)
            throw new IllegalArgumentException("conflict Strategy can not be null !");
        if (TextUtils.isEmpty(filePath))
            throw new IllegalArgumentException("file path can not be null !");

		// The single path becomes a one-element list, and uploadPath is passed on unchanged, even
		// when null.
		List<String> filePaths = new ArrayList<String>();
		filePaths.add(filePath);
        IntentRequest request = new IntentRequest(ACTION_UPLOAD,
                new UploadDataCreator(uploadPath,strategy,filePaths), info, true);
        submit(activity, new ConnectTask(callback, activity, request));
    }

    /**
     * 上传查询
     *
     * @param activity 调用SDK的 Activity
     * @param info 用户信息
     * @param sessionId    要查询的 SessionId
     * @param callback
     *          回调接口， {@link com.baidu.netdisk.sdk.ResultCallBack}
     *          接口中的  {@link com.baidu.netdisk.sdk.ResultCallBack#onEvent(String, String, List)}
     *          方法可以获取到回调的 sessionId 及 Action，接着可以从
     *          {@link NetDiskSDK#handleIntent(Intent)} 中获取文件信息。
     * @see   com.baidu.netdisk.sdk.ResultCallBack
     */
    public final void queryUpload(Activity activity, String sessionId,
                              UserInfo info, ResultCallBack callback) {
        if (activity == null)
            throw new IllegalArgumentException("Activity can not be null !");
        if (TextUtils.isEmpty(sessionId))
            throw new IllegalArgumentException("query SessionId can not be empty !");

        IntentRequest request = new IntentRequest(ACTION_UPLOAD_QUERY,
                new UploadDataCreator(sessionId), info, false);
        submit(activity, new ConnectTask(callback, activity, request));
    }

    /**
	 * 选取文件，获取直链
	 * 
	 * @param activity 调用SDK的 Activity
	 * @param requestTypes 需要选取的文件类型
	 * @param chooseType 选取类型，文件或是文件夹
	 * @param quantity 单选或是多选
	 * @param info 用户信息
	 * @param pathList 路径列表
	 * @param callback
	 *          回调接口， {@link com.baidu.netdisk.sdk.ResultCallBack}
	 *          方法可以获取到回调的 sessionId 及 Action, 从
	 *          {@link ResultCallBack#onEvent(String, String, List)} 方法中获取到文件列表信息。
	 * @see com.baidu.netdisk.sdk.ChooseType
	 * @see com.baidu.netdisk.sdk.FileCategory
	 * @see com.baidu.netdisk.sdk.LinkQuantity
	 * @see com.baidu.netdisk.sdk.ResultCallBack
	 */
	public final void getFileList(Activity activity, List<FileCategory> requestTypes,
			ChooseType chooseType, LinkQuantity quantity, UserInfo info, List<String> pathList,ResultCallBack callback) {
		if (activity == null)
			throw new IllegalArgumentException("Activity can not be null !");
		if (requestTypes == null || requestTypes.isEmpty())
			throw new IllegalArgumentException("request types can not be null !");

		IntentRequest request = new IntentRequest(ACTION_GET_LIST,
				new DlinkDataCreator(pathList,requestTypes, chooseType, quantity), info, true);
		submit(activity, new ConnectTask(callback, activity, request));
	}


	/**
	 * 选取文件，获取直链，单选（{@link com.baidu.netdisk.sdk.LinkQuantity#ONE}）。
	 * @param activity 调用SDK的 Activity
	 * @param requestTypes 需要选取的文件类型
	 * @param chooseType 选取类型，文件或是文件夹
	 * @param info 用户信息
	 * @param pathList 路径列表
	 * @param callback
	 *          回调接口， {@link com.baidu.netdisk.sdk.ResultCallBack}
	 *          方法可以获取到回调的 sessionId 及 Action, 从
	 *          {@link ResultCallBack#onEvent(String, String, List)} 方法中获取到文件列表信息。
	 * @see com.baidu.netdisk.sdk.ChooseType
	 * @see com.baidu.netdisk.sdk.FileCategory
	 * @see com.baidu.netdisk.sdk.LinkQuantity
	 * @see com.baidu.netdisk.sdk.ResultCallBack
	 */
	public final void getFileList(Activity activity, List<FileCategory> requestTypes,
			ChooseType chooseType, UserInfo info,
			List<String> pathList,ResultCallBack callback) {
		if (activity == null)
			throw new IllegalArgumentException("Activity can not be null !");
		if (requestTypes == null || requestTypes.isEmpty())
			throw new IllegalArgumentException("request types can not be null !");

		IntentRequest request = new IntentRequest(ACTION_GET_LIST,
				new DlinkDataCreator(pathList,requestTypes, chooseType, LinkQuantity.ONE), info, true);
		submit(activity, new ConnectTask(callback, activity, request));
	}

	/**
	 * 选取文件，获取直链。
	 * @param activity 调用SDK的 Activity
	 * @param requestTypes 需要选取的文件类型
	 * @param info 用户信息
	 * @param pathList 路径列表
	 * @param callback
	 *          回调接口， {@link com.baidu.netdisk.sdk.ResultCallBack}
	 *          方法可以获取到回调的 sessionId 及 Action, 从
	 *          {@link ResultCallBack#onEvent(String, String, List)} 方法中获取到文件列表信息。
	 * @see com.baidu.netdisk.sdk.ChooseType
	 * @see com.baidu.netdisk.sdk.FileCategory
	 * @see com.baidu.netdisk.sdk.LinkQuantity
	 * @see com.baidu.netdisk.sdk.ResultCallBack
	 */
	public final void getFileList(Activity activity, List<FileCategory> requestTypes,
			UserInfo info, List<String> pathList, ResultCallBack callback) {
		if (activity == null)
			throw new IllegalArgumentException("Activity can not be null !");
		if (requestTypes == null || requestTypes.isEmpty())
			throw new IllegalArgumentException("request types can not be null !");

		IntentRequest request = new IntentRequest(ACTION_GET_LIST,
				new DlinkDataCreator(pathList,requestTypes, null, null), info, true);
		submit(activity, new ConnectTask(callback, activity, request));
	}

	/**
	 * 处理回调的 Intent，解析相关信息，包括返回的列表。
	 * @param data Intent数据
	 * @return 相关文件信息，可能为空。
	 */
	public final List<FileInfo> handleIntent(Intent data) {
		if (data == null)
			return null;
		try {
			// The result is null when the extra is absent or cannot be read. Read failures are
			// logged, not thrown.
			return data.getParcelableArrayListExtra(EXTRA_FILE_LIST);
		} catch (Exception e) {
			SdkLogger.warn(TAG, "handleIntent", e);
			return null;
		}
	}

	/**
	 * Holds everything sendRequest needs to build one Intent: action, payload builder, user info
	 * and whether to set the MIME type.
	 */
	private final class IntentRequest {
		private String action;
		private DataCreator creator;
		private UserInfo info;
		private boolean needsType;

        private IntentRequest(String action,
                              DataCreator creator, UserInfo info, boolean needsType) {
            this.action = action;
            this.creator = creator;
            this.info = info;
            this.needsType = needsType;
        }
    }

	/**
	 * This is handed to the executor as a Runnable, so run() executes on the executor's thread and
	 * no separate thread is started.
	 */
	private final class ConnectTask extends Thread {

		private ResultCallBack callback;
		private Activity activity;
		private IntentRequest request;

		private ConnectTask(final ResultCallBack callback, Activity activity,
				IntentRequest request) {
			this.callback = callback;
			this.activity = activity;
			this.request = request;
		}

		public void run() {
			// The installation check comes before binding. When the client must be downloaded, the
			// callback gets -1 with an empty session id, because no session exists yet.
			boolean needDown = BaiduYunCheckUtil
					.isNeedToDownloadBaiduYun(activity);
			if (needDown) {
				if (callback != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onError("", -1);
						}
					});
				}
				return;
			}

			// connection is assigned before bindService returns, so a null value here means
			// nothing is bound or pending. The check holds the same monitor as requestList, so
			// the two never bind at once.
			synchronized (NetDiskSDK.this) {
				if (connection == null) {// 未绑定
					Intent intent = new Intent().setClassName(PACKAGE_NAME,
							SERVICE_CLASS_NAME);
					final CountDownLatch latch = new CountDownLatch(1);
					connection = new NetDiskServiceConnection(
							activity.getApplication(), latch);
					SdkLogger.error(TAG, "bindService " + connection);
					activity.getApplication().bindService(intent, connection,
							Context.BIND_AUTO_CREATE);
					try {
						latch.await();
					} catch (InterruptedException e) {
						SdkLogger.error(TAG, e.getMessage(), e);
					}
				}
			}
			SdkLogger.info(TAG, "连接成功！");
			sendRequest(activity, request, callback);
		}
	}

	/**
	 * One instance per binding attempt. It carries the latch that releases the task waiting for
	 * the bind.
	 */
	private final class NetDiskServiceConnection implements ServiceConnection {

		private Context context;
		private CountDownLatch latch;

		NetDiskServiceConnection(Context context, CountDownLatch latch) {
			this.context = context;
			this.latch = latch;
		}

		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			SdkLogger.info(TAG, "onServiceConnected:" + name + "," + serviceBinder);
			// service is set before the handshake below, so doDestroy can see it as non-null even
			// if setCallback later fails.
			service = INetdiskManager.Stub.asInterface(serviceBinder);
			if (service == null)
				return;

			// The handshake carries package name, signature MD5, app id and a freshly reset binder
			// id as JSON, encoded with RC4 and then Base64.encode.
			String packageName = SdkUtils.getPackageName(context);
			String signMd5 = SdkUtils.getSignatureMd5(context, packageName);
			Map<String, String> map = new HashMap<String, String>();
            map.put("package_name", packageName);
            map.put("sign_md5", signMd5);
            map.put("app_id", SdkUtils.getAppId(context));
            String binderId = SdkUtils.resetBinderId(context);
            map.put("binder_id", binderId);
			String jsonStr = new JSONObject(map).toString();
			SdkLogger.info("SDKUtils", "binnder JSON is " + binderId);
			RC4 rc4 = new RC4();
			byte[] rc4Bytes = rc4.cryptString(jsonStr);
            String bd64RC4 = Base64.encode(rc4Bytes);
            // An empty encoded string ends the handshake before setCallback is called, and
            // still releases the waiting task.
            if (TextUtils.isEmpty(bd64RC4)) {
                if (latch != null)
                    latch.countDown();
                return;
            }
			try {
                service.setCallback(callback, bd64RC4);
			} catch (RemoteException e) {
				SdkLogger.error(TAG, "", e);

				// A failed registration tears down the same state as doDestroy's last-Activity
				// path, so the next request binds again.
				context.unbindService(connection);
				executor.shutdown();
				executor = null;

				callbacks.clear();
				SdkUtils.clearPrefs(context);
				service = null;
				connection = null;
			}
			SdkLogger.verbose(TAG, "连接完成！" + toString());
			// The latch is null only for connections made by the automatic rebind below, where no
			// task is waiting.
			if (latch != null)
				latch.countDown();
		}

		/**
		 * When the service process goes away, local state is dropped and this binding is released.
		 * If the client is still installed, the SDK rebinds with a new binder id and no latch.
		 */
		public void onServiceDisconnected(ComponentName name) {
			SdkLogger.info(TAG, "onServiceDisconnected:" + name);
			service = null;
			SdkUtils.clearPrefs(context);
			context.unbindService(this);
			connection = null;
			boolean needDown = BaiduYunCheckUtil
					.isNeedToDownloadBaiduYun(context);
			if (!needDown) {
				SdkUtils.resetBinderId(context);
				connection = new NetDiskServiceConnection(context, null);
				Intent intent = new Intent().setClassName(PACKAGE_NAME,
						SERVICE_CLASS_NAME);
				SdkLogger.error(TAG, "onServiceDisconnected " + connection);
				context.bindService(intent, connection,
						Context.BIND_AUTO_CREATE);
			}
		}

	}
}
