/*
 * Waits out its countdown, 4000 ms from PlaceListHandler, then calls loadPlaces again with the
 * handler's filter, latitude, longitude and refresh flag. Its tick callback does nothing.
 */
package belvitra.localizer.activities;

import android.os.CountDownTimer;

class PlaceRetryTimer extends CountDownTimer {
    final PlaceListHandler handler;

    PlaceRetryTimer(final PlaceListHandler handler, final long delay, final long interval) {
        super(delay, interval);
        this.handler = handler;
    }

    @Override
    public void onTick(final long millis) {
    }

    @Override
    public void onFinish() {
        this.handler.outer.loadPlaces(this.handler.filter, this.handler.latitude,
                this.handler.longitude, this.handler.refresh);
    }
}
