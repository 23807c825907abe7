/*
 * Asks whether the event has an end time and, if so, which one, then checks it against the start
 * time stored by an earlier step. onCreateView applies the saved language and binds the views with
 * both pickers disabled. onActivityCreated sets the title, picks a 12- or 24-hour clock from the
 * language, fills the pickers from AddEventActivity.eventStartDate and wires the radios and the
 * continue button. Continue writes AddEventActivity.eventEndDate and moves on to
 * DescriptionFragment only when the end is undefined or isEarlier accepts it; both date strings
 * use the form year-month-day hour:minute:second.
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
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;

import java.util.Locale;

public class EndDateFragment extends Fragment {
    private Button continueButton;
    private DatePicker endDatePicker;
    private TimePicker endTimePicker;
    private RadioButton undefiniteRadio, definiteRadio;
    private RadioGroup choiceGroup;
    /**
     * Any value other than "en" or "fr", including the empty default, leaves the time picker's
     * hour format untouched in onActivityCreated.
     */
    private String locale;

    private SharedPreferences appPrefs, userPrefs;
    public EndDateFragment() {
        // Required empty public constructor
       locale = "";
    }

    /**
     * Same step switch as the other add-event fragments: it replaces R.id.container without using
     * the back stack and records a non-null label in AddEventActivity.currentStep.
     */
    public void showFragment(Fragment f, String label){
        FragmentTransaction tr= getActivity().getSupportFragmentManager().beginTransaction();
        tr.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        tr.replace(R.id.container, f);
        tr.commit();
        if (label!=null){
            AddEventActivity.currentStep = label;
        }
    }

    /**
     * Returns true only when sDate is strictly before eDate. It compares year, month, day, hour
     * and minute as integers in that order and stops at the first field that differs; seconds are
     * ignored. Each string needs a space between a "-" separated date and a ":" separated time
     * with at least two parts, or the indexing or parseInt throws. Because the parts are parsed as
     * numbers, unpadded "9" and padded "09" compare the same.
     */
    public boolean isEarlier(String sDate, String eDate){
        String sDateString = sDate.split(" ")[0];
        String eDateString = eDate.split(" ")[0];
        String sTimeString = sDate.split(" ")[1];
        String eTimeString = eDate.split(" ")[1];

        //split date and time into their parts
        String[] sDateItems = sDateString.split("-");
        String[] eDateItems = eDateString.split("-");
        String[] sTimeItems = sTimeString.split(":");
        String[] eTimeItems = eTimeString.split(":");

        //year
        if (Integer.parseInt(sDateItems[0]) > Integer.parseInt(eDateItems[0])){
            return false;
        }else if (Integer.parseInt(sDateItems[0]) < Integer.parseInt(eDateItems[0])) {
            return true;
        }else if (Integer.parseInt(sDateItems[0]) == Integer.parseInt(eDateItems[0])){
            //month
            if (Integer.parseInt(sDateItems[1]) > Integer.parseInt(eDateItems[1])){
                return false;
            }else if (Integer.parseInt(sDateItems[1]) < Integer.parseInt(eDateItems[1])) {
                return true;
            }else if (Integer.parseInt(sDateItems[1]) == Integer.parseInt(eDateItems[1])){

                //day of month
                if (Integer.parseInt(sDateItems[2]) > Integer.parseInt(eDateItems[2])){
                    return false;
                }else if (Integer.parseInt(sDateItems[2]) < Integer.parseInt(eDateItems[2])) {
                    return true;
                }else if (Integer.parseInt(sDateItems[2]) == Integer.parseInt(eDateItems[2])){

                    //hour
                    if (Integer.parseInt(sTimeItems[0]) > Integer.parseInt(eTimeItems[0])){
                        return false;
                    }else if (Integer.parseInt(sTimeItems[0]) < Integer.parseInt(eTimeItems[0])) {
                        // Example: on the same day, a start of 9:30 and an end of 10:05 return
                        // true here, since hour 9 is below 10, and the minutes are never compared.
                        return true;
                    }else if (Integer.parseInt(sTimeItems[0]) == Integer.parseInt(eTimeItems[0])){

                        //minutes
                        if (Integer.parseInt(sTimeItems[1]) > Integer.parseInt(eTimeItems[1])){
                            return false;
                        }else if (Integer.parseInt(sTimeItems[1]) < Integer.parseInt(eTimeItems[1])) {
                            return true;
                        }else if (Integer.parseInt(sTimeItems[1]) == Integer.parseInt(eTimeItems[1])){
                            // same minute: not earlier
                        }
                    }
                }
            }
        }

        // Reached only when year, month, day, hour and minute are all equal, for example both at
        // 10:30 on the same day, so an end equal to the start is rejected.
        return false;
    }

    /**
     * Relies on the views and locale assigned in onCreateView being set before this runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //set title for this activity
        AddEventActivity.setTitleText(getString(R.string.end_date));

        /**
         * continue button clicked
         * */
        continueButton.setOnClickListener(new View.OnClickListener(){
            // When the definite radio is checked, the end string is built from the pickers: 1 is
            // added to the zero-based DatePicker month and ":00" is added for seconds, with no
            // padding, so 14:05 becomes "14:5:00". Otherwise the marker "end_date_undefinite" is
            // stored, and that marker skips the ordering check.
            @Override
            public void onClick(View v){

                //set end date of the event

                AddEventActivity.eventEndDate = definiteRadio.isChecked() ? endDatePicker.getYear()+"-"+(endDatePicker.getMonth()+1)+"-"+
                        endDatePicker.getDayOfMonth()+" "+endTimePicker.getCurrentHour()+":"+endTimePicker.getCurrentMinute()+":00" :
                        "end_date_undefinite";

                //go to next step if the end date is undefinite or later than the event start
                if (AddEventActivity.eventEndDate.equals("end_date_undefinite")
                        || isEarlier(AddEventActivity.eventStartDate, AddEventActivity.eventEndDate)) {
                    Fragment frag = new DescriptionFragment();
                    showFragment(frag, "description");
                }else {
                    // The rejected value stays in AddEventActivity.eventEndDate while the step
                    // remains on screen.
                    Toast.makeText(getActivity(), getString(R.string.error_wrong_date), Toast.LENGTH_SHORT).show();
                }
            }
        });

        /**
         * change undefinite radio state
         * */
        undefiniteRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               // Only the checked event is handled here; the pickers become editable again through
               // the definite radio's listener when that radio is checked.
               if (isChecked){
                   //disable definite fields
                   endDatePicker.setEnabled(false);
                   endTimePicker.setEnabled(false);
               }
            }
        });

        /**
         * change definite radio state
         * */
        definiteRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    //enable definite fields
                    endDatePicker.setEnabled(true);
                    endTimePicker.setEnabled(true);
                }
            }
        });

        /**
         * set 24 hour format for french, 12 hour format for english*/
        if (locale.equals("fr")){
            endTimePicker.setIs24HourView(true);
        }else if (locale.equals("en")){
            endTimePicker.setIs24HourView(false);
        }

        // prefill some information (start date of the event)
        String startDateString = AddEventActivity.eventStartDate;
        // Requires eventStartDate to be already set in the "date time" form; a null value or one
        // without a space throws here.
        String startDate = startDateString.split(" ")[0];
        String startTime = startDateString.split(" ")[1];

        //split date and time into their parts
        String[] dateItems = startDate.split("-");
        String[] timeItems = startTime.split(":");
        // DatePicker months are zero-based, so the stored month is reduced by 1: a stored "2"
        // selects the second month. The null listener means date changes are read only when
        // continue is pressed.
        endDatePicker.init(Integer.parseInt(dateItems[0]), Integer.parseInt(dateItems[1])-1, Integer.parseInt(dateItems[2]),
                null);
        // Because the pickers start at the start time, pressing continue with the definite radio
        // checked and no edits gives an equal time, which isEarlier rejects.
        endTimePicker.setCurrentHour(Integer.parseInt(timeItems[0]));
        endTimePicker.setCurrentMinute(Integer.parseInt(timeItems[1]));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        /** get user informations*/
        appPrefs = getActivity().getSharedPreferences("app_informations",
                Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        // As in the other steps, only "en" and "fr" update the resource configuration, and this
        // runs before inflate so the layout uses the chosen language.
        locale = appPrefs.getString("locale", "");

        /**to translate the interface*/
        Configuration config = new Configuration();

        /**set locale*/
        switch (locale){
            case "en":
                locale = "en";
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            case "fr":
                locale = "fr";
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
        }

        View view = inflater.inflate(R.layout.fragment_end_date, container, false);

        //retrieve all views
        continueButton = view.findViewById(R.id.continu);
        endDatePicker = view.findViewById(R.id.end_date);
        endTimePicker = view.findViewById(R.id.end_time);
        choiceGroup = view.findViewById(R.id.choice);
        undefiniteRadio = view.findViewById(R.id.undefinite);
        definiteRadio = view.findViewById(R.id.definite);
        // Both pickers start disabled and become editable only once the definite radio is checked.
        endDatePicker.setEnabled(false);
        endTimePicker.setEnabled(false);

        return view;
    }
}
