package belvitra.localizer.activities;

import android.os.CountDownTimer;

/**
 * Only onFinish acts: it reissues loadEvents with the handler's filter, coordinates and autoClick
 * after the delay passed in.
 */
class ViewListActivityNew$EventListHandler$DelayedRetryTimer extends CountDownTimer {
    final ViewListActivityNew$EventListHandler handler;

    @Override
    public void onFinish() {
        handler.viewList.loadEvents(handler.filter, handler.latitude, handler.longitude, handler.autoClick);
    }

    @Override
    public void onTick(long millisUntilFinished) {}

    ViewListActivityNew$EventListHandler$DelayedRetryTimer(ViewListActivityNew$EventListHandler viewListActivityNew$EventListHandler, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        handler = viewListActivityNew$EventListHandler;
    }
}
