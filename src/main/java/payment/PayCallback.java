package payment;

import java.util.Map;

/**
 * Outcome of a payment channel. Failure codes: 1 channel or method not available, 2 error,
 * 3 cancelled, 5 pending.
 */
public interface PayCallback {
    void onSuccess(String payMethod, Map<String, Object> data);

    void onFailure(String payMethod, int errorCode, String message);
}
