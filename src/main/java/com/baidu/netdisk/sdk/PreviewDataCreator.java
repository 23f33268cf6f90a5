/*
 * Builds the "preview_data" parameter in the same shape as the download request: a category list
 * or a query session id is copied into a JSON object and passed to putParam. The constructor
 * decides which of the two is used.
 */
package com.baidu.netdisk.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PreviewDataCreator extends DataCreator
{
    private static final String TAG = "PreviewDataCreator";
    private static final String previewDataKey = "preview_data";
    private List<FileCategory> categories;
    private String querySessionId;

    PreviewDataCreator(List<FileCategory> categories)
    {
        this.categories = categories;
        this.querySessionId = null;
    }

    PreviewDataCreator(String querySessionId)
    {
        this.categories = null;
        this.querySessionId = querySessionId;
    }

    @Override
    protected final void addParams()
    {
        Map<String, Object> root = new HashMap<String, Object>();
        // A non-null but empty list still yields an empty "file_category" array; only null omits
        // it.
        if (categories != null)
        {
            List<Integer> list = new ArrayList<Integer>();
            for (FileCategory category : categories) {
                list.add(category.getValue());
            }
            root.put("file_category", new JSONArray(list));
        }
        // TextUtils.isEmpty treats both null and "" as absent, so an empty session id is never
        // sent.
        if (!TextUtils.isEmpty(querySessionId)) {
            root.put("query_session_id", querySessionId);
        }
        putParam(previewDataKey, new JSONObject(root));
    }
}
