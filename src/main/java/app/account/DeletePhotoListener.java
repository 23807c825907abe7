/*
 * Click handler for the picker's delete choice. It posts the user id to the URL stored under
 * delete_profil_image_ and hands the reply to DeletePhotoCallback, which reads the fields kept
 * here.
 */
package app.account;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;

import app.util.NetworkRequests;

class DeletePhotoListener implements View.OnClickListener {
    final AccountFragment fragment;
    final ProgressBar loadingBar;
    final Dialog dialog;

    DeletePhotoListener(
        final AccountFragment accountFragment,
        final ProgressBar progressBar,
        final Dialog photoDialog
    ) {
      fragment = accountFragment;
      loadingBar = progressBar;
      dialog = photoDialog;
    }

    @Override
    public void onClick(final View view) {
        loadingBar.setVisibility(View.VISIBLE);

        final com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("user_id", fragment.userId);

        if (fragment.networkChecker.isConnected()) {
            // Arms the fragment's watchdog, which DeletePhotoCallback stops when the reply
            // arrives.
            fragment.startLoading();
            NetworkRequests.postData(
                    120000,
                    fragment.appPrefs.getString(
                            fragment.getString(
                                belvitra.localizer.R.string.delete_profil_image_
                            ),
                            ""
                    ),
                    params,
                    new DeletePhotoCallback(this));
        } else {
            loadingBar.setVisibility(View.GONE);
            fragment.showTimeoutDialog();
        }
    }
}
