/*
 * Handles the reply to the share-link request that LoginResponseCallback sends when a sign-in
 * finishes with the action "share". Like BuyResponseCallback, it reaches the activity through
 * responseCallback.clickListener.activity. It ignores replies after a timeout, stops the timeout
 * thread, resets the loading flags and dismisses its progress dialog. On success it reads
 * link_to_share from the first array element and opens a share chooser with the text and the
 * product's first image. It looks the image up in the same way as the activity's own share button.
 */
package belvitra.localizer.fragments.fragments_product;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import app.util.AppConfig;
import app.util.ImageUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ShareResponseCallback extends JsonHttpResponseHandler {
    final LoginResponseCallback responseCallback;
    /**
     * Created and shown by LoginResponseCallback; this class only dismisses it.
     */
    final ProgressDialog progressDialog;

    ShareResponseCallback(LoginResponseCallback loginResponseCallback, ProgressDialog progressDialogS) {
        this.responseCallback = loginResponseCallback;
        this.progressDialog = progressDialogS;
    }

    @Override
    public void onFailure(int statuseCode, Header[] headers, String res,
                               Throwable t) {
        /*a problem occured*/
        if (responseCallback.clickListener.activity.timedOut) return;
        // Unlike LoginResponseCallback's failure handler, this one checks timedOut and clears the
        // loading state before showing the error.
        responseCallback.clickListener.activity.timeoutThread.interrupt();
        responseCallback.clickListener.activity.loading = false;
        responseCallback.clickListener.activity.responseReceived = true;
        if (responseCallback.clickListener.activity.isFinishing()) return;
        progressDialog.dismiss();
        Toast.makeText(responseCallback.clickListener.activity, responseCallback.clickListener.activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(int statuseCode, Header[] headers, Throwable t, JSONObject res) {
        // Failures that carry a JSON body forward to the string variant, so every failure ends the
        // same way.
        onFailure(statuseCode, headers, (String) null, t);
    }

    @Override
    public void onFailure(int statuseCode, Header[] headers, Throwable t, JSONArray res) {
        onFailure(statuseCode, headers, (String) null, t);
    }

    @Override
    public void onSuccess(int statuseCode, Header[] headers,
                               JSONArray jsonArray) {
        /*checking for tha activity is active*/
        if (responseCallback.clickListener.activity.timedOut) return;
        responseCallback.clickListener.activity.timeoutThread.interrupt();
        responseCallback.clickListener.activity.loading = false;
        responseCallback.clickListener.activity.responseReceived = true;
		/*checking if the activity is destroyed*/
        if (responseCallback.clickListener.activity.isFinishing()) return;
        /*hiding progress*/
        progressDialog.dismiss();
        try {
            // Only element 0 is read; an empty array throws JSONException and nothing is shared.
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // message is read but not kept; a reply without that key still throws JSONException,
            // which skips the share.
            jsonObject.getString("message");
            // The link comes from the server here, whereas the activity's own share button builds
            // it with ImageUtils.buildUrl.
            String linkToShare = jsonObject.getString("link_to_share");
            /*sharing the product*/
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			/*adding post text to intent*/
            String textToShare = responseCallback.clickListener.activity.getString(R.string.this_shared_by) + "\n*" + responseCallback.clickListener.activity.productName2 + "*\n"
                    + responseCallback.clickListener.activity.productDescription2 + "\n" + responseCallback.clickListener.activity.getString(R.string.buy_this_product)
                    + " " + linkToShare;
            sendIntent.setType("image/*");
			/*looking for the first image in downloads*/
            String imageToShare = responseCallback.clickListener.activity.productImage.split("/")[0].replace(".jpg", "");
            // Only the first slash-separated image name is used, with any ".jpg" stripped and one
            // added back: "p1.jpg/p2" gives the file p1.jpg.
            File imageFile = new File(AppConfig.DOWNLOAD_DIR_PATH + imageToShare + ".jpg");
            // A download-folder copy is shared directly. An internal-storage copy is first moved
            // to downloads, because the FileProvider address is built from the download path. With
            // neither, only a wait toast is shown.
            if (!imageFile.exists()) {
                if (!responseCallback.clickListener.activity.getFileStreamPath(imageToShare + ".jpg").exists()){
                    /*showing wait message*/
                    Toast.makeText(responseCallback.clickListener.activity, responseCallback.clickListener.activity.getString(R.string.wait_for_main_meia_loaded), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                        /*move bitmap to downloads*/
                    ImageUtils.moveBitmapToDownloads(responseCallback.clickListener.activity, responseCallback.clickListener.activity.getFileStreamPath(imageToShare + ".jpg").getPath(),
                            imageToShare + ".jpg");
                    /*sharing image*/
                    Uri imageUri = FileProvider.getUriForFile(responseCallback.clickListener.activity,
                            "belvitra.localizer.android.fileprovider",
                            new File(AppConfig.DOWNLOAD_DIR_PATH + imageToShare + ".jpg"));
                    sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    responseCallback.clickListener.activity.startActivity(Intent.createChooser(sendIntent, responseCallback.clickListener.activity.getString(R.string.share_via)));
                }
            } else {
                    /*sharing image*/
                Uri imageUri = FileProvider.getUriForFile(responseCallback.clickListener.activity,
                        "belvitra.localizer.android.fileprovider",
                        new File(AppConfig.DOWNLOAD_DIR_PATH + imageToShare + ".jpg"));
                sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                responseCallback.clickListener.activity.startActivity(Intent.createChooser(sendIntent, responseCallback.clickListener.activity.getString(R.string.share_via)));
            }
        } catch (JSONException e) {
            // A malformed reply is only logged; the progress dialog is already dismissed at this
            // point.
            e.printStackTrace();
        }
    }
}
