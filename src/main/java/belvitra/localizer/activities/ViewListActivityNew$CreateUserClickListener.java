package belvitra.localizer.activities;

import android.app.Dialog;
import android.view.View;

import belvitra.localizer.R;

import com.loopj.android.http.RequestParams;

import app.util.NetworkRequests;

/**
 * Holds both dialogs plus the chosen country so the response handler can save them. Only the
 * country id and locale are sent; the name is kept locally for the handler.
 */
class ViewListActivityNew$CreateUserClickListener implements View.OnClickListener {

    final Dialog firstDialog;

    final Dialog secondDialog;

    final int countryId;

    final String countryName;

    final ViewListActivityNew viewList;

    ViewListActivityNew$CreateUserClickListener(ViewListActivityNew viewListActivityNew, Dialog dialog, Dialog dialog1, int i, String s) {
        super();
        viewList = viewListActivityNew;
        firstDialog = dialog;
        secondDialog = dialog1;
        countryId = i;
        countryName = s;
    }

    @Override
    public void onClick(View v) {
        // Both dialogs are closed before the request starts, so the user sees no dialog while it
        // runs.
        firstDialog.dismiss();
        secondDialog.dismiss();
        RequestParams params = new RequestParams();
        params.put("locale", viewList.locale);
        params.put("user_country_id", countryId);
        String httpRequest = viewList.appPreferences.getString(viewList.getString(R.string.create_new_user_), "");
        NetworkRequests.postData(120000, httpRequest, params, new ViewListActivityNew$CreateUserClickListener$CreateUserResponseHandler(this));
    }
}
