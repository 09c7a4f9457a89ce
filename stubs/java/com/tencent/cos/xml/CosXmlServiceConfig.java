/*
 * Stand-in for the Tencent Cloud COS Android SDK (com.tencent.cos.xml / com.tencent.qcloud.core),
 * only the members app.media.CosStorageHelper calls. Transfers move real files over HTTP to the
 * backend stand-in (stubserver.StubServer) at http://127.0.0.1:<stub.server.port, default 18089>/cos/.
 */
package com.tencent.cos.xml;

import java.util.ArrayList;
import java.util.List;

/** Region and scheme are kept; the stand-in always talks plain HTTP to the loopback store. */
public class CosXmlServiceConfig {
    private final String region;
    private final boolean https;
    private final List<String> noSignHeaders;

    private CosXmlServiceConfig(Builder builder) {
        this.region = builder.region;
        this.https = builder.https;
        this.noSignHeaders = builder.noSignHeaders;
    }

    public String getRegion() {
        return region;
    }

    /** Base URL of the object store: the backend stand-in on loopback. */
    public String getEndpoint() {
        return "http://127.0.0.1:" + Integer.getInteger("stub.server.port", 18089) + "/cos";
    }

    public static class Builder {
        private String region;
        private boolean https;
        private final List<String> noSignHeaders = new ArrayList<>();

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder isHttps(boolean https) {
            this.https = https;
            return this;
        }

        public Builder addNoSignHeaders(String key) {
            noSignHeaders.add(key);
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
