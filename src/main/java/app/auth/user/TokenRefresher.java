/*
 * Stores the expiry time for the current uc value in a RefreshScheduler and schedules a refresh
 * only when shouldRetry allows it. The private constructor hands the application to a_2 and passes
 * a ForegroundListener that holds this refresher to a_2.b().
 */
package app.auth.user;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.common.api.internal.a_2;
import com.google.android.gms.internal.firebase_auth_api.uc;
import core.AppInstance;

public final class TokenRefresher {
    /**
     * Volatile so that a write on one thread is seen by shouldRetry on another.
     */
    volatile boolean suspended = false;
    final RefreshScheduler timer;
    private volatile int failures = 0;

    private TokenRefresher(Context context, RefreshScheduler refreshScheduler) {
        this.timer = refreshScheduler;
        // getApplicationContext must return an Application; otherwise the cast throws
        // ClassCastException.
        context = (Application)context.getApplicationContext();
        a_2.c((Application)context);
        a_2.b().a(new ForegroundListener(this));
    }

    public TokenRefresher(AppInstance app) {
        this(app.getApplicationContext(), new RefreshScheduler(app));
    }

    final boolean shouldRetry() {
        return this.failures > 0 && !this.suspended;
    }

    public final void cancel() {
        this.timer.cancel();
    }

    public final void updateExpiry(uc proto) {
        if (proto == null) {
            return;
        }
        long expiresInSeconds = proto.e0();
        // A non-positive value falls back to 3600. For example, issuedAt 1,000,000 with
        // expiresInSeconds 0 gives 1,000,000 + 3,600 × 1000 = 4,600,000.
        long lifetimeSeconds = expiresInSeconds <= 0 ? 3600 : expiresInSeconds;
        long issuedAt = proto.h0();
        long expiryTime = issuedAt + lifetimeSeconds * 1000;
        RefreshScheduler refreshScheduler = this.timer;
        refreshScheduler.expiryTime = expiryTime;
        // retryDelay is reset to -1 with every new expiry, before any schedule call.
        refreshScheduler.retryDelay = -1;
        if (this.shouldRetry()) {
            this.timer.schedule();
        }
    }
}
