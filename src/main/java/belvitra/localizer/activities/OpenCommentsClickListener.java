/*
 * Closes a dialog and opens TalvaTecCommentsActivity from the activity reached through the
 * callback's loginClickListener. It forwards the author id, id and description from that
 * listener's request intent.
 */
package belvitra.localizer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import belvitra.localizer.fragments.fragments_small_ad.TalvaTecCommentsActivity;

class OpenCommentsClickListener implements View.OnClickListener {
    final LoginResponseCallback callback;

    final Dialog dialog;

    OpenCommentsClickListener(final LoginResponseCallback callback,
                                      final Dialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View view) {
        // The dialog is dismissed before the comments screen is launched.
        this.dialog.dismiss();
        final Intent ad = new Intent(this.callback.loginClickListener.viewListActivity, TalvaTecCommentsActivity.class);
        // Absent int extras arrive as 0, and an absent description is forwarded as null.
        ad.putExtra("author_id",
                this.callback.loginClickListener.requestIntent.getIntExtra("author_id", 0));
        ad.putExtra("id",
                this.callback.loginClickListener.requestIntent.getIntExtra("id", 0));
        ad.putExtra("description",
                this.callback.loginClickListener.requestIntent.getStringExtra("description"));
        this.callback.loginClickListener.viewListActivity.startActivity(ad);
    }
}
