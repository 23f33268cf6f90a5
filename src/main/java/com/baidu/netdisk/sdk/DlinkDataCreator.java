/*
 * Builds the request parameters for a download-link request. The constructor only stores the
 * caller's lists and enum choices. addParams folds them into one JSON object and hands it to the
 * inherited putParam under the "getdlink_data" key. Each entry is written only when its source is
 * non-null (and, for lists, non-empty), so missing input leaves its key out of the payload.
 */
package com.baidu.netdisk.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class DlinkDataCreator extends DataCreator
{
    private static String serverPathsKey = "serverPaths";
    private static String getDlinkKey = "getdlink_data";
    private static String chooseTypeKey = "choose_type";
    private static String amountTypeKey = "amount_type";
    private List<String> serverPaths;
    private List<FileCategory> categories;
    /**
     * The constructor overwrites these defaults with whatever it is given, including null, so a
     * null choice or quantity omits its key rather than falling back to these values.
     */
    private ChooseType chooseType = ChooseType.MULTI_CHOOSE;
    private LinkQuantity linkQuantity = LinkQuantity.ONE;

    DlinkDataCreator(List<String> serverPaths, List<FileCategory> categories, ChooseType chooseType, LinkQuantity linkQuantity)
    {
        this.serverPaths = serverPaths;
        this.categories = categories;
        this.chooseType = chooseType;
        this.linkQuantity = linkQuantity;
    }

    @Override
    protected final void addParams()
    {
        Map<String, Object> root = new HashMap<String, Object>();
        if ((categories != null) && (!categories.isEmpty()))
        {
            // Categories are sent as their integer values, not enum names.
            List<Integer> list = new ArrayList<Integer>();
            for (FileCategory category : categories) {
                list.add(category.getValue());
            }
            root.put("file_category", new JSONArray(list));
        }
        if ((serverPaths != null) && (!serverPaths.isEmpty())) {
            root.put(serverPathsKey, new JSONArray(serverPaths));
        }
        if (chooseType != null) {
            root.put(chooseTypeKey, chooseType.getValue());
        }
        if (linkQuantity != null) {
            root.put(amountTypeKey, linkQuantity.getValue());
        }
        putParam(getDlinkKey, new JSONObject(root));
    }
}
