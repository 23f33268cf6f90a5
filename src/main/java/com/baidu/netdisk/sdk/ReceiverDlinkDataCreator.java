/*
 * Relays a received download-link result: addParams takes the "getdlink_data" object from the
 * response, adds "is_from_service" = true and stores it back through putParam under the same key.
 */
package com.baidu.netdisk.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReceiverDlinkDataCreator extends DataCreator
{
    private static final String TAG = "ReceiverDlinkDataCreator";
    private static final String isFromServiceKey = "is_from_service";
    private JSONObject response;

    ReceiverDlinkDataCreator(JSONObject response)
    {
        this.response = response;
    }

    @Override
    protected final void addParams()
    {
        if (response != null)
        {
            JSONObject jo = response.optJSONObject("getdlink_data");
            if (jo != null) {
                try
                {
                    // This mutates the object held inside the given response, so the caller's
                    // response gains the flag too.
                    jo.put(isFromServiceKey, true);
                }
                catch (JSONException e)
                {
                    SdkLogger.error(TAG, e.getMessage(), e);
                }
            }
            // Runs even when the nested object is missing, so putParam then receives null for the
            // key.
            putParam("getdlink_data", jo);
        }
    }
}
