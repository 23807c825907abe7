package belvitra.localizer.activities;

import android.os.CountDownTimer;

/**
 * Waits 4000 ms and then reissues loadAdvertisementSpots with the failed handler's filter and
 * coordinates. Only onFinish acts.
 */
class ViewListActivityNew$AdvertSpotsResponseHandler$AdvertSpotsRetryTimer extends CountDownTimer {
    final ViewListActivityNew$AdvertSpotsResponseHandler handler;

    @Override
    public void onFinish() {
        handler.viewList.loadAdvertisementSpots(handler.filter, handler.latitude, handler.longitude);
    }

    @Override
    public void onTick(long millisUntilFinished) {}

    ViewListActivityNew$AdvertSpotsResponseHandler$AdvertSpotsRetryTimer(ViewListActivityNew$AdvertSpotsResponseHandler viewListActivityNew$AdvertSpotsResponseHandler, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        handler = viewListActivityNew$AdvertSpotsResponseHandler;
    }
}
