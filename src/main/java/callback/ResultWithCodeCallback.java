package callback;

/**
 * A result with a code: the server's status, or the transport's error code when no answer came.
 */
public interface ResultWithCodeCallback<T> {
    void onResult(boolean success, T result, int code);
}
