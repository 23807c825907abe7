package belvitra.localizer.activities;

import android.os.CountDownTimer;

/**
 * Waits 4000 ms and then replays loadElements with the failed request's own params, filter,
 * coordinates and autoClick. Ticks do nothing.
 */
class ViewListActivityNew$ElementsResponseHandler$ElementsRetryTimer extends CountDownTimer {
    final ViewListActivityNew$ElementsResponseHandler handler;

    @Override
    public void onFinish() {
        handler.viewList.loadElements(handler.params, handler.filter, handler.latitude, handler.longitude, handler.autoClick);
    }

    @Override
    public void onTick(long millisUntilFinished) {}

    ViewListActivityNew$ElementsResponseHandler$ElementsRetryTimer(ViewListActivityNew$ElementsResponseHandler viewListActivityNew$ElementsResponseHandler, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        handler = viewListActivityNew$ElementsResponseHandler;
    }
}
