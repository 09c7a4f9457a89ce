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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/** GETs the object into savePathDir/savedFileName; a failed transfer leaves no file behind. */
public class COSXMLDownloadTask extends COSXMLTask {
    private final File target;

    COSXMLDownloadTask(CosXmlService service, String bucket, String cosPath, String savePathDir, String savedFileName) {
        super(service, bucket, cosPath);
        this.target = new File(savePathDir, savedFileName);
        start();
    }

    /**
     * The whole object comes in one GET from the loopback store, unlike the COS SDK, which signs
     * each request and can resume an interrupted download.
     */
    @Override
    protected CosXmlResult transfer() throws CosXmlClientException, CosXmlServiceException {
        HttpURLConnection c = open("GET");
        File part = new File(target.getPath() + ".part");
        try {
            check(c);
            target.getParentFile().mkdirs();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                copy(in, out, c.getContentLengthLong());
            }
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
            COSXMLDownloadTaskResult r = new COSXMLDownloadTaskResult();
            r.httpCode = c.getResponseCode();
            r.httpMessage = c.getResponseMessage();
            r.accessUrl = service.getObjectUrl(request.getBucket(), request.getCosPath());
            return r;
        } catch (IOException e) {
            throw new CosXmlClientException(-3, e.getMessage(), e);
        } finally {
            part.delete();
            c.disconnect();
        }
    }

    public static class COSXMLDownloadTaskResult extends CosXmlResult {
    }
}
