package callback;

/**
 * One result: whether the operation succeeded, and its value (null when there is none).
 */
public interface ResultCallback<T> {
    void onResult(boolean success, T result);
}
