// Stand-in for Google Play services' ResultCallback (play-services-basement, not available here).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
