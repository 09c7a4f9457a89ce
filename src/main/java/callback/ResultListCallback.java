package callback;

import java.util.List;

/**
 * A list result: whether the operation succeeded, and the items (null on failure).
 */
public interface ResultListCallback<T> {
    void onResult(boolean success, List<T> results);
}
