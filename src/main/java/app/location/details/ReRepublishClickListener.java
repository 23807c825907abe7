/*
 * Asks the server to republish the fragment's place and updates the fragment's buttons when it
 * agrees. The request sends the place id and the stored user_id to the URL kept in app
 * preferences. While it runs, the dialog is locked, its buttons are disabled and the fragment's
 * loading timer runs. Both handlers dismiss the dialog and, unless the timer has already flagged a
 * timeout, set the shared flags that stop it. A success also writes static fields on MapsActivity
 * (reload flag, target coordinates, focus flag) and on ViewListActivityNew for those screens to
 * read.
 */
package app.location.details;

/*
 * "Yes" button of LocationDetailsFragment's republish dialog, written from its caller
 * (LocationDetailsFragment.showRepublishDialog) and its twin app.opportunity.ui.RepublishClickListener.
 */

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.util.NetworkRequests;

import com.google.android.material.snackbar.Snackbar;

import belvitra.localizer.R;
import belvitra.localizer.activities.LocationDetails;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;

class ReRepublishClickListener implements View.OnClickListener
{
    /**
     * Holds the fragment whose state the reply changes and the dialog's views; the Snackbar is
     * attached to snackbarAnchor because the dialog is already dismissed when it shows.
     */
    ReRepublishClickListener(LocationDetailsFragment locationFragment, Dialog republishDialog, ProgressBar republishProgressBar, TextView republishTextView, TextView cancelTextView, View snackbarAnchor)
    {
        fragment = locationFragment;
        dialog = republishDialog;
        progressBar = republishProgressBar;
        republishButton = republishTextView;
        cancelButton = cancelTextView;
        anchorView = snackbarAnchor;
    }

    public void onClick(View view)
    {
        // Locking comes first, so neither a touch outside nor Back can close the dialog while the
        // request is prepared or pending.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        int userId = fragment.userPreferences.getInt("user_id", 0);
        // A user_id of 0 means no saved user; then no request is made and only an error toast
        // appears.
        if (userId != 0)
        {
            RequestParams requestParams = new RequestParams();
            requestParams.put("id", fragment.placeId);
            requestParams.put("user_id", userId);
            progressBar.setVisibility(View.VISIBLE);
            republishButton.setEnabled(false);
            cancelButton.setEnabled(false);
            // The progress bar and disabled buttons are set before the connectivity check; when
            // offline the dialog is dismissed and the timeout dialog shown instead.
            if (fragment.networkChecker.isConnected())
            {
                fragment.startLoadingTimer();
                NetworkRequests.postData(120000, fragment.appPreferences.getString(fragment.getString(R.string.re_publish_location_), ""), requestParams, new JsonHttpResponseHandler()
                {
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        // The dialog closes and the error toast shows even after a timeout; only
                        // the flag reset is skipped then.
                        dialog.dismiss();
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
                        if (fragment.timedOut) {
                            return;
                        }
                        fragment.loadingThread.interrupt();
                        fragment.loadingActive = false;
                        fragment.responseReceived = true;
                    }

                    public void onSuccess(int statusCode, Header[] headers, JSONArray response)
                    {
                        dialog.dismiss();

                        if (fragment.timedOut) {
                            return;
                        }
                        fragment.loadingThread.interrupt();
                        fragment.loadingActive = false;
                        fragment.responseReceived = true;

                        // Buttons change only while the details screen is still the current one.
                        if (!LocationDetails.currentFragment.equals("location_details")) {
                            return;
                        }
                        try
                        {
                            // The first element's "message" decides. "success" hides the republish
                            // button, shows the edit button and re-enables favourites, and
                            // "failed" shows a toast. Any other value, or a reply that cannot be
                            // parsed, changes nothing.
                            String receivedMessage = response.getJSONObject(0).getString("message");
                            if (receivedMessage.equals("success"))
                            {
                                dialog.dismiss();
                                progressBar.setVisibility(View.GONE);

                                fragment.favoritesLayout.setEnabled(true);
                                fragment.republishButton.setVisibility(View.GONE);
                                fragment.editButton.setVisibility(View.VISIBLE);
                                fragment.editButton.bringToFront();

                                MapsActivity.reloadOnReturn = true;
                                // The fragment parses its location string into the coordinates
                                // MapsActivity is told to focus on.
                                MapsActivity.targetLatitude = fragment.parseLatitude(fragment.location);
                                MapsActivity.targetLongitude = fragment.parseLongitude(fragment.location);
                                MapsActivity.focusOnTarget = true;
                                ViewListActivityNew.horizontalAdvertisingSpotsReady = true;

                                // The OK action's handler is empty, so tapping it just closes the
                                // Snackbar.
                                Snackbar.make(anchorView, fragment.getString(R.string.location_republished), Snackbar.LENGTH_LONG).setAction(fragment.getString(R.string.ok), new View.OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                    }
                                }).show();
                            }
                            else if (receivedMessage.equals("failed"))
                            {
                                Toast.makeText(fragment.getActivity(), R.string.error_republishing, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException ignored) { }
                    }
                });
            }
            else
            {
                dialog.dismiss();
                fragment.showTimeoutDialog();
            }
        }
        else
        {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Set once in the constructor and read by the response handlers.
     */
    final LocationDetailsFragment fragment;
    final Dialog dialog;
    final ProgressBar progressBar;
    final TextView republishButton;
    final TextView cancelButton;
    final View anchorView;
}
