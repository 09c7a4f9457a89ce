package logincallback;

/**
 * Outcome of opening a WeChat customer-service chat.
 */
public interface WxCccCallback {
    void onResult(int loginType, int code, String message);
}
