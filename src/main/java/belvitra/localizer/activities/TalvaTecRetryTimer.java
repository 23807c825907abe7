/*
 * Waits out its countdown, 4000 ms from TalvaTecListHandler, then reloads the small ads with the
 * handler's refresh flag. Its tick callback does nothing.
 */
package belvitra.localizer.activities;

import android.os.CountDownTimer;

class TalvaTecRetryTimer extends CountDownTimer {
    final TalvaTecListHandler handler;

    TalvaTecRetryTimer(final TalvaTecListHandler handler, final long delay, final long interval) {
        super(delay, interval);
        this.handler = handler;
    }

    @Override
    public void onTick(final long millis) {
    }

    @Override
    public void onFinish() {
        this.handler.outer.loadSmallAds(this.handler.refresh);
    }
}
