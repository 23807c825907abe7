/*
 * Waits out the countdown it is given, 4000 ms from OnlineShopListHandler, then reloads the online
 * shop list with the handler's refresh flag. Its tick callback does nothing.
 */
package belvitra.localizer.activities;

import android.os.CountDownTimer;

class OnlineShopRetryTimer extends CountDownTimer {
    final OnlineShopListHandler handler;

    OnlineShopRetryTimer(final OnlineShopListHandler handler, final long delay, final long interval) {
        super(delay, interval);
        this.handler = handler;
    }

    @Override
    public void onTick(final long millis) {
    }

    @Override
    public void onFinish() {
        this.handler.outer.loadOnlineShops(this.handler.refresh);
    }
}
