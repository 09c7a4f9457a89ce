package logincallback;

/**
 * Failure to open a WeChat mini-program.
 */
public interface MiniAppCallback {
    void onError(int loginType, int errorCode, String message);
}
