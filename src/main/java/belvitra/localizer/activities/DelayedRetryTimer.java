package belvitra.localizer.activities;

import android.os.CountDownTimer;

/**
 * Only onFinish acts: it reissues loadEvents with the handler's filter, coordinates and refresh flag
 * after the delay passed in.
 */
class DelayedRetryTimer extends CountDownTimer {
    final EventListHandler handler;

    @Override
    public void onFinish() {
        handler.outer.loadEvents(handler.filter, handler.latitude, handler.longitude, handler.refresh);
    }

    @Override
    public void onTick(long millisUntilFinished) {}

    DelayedRetryTimer(EventListHandler eventListHandler, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        handler = eventListHandler;
    }
}
