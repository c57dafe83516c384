/*
 * Turns the JSON text of one upload or resume call into fields that callers read directly. Absent
 * strings become null, an absent awsUploadId becomes 0, and the parameters object is copied key by
 * key into a string map.
 */
package com.lorsatro.backgroundFileUpload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload of an upload or resumeUpload call. An upload sends id, filePath, bucket and
 * parameters; resumeUpload sends id and awsUploadId. What a call doesn't send stays empty.
 */
public class FileTransferSettings {
    String id;
    String filePath;
    String bucket;
    Map<String, String> parameters = new HashMap<String, String>();
    int awsUploadId;

    public FileTransferSettings(String json) throws JSONException {
        JSONObject payload = new JSONObject(json);
        id = payload.optString("id", null);
        filePath = payload.optString("filePath", null);
        bucket = payload.optString("bucket", null);
        // optInt also gives 0 for a value that is not a number.
        awsUploadId = payload.optInt("awsUploadId");
        JSONObject params = payload.optJSONObject("parameters");
        // A missing or non-object parameters value leaves the map empty.
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                parameters.put(key, params.getString(key));
            }
        }
    }

    public void setAwsUploadId(int awsUploadId) {
        this.awsUploadId = awsUploadId;
    }
}
