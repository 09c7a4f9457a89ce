/*
 * Stand-in for the Tencent Cloud COS Android SDK (com.tencent.cos.xml / com.tencent.qcloud.core),
 * only the members app.media.CosStorageHelper calls. Transfers move real files over HTTP to the
 * backend stand-in (stubserver.StubServer) at http://127.0.0.1:<stub.server.port, default 18089>/cos/.
 */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A transfer running on its own thread from the moment it is made. The outcome is handed to the
 * result listener once both are there, so a listener set after the end still hears it.
 */
public abstract class COSXMLTask {
    protected final CosXmlService service;
    protected final CosXmlRequest request;
    private CosXmlProgressListener progressListener;
    private CosXmlResultListener resultListener;
    private boolean done;
    private CosXmlResult result;
    private CosXmlClientException clientException;
    private CosXmlServiceException serviceException;

    protected COSXMLTask(CosXmlService service, String bucket, String cosPath) {
        this.service = service;
        this.request = new CosXmlRequest(bucket, cosPath);
    }

    protected void start() {
        Thread t = new Thread(this::run, "cos-transfer");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void setCosXmlProgressListener(CosXmlProgressListener listener) {
        this.progressListener = listener;
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        synchronized (this) {
            this.resultListener = listener;
            if (!done) {
                return;
            }
        }
        deliver(listener);
    }

    /** Does the transfer; returns the result or throws one of the two exceptions. */
    protected abstract CosXmlResult transfer() throws CosXmlClientException, CosXmlServiceException;

    private void run() {
        CosXmlResult r = null;
        CosXmlClientException ce = null;
        CosXmlServiceException se = null;
        try {
            r = transfer();
        } catch (CosXmlClientException e) {
            ce = e;
        } catch (CosXmlServiceException e) {
            se = e;
        } catch (RuntimeException e) {
            ce = new CosXmlClientException(-1, String.valueOf(e), e);
        }
        CosXmlResultListener listener;
        synchronized (this) {
            result = r;
            clientException = ce;
            serviceException = se;
            done = true;
            listener = resultListener;
        }
        if (listener != null) {
            deliver(listener);
        }
    }

    private void deliver(CosXmlResultListener listener) {
        if (result != null) {
            listener.onSuccess(request, result);
        } else {
            listener.onFail(request, clientException, serviceException);
        }
    }

    protected void progress(long complete, long target) {
        CosXmlProgressListener l;
        synchronized (this) {
            l = progressListener;
        }
        if (l != null) {
            l.onProgress(complete, target);
        }
    }

    /** Opens the object URL with the session token of the current credentials. */
    protected HttpURLConnection open(String method) throws CosXmlClientException {
        QCloudLifecycleCredentials credentials = service.getCredentialProvider().getCredentials();
        if (credentials == null || !credentials.isValid()) {
            throw new CosXmlClientException(-2, "credentials expired", null);
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(service.getObjectUrl(request.getBucket(), request.getCosPath())).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(20000);
            c.setReadTimeout(60000);
            c.setRequestProperty("x-cos-security-token", credentials.getToken());
            c.setRequestProperty("Authorization", "q-sign-algorithm=sha1&q-ak=" + credentials.getSecretId());
            return c;
        } catch (IOException e) {
            throw new CosXmlClientException(-3, e.getMessage(), e);
        }
    }

    /** Copies in to out, reporting progress against total. */
    protected void copy(InputStream in, OutputStream out, long total) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long done = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            done += n;
            progress(done, total);
        }
    }

    /** A non-2xx answer becomes a service exception carrying the store's message. */
    protected void check(HttpURLConnection c) throws IOException, CosXmlServiceException {
        int code = c.getResponseCode();
        if (code / 100 != 2) {
            String msg = c.getResponseMessage();
            InputStream err = c.getErrorStream();
            if (err != null) {
                msg = new String(err.readAllBytes(), "UTF-8");
                err.close();
            }
            throw new CosXmlServiceException(code, msg);
        }
    }
}
