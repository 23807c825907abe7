package app.auth;

/** Receives an error message. */
public interface ErrorCallback {
    /**
     * The message arrives as received, with no mapping to a Status.
     */
    void onError(String errorMessage);
}
