/*
 * Collects the event's start date and time from a date picker and a time picker and stores them as
 * a text timestamp in AddEventActivity.eventStartDate, then moves to the end-date step.
 * onCreateView applies the saved locale, binds the views and keeps the locale string.
 * onActivityCreated later uses that string to choose a 24-hour or 12-hour clock.
 */
package app.addcontact;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;

import java.util.Locale;

public class StartDateFragment extends Fragment {

    private Button continueButton;
    private DatePicker datePicker;
    private TimePicker timePicker;

    //preferences
    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;
    private String locale = "";

    public StartDateFragment(){
    }

    public void showFragment(Fragment fragment, String frag) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.container, fragment).commit();
        if(frag != null) {
            AddEventActivity.currentStep = frag;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AddEventActivity.setTitleText(getString(R.string.start_date));

        // French uses a 24-hour clock and English a 12-hour one; any other locale keeps the
        // picker's default.
        if(locale.equals("fr")){
            timePicker.setIs24HourView(true);
        }else if(locale.equals("en")){
            timePicker.setIs24HourView(false);
        }


        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer day = datePicker.getDayOfMonth();
                // DatePicker months count from 0, so 1 is added to get 1 to 12.
                Integer month = datePicker.getMonth() + 1;
                Integer year = datePicker.getYear();

                int hour = timePicker.getCurrentHour();
                int min = timePicker.getCurrentMinute();
                // The parts are joined without zero padding, and the seconds are always 00: day 5
                // of the third month at 9:05 gives a string ending in -3-5 9:5:00.
                AddEventActivity.eventStartDate = year+"-"+month+"-"+day+" "+hour+":"+min+":00";

                EndDateFragment endDateFragment = new EndDateFragment();
                // Records "end_date" as the current step as it swaps in the next fragment.
                showFragment(endDateFragment, "end_date");
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        //restore preferences
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");

        //change locale if it's necessary
        Configuration configuration = new Configuration();
        // Only "fr" and "en" change the resources' locale, and this happens before the layout is
        // inflated.
        switch (locale) {
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        View view = inflater.inflate(R.layout.fragment_start_date, container, false);

        // onActivityCreated reads these views and relies on onCreateView having run first.
        continueButton = view.findViewById(R.id.continu);
        datePicker = view.findViewById(R.id.start_date);
        timePicker = view.findViewById(R.id.start_time);

        return view;
    }
}
