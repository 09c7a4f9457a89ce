/*
 * Uploads files to and downloads files from COS object storage, using short-lived session
 * credentials fetched from the app's server. uploadFile and downloadFile each call
 * fetchCredentials, which posts to the upload-config endpoint, builds a CosXmlService from the
 * returned credentials and region, and passes it along with the server's raw data object (bucket,
 * region, inputPath) to startUploadTask or startDownloadTask. A finished download stores its local
 * path in EncryptedPrefs under a key derived from the COS path. A later download to the same local
 * path then returns at once, without credentials or network. Results, progress and failures reach
 * the caller only through the optional callbacks, any of which may be null.
 */
package app.media;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLDownloadTask;
import com.tencent.cos.xml.transfer.COSXMLTask;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.libs.android.plugins.utils.HttpHelper;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.core.App;
import download.DownloadCallback;
import app.net.JsonCallback;
import app.net.RequestBuilder;
import logging.Logger;
import text.FileNameUtils;
import upload.CredentialsCallback;
import upload.ResultCallback;
import utils.FileUtils;
import utils.StringUtils;

public class CosStorageHelper {
    private static final Logger log = Logger.getLogger(CosStorageHelper.class);

    static Logger getLogger() {
        return log;
    }

    /**
     * Maps the COS object path to the absolute local path, replacing any earlier entry for the
     * same object. An empty path, a null file or a file that does not exist is ignored without any
     * report.
     */
    public static void saveCacheFile(App app, String cosFilePath, File localFile) {
        if( StringUtils.isEmpty(cosFilePath) || localFile == null || !localFile.exists()) {
            return;
        }
        // The "cosf_" prefix and the toSafeName step must match getCachedFile exactly, or stored
        // entries are never found again.
        String cacheKey = "cosf_"+ FileNameUtils.toSafeName(cosFilePath);
        EncryptedPrefs.getInstance(app).putString(cacheKey, localFile.getAbsolutePath());
    }

    /**
     * Checks run in a fixed order, and each reports its own code and then stops: -100001 "not
     * login" when app.isSplashAdAbsent() is true, -100003 for a null target and -100004 when the
     * target directory cannot be created. Codes -100002 and -100999 come later, from
     * startDownloadTask.
     */
    public static void downloadFile(App app, String cosFilePath, final File localFile, DownloadCallback callback) {
        if (app.isSplashAdAbsent()) {
            if (callback != null) {
                callback.onFailure(-100001, "not login", null);
            }
            return;
        }
        if (localFile == null) {
            if (callback != null) {
                callback.onFailure(-100003, "local file error", null);
            }
            return;
        }

        // The destination directory is created before the cache check. A cache hit therefore still
        // leaves the directory in place.
        File parentDir = localFile.getParentFile();
        if (!parentDir.exists()) {
            boolean createRet = parentDir.mkdirs();
            if (!createRet) {
                if (callback != null) {
                    callback.onFailure(-100004, "create dir error", null);
                }
                return;
            }
        }

        // A cache hit needs the stored path to equal the target path, ignoring case, and the
        // stored file to still exist. A copy cached at a different location is not copied or
        // reused, so the object is downloaded again.
        File cachedFile = getCachedFile(app, cosFilePath);
        if (cachedFile != null && cachedFile.getAbsolutePath().equalsIgnoreCase(localFile.getAbsolutePath())) {
            if (callback != null) {
                callback.onSuccess(cachedFile);
            }
            return;
        }

        // Credentials are requested anew for every download that misses the cache. The transfer
        // starts only once the config request has answered.
        fetchCredentials(app, (success, cosService, params) -> {
            startDownloadTask(callback, app, cosFilePath, localFile, success, cosService, params);
        });
    }

    /**
     * Passes the SDK's byte counts through unchanged. With a null callback, progress is simply
     * dropped.
     */
    private static void notifyDownloadProgress(DownloadCallback callback, long progress, long max) {
        if (callback != null) {
            callback.onProgress(progress, max);
        }
    }

    /**
     * When configSuccess is false, cosXmlService and params are null, so the method must return
     * before touching them.
     */
    private static void startDownloadTask(DownloadCallback callback, App app, String cosFilePath, File localFile, boolean configSuccess, CosXmlService cosXmlService, JSONObject params) {
        if (!configSuccess) {
            if (callback != null) {
                callback.onFailure(-100002, "config error", null);
            }
            return;
        }

        // Each transfer builds its own TransferManager with default settings. Nothing is shared or
        // reused between calls.
        TransferConfig transferConfig = new TransferConfig.Builder().build();
        TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);

        String bucket = params.getString("bucket");
        String region = params.getString("region");

        // The SDK writes into localFile's parent directory under localFile's own name. The bucket
        // is whatever the server's config named.
        COSXMLTask cosxmlTask = transferManager.download(app, bucket, cosFilePath, localFile.getParentFile().getAbsolutePath(), localFile.getName());
        cosxmlTask.setCosXmlProgressListener((progress, max) -> {
            notifyDownloadProgress(callback, progress, max);
        });
        cosxmlTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest cosXmlRequest, CosXmlResult cosXmlResult) {
                getLogger().debug("onSuccess cosXmlResult = " + JSON.toJSONString(cosXmlResult));
                COSXMLDownloadTask.COSXMLDownloadTaskResult downloadResult = (COSXMLDownloadTask.COSXMLDownloadTaskResult) cosXmlResult;
                // The cache entry is written before the callback fires. A callback that calls
                // getCachedFile right away therefore already sees the new file.
                saveCacheFile(app, cosFilePath, localFile);
                if (callback != null) {
                    callback.onSuccess(localFile);
                }
            }

            @Override
            public void onFail(CosXmlRequest cosXmlRequest, CosXmlClientException e1, CosXmlServiceException e2) {
                getLogger().debug("onFail = " + e1);
                if (callback != null) {
                    // Neither exception is passed on. Every SDK failure reaches the caller as code
                    // -100999 with a null message.
                    callback.onFailure(-100999, null, null);
                }
            }
        });
    }

    private static void notifyUploadProgress(ResultCallback callback, long progress, long max) {
        if (callback != null) {
            callback.onProgress(progress, max);
        }
    }

    /**
     * A failed config is reported as onResult(false, null, null), the same shape uploadFile and
     * requestCredentials use for their own failures.
     */
    private static void startUploadTask(ResultCallback callback, File file, boolean configSuccess, CosXmlService cosXmlService, JSONObject params) {
        if (!configSuccess) {
            if (callback != null) {
                callback.onResult(false, null, null);
            }
            return;
        }
        String localFilePath = file.getAbsolutePath();
        String cosFileNameSuffix = FileUtils.getSuffix(localFilePath);
        // The object name has one-second resolution. The extension is appended as
        // FileUtils.getSuffix returns it, with no separator added here.
        String cosFileNamePrefix = StringUtils.formatDate(new Date(), "yyyyMMddHHmmss");
        String cosFileName = cosFileNamePrefix + cosFileNameSuffix;
        // The folder comes from the server's "inputPath". Only the file name is generated on the
        // device.
        String cosFilePath = params.getString("inputPath") + "/" + cosFileName;

        TransferConfig transferConfig = new TransferConfig.Builder().build();
        TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);
        COSXMLTask cosxmlTask = transferManager.upload(params.getString("bucket"), cosFilePath, localFilePath, null);
        cosxmlTask.setCosXmlProgressListener((progress, max) -> {
            notifyUploadProgress(callback, progress, max);
        });
        cosxmlTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest cosXmlRequest, CosXmlResult cosXmlResult) {
                getLogger().debug("onSuccess cosXmlResult = " + JSON.toJSONString(cosXmlResult));
                COSXMLUploadTask.COSXMLUploadTaskResult uploadResult = (COSXMLUploadTask.COSXMLUploadTaskResult) cosXmlResult;
                if (callback != null) {
                    // The caller gets the generated object key along with the SDK's access URL,
                    // since this key exists nowhere else.
                    callback.onResult(true, cosFilePath, uploadResult.accessUrl);
                }
            }

            @Override
            public void onFail(CosXmlRequest cosXmlRequest, CosXmlClientException e1, CosXmlServiceException e2) {
                getLogger().debug("onFail = " + e1);
                if (callback != null) {
                    // Upload failures carry no code or message, only false with two nulls.
                    callback.onResult(false, null, null);
                }
            }
        });
    }

    /**
     * Returns null for an empty path, a missing entry, or an entry whose file has since been
     * deleted. A stale entry is left in the preferences.
     */
    public static File getCachedFile(App app, String cosFilePath) {
        if (StringUtils.isEmpty(cosFilePath)) {
            return null;
        }
        String cacheKey = "cosf_" + FileNameUtils.toSafeName(cosFilePath);
        String localFilePathStr = EncryptedPrefs.getInstance(app).getString(cacheKey, null);
        File cachedFile = null;
        if (StringUtils.isNotEmpty(localFilePathStr)) {
            File localFile = new File(localFilePathStr);
            if (localFile.exists()) {
                cachedFile = localFile;
            }
        }
        return cachedFile;
    }

    /**
     * Uses the server's expiry, or the 300-second default, since no lifetime override is passed.
     */
    public static void fetchCredentials(App app, CredentialsCallback callback) {
        requestCredentials(app, null, callback);
    }

    /**
     * The app.isSplashAdAbsent() check, an HTTP error and a non-zero "status" all end in
     * onResult(false, null, null). Success delivers a ready CosXmlService together with the
     * server's "data" object.
     */
    public static void requestCredentials(App app, Integer keyTimeSecond, CredentialsCallback callback) {
        if (app.isSplashAdAbsent()) {
            if (callback != null) {
                callback.onResult(false, null, null);
            }
            return;
        }
        String apiUrl = app.getApiUrl() + "/api/mediatask/file/upload/config";
        RequestBuilder requestBuilder = new RequestBuilder(app, null);
        Map<String, Object> params = new HashMap<>();
        params.put("deviceInfo", requestBuilder.buildDeviceInfo());
        // The account id is read from app.getSplashAd(). The check above therefore has to pass
        // before this line runs.
        params.put("accountId", app.getSplashAd().getAccountId());
        Map<String, String> headers = requestBuilder.buildHeaders();

        getLogger().debug("params = " + JSON.toJSONString(params));

        HttpHelper.postJson(apiUrl, headers, params, new JsonCallback() {
            @Override
            public void onError(int errorNo, String errorMsg, JSONObject data) {
                if (callback != null) {
                    callback.onResult(false, null, null);
                }
            }

            @Override
            public void onSuccess(JSONObject jSONObject) {
                // A reply that arrives but has a non-zero "status" is routed through onError. The
                // caller then sees it exactly like a transport failure.
                int errorNo = jSONObject.getIntValue("status");
                if (errorNo != 0) {
                    onError(errorNo, jSONObject.getString("msg"), null);
                    return;
                }
                JSONObject data = jSONObject.getJSONObject("data");
                // The credential fields are only read and the service is only built when a
                // callback exists to receive them.
                if (callback != null) {
                    String tmpSecretId = data.getJSONObject("credentials").getString("tmpSecretId");
                    String tmpSecretKey = data.getJSONObject("credentials").getString("tmpSecretKey");
                    String sessionToken = data.getJSONObject("credentials").getString("sessionToken");
                    Long startTime = data.getLong("startTime");
                    Long endTime = data.getLong("expiredTime");
                    String bucket = data.getString("bucket");
                    String region = data.getString("region");

                    // times are in seconds; without a server expiry the key lasts 300 s,
                    // and a caller-given lifetime overrides both
                    if (startTime == null) {
                        startTime = System.currentTimeMillis() / 1000;
                    }
                    if (endTime == null) {
                        endTime = startTime + 300;
                    }
                    // For example, startTime 1000 and expiredTime 1900 with keyTimeSecond 60 give
                    // an endTime of 1060. With keyTimeSecond null, the end stays at 1900.
                    if (keyTimeSecond != null) {
                        endTime = startTime + keyTimeSecond;
                    }

                    QCloudLifecycleCredentials credential = new SessionQCloudCredentials(tmpSecretId, tmpSecretKey, sessionToken, startTime, endTime);

                    // The provider returns this one fixed credential on every fetch. Fresh
                    // credentials come only from another requestCredentials call.
                    BasicLifecycleCredentialProvider cosXmlCredentialProvider = new BasicLifecycleCredentialProvider() {
                        @Override
                        protected QCloudLifecycleCredentials fetchNewCredentials() {
                            return credential;
                        }
                    };

                    // Requests go over HTTPS to the server-given region, and the User-Agent header
                    // is left out of request signing.
                    CosXmlServiceConfig cosXmlServiceConfig = new CosXmlServiceConfig.Builder()
                            .setRegion(region)
                            .isHttps(true)
                            .addNoSignHeaders("User-Agent")
                            .builder();

                    CosXmlService cosXmlService = new CosXmlService(app, cosXmlServiceConfig, cosXmlCredentialProvider);

                    // The raw data object is passed on as params so the task methods can read
                    // bucket and inputPath themselves.
                    callback.onResult(true, cosXmlService, data);
                }
            }
        });
    }

    /**
     * Gives the same isSplashAdAbsent answer as requestCredentials, but without making a network
     * request.
     */
    public static void uploadFile(App app, File file, ResultCallback callback) {
        if (app.isSplashAdAbsent()) {
            if (callback != null) {
                callback.onResult(false, null, null);
            }
            return;
        }
        fetchCredentials(app, (success, cosXmlService, params) -> {
            startUploadTask(callback, file, success, cosXmlService, params);
        });
    }
}
