/*
 * Stand-in for the Tencent Cloud COS Android SDK (com.tencent.cos.xml / com.tencent.qcloud.core),
 * only the members app.media.CosStorageHelper calls. Transfers move real files over HTTP to the
 * backend stand-in (stubserver.StubServer) at http://127.0.0.1:<stub.server.port, default 18089>/cos/.
 */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/** PUTs a local file as the object. */
public class COSXMLUploadTask extends COSXMLTask {
    private final String srcPath;

    COSXMLUploadTask(CosXmlService service, String bucket, String cosPath, String srcPath) {
        super(service, bucket, cosPath);
        this.srcPath = srcPath;
        start();
    }

    /**
     * The file always goes up in one PUT, unlike the COS SDK, which splits large files into a
     * multipart upload that can be resumed.
     */
    @Override
    protected CosXmlResult transfer() throws CosXmlClientException, CosXmlServiceException {
        File src = new File(srcPath);
        if (!src.isFile()) {
            throw new CosXmlClientException(-4, "no such file: " + srcPath, null);
        }
        HttpURLConnection c = open("PUT");
        try {
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(src.length());
            try (InputStream in = new FileInputStream(src); OutputStream out = c.getOutputStream()) {
                copy(in, out, src.length());
            }
            check(c);
            COSXMLUploadTaskResult r = new COSXMLUploadTaskResult();
            r.httpCode = c.getResponseCode();
            r.httpMessage = c.getResponseMessage();
            r.accessUrl = service.getObjectUrl(request.getBucket(), request.getCosPath());
            return r;
        } catch (IOException e) {
            throw new CosXmlClientException(-3, e.getMessage(), e);
        } finally {
            c.disconnect();
        }
    }

    public static class COSXMLUploadTaskResult extends CosXmlResult {
    }
}
