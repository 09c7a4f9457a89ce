package app.http;

import com.garrolix.libs.android.plugins.utils.CryptoUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The server answers an encrypted request (body sent as text/plain) with an encrypted body, also
 * text/plain. This interceptor decrypts such answers, so callers always read plain JSON. Other
 * answers (JSON, images, files) pass unchanged.
 */
public class HttpInterceptor implements Interceptor {
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        if (body == null || body.contentType() == null || !"text".equals(body.contentType().type())
                || !"plain".equals(body.contentType().subtype())) {
            return response;
        }
        String text = body.string();
        String json = CryptoUtils.decryptString(text);
        return response.newBuilder()
                .header("Content-Type", JSON_TYPE.toString())
                .body(ResponseBody.create(json, JSON_TYPE))
                .build();
    }
}
