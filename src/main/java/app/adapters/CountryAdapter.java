/*
 * Shows a list of countries, each row built from a flag drawable, a name and an optional subtitle
 * taken from three parallel lists at the same position. Rows are inflated fresh from
 * countries_list_item on every getView call.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.hdodenhof.circleimageview.CircleImageView;

import belvitra.localizer.R;

import java.util.ArrayList;

public class CountryAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Integer> flagIds;
    private ArrayList<String> countryNames;
    private ArrayList<String> subtitles;

    public CountryAdapter(Context context, ArrayList<Integer> flagIds, ArrayList<String> countryNames, ArrayList<String> subtitles) {
        this.context = context;
        this.flagIds = flagIds;
        this.countryNames = countryNames;
        this.subtitles = subtitles;
    }

    @Override
    public int getCount() {
        // The count follows flagIds, so countryNames must be at least as long.
        return flagIds.size();
    }

    @Override
    public String getItem(int position){
        // Concatenation with "" turns a null name into the text "null".
        return "" + countryNames.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup parent){

        CircleImageView flag;
        TextView country;
        TextView nbElements;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.countries_list_item, null);

        flag = view.findViewById(R.id.flag);
        country = view.findViewById(R.id.country);
        nbElements = view.findViewById(R.id.nb_elements);

        // Flag drawables are looked up by name: an id of 33 resolves "drawable/f33" in this app's
        // package.
        int drawableId = context.getResources().getIdentifier("drawable/f" + flagIds.get(position), null, context.getPackageName());
        flag.setImageDrawable(ContextCompat.getDrawable(context, drawableId));

        country.setText(countryNames.get(position));
        // Subtitles are optional: with a null list or a position past its end, the subtitle view
        // keeps the layout's default text and visibility.
        if (subtitles != null && position < subtitles.size()) {
            nbElements.setText(subtitles.get(position));
            nbElements.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
