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
        this.dialog.dismiss();
        final Intent ad = new Intent(this.callback.parent.outer, TalvaTecCommentsActivity.class);
        ad.putExtra("author_id",
                this.callback.parent.data.getIntExtra("author_id", 0));
        ad.putExtra("id",
                this.callback.parent.data.getIntExtra("id", 0));
        ad.putExtra("description",
                this.callback.parent.data.getStringExtra("description"));
        this.callback.parent.outer.startActivity(ad);
    }
}
