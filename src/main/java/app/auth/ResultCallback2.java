/*
 * Typed success half of a callback; the failure half comes from ErrorCallback.
 */
package app.auth;

public interface ResultCallback2<T> extends ErrorCallback {
    void onSuccess(T result);
}
