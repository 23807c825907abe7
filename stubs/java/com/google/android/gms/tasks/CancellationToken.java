// Stand-in for Google Play services' CancellationToken (play-services-tasks, not available here).
package com.google.android.gms.tasks;

public abstract class CancellationToken {

    public abstract boolean isCancellationRequested();

    public abstract CancellationToken onCanceledRequested(OnTokenCanceledListener listener);
}
