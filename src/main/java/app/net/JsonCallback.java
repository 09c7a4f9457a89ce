package app.net;

import com.alibaba.fastjson.JSONObject;

/**
 * Result of a request whose answer is a JSON object {status, msg, data}. onSuccess gets every
 * answer that arrived and parsed, whatever its status; onError gets transport failures (code = HTTP
 * status, or -1 when no answer came) and answers that are not JSON.
 */
public interface JsonCallback {
    void onSuccess(JSONObject json);

    void onError(int code, String msg, JSONObject json);
}
