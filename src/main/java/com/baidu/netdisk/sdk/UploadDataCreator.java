/*
 * Builds the "upload_data" parameter either for a new upload (local paths, server directory,
 * conflict strategy) or for a status query by session id. isQuery records which constructor was
 * used. addParams copies only the values that are present into a JSON object passed to putParam.
 */
package com.baidu.netdisk.sdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class UploadDataCreator extends DataCreator
{
    private static final String localPathKey = "local_path";
    private static final String serverDirectoryKey = "server_directory";
    private static final String conflictStrategyKey = "conflict_strategy";
    private static final String uploadDataKey = "upload_data";
    private List<String> localPaths;
    private String serverDirectory;
    private ConflictStrategy conflictStrategy;
    private boolean isQuery = false;
    private String querySessionId;

    UploadDataCreator(String serverDirectory, ConflictStrategy conflictStrategy, List<String> localPaths)
    {
        this.localPaths = localPaths;
        this.conflictStrategy = conflictStrategy;
        this.serverDirectory = serverDirectory;
        this.isQuery = false;
    }

    UploadDataCreator(String querySessionId)
    {
        this.querySessionId = querySessionId;
        this.isQuery = true;
    }

    @Override
    protected final void addParams()
    {
        Map<String, Object> root = new HashMap<String, Object>();
        // An empty path list is omitted rather than sent as an empty array.
        if ((localPaths != null) && (!localPaths.isEmpty())) {
            root.put(localPathKey, new JSONArray(localPaths));
        }
        if (!TextUtils.isEmpty(serverDirectory)) {
            root.put(serverDirectoryKey, serverDirectory);
        }
        // Upload mode requires a non-null conflictStrategy, since getValue is called without a
        // check; the query constructor leaves it null, and this branch skips it.
        if (!isQuery) {
            root.put(conflictStrategyKey, conflictStrategy.getValue());
        }
        if (!TextUtils.isEmpty(querySessionId)) {
            root.put("query_session_id", querySessionId);
        }
        putParam(uploadDataKey, new JSONObject(root));
    }
}
