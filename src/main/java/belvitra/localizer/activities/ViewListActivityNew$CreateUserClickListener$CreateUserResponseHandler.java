package belvitra.localizer.activities;

import android.content.SharedPreferences;
import android.text.TextUtils;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores the new user's id and the chosen country, then switches the list to the "everywhere"
 * filter.
 */
class ViewListActivityNew$CreateUserClickListener$CreateUserResponseHandler extends JsonHttpResponseHandler {

    final ViewListActivityNew$CreateUserClickListener clickListener;

    ViewListActivityNew$CreateUserClickListener$CreateUserResponseHandler(ViewListActivityNew$CreateUserClickListener viewListActivityNew$CreateUserClickListener) {
        super();
        clickListener = viewListActivityNew$CreateUserClickListener;
    }

    @Override
    public void onFailure(int i, Header aheader[], String s, Throwable throwable) {
    }

    @Override
    public void onSuccess(int i, Header aheader[], JSONArray jsonarray) {
        try {
            // version_available is cleared before parsing, so it stays false even when the array
            // turns out empty or malformed.
            SharedPreferences.Editor editor = clickListener.viewList.appPreferences.edit();
            editor.putBoolean("version_available", false);
            editor.apply();
            // An empty array or an entry without an integer id throws JSONException. Nothing below
            // runs, so no user or country is saved.
            int j = jsonarray.getJSONObject(0).getInt("id");
            clickListener.viewList.saveUserInt(j, "user_id");
            clickListener.viewList.saveUserString(clickListener.countryName, "user_country_name");
            clickListener.viewList.saveUserInt(clickListener.countryId, "user_country_id");
            clickListener.viewList.userPreferences.getInt("user_country_id", 0);
            // The flag view's tag gets the country name while the label shows the "everywhere"
            // text.
            clickListener.viewList.countryFlag.setTag(clickListener.countryName);
            clickListener.viewList.countryName.setText(clickListener.viewList.getString(R.string.everywhere));
            clickListener.viewList.emptyStateImage.setImageResource(R.mipmap.ic_near_me_off);
            // The marquee only scrolls with single-line text, MARQUEE ellipsize and the view
            // selected. A repeat limit of -1 scrolls without end.
            clickListener.viewList.countryName.setSingleLine();
            clickListener.viewList.countryName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            clickListener.viewList.countryName.setMarqueeRepeatLimit(-1);
            clickListener.viewList.countryName.setSelected(true);
            // currentFilter is set to the same value passed to applyLocationFilter next, keeping
            // the two in step.
            clickListener.viewList.currentFilter = "everywhere";
            clickListener.viewList.applyLocationFilter("everywhere", 0.0D, 0.0D, false);
        } catch (JSONException e) {
        }
    }
}
