package app.auth;

/** Dispatches an event to a listener. */
interface ListenerDispatcher {
    /**
     * Arguments are untyped, so their count and order are agreed between each caller and
     * implementation.
     */
    void dispatch(com.google.firebase.auth.b_2.b_3 listener, Object... args);
}
