/*
 * Handles the private-discussion choice of the comment sheet shown after a login. It closes that
 * sheet and opens MessagesActivity from the activity held by the login listener, passing on
 * contact details from the intent that started the login.
 */
package belvitra.localizer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class ContactMessageClickListener implements View.OnClickListener {
    final LoginResponseCallback responseCallback;
    final Dialog dialog;

    ContactMessageClickListener(LoginResponseCallback responseCallback, Dialog dialog) {
        this.responseCallback = responseCallback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Intent intent = new Intent(responseCallback.loginClickListener.viewListActivity, MessagesActivity.class);

        // A missing contact_id is passed on as 0, and the two string extras are passed as read, so
        // an absent one arrives as null.
        intent.putExtra("contact_id", responseCallback.loginClickListener.requestIntent.getIntExtra("contact_id", 0));
        intent.putExtra("contact_photo", responseCallback.loginClickListener.requestIntent.getStringExtra("contact_photo"));
        intent.putExtra("contact_avatar", responseCallback.loginClickListener.requestIntent.getStringExtra("contact_avatar"));
        responseCallback.loginClickListener.viewListActivity.startActivity(intent);
    }
}
