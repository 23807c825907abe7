/*
 * Runs on a worker thread: it waits about half a second, then calls initializeMap with the
 * listener's saved bundle.
 */
package belvitra.localizer.activities;

class DelayedReloadTask implements Runnable{

    final DelayedReloadListener delayedReloadListener;

    DelayedReloadTask(DelayedReloadListener delayedReloadListener){
        this.delayedReloadListener = delayedReloadListener;
    }

    @Override
    public void run(){
        // Wait about half a second before reloading
        for (int counter = 0; counter < 25; counter++){
            // An interrupt is swallowed and ends only the current 20 ms sleep; the loop still runs
            // all 25 steps.
            try{
                Thread.sleep(20);
            }
            catch (InterruptedException e){ }
        }

        delayedReloadListener.mapsActivity.initializeMap(delayedReloadListener.savedState);
    }

}
