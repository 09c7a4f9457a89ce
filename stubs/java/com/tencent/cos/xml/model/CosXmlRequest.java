/*
 * Stand-in for the Tencent Cloud COS Android SDK (com.tencent.cos.xml / com.tencent.qcloud.core),
 * only the members app.media.CosStorageHelper calls. Transfers move real files over HTTP to the
 * backend stand-in (stubserver.StubServer) at http://127.0.0.1:<stub.server.port, default 18089>/cos/.
 */
package com.tencent.cos.xml.model;

/** One transfer request: its bucket and object key. */
public class CosXmlRequest {
    private final String bucket;
    private final String cosPath;

    public CosXmlRequest(String bucket, String cosPath) {
        this.bucket = bucket;
        this.cosPath = cosPath;
    }

    public String getBucket() {
        return bucket;
    }

    public String getCosPath() {
        return cosPath;
    }
}
