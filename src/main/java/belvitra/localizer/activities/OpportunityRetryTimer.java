/*
 * Waits out its countdown, 4000 ms from OpportunityListHandler, then calls loadOpportunities again
 * with the handler's filter, latitude, longitude and refresh flag. Its tick callback does nothing.
 */
package belvitra.localizer.activities;

import android.os.CountDownTimer;

class OpportunityRetryTimer extends CountDownTimer {
    final OpportunityListHandler handler;

    OpportunityRetryTimer(final OpportunityListHandler handler, final long delay, final long interval) {
        super(delay, interval);
        this.handler = handler;
    }

    @Override
    public void onTick(final long millis) {
    }

    @Override
    public void onFinish() {
        this.handler.outer.loadOpportunities(this.handler.filter, this.handler.latitude,
                this.handler.longitude, this.handler.refresh);
    }
}
