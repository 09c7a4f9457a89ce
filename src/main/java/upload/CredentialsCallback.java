package upload;

import com.alibaba.fastjson.JSONObject;
import com.tencent.cos.xml.CosXmlService;

/**
 * Outcome of asking the server for temporary storage keys: on success the service built with them
 * and the server's data (bucket, region, inputPath).
 */
public interface CredentialsCallback {
    void onResult(boolean success, CosXmlService service, JSONObject params);
}
