/*
 * Collects the opening days and time ranges of a location as one step of an add-location flow, and
 * hands the result to AddLocationActivity as an encoded string. onCreateView runs first: it reads
 * the saved language, applies it to the resources, inflates the layout and binds every view field.
 * onActivityCreated then attaches the listeners. Checking a day either opens a time-picker dialog
 * (addTimeSlot) or copies the rows of the nearest earlier checked day (restoreTimeSlots).
 * openDayCount and the always-open box set the continue button's label, and the continue click
 * serializes the checked days and replaces this fragment with NameLocationFragment.
 */
package app.contact2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;

import java.util.Locale;

/**
 * Reaches its host only through AddLocationActivity's static members (setTitleText,
 * locationBusinessHours, currentStep) and the activity's support FragmentManager. The host must
 * therefore be a FragmentActivity with an R.id.container view for replaceFragment to work.
 */
public class BusinessHoursFragment extends Fragment{

    /**
     * Both are opened in onCreateView from private preference files. Only appPrefs is read in this
     * class, for the saved locale code.
     */
    private SharedPreferences userPrefs, appPrefs;

    /**
     * Holds one box per weekday plus an always-open box. Their listeners keep the two kinds
     * exclusive: checking a day clears always-open, and checking always-open clears every day.
     */
    private CheckBox alwaysOpenCheck, mondayCheck, tuesdayCheck, wednesdayCheck, thursdayCheck, fridayCheck, saturdayCheck, sundayCheck;
    /**
     * Per-day plus buttons, visible only while that day is checked. Each one appends one more slot
     * through addTimeSlot.
     */
    private ImageButton addMondayButton, addTuesdayButton, addWednesdayButton, addThursdayButton, addFridayButton, addSaturdayButton, addSundayButton;
    /**
     * Per-day row containers. Child 0 is never treated as a slot and is kept when rows are
     * cleared. Every later child is a business_hours_item row whose child 0 is the TextView
     * holding one "HH:MM - HH:MM" range.
     */
    private LinearLayout mondayTimers, tuesdayTimers, wednesdayTimers, thursdayTimers, fridayTimers, saturdayTimers, sundayTimers;
    /**
     * Its label doubles as state. The continue click builds the hours string only when the text
     * equals the continu string, and otherwise stores an empty result.
     */
    private Button continueButton;

    /**
     * Number of day boxes currently checked, kept by +1 and -1 in the day listeners. Because
     * setChecked only fires a listener on a real change, repeated setChecked(false) calls from the
     * always-open listener do not make it drift.
     */
    private int openDayCount = 0;

    /**
     * Language code read from app preferences in onCreateView. "fr" switches every picker to
     * 24-hour view and "en" to 12-hour view; any other value leaves the picker's own default.
     */
    private String locale = "";

    /**
     * Runs after onCreateView has bound the view fields, which every listener below dereferences.
     * Attaching these listeners before the fields are assigned would fail on the first call.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets the host activity's title for this step through a static method, so it needs no
        // reference to the activity instance.
        AddLocationActivity.setTitleText(getString(R.string.business_days_and_hours));

        // When always-open is checked, each day that was checked fires its own listener through
        // setChecked(false). That listener decrements openDayCount, removes its rows and hides its
        // plus button, so this listener never touches the count directly.
        alwaysOpenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    // Set before the days are cleared. Each day listener that fires afterwards
                    // recomputes the label, but always-open is already checked by then, so the
                    // label stays continu.
                    continueButton.setText(getString(R.string.continu));
                    mondayCheck.setChecked(false);
                    tuesdayCheck.setChecked(false);
                    wednesdayCheck.setChecked(false);
                    thursdayCheck.setChecked(false);
                    fridayCheck.setChecked(false);
                    saturdayCheck.setChecked(false);
                    sundayCheck.setChecked(false);
                }else{
                    // A hand uncheck of always-open leaves no day checked, since any checked day
                    // would already have cleared it, so ignore is correct. When a day listener
                    // clears always-open, that day listener overwrites this label at its end.
                    continueButton.setText(getString(R.string.ignore));
                }
            }
        });

        // Monday has no earlier day to copy from, so checking it always opens the picker for a
        // first slot.
        mondayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    // Clearing always-open fires its listener, which sets the label to ignore. The
                    // label check at the end of this method runs after openDayCount has been
                    // raised, so the final label is continu.
                    alwaysOpenCheck.setChecked(false);
                    openDayCount = openDayCount + 1;
                    mondayTimers.setEnabled(true);
                    addMondayButton.setVisibility(View.VISIBLE);
                    // The picker dialog cannot be dismissed except through OK or Cancel. If the
                    // user cancels while Monday has no rows, the dialog unchecks this box, which
                    // re-enters this listener on the else branch and undoes the increment.
                    addTimeSlot(mondayTimers, mondayCheck);
                } else {
                    // Reached on a hand uncheck, from the always-open listener, or after a delete
                    // or cancel has left only child 0.
                    openDayCount = openDayCount - 1;
                    // Removes every row from index 1 onward and keeps child 0. When only child 0
                    // is left the count is 0, so nothing is removed and no exception is thrown.
                    mondayTimers.removeViews(1, mondayTimers.getChildCount() - 1);
                    addMondayButton.setVisibility(View.GONE);
                }

                // The label rule shared by all day listeners: ignore only when no day is checked
                // and always-open is off. Example: Monday and Friday are checked and Monday is
                // unchecked, so the count drops from 2 to 1 and the label stays continu.
                if(openDayCount == 0 && !alwaysOpenCheck.isChecked()){
                    continueButton.setText(getString(R.string.ignore));
                } else {
                    continueButton.setText(getString(R.string.continu));
                }
            }
        });

        // Tuesday copies Monday's rows when Monday is checked, and otherwise asks for a first slot
        // with the picker.
        tuesdayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    alwaysOpenCheck.setChecked(false);
                    openDayCount = openDayCount + 1;
                    tuesdayTimers.setEnabled(true);
                    addTuesdayButton.setVisibility(View.VISIBLE);

                    if(mondayCheck.isChecked()){
                        // Joins the source day's range texts, each followed by a comma, for
                        // example "09:00 - 12:00,14:00 - 18:00,". restoreTimeSlots splits this on
                        // ',' and the trailing empty piece is dropped by split, giving two rows.
                        String times = "";
                        for (int i = 1; i < mondayTimers.getChildCount(); i++) {
                            // Depends on each row keeping its time TextView as child 0. The casts
                            // fail if business_hours_item changes its structure.
                            TextView timeText = ((TextView) ((LinearLayout) mondayTimers.getChildAt(i)).getChildAt(0));
                            times = times + timeText.getText().toString() + ",";
                        }
                        // Builds new row views with their own listeners. Later edits to Monday's
                        // rows therefore do not change Tuesday's copies.
                        restoreTimeSlots(tuesdayTimers, times, tuesdayCheck);
                    } else {
                        addTimeSlot(tuesdayTimers, tuesdayCheck);
                    }
                } else {
                    openDayCount = openDayCount - 1;
                    tuesdayTimers.removeViews(1, tuesdayTimers.getChildCount() - 1);
                    addTuesdayButton.setVisibility(View.GONE);
                }

                if(openDayCount == 0 && !alwaysOpenCheck.isChecked()){
                    continueButton.setText(getString(R.string.ignore));
                } else {
                    continueButton.setText(getString(R.string.continu));
                }
            }
        });

        // Searches backward from the nearest earlier day: Tuesday first, then Monday. The picker
        // opens only if neither is checked. Example: with Monday and Tuesday both checked,
        // Wednesday copies Tuesday's rows.
        wednesdayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    alwaysOpenCheck.setChecked(false);
                    openDayCount = openDayCount + 1;
                    wednesdayTimers.setEnabled(true);
                    addWednesdayButton.setVisibility(View.VISIBLE);

                    if(tuesdayCheck.isChecked()){
                        String times = "";
                        for (int i = 1; i < tuesdayTimers.getChildCount(); i++) {
                            TextView timeText = ((TextView) ((LinearLayout) tuesdayTimers.getChildAt(i)).getChildAt(0));
                            times = times + timeText.getText().toString() + ",";
                        }
                        restoreTimeSlots(wednesdayTimers, times, wednesdayCheck);
                    } else if(!mondayCheck.isChecked()){
                        addTimeSlot(wednesdayTimers, wednesdayCheck);
                    } else {
                        String times = "";
                        for (int i = 1; i < mondayTimers.getChildCount(); i++) {
                            TextView timeText = ((TextView) ((LinearLayout) mondayTimers.getChildAt(i)).getChildAt(0));
                            times = times + timeText.getText().toString() + ",";
                        }
                        restoreTimeSlots(wednesdayTimers, times, wednesdayCheck);
                    }
                } else {
                    openDayCount = openDayCount - 1;
                    wednesdayTimers.removeViews(1, wednesdayTimers.getChildCount() - 1);
                    addWednesdayButton.setVisibility(View.GONE);
                }

                if(openDayCount == 0 && !alwaysOpenCheck.isChecked()){
                    continueButton.setText(getString(R.string.ignore));
                } else {
                    continueButton.setText(getString(R.string.continu));
                }
            }
        });

        // Uses the same backward search over Wednesday, Tuesday and Monday, written as nested else
        // blocks. Example: with only Monday checked, the Wednesday and Tuesday tests fail and
        // Monday's rows are copied.
        thursdayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    alwaysOpenCheck.setChecked(false);
                    openDayCount = openDayCount + 1;
                    thursdayTimers.setEnabled(true);
                    addThursdayButton.setVisibility(View.VISIBLE);

                    if(wednesdayCheck.isChecked()){
                        String times = "";
                        for (int i = 1; i < wednesdayTimers.getChildCount(); i++) {
                            TextView timeText = ((TextView) ((LinearLayout) wednesdayTimers.getChildAt(i)).getChildAt(0));
                            times = times + timeText.getText().toString() + ",";
                        }
                        restoreTimeSlots(thursdayTimers, times, thursdayCheck);
                    } else {
                        if(tuesdayCheck.isChecked()){
                            String times = "";
                            for (int i = 1; i < tuesdayTimers.getChildCount(); i++) {
                                TextView timeText = ((TextView) ((LinearLayout) tuesdayTimers.getChildAt(i)).getChildAt(0));
                                times = times + timeText.getText().toString() + ",";
                            }
                            restoreTimeSlots(thursdayTimers, times, thursdayCheck);
                        } else {
                            if(!mondayCheck.isChecked()){
                                addTimeSlot(thursdayTimers, thursdayCheck);
                            } else {
                                String times = "";
                                for (int i = 1; i < mondayTimers.getChildCount(); i++) {
                                    TextView timeText = ((TextView) ((LinearLayout) mondayTimers.getChildAt(i)).getChildAt(0));
                                    times = times + timeText.getText().toString() + ",";
                                }
                                restoreTimeSlots(thursdayTimers, times, thursdayCheck);
                            }
                        }
                    }
                } else {
                    // Clears this day's rows and hides its plus button, whichever path unchecked
                    // the box.
                    openDayCount = openDayCount - 1;
                    thursdayTimers.removeViews(1, thursdayTimers.getChildCount() - 1);
                    addThursdayButton.setVisibility(View.GONE);
                }

                if(openDayCount == 0 && !alwaysOpenCheck.isChecked()){
                    continueButton.setText(getString(R.string.ignore));
                } else {
                    continueButton.setText(getString(R.string.continu));
                }
            }
        });

        // Tests Thursday, Wednesday, Tuesday and Monday in that order and copies the first checked
        // day's rows. Only when none of them is checked does addTimeSlot run.
        fridayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    alwaysOpenCheck.setChecked(false);
                    openDayCount = openDayCount + 1;
                    fridayTimers.setEnabled(true);
                    addFridayButton.setVisibility(View.VISIBLE);

                    if(thursdayCheck.isChecked()){
                        String times = "";
                        for (int i = 1; i < thursdayTimers.getChildCount(); i++) {
                            TextView timeText = ((TextView) ((LinearLayout) thursdayTimers.getChildAt(i)).getChildAt(0));
                            times = times + timeText.getText().toString() + ",";
                        }
                        restoreTimeSlots(fridayTimers, times, fridayCheck);
                    } else {
                        if(wednesdayCheck.isChecked()){
                            String times = "";
                            for (int i = 1; i < wednesdayTimers.getChildCount(); i++) {
                                TextView timeText = ((TextView) ((LinearLayout) wednesdayTimers.getChildAt(i)).getChildAt(0));
                                times = times + timeText.getText().toString() + ",";
                            }
                            restoreTimeSlots(fridayTimers, times, fridayCheck);
                        } else {
                            if(tuesdayCheck.isChecked()){
                                String times = "";
                                for (int i = 1; i < tuesdayTimers.getChildCount(); i++) {
                                    TextView timeText = ((TextView) ((LinearLayout) tuesdayTimers.getChildAt(i)).getChildAt(0));
                                    times = times + timeText.getText().toString() + ",";
                                }
                                restoreTimeSlots(fridayTimers, times, fridayCheck);
                            } else {
                                if(!mondayCheck.isChecked()){
                                    addTimeSlot(fridayTimers, fridayCheck);
                                } else {
                                    String times = "";
                                    for (int i = 1; i < mondayTimers.getChildCount(); i++) {
                                        TextView timeText = ((TextView) ((LinearLayout) mondayTimers.getChildAt(i)).getChildAt(0));
                                        times = times + timeText.getText().toString() + ",";
                                    }
                                    restoreTimeSlots(fridayTimers, times, fridayCheck);
                                }
                            }
                        }
                    }
                } else {
                    openDayCount = openDayCount - 1;
                    fridayTimers.removeViews(1, fridayTimers.getChildCount() - 1);
                    addFridayButton.setVisibility(View.GONE);
                }

                if(openDayCount == 0 && !alwaysOpenCheck.isChecked()){
                    continueButton.setText(getString(R.string.ignore));
                } else {
                    continueButton.setText(getString(R.string.continu));
                }
            }
        });

        // Searches from Friday down to Monday. Example: with Tuesday and Thursday checked,
        // Thursday's rows are copied and Tuesday is never read.
        saturdayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    alwaysOpenCheck.setChecked(false);
                    openDayCount = openDayCount + 1;
                    saturdayTimers.setEnabled(true);
                    addSaturdayButton.setVisibility(View.VISIBLE);

                    if(fridayCheck.isChecked()){
                        String times = "";
                        for (int i = 1; i < fridayTimers.getChildCount(); i++) {
                            TextView timeText = ((TextView) ((LinearLayout) fridayTimers.getChildAt(i)).getChildAt(0));
                            times = times + timeText.getText().toString() + ",";
                        }
                        restoreTimeSlots(saturdayTimers, times, saturdayCheck);
                    } else {
                        if(thursdayCheck.isChecked()){
                            String times = "";
                            for (int i = 1; i < thursdayTimers.getChildCount(); i++) {
                                TextView timeText = ((TextView) ((LinearLayout) thursdayTimers.getChildAt(i)).getChildAt(0));
                                times = times + timeText.getText().toString() + ",";
                            }
                            restoreTimeSlots(saturdayTimers, times, saturdayCheck);
                        } else {
                            if(wednesdayCheck.isChecked()){
                                String times = "";
                                for (int i = 1; i < wednesdayTimers.getChildCount(); i++) {
                                    TextView timeText = ((TextView) ((LinearLayout) wednesdayTimers.getChildAt(i)).getChildAt(0));
                                    times = times + timeText.getText().toString() + ",";
                                }
                                restoreTimeSlots(saturdayTimers, times, saturdayCheck);
                            } else {
                                if(tuesdayCheck.isChecked()){
                                    String times = "";
                                    for (int i = 1; i < tuesdayTimers.getChildCount(); i++) {
                                        TextView timeText = ((TextView) ((LinearLayout) tuesdayTimers.getChildAt(i)).getChildAt(0));
                                        times = times + timeText.getText().toString() + ",";
                                    }
                                    restoreTimeSlots(saturdayTimers, times, saturdayCheck);
                                } else {
                                    if(!mondayCheck.isChecked()){
                                        addTimeSlot(saturdayTimers, saturdayCheck);
                                    } else {
                                        String times = "";
                                        for (int i = 1; i < mondayTimers.getChildCount(); i++) {
                                            TextView timeText = ((TextView) ((LinearLayout) mondayTimers.getChildAt(i)).getChildAt(0));
                                            times = times + timeText.getText().toString() + ",";
                                        }
                                        restoreTimeSlots(saturdayTimers, times, saturdayCheck);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    openDayCount = openDayCount - 1;
                    saturdayTimers.removeViews(1, saturdayTimers.getChildCount() - 1);
                    addSaturdayButton.setVisibility(View.GONE);
                }

                if(openDayCount == 0 && !alwaysOpenCheck.isChecked()){
                    continueButton.setText(getString(R.string.ignore));
                } else {
                    continueButton.setText(getString(R.string.continu));
                }
            }
        });

        // Searches Saturday down to Monday. No day ever copies from a later day, so Sunday's rows
        // are never copied back to Monday.
        sundayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    alwaysOpenCheck.setChecked(false);
                    openDayCount = openDayCount + 1;
                    sundayTimers.setEnabled(true);
                    addSundayButton.setVisibility(View.VISIBLE);

                    if(saturdayCheck.isChecked()){
                        String times = "";
                        for (int i = 1; i < saturdayTimers.getChildCount(); i++) {
                            TextView timeText = ((TextView) ((LinearLayout) saturdayTimers.getChildAt(i)).getChildAt(0));
                            times = times + timeText.getText().toString() + ",";
                        }
                        restoreTimeSlots(sundayTimers, times, sundayCheck);
                    } else {
                        if(fridayCheck.isChecked()){
                            String times = "";
                            for (int i = 1; i < fridayTimers.getChildCount(); i++) {
                                TextView timeText = ((TextView) ((LinearLayout) fridayTimers.getChildAt(i)).getChildAt(0));
                                times = times + timeText.getText().toString() + ",";
                            }
                            restoreTimeSlots(sundayTimers, times, sundayCheck);
                        } else {
                            if(thursdayCheck.isChecked()){
                                String times = "";
                                for (int i = 1; i < thursdayTimers.getChildCount(); i++) {
                                    TextView timeText = ((TextView) ((LinearLayout) thursdayTimers.getChildAt(i)).getChildAt(0));
                                    times = times + timeText.getText().toString() + ",";
                                }
                                restoreTimeSlots(sundayTimers, times, sundayCheck);
                            } else {
                                if(wednesdayCheck.isChecked()){
                                    String times = "";
                                    for (int i = 1; i < wednesdayTimers.getChildCount(); i++) {
                                        TextView timeText = ((TextView) ((LinearLayout) wednesdayTimers.getChildAt(i)).getChildAt(0));
                                        times = times + timeText.getText().toString() + ",";
                                    }
                                    restoreTimeSlots(sundayTimers, times, sundayCheck);
                                } else {
                                    if(tuesdayCheck.isChecked()){
                                        String times = "";
                                        for (int i = 1; i < tuesdayTimers.getChildCount(); i++) {
                                            TextView timeText = ((TextView) ((LinearLayout) tuesdayTimers.getChildAt(i)).getChildAt(0));
                                            times = times + timeText.getText().toString() + ",";
                                        }
                                        restoreTimeSlots(sundayTimers, times, sundayCheck);
                                    } else {
                                        if(!mondayCheck.isChecked()){
                                            addTimeSlot(sundayTimers, sundayCheck);
                                        } else {
                                            String times = "";
                                            for (int i = 1; i < mondayTimers.getChildCount(); i++) {
                                                TextView timeText = ((TextView) ((LinearLayout) mondayTimers.getChildAt(i)).getChildAt(0));
                                                times = times + timeText.getText().toString() + ",";
                                            }
                                            restoreTimeSlots(sundayTimers, times, sundayCheck);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    openDayCount = openDayCount - 1;
                    sundayTimers.removeViews(1, sundayTimers.getChildCount() - 1);
                    addSundayButton.setVisibility(View.GONE);
                }

                if(openDayCount == 0 && !alwaysOpenCheck.isChecked()){
                    continueButton.setText(getString(R.string.ignore));
                } else {
                    continueButton.setText(getString(R.string.continu));
                }
            }
        });

        // Each plus button always opens the picker for one more slot, even when the existing rows
        // were copied. Cancelling there leaves the day checked, because its rows already exist.
        addMondayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTimeSlot(mondayTimers, mondayCheck);
            }
        });

        addTuesdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTimeSlot(tuesdayTimers, tuesdayCheck);
            }
        });

        addWednesdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTimeSlot(wednesdayTimers, wednesdayCheck);
            }
        });

        addThursdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTimeSlot(thursdayTimers, thursdayCheck);
            }
        });

        addFridayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTimeSlot(fridayTimers, fridayCheck);
            }
        });

        addSaturdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTimeSlot(saturdayTimers, saturdayCheck);
            }
        });

        addSundayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTimeSlot(sundayTimers, sundayCheck);
            }
        });

        // Hands the result to the host through the static locationBusinessHours field, then moves
        // on to the naming step.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds "day/slot,slot,#day/slot,..." for each checked day, without the last '#'
                String days = "";
                // "always_open" is stored alone. The day boxes are all unchecked in this state,
                // because the always-open listener cleared them.
                if(alwaysOpenCheck.isChecked()){
                    days = "always_open";
                } else {
                    // When the label reads ignore, days stays empty and the empty string is what
                    // gets stored for this step.
                    if(continueButton.getText().equals(getString(R.string.continu))) {
                        if(mondayCheck.isChecked()){
                            // Days are coded 1 for Monday through 7 for Sunday and always appear
                            // in that order, whatever order they were checked in. Example: Monday
                            // with 09:00 - 12:00 and 14:00 - 18:00, plus Wednesday with 10:00 -
                            // 16:00, gives "1/09:00 - 12:00,14:00 - 18:00,#3/10:00 - 16:00,".
                            days = days + "1/";
                            for (int i = 1; i < mondayTimers.getChildCount(); i++) {
                                TextView timeText = ((TextView) ((LinearLayout) mondayTimers.getChildAt(i)).getChildAt(0));
                                days = days + timeText.getText().toString() + ",";
                            }
                            days = days + "#";
                        }
                        if(tuesdayCheck.isChecked()){
                            days = days + "2/";
                            for (int i = 1; i < tuesdayTimers.getChildCount(); i++) {
                                TextView timeText = ((TextView) ((LinearLayout) tuesdayTimers.getChildAt(i)).getChildAt(0));
                                days = days + timeText.getText().toString() + ",";
                            }
                            days = days + "#";
                        }
                        if(wednesdayCheck.isChecked()){
                            days = days + "3/";
                            for (int i = 1; i < wednesdayTimers.getChildCount(); i++) {
                                TextView timeText = ((TextView) ((LinearLayout) wednesdayTimers.getChildAt(i)).getChildAt(0));
                                days = days + timeText.getText().toString() + ",";
                            }
                            days = days + "#";
                        }
                        if(thursdayCheck.isChecked()){
                            days = days + "4/";
                            for (int i = 1; i < thursdayTimers.getChildCount(); i++) {
                                TextView timeText = ((TextView) ((LinearLayout) thursdayTimers.getChildAt(i)).getChildAt(0));
                                days = days + timeText.getText().toString() + ",";
                            }
                            days = days + "#";
                        }
                        if(fridayCheck.isChecked()){
                            days = days + "5/";
                            for (int i = 1; i < fridayTimers.getChildCount(); i++) {
                                TextView timeText = ((TextView) ((LinearLayout) fridayTimers.getChildAt(i)).getChildAt(0));
                                days = days + timeText.getText().toString() + ",";
                            }
                            days = days + "#";
                        }
                        if(saturdayCheck.isChecked()){
                            days = days + "6/";
                            for (int i = 1; i < saturdayTimers.getChildCount(); i++) {
                                TextView timeText = ((TextView) ((LinearLayout) saturdayTimers.getChildAt(i)).getChildAt(0));
                                days = days + timeText.getText().toString() + ",";
                            }
                            days = days + "#";
                        }
                        if(sundayCheck.isChecked()){
                            days = days + "7/";
                            for (int i = 1; i < sundayTimers.getChildCount(); i++) {
                                TextView timeText = ((TextView) ((LinearLayout) sundayTimers.getChildAt(i)).getChildAt(0));
                                days = days + timeText.getText().toString() + ",";
                            }
                            days = days + "#";
                        }
                        // Only the final '#' is cut, so the last day keeps its trailing comma, as
                        // in the example above. substring needs a non-empty string here, so this
                        // path relies on at least one day being checked whenever the label reads
                        // continu.
                        days = days.substring(0, days.length() - 1);
                    }
                }
                // Stored on a static field of AddLocationActivity. An empty string here means the
                // step was passed with ignore.
                AddLocationActivity.locationBusinessHours = days;
                NameLocationFragment nameLocationFragment = new NameLocationFragment();
                // Passing "name" makes replaceFragment set AddLocationActivity.currentStep to that
                // value.
                replaceFragment(nameLocationFragment, "name");
            }
        });
    }

    /**
     * Swaps the content of the host's R.id.container for the given fragment, with slide
     * animations. The transaction is committed without addToBackStack. getActivity() must be
     * attached when this is called, or the chained call fails.
     */
    public void replaceFragment(Fragment fragment, String toStep){
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.container, fragment);
        // commit only schedules the transaction, so currentStep below is updated before the new
        // fragment is actually shown.
        fragmentTransaction.commit();
        // A null toStep leaves currentStep as it was.
        if(toStep != null){
            AddLocationActivity.currentStep = toStep;
        }
    }

    /**
     * Rebuilds slot rows from a comma-joined list of "HH:MM - HH:MM" ranges and appends one
     * business_hours_item row per entry to layout. Each row gets the same delete and tap-to-edit
     * behaviour as rows made by addTimeSlot. Every entry must contain a '-' and numeric
     * hour:minute parts, or the splits and parseInt calls throw.
     */
    public void restoreTimeSlots(final LinearLayout layout, String times, final CheckBox checkBox){
        // split drops trailing empty strings, so the trailing comma the day listeners append does
        // not produce an extra row.
        String[] timesTable = times.split(",");

        for(int i=0; i<timesTable.length; i++){

            // Inflated with a null parent. The row is attached only by the addView call at the end
            // of each iteration.
            final View slotView = getActivity().getLayoutInflater().inflate(R.layout.business_hours_item, null);

            TextView timeText = (TextView) slotView.findViewById(R.id.time);
            ImageButton deleteButton = (ImageButton) slotView.findViewById(R.id.delete);

            timeText.setText(timesTable[i]);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes only this row. If only child 0 remains, the day box is unchecked,
                    // and that listener lowers openDayCount and hides the plus button.
                    layout.removeView(slotView);
                    if(layout.getChildCount() == 1){
                        checkBox.setChecked(false);
                    }
                }
            });

            // Each entry is split on '-' and both halves are trimmed, so "09:00 - 12:00" gives
            // "09:00" and "12:00".
            final String startTime = timesTable[i].split("-")[0].trim();
            final String endTime = timesTable[i].split("-")[1].trim();

            // Tapping a row reopens the pickers seeded from the row's current text.
            slotView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View view1 = getActivity().getLayoutInflater().inflate(R.layout.edit_time_with_picker_dialog, null);
                    final TimePicker start = (TimePicker) view1.findViewById(R.id.start_time);
                    final TimePicker end = (TimePicker) view1.findViewById(R.id.end_time);
                    TextView ok = (TextView) view1.findViewById(R.id.ok);
                    TextView cancel = (TextView) view1.findViewById(R.id.cancel);

                    // Uses the same locale rule as addTimeSlot, so edit pickers match the first
                    // picker's display mode.
                    if(locale.equals("fr")){
                        start.setIs24HourView(true);
                        end.setIs24HourView(true);
                    } else if(locale.equals("en")){
                        start.setIs24HourView(false);
                        end.setIs24HourView(false);
                    }

                    // Re-read from the row's text at click time, so a second edit starts from the
                    // last saved range rather than from the copied entry.
                    String startTime = timeText.getText().toString().split("-")[0].trim();
                    String endTime = timeText.getText().toString().split("-")[1].trim();

                    // parseInt accepts the zero-padded parts, for example "09" becomes 9. The text
                    // is always in 24-hour form, so the values map directly onto setCurrentHour's
                    // 0-23 range.
                    start.setCurrentHour(Integer.parseInt(startTime.split(":")[0]));
                    start.setCurrentMinute(Integer.parseInt(startTime.split(":")[1]));

                    end.setCurrentHour(Integer.parseInt(endTime.split(":")[0]));
                    end.setCurrentMinute(Integer.parseInt(endTime.split(":")[1]));

                    // This edit dialog is cancelable because dismissing it changes nothing. Only
                    // OK rewrites the row's text.
                    final Dialog alertDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                    alertDialog.setContentView(view1);
                    alertDialog.setCancelable(true);
                    // Sizes the window to full width and content height after the content view has
                    // been set.
                    alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    alertDialog.show();

                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String startText = "";
                            String endText = "";

                            // Zero-pads the hour and the minute separately across four cases.
                            // getCurrentHour returns 0-23 even in 12-hour view, so the stored text
                            // is always 24-hour. Example: 9 h 5 min gives "09:05", 14 h 30 min
                            // gives "14:30", and 7 h 45 min gives "07:45".
                            if(start.getCurrentHour() >= 10 && start.getCurrentMinute() >= 10){
                                startText = start.getCurrentHour() + ":" + start.getCurrentMinute();
                            } else if(start.getCurrentHour() >= 10 && start.getCurrentMinute() < 10){
                                startText = start.getCurrentHour() + ":0" + start.getCurrentMinute();
                            } else if(start.getCurrentHour() < 10 && start.getCurrentMinute() >= 10){
                                startText = "0" + start.getCurrentHour() + ":" + start.getCurrentMinute();
                            } else if(start.getCurrentHour() < 10 && start.getCurrentMinute() < 10){
                                startText = "0" + start.getCurrentHour() + ":0" + start.getCurrentMinute();
                            }

                            // Applies the same padding to the end time. No check compares the end
                            // with the start, so a range such as "18:00 - 09:00" is kept exactly
                            // as entered.
                            if(end.getCurrentHour() >= 10 && end.getCurrentMinute() >= 10){
                                endText = end.getCurrentHour() + ":" + end.getCurrentMinute();
                            } else if(end.getCurrentHour() >= 10 && end.getCurrentMinute() < 10){
                                endText = end.getCurrentHour() + ":0" + end.getCurrentMinute();
                            } else if(end.getCurrentHour() < 10 && end.getCurrentMinute() >= 10){
                                endText = "0" + end.getCurrentHour() + ":" + end.getCurrentMinute();
                            } else if(end.getCurrentHour() < 10 && end.getCurrentMinute() < 10){
                                endText = "0" + end.getCurrentHour() + ":0" + end.getCurrentMinute();
                            }

                            // The " - " separator keeps the format that the split("-") parsing in
                            // this class and the comma joining in the day listeners expect.
                            timeText.setText(startText + " - " + endText);
                            alertDialog.dismiss();
                        }
                    });

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                }
            });

            // Rows are appended after any rows the layout already holds, so copied slots follow
            // the target day's existing rows.
            layout.addView(slotView);
        }
    }

    /**
     * Opens the picker dialog and creates a row only when OK is pressed. The new row is appended
     * to the end of layout. The day listeners call this for a first slot, and the plus buttons
     * call it for each extra slot.
     */
    public void addTimeSlot(final LinearLayout layout, final CheckBox checkBox){
        View view = getActivity().getLayoutInflater().inflate(R.layout.edit_time_with_picker_dialog, null);
        final TimePicker start = (TimePicker) view.findViewById(R.id.start_time);
        final TimePicker end = (TimePicker) view.findViewById(R.id.end_time);
        TextView ok = (TextView) view.findViewById(R.id.ok);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);

        // "fr" gives 24-hour pickers and "en" gives 12-hour pickers. Any other locale leaves the
        // picker's default.
        if(locale.equals("fr")){
            start.setIs24HourView(true);
            end.setIs24HourView(true);
        } else if(locale.equals("en")){
            start.setIs24HourView(false);
            end.setIs24HourView(false);
        }

        final Dialog alertDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        alertDialog.setContentView(view);
        // Not dismissible by the back key or an outside touch, so every dismissal goes through OK
        // or Cancel below. That way the day box's state is always settled by one of those two
        // handlers.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        alertDialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String startText = "";
                String endText = "";

                // Uses the same four-case zero padding as the edit dialogs, so 8:00 becomes
                // "08:00" and 12:07 becomes "12:07".
                if(start.getCurrentHour() >= 10 && start.getCurrentMinute() >= 10){
                    startText = start.getCurrentHour() + ":" + start.getCurrentMinute();
                } else if(start.getCurrentHour() >= 10 && start.getCurrentMinute() < 10){
                    startText = start.getCurrentHour() + ":0" + start.getCurrentMinute();
                } else if(start.getCurrentHour() < 10 && start.getCurrentMinute() >= 10){
                    startText = "0" + start.getCurrentHour() + ":" + start.getCurrentMinute();
                } else if(start.getCurrentHour() < 10 && start.getCurrentMinute() < 10){
                    startText = "0" + start.getCurrentHour() + ":0" + start.getCurrentMinute();
                }

                if(end.getCurrentHour() >= 10 && end.getCurrentMinute() >= 10){
                    endText = end.getCurrentHour() + ":" + end.getCurrentMinute();
                } else if(end.getCurrentHour() >= 10 && end.getCurrentMinute() < 10){
                    endText = end.getCurrentHour() + ":0" + end.getCurrentMinute();
                } else if(end.getCurrentHour() < 10 && end.getCurrentMinute() >= 10){
                    endText = "0" + end.getCurrentHour() + ":" + end.getCurrentMinute();
                } else if(end.getCurrentHour() < 10 && end.getCurrentMinute() < 10){
                    endText = "0" + end.getCurrentHour() + ":0" + end.getCurrentMinute();
                }

                // These hold the times first chosen for the row; the edit pickers below start
                // from the row's current text.
                final String startTime = startText;
                final String endTime = endText;

                // Inflated with a null parent and attached by addView only after its listeners are
                // set.
                final View view1 = getActivity().getLayoutInflater().inflate(R.layout.business_hours_item, null);
                final TextView timeText = (TextView) view1.findViewById(R.id.time);
                ImageButton deleteButton = (ImageButton) view1.findViewById(R.id.delete);

                timeText.setText(startText + " - " + endText);

                // Works like the delete handler in restoreTimeSlots: when only child 0 remains,
                // the day box is unchecked.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        layout.removeView(view1);
                        if(layout.getChildCount() == 1){
                            checkBox.setChecked(false);
                        }
                    }
                });

                // Tapping the row opens an edit dialog with freshly inflated pickers. The local
                // start, end and ok names shadow the outer ones, so editing never touches the
                // first dialog's pickers.
                view1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        View view2 = getActivity().getLayoutInflater().inflate(R.layout.edit_time_with_picker_dialog, null);
                        final TimePicker start = (TimePicker) view2.findViewById(R.id.start_time);
                        final TimePicker end = (TimePicker) view2.findViewById(R.id.end_time);
                        TextView ok = (TextView) view2.findViewById(R.id.ok);
                        TextView cancel = (TextView) view2.findViewById(R.id.cancel);

                        if(locale.equals("fr")){
                            start.setIs24HourView(true);
                            end.setIs24HourView(true);
                        } else if(locale.equals("en")){
                            start.setIs24HourView(false);
                            end.setIs24HourView(false);
                        }

                        // Parsed from the row's current text, so repeated edits build on each
                        // other.
                        String startTime = timeText.getText().toString().split("-")[0].trim();
                        String endTime = timeText.getText().toString().split("-")[1].trim();

                        start.setCurrentHour(Integer.parseInt(startTime.split(":")[0]));
                        start.setCurrentMinute(Integer.parseInt(startTime.split(":")[1]));

                        end.setCurrentHour(Integer.parseInt(endTime.split(":")[0]));
                        end.setCurrentMinute(Integer.parseInt(endTime.split(":")[1]));

                        // Cancelable for the same reason as the edit dialog in restoreTimeSlots:
                        // only OK changes the row.
                        final Dialog alertDialog2 = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                        alertDialog2.setContentView(view2);
                        alertDialog2.setCancelable(true);
                        alertDialog2.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        alertDialog2.show();

                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String startText = "";
                                String endText = "";

                                if(start.getCurrentHour() >= 10 && start.getCurrentMinute() >= 10){
                                    startText = start.getCurrentHour() + ":" + start.getCurrentMinute();
                                } else if(start.getCurrentHour() >= 10 && start.getCurrentMinute() < 10){
                                    startText = start.getCurrentHour() + ":0" + start.getCurrentMinute();
                                } else if(start.getCurrentHour() < 10 && start.getCurrentMinute() >= 10){
                                    startText = "0" + start.getCurrentHour() + ":" + start.getCurrentMinute();
                                } else if(start.getCurrentHour() < 10 && start.getCurrentMinute() < 10){
                                    startText = "0" + start.getCurrentHour() + ":0" + start.getCurrentMinute();
                                }

                                if(end.getCurrentHour() >= 10 && end.getCurrentMinute() >= 10){
                                    endText = end.getCurrentHour() + ":" + end.getCurrentMinute();
                                } else if(end.getCurrentHour() >= 10 && end.getCurrentMinute() < 10){
                                    endText = end.getCurrentHour() + ":0" + end.getCurrentMinute();
                                } else if(end.getCurrentHour() < 10 && end.getCurrentMinute() >= 10){
                                    endText = "0" + end.getCurrentHour() + ":" + end.getCurrentMinute();
                                } else if(end.getCurrentHour() < 10 && end.getCurrentMinute() < 10){
                                    endText = "0" + end.getCurrentHour() + ":0" + end.getCurrentMinute();
                                }

                                // Overwrites only this row's text. Its position in layout, and so
                                // its place in the continue string, does not change.
                                timeText.setText(startText + " - " + endText);
                                alertDialog2.dismiss();
                            }
                        });

                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog2.dismiss();
                            }
                        });
                    }
                });

                // The row is appended first, and only then is the non-cancelable dialog dismissed.
                layout.addView(view1);
                alertDialog.dismiss();
            }
        });

        // When the day has no rows yet (only child 0), Cancel unchecks its box. That listener then
        // decrements openDayCount, clears rows and hides the plus button. When rows already exist,
        // for example when this was opened from a plus button, the day stays checked.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(layout.getChildCount() == 1){
                    checkBox.setChecked(false);
                }
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Runs before onActivityCreated. Its order matters: the locale is applied before the layout is
     * inflated, and every field the listeners use is bound before the method returns.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        // When no locale is saved, the default matches neither case in the switch, and the
        // resources keep their current configuration.
        locale = appPrefs.getString("locale", "");

        // Only the locale is set on a fresh Configuration. It is applied before inflation so that
        // the layout and later getString calls resolve in the saved language.
        Configuration configuration = new Configuration();
        switch (locale){
            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;

            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        // Inflated against container without attaching; the fragment manager attaches the returned
        // view.
        View view = inflater.inflate(R.layout.fragment_business_hours, container, false);

        // findViewById returns null for an ID missing from this layout. That would leave the field
        // null and make onActivityCreated fail at its first listener call.
        alwaysOpenCheck = (CheckBox) view.findViewById(R.id.always_open);
        mondayCheck = (CheckBox) view.findViewById(R.id.mondays);
        tuesdayCheck = (CheckBox) view.findViewById(R.id.tuesday);
        wednesdayCheck = (CheckBox) view.findViewById(R.id.wednesday);
        thursdayCheck = (CheckBox) view.findViewById(R.id.thusday);
        fridayCheck = (CheckBox) view.findViewById(R.id.friday);
        saturdayCheck = (CheckBox) view.findViewById(R.id.saturday);
        sundayCheck = (CheckBox) view.findViewById(R.id.sunday);

        // Each of these containers must keep a first child that is not a slot row, because every
        // loop and removeViews call starts at index 1.
        mondayTimers = (LinearLayout) view.findViewById(R.id.timers_monday);
        tuesdayTimers = (LinearLayout) view.findViewById(R.id.timers_tuesday);
        wednesdayTimers = (LinearLayout) view.findViewById(R.id.timers_wednesday);
        thursdayTimers = (LinearLayout) view.findViewById(R.id.timers_thusday);
        fridayTimers = (LinearLayout) view.findViewById(R.id.timers_friday);
        saturdayTimers = (LinearLayout) view.findViewById(R.id.timers_saturday);
        sundayTimers = (LinearLayout) view.findViewById(R.id.timers_sunday);

        addMondayButton = (ImageButton) view.findViewById(R.id.add_mondays_time);
        addTuesdayButton = (ImageButton) view.findViewById(R.id.add_tuesday_time);
        addWednesdayButton = (ImageButton) view.findViewById(R.id.add_wednesday_time);
        addThursdayButton = (ImageButton) view.findViewById(R.id.add_thusday_time);
        addFridayButton = (ImageButton) view.findViewById(R.id.add_friday_time);
        addSaturdayButton = (ImageButton) view.findViewById(R.id.add_saturday_time);
        addSundayButton = (ImageButton) view.findViewById(R.id.add_sunday_time);

        // Its initial label comes from the layout, and the listeners only change it once a box is
        // toggled.
        continueButton = (Button) view.findViewById(R.id.continu);

        return view;
    }
}
