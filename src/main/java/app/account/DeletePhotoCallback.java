/*
 * Handles the server reply to a profile photo deletion started by DeletePhotoListener. It uses the
 * owning fragment's watchdog flags the same way the subscriber reply does. On success it clears
 * the cached file, the stored photo name and the displayed image.
 */
package app.account;

import android.content.SharedPreferences;
import android.widget.Toast;

import belvitra.localizer.activities.DashboardActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DeletePhotoCallback
extends com.loopj.android.http.JsonHttpResponseHandler {
  /**
   * Gives access to the owning fragment and to the picker dialog it dismisses.
   */
  final DeletePhotoListener listener;

  DeletePhotoCallback(final DeletePhotoListener deletePhotoListener) {
    listener = deletePhotoListener;
  }

  @Override
  public void onFailure(
          final int statusCode,
          final cz.msebera.android.httpclient.Header[] headers,
          final String res,
          final Throwable t
  ) {
    Toast.makeText(
        listener.fragment.getActivity(),
        listener.fragment.getString(belvitra.localizer.R.string.error),
        Toast.LENGTH_SHORT
    ).show();
  }

  @Override
  public void onSuccess(
          final int statusCode,
          final cz.msebera.android.httpclient.Header[] headers,
          final JSONArray res
  ) {
    // Same guard as the subscriber reply: drop it after a timeout, stop the watchdog, and skip UI
    // work if the screen has changed.
    if (listener.fragment.timedOut) {
      return;
    }

    listener.fragment.loadThread.interrupt();
    listener.fragment.loading = false;
    listener.fragment.cancelled = true;

    if (!DashboardActivity.currentScreen.equals("my_account")) {
      return;
    }
    try {
      // The reply must be a JSON array whose first element carries "message". An empty array or a
      // missing key lands in the catch.
      final JSONObject infoObject = res.getJSONObject(0);
      final String status = infoObject.getString("message");

      if (status.equals("failed")) {
        Toast.makeText(
            listener.fragment.getActivity(),
            listener.fragment.getString(belvitra.localizer.R.string.error_deleting),
            Toast.LENGTH_SHORT
        ).show();
        listener.dialog.dismiss();
      } else if (status.equals("success")) {
        final File cachedImage
            = listener.fragment.getActivity().getFileStreamPath("profile.jpg");
        cachedImage.delete();

        final SharedPreferences.Editor userPrefsEditor = listener.fragment.userPrefs.edit();
        userPrefsEditor.putString("user_photo", "");
        userPrefsEditor.apply();

        Toast.makeText(
            listener.fragment.getActivity(),
            listener.fragment.getString(belvitra.localizer.R.string.profil_image_deleted),
            Toast.LENGTH_SHORT
        ).show();
        listener.fragment.photoView.setImageResource(
                belvitra.localizer.R.drawable.profil_vieg
        );
        listener.dialog.dismiss();
      }
    } catch (final JSONException ignored) {
      Toast.makeText(
          listener.fragment.getActivity(),
          listener.fragment.getString(belvitra.localizer.R.string.error_deleting),
          Toast.LENGTH_SHORT
      ).show();
      listener.dialog.dismiss();
    }
  }
}
