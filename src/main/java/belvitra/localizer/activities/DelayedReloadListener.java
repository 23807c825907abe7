/*
 * Each click starts a background thread that waits briefly, then rebuilds the map from the bundle
 * saved at construction.
 */
package belvitra.localizer.activities;

import android.os.Bundle;
import android.view.View;

class DelayedReloadListener implements View.OnClickListener{

    final MapsActivity mapsActivity;
    final Bundle savedState;

    DelayedReloadListener(MapsActivity mapsActivity, Bundle savedState){
        this.mapsActivity = mapsActivity;
        this.savedState = savedState;
    }

    @Override
    public void onClick(View v){
        new Thread(new DelayedReloadTask(this)).start();
    }

}
