/*
 * Sends a republish request for the fragment's opportunity when the user confirms a dialog, then
 * updates the details screen and flags read by other screens. onClick locks the dialog, shows
 * progress, disables both buttons and posts the opportunity id and stored user id to a URL read
 * from app preferences. As in the login flow, it shares the fragment's timeout flags: callbacks
 * that arrive after timedOut is set skip the bookkeeping and the result handling.
 */
package app.opportunity.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.util.NetworkRequests;

import com.google.android.material.snackbar.Snackbar;

import belvitra.localizer.R;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.OpportunityDetails;
import belvitra.localizer.activities.ViewListActivityNew;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;

class RepublishClickListener implements View.OnClickListener
{
    RepublishClickListener(OpportunityDetailsFragment opportunityFragment, Dialog republishDialog, ProgressBar republishProgressBar, TextView republishTextView, TextView cancelTextView, View snackbarAnchor)
    {
        fragment = opportunityFragment;
        dialog = republishDialog;
        progressBar = republishProgressBar;
        republishButton = republishTextView;
        cancelButton = cancelTextView;
        anchorView = snackbarAnchor;
    }

    public void onClick(View view)
    {
        // The dialog is locked at once, before the user check.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        int userId = fragment.userPreferences.getInt("user_id", 0);
        // 0 is the value when no user_id is stored; then no request is made and only the generic
        // error is shown.
        if (userId != 0)
        {
            RequestParams requestParams = new RequestParams();
            requestParams.put("id", fragment.opportunityId);
            requestParams.put("user_id", userId);
            // Progress is shown and both buttons are disabled before the connectivity check, and
            // the callbacks undo this.
            progressBar.setVisibility(View.VISIBLE);
            republishButton.setEnabled(false);
            cancelButton.setEnabled(false);
            if (fragment.networkChecker.isConnected())
            {
                fragment.startTimeout();
                NetworkRequests.postData(120000, fragment.appPreferences.getString(fragment.getString(R.string.re_publish_opportunity_), ""), requestParams, new JsonHttpResponseHandler()
                {
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        // The dialog is closed and the controls restored before the timedOut
                        // check, so this happens even after a timeout.
                        dialog.dismiss();
                        progressBar.setVisibility(View.GONE);
                        republishButton.setEnabled(true);
                        cancelButton.setEnabled(true);

                        if (fragment.timedOut) {
                            return;
                        }
                        fragment.timeoutThread.interrupt();
                        fragment.requestPending = false;
                        fragment.responseReceived = true;

                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    public void onSuccess(int statusCode, Header[] headers, JSONArray response)
                    {
                        // Dismissed before the timedOut check, so a late success still closes the
                        // dialog.
                        dialog.dismiss();

                        if (fragment.timedOut) {
                            return;
                        }
                        fragment.timeoutThread.interrupt();
                        fragment.requestPending = false;
                        fragment.responseReceived = true;

                        // Results are applied only while "opportunity_details" is the current tag.
                        if (!OpportunityDetails.currentTag.equals("opportunity_details")) {
                            return;
                        }
                        try
                        {
                            // The reply must be an array whose first object has a "message"; a
                            // malformed reply is caught and nothing is shown.
                            String receivedMessage = response.getJSONObject(0).getString("message");
                            if (receivedMessage.equals("success"))
                            {
                                dialog.dismiss();
                                progressBar.setVisibility(View.GONE);

                                // Republished state: notes are enabled again, the republish button
                                // is hidden and the edit button is shown above other views.
                                fragment.notesButton.setEnabled(true);
                                fragment.rePublishFab.setVisibility(View.GONE);
                                fragment.editFab.setVisibility(View.VISIBLE);
                                fragment.editFab.bringToFront();

                                // Static flags for other screens: the map is told to reload and
                                // center on the coordinates parsed from fragment.location, and the
                                // list's horizontal products flag is set.
                                MapsActivity.reloadOnReturn = true;
                                MapsActivity.targetLatitude = fragment.parseLatitude(fragment.location);
                                MapsActivity.targetLongitude = fragment.parseLongitude(fragment.location);
                                MapsActivity.focusOnTarget = true;
                                ViewListActivityNew.horizontalProductsReady = true;

                                // The OK action's listener is empty; the button only gives the
                                // user a way to close the snackbar.
                                Snackbar.make(anchorView, fragment.getString(R.string.opportunity_republished), Snackbar.LENGTH_LONG).setAction(fragment.getString(R.string.ok), new View.OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                    }
                                }).show();
                            }
                            else if (receivedMessage.equals("failed"))
                            {
                                // A "failed" reply shows a long toast; any other message changes
                                // nothing.
                                Toast.makeText(fragment.getActivity(), R.string.error_republishing, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException ignored) { }
                    }
                });
            }
            else
            {
                // Offline, the dialog is closed and the fragment's timeout dialog is shown, with
                // no request sent.
                dialog.dismiss();
                fragment.showTimeoutDialog();
            }
        }
        else
        {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }
    final OpportunityDetailsFragment fragment;
    final Dialog dialog;
    final ProgressBar progressBar;
    final TextView republishButton;
    final TextView cancelButton;
    final View anchorView;
}
