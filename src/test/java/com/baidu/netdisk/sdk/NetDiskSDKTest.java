/*
 * Drives NetDiskSDK under Robolectric against an OpenService bound under the netdisk client's
 * component name. Each request must first hand the bound service a Base64/RC4 handshake, then
 * start an Intent whose encoded extra carries the request. The client's later ICallback calls must
 * reach a ResultCallBack on the main thread. setUp resets the singleton and routes binding to the
 * service, installClient registers the client package the SDK looks for, and await pumps the main
 * looper until callbacks or sessions appear. doDestroy releases the shared binding once per
 * activity.
 */
package com.baidu.netdisk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.netdisk.open.FileInfo;
import com.baidu.netdisk.open.INetdiskManager;
import com.baidu.netdisk.open.service.OpenService;
import com.baidu.netdisk.sdk.yunsdk.BaiduYunEntryActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class NetDiskSDKTest {

    /**
     * Same package that BaiduYunCheckUtil looks up, and the package of the component the SDK binds
     * to.
     */
    private static final String CLIENT = "com.baidu.netdisk";
    /**
     * SDKService accepts calls only from this uid; a call from CLIENT_UID + 1 starts nothing.
     */
    private static final int CLIENT_UID = 10123;
    /**
     * Signature installed for the client; its MD5 hex goes in appinfo.sign_md5 of requests sent to
     * SDKService, and any other value is refused.
     */
    private static final byte[] CLIENT_SIGNATURE = {1, 2, 3, 4};
    /**
     * Key of the encoded request that the SDK puts on the Intents it starts.
     */
    private static final String EXTRA_DATA = "com.baidu.netdisk.extra.DATA";
    /**
     * Key of the parcelable FileInfo list that handleIntent reads.
     */
    private static final String EXTRA_FILE_LIST = "com.baidu.netdisk.extra.file_list";

    private Application app;
    private NetDiskSDK sdk;
    private OpenService client;
    /**
     * Callbacks may add to this from a thread other than the test's while await polls its size,
     * hence the synchronized list. Each entry ends with the onMain result and is compared as a
     * whole string.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One list per onEvent, in arrival order.
     */
    private final List<List<FileInfo>> results = new ArrayList<>();

    /** Records each callback with whether it ran on the main thread. */
    private final ResultCallBack recorder = new ResultCallBack() {
        @Override
        public void onStart(String action, String sessionId) {
            // onError has no action, so a call with an empty session id yields two spaces, as in
            // "error  -1 true".
            events.add("start " + action + " " + sessionId + " " + onMain());
        }

        @Override
        public void onEvent(String action, String sessionId, List<FileInfo> fileInfos) {
            results.add(fileInfos);
            events.add("event " + action + " " + sessionId + " " + onMain());
        }

        @Override
        public void onError(String sessionId, int errorCode) {
            events.add("error " + sessionId + " " + errorCode + " " + onMain());
        }
    };

    @Before
    public void setUp() throws Exception {
        // The SDK is a process-wide singleton: every test starts from a new, unbound one.
        Field field = NetDiskSDK.class.getDeclaredField("instance");
        // The SDK keeps its singleton in a static field named instance; clearing it makes
        // getInstance build a new one with no sessions and no binding.
        field.setAccessible(true);
        field.set(null, null);
        sdk = NetDiskSDK.getInstance();

        app = RuntimeEnvironment.getApplication();
        // The integrating app's signing and manifest meta-data.
        PackageInfo own = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // handshake sign_md5 must equal Md5Util.md5Hex of exactly these bytes.
        own.signatures = new Signature[] {new Signature(new byte[] {9, 8, 7})};
        own.applicationInfo.metaData = new Bundle();
        // Read back as app_id both in the handshake and in the request's appinfo.
        own.applicationInfo.metaData.putString("com.baidu.netdisk.sdk.app_id", "12345");

        // As on a device, unbinding does not report the service as disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Every bind to the client's OpenService component gets this service's binder, so the
        // SDK's setCallback lands in client.callback and client.content. The earlier switch keeps
        // unbinding from reporting a disconnect, so only the explicit onServiceDisconnected call
        // in the doDestroy test reaches the SDK and the unbind counts there stay exact.
        client = Robolectric.setupService(OpenService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(CLIENT, "com.baidu.netdisk.open.service.OpenService"),
                client.onBind(null));
    }

    /**
     * Without this package, requests end in onError with code -1 and nothing is bound.
     */
    private void installClient() {
        PackageInfo info = new PackageInfo();
        info.packageName = CLIENT;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = CLIENT;
        info.applicationInfo.uid = CLIENT_UID;
        info.signatures = new Signature[] {new Signature(CLIENT_SIGNATURE)};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static Activity newActivity() {
        // setup drives the activity through create, start and resume before it is handed to the
        // SDK.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, as the binder and UI posts arrive. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of 10 ms sleep, about 10 s plus looper time, before failing. idle runs
        // what other threads posted to the main looper, and the sleep gives those threads time to
        // post.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private void awaitEvents(final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least, not exactly, so an extra callback does not stall the wait.
                return events.size() >= count;
            }
        });
    }

    private void awaitSession(final String sessionId) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The session must be registered before the test sends results for it, because
                // results for unknown ids produce no callback.
                return sdk.sessions.contains(sessionId);
            }
        });
    }

    /** Base64, then RC4, then (for request data) URL-decoding, as the client reads it. */
    private static JSONObject decode(String content, boolean urlEncoded) throws Exception {
        // Handshakes are only Base64 and RC4; request extras were also URL-encoded before
        // encryption, so those get Uri.decode after the UTF-8 text is rebuilt.
        String text = new String(new RC4().crypt(Base64.decode(content)), "UTF-8");
        return new JSONObject(urlEncoded ? Uri.decode(text) : text);
    }

    private static String encode(JSONObject json) {
        // Reverse of decode for request data: URL-encode the JSON, encrypt, then Base64. This is
        // the form SDKService reads from setCallback's content string.
        return Base64.encode(new RC4().cryptString(Uri.encode(json.toString())));
    }

    private Intent nextStarted() {
        // Each call takes one recorded Intent off the list; null once none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    private static FileInfo file(String path, String dlink) {
        FileInfo info = new FileInfo();
        info.mPath = path;
        info.mDlink = dlink;
        // FileInfo defines no equals, so assertEquals on lists of these passes only when the very
        // same instances come back.
        info.mState = State.FINISHED;
        return info;
    }

    @Test
    public void getFileListHandsTheRequestToTheClientAndDeliversItsResults() throws Exception {
        installClient();
        Activity activity = newActivity();
        UserInfo user = new UserInfo();
        user.mUid = "42";
        user.mUsername = "reader";

        // The two categories become [1,4], FILE_CHOOSE becomes choose_type 1, and MULTI becomes
        // amount_type 2.
        sdk.getFileList(activity, Arrays.asList(FileCategory.VIDEO, FileCategory.DOCUMENT),
                ChooseType.FILE_CHOOSE, LinkQuantity.MULTI, user,
                Arrays.asList("/apps/one", "/apps/two"), recorder);
        awaitEvents(1);

        // Whatever the SDK passed to setCallback is kept as content.
        JSONObject handshake = decode(client.content, false);
        assertEquals(app.getPackageName(), handshake.getString("package_name"));
        assertEquals(Md5Util.md5Hex(new byte[] {9, 8, 7}), handshake.getString("sign_md5"));
        assertEquals("12345", handshake.getString("app_id"));
        // Text beyond Latin-1 comes back whole when read as the client reads the handshake.
        assertEquals("网盘", decode(Base64.encode(new RC4().cryptString("{\"n\":\"网盘\"}")), false).getString("n"));

        Intent intent = nextStarted();
        assertEquals(NetDiskSDK.ACTION_GET_LIST, intent.getAction());
        // List requests carry this MIME type; preview, download and all queries carry none.
        assertEquals("application/vnd.netdisk.file", intent.getType());
        assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
        JSONObject data = decode(intent.getStringExtra(EXTRA_DATA), true);
        JSONObject dlink = data.getJSONObject("getdlink_data");
        assertEquals("[1,4]", dlink.getJSONArray("file_category").toString());
        // JSONArray escapes every '/' as "\/", so the paths show that way here.
        assertEquals("[\"\\/apps\\/one\",\"\\/apps\\/two\"]", dlink.getJSONArray("serverPaths").toString());
        assertEquals(1, dlink.getInt("choose_type"));
        assertEquals(2, dlink.getInt("amount_type"));
        // The same binder_id in handshake and request ties the started Intent to this binding.
        assertEquals(handshake.getString("binder_id"), data.getString("binder_id"));
        assertEquals(3, data.getInt("sdk_version"));
        assertEquals("12345", data.getJSONObject("appinfo").getString("app_id"));
        assertEquals("reader", data.getJSONObject("userinfo").getString("username"));

        // The SDK makes the session id; it is read back from the request.
        String sessionId = data.getString("session_id");
        assertEquals("start " + NetDiskSDK.ACTION_GET_LIST + " " + sessionId + " true", events.get(0));
        awaitSession(sessionId);

        List<FileInfo> files = Arrays.asList(file("/apps/one/a.mp4", "http://dlink/a"));
        client.callback.onResult(sessionId, NetDiskSDK.ACTION_GET_LIST, files);
        // Of these four calls, only the two for the started session may surface. awaitEvents(3)
        // and the exact list below check that the "never-started" ones are dropped.
        client.callback.onResult("never-started", NetDiskSDK.ACTION_GET_LIST, files);
        client.callback.onError(sessionId, 7);
        client.callback.onError("never-started", 8);
        awaitEvents(3);
        // One more idle, so any late post for the unknown id would land before the exact
        // comparison.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(events.get(0),
                "event " + NetDiskSDK.ACTION_GET_LIST + " " + sessionId + " true",
                "error " + sessionId + " 7 true"), events);
        assertEquals(files, results.get(0));
        sdk.doDestroy(activity);
    }

    @Test
    public void previewDownloadAndTheirQueriesCarryTheirDataWithoutType() throws Exception {
        installClient();
        Activity activity = newActivity();
        List<FileCategory> types = Arrays.asList(FileCategory.IMAGE);

        // The null third argument leaves the request without user information.
        sdk.previewFile(activity, types, null, recorder);
        sdk.queryPreview(activity, "preview-session", null, recorder);
        sdk.downloadFiles(activity, types, null, recorder);
        sdk.queryDownload(activity, "download-session", null, recorder);
        awaitEvents(4);

        // Each action sends under its own data key: new requests carry the categories (IMAGE is
        // 3), and queries carry only query_session_id under the same key.
        String[][] expected = {
                {NetDiskSDK.ACTION_PREVIEW, "preview_data", "{\"file_category\":[3]}"},
                {NetDiskSDK.ACTION_PREVIEW_QUERY, "preview_data", "{\"query_session_id\":\"preview-session\"}"},
                {NetDiskSDK.ACTION_DOWNLOAD, "download_data", "{\"file_category\":[3]}"},
                {NetDiskSDK.ACTION_DOWNLOAD_QUERY, "download_data", "{\"query_session_id\":\"download-session\"}"},
        };
        // The last started Intent comes first.
        for (int i = expected.length - 1; i >= 0; i--) {
            // Iterating backwards matches the order nextStarted hands Intents out.
            String[] row = expected[i];
            Intent intent = nextStarted();
            assertEquals(row[0], intent.getAction());
            assertNull(intent.getType());
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            assertEquals(row[2], decode(intent.getStringExtra(EXTRA_DATA), true)
                    .getJSONObject(row[1]).toString());
        }
        sdk.doDestroy(activity);
    }

    @Test
    public void uploadAndItsQueryCarryPathsStrategyAndType() throws Exception {
        installClient();
        Activity activity = newActivity();

        sdk.uploadFiles(activity, Arrays.asList("/sdcard/a.txt", "/sdcard/b.txt"),
                ConflictStrategy.SKIP, null, recorder);
        sdk.uploadFile(activity, "/sdcard/c.txt", "/apps/up", ConflictStrategy.RENAME, null, recorder);
        sdk.queryUpload(activity, "upload-session", null, recorder);
        awaitEvents(3);

        // The last started Intent comes first.
        Intent query = nextStarted();
        // Queries carry no MIME type, unlike the upload request itself.
        assertEquals(NetDiskSDK.ACTION_UPLOAD_QUERY, query.getAction());
        assertNull(query.getType());
        assertEquals("{\"query_session_id\":\"upload-session\"}",
                decode(query.getStringExtra(EXTRA_DATA), true).getJSONObject("upload_data").toString());

        // uploadFile sends its single path wrapped in a one-element local_path array, plus
        // server_directory and RENAME as 2.
        JSONObject upload = decode(nextStarted().getStringExtra(EXTRA_DATA), true).getJSONObject("upload_data");
        assertEquals("[\"\\/sdcard\\/c.txt\"]", upload.getJSONArray("local_path").toString());
        assertEquals("/apps/up", upload.getString("server_directory"));
        assertEquals(2, upload.getInt("conflict_strategy"));

        Intent many = nextStarted();
        assertEquals(NetDiskSDK.ACTION_UPLOAD, many.getAction());
        assertEquals("application/vnd.netdisk.file", many.getType());
        upload = decode(many.getStringExtra(EXTRA_DATA), true).getJSONObject("upload_data");
        assertEquals("[\"\\/sdcard\\/a.txt\",\"\\/sdcard\\/b.txt\"]", upload.getJSONArray("local_path").toString());
        // SKIP is 3.
        assertEquals(3, upload.getInt("conflict_strategy"));
        // Without a server directory the key is left out entirely, not sent as null.
        assertFalse(upload.has("server_directory"));
        sdk.doDestroy(activity);
    }

    @Test
    public void handleIntentReadsTheFileList() {
        // A mutable ArrayList, since putParcelableArrayListExtra takes only ArrayList.
        ArrayList<FileInfo> files = new ArrayList<>(Arrays.asList(file("/a", "dl-a"), file("/b", "dl-b")));
        Intent intent = new Intent().putParcelableArrayListExtra(EXTRA_FILE_LIST, files);

        // The returned list holds the same FileInfo instances; a null Intent gives null instead of
        // throwing.
        assertEquals(files, sdk.handleIntent(intent));
        assertNull(sdk.handleIntent(null));
    }

    @Test
    public void doDestroyUnbindsAfterTheLastActivityAndTheNextRequestBindsAgain() throws Exception {
        installClient();
        Activity first = newActivity();
        Activity second = newActivity();
        // Both activities go through one binding; only one handshake is sent.
        sdk.queryPreview(first, "s1", null, recorder);
        sdk.queryPreview(second, "s2", null, recorder);
        awaitEvents(2);
        String firstHandshake = client.content;

        // No unbind while another activity still uses the binding.
        sdk.doDestroy(first);
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        sdk.doDestroy(second);
        // The last activity's destroy unbinds exactly once.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // A request after full release binds again, and the new handshake carries a new binder_id.
        sdk.queryPreview(first, "s3", null, recorder);
        awaitEvents(3);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertNotEquals(decode(firstHandshake, false).getString("binder_id"),
                decode(client.content, false).getString("binder_id"));

        // The client's service process dies: the lost binding is released and a new one made.
        ServiceConnection lost = shadowOf(app).getBoundServiceConnections().get(0);
        // A changed content string means the SDK bound anew and sent a fresh handshake.
        final String beforeDeath = client.content;
        lost.onServiceDisconnected(new ComponentName(CLIENT, "com.baidu.netdisk.open.service.OpenService"));
        await(() -> !beforeDeath.equals(client.content));
        // The dead connection itself is unbound, not just dropped.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(lost));
        sdk.doDestroy(first);
        // Three unbinds in all: the one after the second activity, the lost connection, and the
        // binding made after the death.
        assertEquals(3, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void sdkServiceRunsTheClientsRequestAndStartsTheEntryActivity() throws Exception {
        installClient();
        SDKService service = Robolectric.setupService(SDKService.class);
        // asInterface over the local binder lets the test call the service directly, with
        // ShadowBinder supplying the calling uid.
        INetdiskManager manager = INetdiskManager.Stub.asInterface(service.onBind(new Intent()));
        JSONObject params = new JSONObject()
                .put("appinfo", new JSONObject().put("sign_md5", Md5Util.md5Hex(CLIENT_SIGNATURE)))
                .put("getdlink_data", new JSONObject().put("file_category", new JSONArray("[2]")));
        // A copy of params that differs only in sign_md5.
        JSONObject wrongMd5 = new JSONObject(params.toString())
                .put("appinfo", new JSONObject().put("sign_md5", "0123"));

        // Wrong uid with a correct MD5, then right uid with a wrong MD5; both must be refused.
        ShadowBinder.setCallingUid(CLIENT_UID + 1);
        manager.setCallback(null, encode(params));
        ShadowBinder.setCallingUid(CLIENT_UID);
        manager.setCallback(null, encode(wrongMd5));
        // A refusal leaves nothing to await, so a fixed sleep and one idle give any wrongly
        // started work time to show.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());
        assertTrue(sdk.sessions.isEmpty());

        // The calling uid is still CLIENT_UID from above, and the MD5 matches, so this one goes
        // through.
        manager.setCallback(null, encode(params));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !sdk.sessions.isEmpty();
            }
        });
        Intent request = nextStarted();
        assertEquals(NetDiskSDK.ACTION_GET_LIST, request.getAction());
        JSONObject data = decode(request.getStringExtra(EXTRA_DATA), true);
        // Requests relayed by SDKService are marked is_from_service inside getdlink_data; the
        // given categories pass through unchanged.
        assertTrue(data.getJSONObject("getdlink_data").getBoolean("is_from_service"));
        assertEquals("[2]", data.getJSONObject("getdlink_data").getJSONArray("file_category").toString());

        // A binder hands the result over as an ArrayList.
        List<FileInfo> files = new ArrayList<>(Arrays.asList(file("/apps/song.mp3", "http://dlink/song")));
        // For a relayed request, the result is not sent to a ResultCallBack. Instead it starts
        // BaiduYunEntryActivity with the files as its extra.
        client.callback.onResult(data.getString("session_id"), NetDiskSDK.ACTION_GET_LIST, files);
        shadowOf(Looper.getMainLooper()).idle();
        Intent entry = nextStarted();
        assertEquals(BaiduYunEntryActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(files, sdk.handleIntent(entry));

        // A direct-link request without a callback is still sent and tracked.
        sdk.requestList(app, params, null);
        // A null callback still registers a session, so there are now two: the relayed one and
        // this one.
        await(() -> sdk.sessions.size() == 2);
        assertEquals(NetDiskSDK.ACTION_GET_LIST, nextStarted().getAction());
    }

    @Test
    public void aMissingClientEndsInOnError() throws Exception {
        Activity activity = newActivity();
        // With no client installed: onError with an empty session id and -1, and no bind
        // attempted.
        sdk.previewFile(activity, Arrays.asList(FileCategory.BT), null, recorder);
        awaitEvents(1);
        assertEquals("error  -1 true", events.get(0));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        installClient();
        // From here Robolectric throws ActivityNotFoundException when no activity resolves a
        // started Intent. The request now gets a 36-character id from the hex-and-dash pattern,
        // yet still ends in -1, after its session id was made.
        shadowOf(app).checkActivities(true);
        sdk.previewFile(activity, Arrays.asList(FileCategory.BT), null, recorder);
        awaitEvents(2);
        assertTrue(events.get(1).matches("error [0-9a-f-]{36} -1 true"));
        sdk.doDestroy(activity);
    }

    @Test
    public void requestMethodsRejectMistakes() {
        final Activity activity = newActivity();
        final List<FileCategory> types = Arrays.asList(FileCategory.VIDEO);
        final List<FileCategory> none = new ArrayList<>();
        // Covers a null activity, null or empty category lists, null choose type or quantity, null
        // or empty query ids, a null strategy, empty upload paths, and doDestroy(null).
        List<Runnable> mistakes = Arrays.<Runnable>asList(
                () -> sdk.previewFile(null, types, null, recorder),
                () -> sdk.previewFile(activity, null, null, recorder),
                () -> sdk.downloadFiles(activity, none, null, recorder),
                () -> sdk.getFileList(activity, none, null, null, recorder),
                () -> sdk.getFileList(activity, null, ChooseType.DIR_CHOOSE, null, null, recorder),
                () -> sdk.getFileList(activity, none, ChooseType.DIR_CHOOSE, LinkQuantity.ONE, null, null, recorder),
                () -> sdk.queryPreview(activity, "", null, recorder),
                () -> sdk.queryDownload(activity, null, null, recorder),
                () -> sdk.queryUpload(activity, "", null, recorder),
                () -> sdk.uploadFiles(activity, Arrays.asList("/a"), null, null, recorder),
                () -> sdk.uploadFiles(activity, new ArrayList<String>(), ConflictStrategy.SKIP, null, recorder),
                () -> sdk.uploadFile(activity, "", "/up", ConflictStrategy.SKIP, null, recorder),
                () -> sdk.doDestroy(null));
        for (Runnable mistake : mistakes)
            assertThrows(IllegalArgumentException.class, mistake::run);
        // Rejection happens before any session is recorded.
        assertTrue(sdk.sessions.isEmpty());
    }
}
