// Stand-in for Google Play services' OnTokenCanceledListener (play-services-tasks, not available here).
package com.google.android.gms.tasks;

public interface OnTokenCanceledListener {

    void onCanceled();
}
