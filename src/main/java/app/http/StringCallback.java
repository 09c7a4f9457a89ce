package app.http;

/**
 * Result of a request whose answer is read as plain text.
 */
public interface StringCallback {
    void onSuccess(String body);

    /**
     * statusCode is the HTTP status, or -1 when no answer came (connection or read failure).
     */
    void onFailure(int statusCode, String errorMsg, String body);
}
