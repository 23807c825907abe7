// Stand-in for Google Play services' GmsLogger (play-services-basement, not available here), for app/log's copy of library code.
package com.google.android.gms.common.internal;

public final class GmsLogger {

    private final String logTag;

    public GmsLogger(String logTag) {
        this.logTag = logTag;
    }
}
