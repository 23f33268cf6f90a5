/*
 * Assembles the "download_data" parameter from either a list of file categories or a query session
 * id. The constructor chosen decides which, and it nulls the other field. addParams writes
 * whichever was supplied into a JSON object passed to putParam.
 */
package com.baidu.netdisk.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class DownloadDataCreator extends DataCreator
{
    private static final String downloadDataKey = "download_data";
    private List<FileCategory> categories;
    private String querySessionId;

    DownloadDataCreator(List<FileCategory> categories)
    {
        this.categories = categories;
        this.querySessionId = null;
    }

    DownloadDataCreator(String querySessionId)
    {
        this.categories = null;
        this.querySessionId = querySessionId;
    }

    @Override
    protected final void addParams()
    {
        Map<String, Object> root = new HashMap<String, Object>();
        // An empty but non-null category list still produces an empty "file_category" array; only
        // null omits it.
        if (categories != null)
        {
            List<Integer> list = new ArrayList<Integer>();
            for (FileCategory category : categories) {
                list.add(category.getValue());
            }
            root.put("file_category", new JSONArray(list));
        }
        if (!TextUtils.isEmpty(querySessionId)) {
            root.put("query_session_id", querySessionId);
        }
        putParam(downloadDataKey, new JSONObject(root));
    }
}
