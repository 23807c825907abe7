/*
 * Lets a user edit a location's weekly opening hours and send them to a server. onCreate restores
 * the hours passed in the launching intent into seven day checkboxes, each with a container of
 * time-range rows, and then attaches the listeners. Checking a day either copies the rows of the
 * nearest earlier checked day or opens a picker for a first range, unchecking a day clears its
 * rows, and checking "always open" clears every day. Rows are built by addTimeView, addTimeViews
 * and showTimePickerForNewTime, and each holds "HH:MM - HH:MM" text that a tap reopens in an edit
 * dialog. The finish button serializes the checked days, posts them with the location and user
 * ids, and on success returns the string to the caller. Meanwhile a background thread started by
 * startTimeout posts to timeoutHandler if no reply arrives; the shared flags responseReceived,
 * timedOut, timeoutRunning and requestPending coordinate it with the response callbacks.
 */
package belvitra.localizer.fragments.fragments_place.fragments_edit_place;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import belvitra.localizer.R;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every day container keeps a leading child at index 0 that no loop treats as a time row. Rows are
 * appended after it and read from index 1, so a container whose child count is 1 holds no ranges,
 * and the delete and cancel handlers test exactly that count.
 */
public class EditBusinessHoursActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    /**
     * When checked, the hours are serialized as the single value always_open, and its listener
     * clears all seven day boxes.
     */
    private CheckBox alwaysOpenCheckBox;
    /**
     * The seven day boxes map to day numbers 1 (Monday) through 7 (Sunday), both in the parser in
     * onCreate and in the finish serializer. Checking one shows its add button and gives the day
     * at least one row, either copied or picked.
     */
    private CheckBox mondaysCheckBox;
    private CheckBox tuesdayCheckBox;
    private CheckBox wednesdayCheckBox;
    private CheckBox thursdayCheckBox;
    private CheckBox fridayCheckBox;
    private CheckBox saturdayCheckBox;
    private CheckBox sundayCheckBox;
    /**
     * Each container holds one row view per range after its index-0 child. Every row is read back
     * as a LinearLayout whose child 0 is the TextView with the range text.
     */
    private LinearLayout mondayTimers;
    private LinearLayout tuesdayTimers;
    private LinearLayout wednesdayTimers;
    private LinearLayout thursdayTimers;
    private LinearLayout fridayTimers;
    private LinearLayout saturdayTimers;
    private LinearLayout sundayTimers;
    /**
     * An add button is made visible when its day is checked and hidden when the day is unchecked.
     * Each one opens showTimePickerForNewTime for its own container and checkbox.
     */
    private ImageButton addMondayTimeButton;
    private ImageButton addTuesdayTimeButton;
    private ImageButton addWednesdayTimeButton;
    private ImageButton addThursdayTimeButton;
    private ImageButton addFridayTimeButton;
    private ImageButton addSaturdayTimeButton;
    private ImageButton addSundayTimeButton;
    /**
     * Disabled while a request is in flight. Its content description switches between the ignore
     * and finish strings as days are checked or unchecked.
     */
    private Button finishButton;
    private ProgressBar progressBar;
    /**
     * This counts checked day boxes, starting from those restored at load. Together with "always
     * open", it only decides the finish button's content description.
     */
    private int checkedDayCount = 0;
    /**
     * Read from app preferences in onCreate. "fr" selects 24-hour pickers and "en" selects 12-hour
     * ones; any other value leaves each picker's own default mode.
     */
    private String locale = "";
    /**
     * Holds user_id, which is sent with the request. A stored 0 stops the request before anything
     * is sent.
     */
    private SharedPreferences userPreferences;
    /**
     * Holds the chosen locale and the endpoint address, which is looked up under a key taken from
     * a string resource.
     */
    private SharedPreferences appPreferences;
    private NetworkChecker networkChecker;
    public NetworkRequests networkRequests;
    /**
     * Time allowed for a reply before the timeout dialog shows. The timeout thread divides it by
     * 20 to get its number of 20 ms passes.
     */
    private int timeoutMillis = 120000;
    /**
     * Set by timeoutHandler when the wait runs out, after which onSuccess drops a late reply.
     * Cleared each time startTimeout begins a new wait.
     */
    private boolean timedOut = false;
    /**
     * Created on the UI thread without a looper argument, so it binds to that thread's looper.
     * handleMessage therefore runs on the UI thread and may touch views, even though the message
     * is sent from the background timeout thread.
     */
    private Handler timeoutHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Marks the request as given up before the dialog appears, so a reply that arrives
            // afterwards is ignored by onSuccess. Clearing timeoutRunning lets the next finish tap
            // start a new wait.
            timedOut = true;
            timeoutRunning = false;
            showTimeoutDialog();
        }
    };
    /**
     * A Java thread can be started only once, so createTimeoutThread builds a new one for every
     * wait.
     */
    private Thread timeoutThread;
    /**
     * Keeps startTimeout from starting a second wait on top of a running one. It is cleared by the
     * handler, by both response callbacks and by onDestroy.
     */
    private boolean timeoutRunning = false;
    /**
     * Declared volatile because the UI thread writes it while the timeout thread polls it. Once it
     * is true, the remaining loop passes skip sleeping and no timeout message is posted.
     */
    private volatile boolean responseReceived = false;
    /**
     * True from the moment a request is sent until a failure, a timeout or a "failed" reply resets
     * it. onBackPressed checks it.
     */
    private boolean requestPending = false;

    /**
     * Starts a fresh wait only when none is running. The call order matters: a new thread is
     * built, responseReceived is cleared before the thread starts so it cannot see the true left
     * by the previous reply, and then the wait is marked running with timedOut cleared.
     */
    private void startTimeout()
    {
        if(!timeoutRunning)
        {
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();
            timeoutRunning = true;
            timedOut = false;
        }
    }

    /**
     * Appends one row showing the given range to the container and wires up two handlers. The
     * delete button removes the row and unchecks the day once no rows remain, and tapping the row
     * opens an edit dialog prefilled from the row's current text. The time must look like "H:M -
     * H:M"; other text makes the "-" or ":" split fail when the row is tapped.
     */
    public void addTimeView(final LinearLayout layoutContainer, final String time, final CheckBox checkBox)
    {
        // Inflated without a parent, so each call yields an independent row view. addView attaches
        // it to the container at the end of this method.
        final View itemView = getLayoutInflater().inflate(R.layout.business_hours_item, null);
        TextView timeView = itemView.findViewById(R.id.time);
        ImageButton deleteButton = itemView.findViewById(R.id.delete);
        timeView.setText(time);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                layoutContainer.removeView(itemView);
                // A child count of 1 means only the index-0 child is left, so the last range is
                // gone. Unchecking the day then runs its listener, which hides the add button,
                // lowers checkedDayCount and removes no further views.
                if(layoutContainer.getChildCount() == 1)
                    checkBox.setChecked(false);
            }
        });
        final String startTime = time.split("-")[0].trim();
        final String endTime = time.split("-")[1].trim();
        // The row itself is clickable; a tap re-edits the range in place and never adds a new row.
        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                View timePickerDialogView = getLayoutInflater().inflate(R.layout.edit_time_with_picker_dialog, null);
                final TimePicker startTimePicker = timePickerDialogView.findViewById(R.id.start_time);
                final TimePicker endTimePicker = timePickerDialogView.findViewById(R.id.end_time);
                TextView okButton = timePickerDialogView.findViewById(R.id.ok);
                TextView cancelButton = timePickerDialogView.findViewById(R.id.cancel);
                // The range is read from the row's text at tap time rather than captured earlier,
                // so after an edit the dialog reopens with the edited values. Example: "09:05 -
                // 14:30" splits on "-" into "09:05 " and " 14:30", which trim to the two times.
                String startTime = timeView.getText().toString().split("-")[0].trim();
                String endTime = timeView.getText().toString().split("-")[1].trim();
                // Only the display mode depends on the locale. The stored text stays in 24-hour
                // form either way, because the hours are read back on the 0-23 scale.
                if(locale.equals("fr"))
                {
                    startTimePicker.setIs24HourView(true);
                    endTimePicker.setIs24HourView(true);
                }
                else if(locale.equals("en"))
                {
                    startTimePicker.setIs24HourView(false);
                    endTimePicker.setIs24HourView(false);
                }
                // Integer.parseInt accepts the leading zero, so "09" gives 9. TimePicker takes the
                // hour on the 0-23 scale whatever its display mode.
                startTimePicker.setCurrentHour(Integer.parseInt(startTime.split(":")[0]));
                startTimePicker.setCurrentMinute(Integer.parseInt(startTime.split(":")[1]));
                endTimePicker.setCurrentHour(Integer.parseInt(endTime.split(":")[0]));
                endTimePicker.setCurrentMinute(Integer.parseInt(endTime.split(":")[1]));
                // This edit dialog is cancelable, so the back key closes it and leaves the row
                // unchanged, unlike the dialog for a new range.
                final Dialog dialog = new Dialog(EditBusinessHoursActivity.this, R.style.MaterialDialogSheet);
                dialog.setContentView(timePickerDialogView);
                dialog.setCancelable(true);
                // Called after setContentView so the window stretches the sheet to the full screen
                // width while its height follows the content.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                // Attaching the button listeners after show is fine because their clicks can only
                // arrive once this handler has returned to the UI thread.
                dialog.show();
                okButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String startUserdefinedTime = "";
                        String endUserdefinedTime = "";
                        // Pads the hour and the minute to two digits each. getCurrentHour returns
                        // 0-23 even in 12-hour view, so the text is always in 24-hour form.
                        // Example: 9 h 5 min takes the first branch and gives "09:05"; 14 h 30 min
                        // takes the third and gives "14:30".
                        if(startTimePicker.getCurrentHour() < 10 && startTimePicker.getCurrentMinute() < 10)
                            startUserdefinedTime = "0" + startTimePicker.getCurrentHour() + ":0" + startTimePicker.getCurrentMinute();
                        else if(startTimePicker.getCurrentHour() < 10 && startTimePicker.getCurrentMinute() >= 10)
                            startUserdefinedTime = "0" + startTimePicker.getCurrentHour() + ":" + startTimePicker.getCurrentMinute();
                        else if(startTimePicker.getCurrentHour() >= 10 && startTimePicker.getCurrentMinute() >= 10)
                            startUserdefinedTime = startTimePicker.getCurrentHour() + ":" + startTimePicker.getCurrentMinute();
                        else if(startTimePicker.getCurrentHour() >= 10 && startTimePicker.getCurrentMinute() < 10)
                            startUserdefinedTime = startTimePicker.getCurrentHour() + ":0" + startTimePicker.getCurrentMinute();
                        // The end time is padded the same way. Nothing compares it with the start,
                        // so a range such as "18:00 - 09:00" is stored as entered.
                        if(endTimePicker.getCurrentHour() < 10 && endTimePicker.getCurrentMinute() < 10)
                            endUserdefinedTime = "0" + endTimePicker.getCurrentHour() + ":0" + endTimePicker.getCurrentMinute();
                        else if(endTimePicker.getCurrentHour() < 10 && endTimePicker.getCurrentMinute() >= 10)
                            endUserdefinedTime = "0" + endTimePicker.getCurrentHour() + ":" + endTimePicker.getCurrentMinute();
                        else if(endTimePicker.getCurrentHour() >= 10 && endTimePicker.getCurrentMinute() >= 10)
                            endUserdefinedTime = endTimePicker.getCurrentHour() + ":" + endTimePicker.getCurrentMinute();
                        else if(endTimePicker.getCurrentHour() >= 10 && endTimePicker.getCurrentMinute() < 10)
                            endUserdefinedTime = endTimePicker.getCurrentHour() + ":0" + endTimePicker.getCurrentMinute();
                        // Writes the same " - " separator that the parsers split on, so the row
                        // can be reopened and serialized unchanged.
                        timeView.setText(startUserdefinedTime + " - " + endUserdefinedTime);
                        dialog.dismiss();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
            }
        });
        layoutContainer.addView(itemView);
    }

    /**
     * Builds one row per comma-separated range in timers, with the same delete and edit behaviour
     * as addTimeView; the day listeners pass another day's joined rows here to copy them.
     * String.split drops trailing empty strings, so the trailing comma left by the joining loops
     * adds no empty row: "09:00 - 12:00,14:00 - 18:00," yields exactly two rows.
     */
    public void addTimeViews(final LinearLayout layoutContainer, String timers, final CheckBox checkBox)
    {
        String[] timersList = timers.split(",");
        for(int c = 0; c < timersList.length; c++)
        {
            // A new view is inflated on each pass, so copied rows are independent of the source
            // day's rows, and editing one day later leaves the other unchanged.
            final View itemView = getLayoutInflater().inflate(R.layout.business_hours_item, null);
            TextView timeView = itemView.findViewById(R.id.time);
            ImageButton deleteButton = itemView.findViewById(R.id.delete);
            timeView.setText(timersList[c]);
            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    layoutContainer.removeView(itemView);
                    // Same rule as in addTimeView: removing the last copied range unchecks the
                    // day, which clears and hides its controls through the day listener.
                    if(layoutContainer.getChildCount() == 1)
                        checkBox.setChecked(false);
                }
            });
            final String startTime = timersList[c].split("-")[0].trim();
            final String endTime = timersList[c].split("-")[1].trim();
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    View timePickerDialogView = getLayoutInflater().inflate(R.layout.edit_time_with_picker_dialog, null);
                    final TimePicker startTimePicker = timePickerDialogView.findViewById(R.id.start_time);
                    final TimePicker endTimePicker = timePickerDialogView.findViewById(R.id.end_time);
                    TextView okButton = timePickerDialogView.findViewById(R.id.ok);
                    TextView cancelButton = timePickerDialogView.findViewById(R.id.cancel);
                    // The range is again re-read from the TextView when the row is tapped, so the
                    // dialog reflects any earlier edit to this copied row.
                    String startTime = timeView.getText().toString().split("-")[0].trim();
                    String endTime = timeView.getText().toString().split("-")[1].trim();
                    if(locale.equals("fr"))
                    {
                        startTimePicker.setIs24HourView(true);
                        endTimePicker.setIs24HourView(true);
                    }
                    else if(locale.equals("en"))
                    {
                        startTimePicker.setIs24HourView(false);
                        endTimePicker.setIs24HourView(false);
                    }
                    startTimePicker.setCurrentHour(Integer.parseInt(startTime.split(":")[0]));
                    startTimePicker.setCurrentMinute(Integer.parseInt(startTime.split(":")[1]));
                    endTimePicker.setCurrentHour(Integer.parseInt(endTime.split(":")[0]));
                    endTimePicker.setCurrentMinute(Integer.parseInt(endTime.split(":")[1]));
                    final Dialog dialog = new Dialog(EditBusinessHoursActivity.this, R.style.MaterialDialogSheet);
                    dialog.setContentView(timePickerDialogView);
                    dialog.setCancelable(true);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.show();
                    okButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            String startUserdefinedTime = "";
                            String endUserdefinedTime = "";
                            // The same two-digit padding as in addTimeView, for example 7 h 0 min
                            // gives "07:00".
                            if(startTimePicker.getCurrentHour() < 10 && startTimePicker.getCurrentMinute() < 10)
                                startUserdefinedTime = "0" + startTimePicker.getCurrentHour() + ":0" + startTimePicker.getCurrentMinute();
                            else if(startTimePicker.getCurrentHour() < 10 && startTimePicker.getCurrentMinute() >= 10)
                                startUserdefinedTime = "0" + startTimePicker.getCurrentHour() + ":" + startTimePicker.getCurrentMinute();
                            else if(startTimePicker.getCurrentHour() >= 10 && startTimePicker.getCurrentMinute() >= 10)
                                startUserdefinedTime = startTimePicker.getCurrentHour() + ":" + startTimePicker.getCurrentMinute();
                            else if(startTimePicker.getCurrentHour() >= 10 && startTimePicker.getCurrentMinute() < 10)
                                startUserdefinedTime = startTimePicker.getCurrentHour() + ":0" + startTimePicker.getCurrentMinute();
                            if(endTimePicker.getCurrentHour() < 10 && endTimePicker.getCurrentMinute() < 10)
                                endUserdefinedTime = "0" + endTimePicker.getCurrentHour() + ":0" + endTimePicker.getCurrentMinute();
                            else if(endTimePicker.getCurrentHour() < 10 && endTimePicker.getCurrentMinute() >= 10)
                                endUserdefinedTime = "0" + endTimePicker.getCurrentHour() + ":" + endTimePicker.getCurrentMinute();
                            else if(endTimePicker.getCurrentHour() >= 10 && endTimePicker.getCurrentMinute() >= 10)
                                endUserdefinedTime = endTimePicker.getCurrentHour() + ":" + endTimePicker.getCurrentMinute();
                            else if(endTimePicker.getCurrentHour() >= 10 && endTimePicker.getCurrentMinute() < 10)
                                endUserdefinedTime = endTimePicker.getCurrentHour() + ":0" + endTimePicker.getCurrentMinute();
                            // Only this row's text changes; the day it was copied from keeps its
                            // own text.
                            timeView.setText(startUserdefinedTime + " - " + endUserdefinedTime);
                            dialog.dismiss();
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                        }
                    });
                }
            });
            // The rows are appended in list order after any rows the container already holds.
            layoutContainer.addView(itemView);
        }
    }

    /**
     * Prepares, but does not start, a thread that waits up to timeoutMillis for responseReceived.
     * If there is still no reply at the end, it posts an empty message that timeoutHandler handles
     * on the UI thread.
     */
    public void createTimeoutThread()
    {
        timeoutThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // 120000 / 20 = 6000 loop passes. Each pass sleeps 20 ms only while no response
                // has been received.
                int sleepTime = timeoutMillis / 20;
                // An interrupt only cuts one sleep short and is swallowed, while the loop keeps
                // counting. It is responseReceived, once true, that makes the remaining passes run
                // without sleeping, so the thread ends within moments.
                for(int i = 0; i < sleepTime; i++)
                {
                    if(!responseReceived)
                    {
                        try
                        {
                            Thread.sleep(20);
                        }
                        catch(InterruptedException ignore)
                        {
                        }
                    }
                }
                // Checked again after the loop, so a reply that arrived during the final passes
                // still suppresses the timeout dialog.
                if(!responseReceived)
                {
                    // The message carries no data; its arrival alone tells the handler that the
                    // wait ran out.
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Opens a picker for a new range and appends a row only on OK. Cancelling while the container
     * holds no rows unchecks the day, so this dialog never leaves a day checked with no range. Day
     * box listeners and add buttons both call it.
     */
    public void showTimePickerForNewTime(final LinearLayout layoutContainer, final CheckBox checkBox)
    {
        View timePickerDialogView = getLayoutInflater().inflate(R.layout.edit_time_with_picker_dialog, null);
        final TimePicker startTimePicker = timePickerDialogView.findViewById(R.id.start_time);
        final TimePicker endTimePicker = timePickerDialogView.findViewById(R.id.end_time);
        TextView okButton = timePickerDialogView.findViewById(R.id.ok);
        final TextView cancelButton = timePickerDialogView.findViewById(R.id.cancel);
        if(locale.equals("fr"))
        {
            startTimePicker.setIs24HourView(true);
            endTimePicker.setIs24HourView(true);
        }
        else if(locale.equals("en"))
        {
            startTimePicker.setIs24HourView(false);
            endTimePicker.setIs24HourView(false);
        }
        // Neither the back key nor an outside touch closes it, so the user must press OK or
        // cancel, and one of those two handlers settles the checkbox state.
        final Dialog dialog = new Dialog(EditBusinessHoursActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(timePickerDialogView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        // The pickers are not preset, so they open at their own default time.
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String startUserdefinedTime = "";
                String endUserdefinedTime = "";
                // The same two-digit padding as in addTimeView; for example 8 h 15 min gives
                // "08:15".
                if(startTimePicker.getCurrentHour() < 10 && startTimePicker.getCurrentMinute() < 10)
                    startUserdefinedTime = "0" + startTimePicker.getCurrentHour() + ":0" + startTimePicker.getCurrentMinute();
                else if(startTimePicker.getCurrentHour() < 10 && startTimePicker.getCurrentMinute() >= 10)
                    startUserdefinedTime = "0" + startTimePicker.getCurrentHour() + ":" + startTimePicker.getCurrentMinute();
                else if(startTimePicker.getCurrentHour() >= 10 && startTimePicker.getCurrentMinute() >= 10)
                    startUserdefinedTime = startTimePicker.getCurrentHour() + ":" + startTimePicker.getCurrentMinute();
                else if(startTimePicker.getCurrentHour() >= 10 && startTimePicker.getCurrentMinute() < 10)
                    startUserdefinedTime = startTimePicker.getCurrentHour() + ":0" + startTimePicker.getCurrentMinute();
                if(endTimePicker.getCurrentHour() < 10 && endTimePicker.getCurrentMinute() < 10)
                    endUserdefinedTime = "0" + endTimePicker.getCurrentHour() + ":0" + endTimePicker.getCurrentMinute();
                else if(endTimePicker.getCurrentHour() < 10 && endTimePicker.getCurrentMinute() >= 10)
                    endUserdefinedTime = "0" + endTimePicker.getCurrentHour() + ":" + endTimePicker.getCurrentMinute();
                else if(endTimePicker.getCurrentHour() >= 10 && endTimePicker.getCurrentMinute() >= 10)
                    endUserdefinedTime = endTimePicker.getCurrentHour() + ":" + endTimePicker.getCurrentMinute();
                else if(endTimePicker.getCurrentHour() >= 10 && endTimePicker.getCurrentMinute() < 10)
                    endUserdefinedTime = endTimePicker.getCurrentHour() + ":0" + endTimePicker.getCurrentMinute();
                // The row is built only inside the OK handler, so cancelling adds nothing to the
                // container.
                final View itemView = getLayoutInflater().inflate(R.layout.business_hours_item, null);
                TextView timeView = itemView.findViewById(R.id.time);
                ImageButton deleteButton = itemView.findViewById(R.id.delete);
                timeView.setText(startUserdefinedTime + " - " + endUserdefinedTime);
                deleteButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        layoutContainer.removeView(itemView);
                        // Once this row exists, deleting it unchecks the day only if it was the
                        // last row after the index-0 child.
                        if(layoutContainer.getChildCount() == 1)
                            checkBox.setChecked(false);
                    }
                });
                // The new row's edit dialog reads the row's text when it opens, so it shows the
                // latest times.
                final String startTime = startUserdefinedTime;
                final String endTime = endUserdefinedTime;
                // Gives the new row the same tap-to-edit dialog as restored and copied rows, so
                // all rows behave alike.
                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        View timePickerDialogView = getLayoutInflater().inflate(R.layout.edit_time_with_picker_dialog, null);
                        final TimePicker startTimePicker = timePickerDialogView.findViewById(R.id.start_time);
                        final TimePicker endTimePicker = timePickerDialogView.findViewById(R.id.end_time);
                        TextView okButton = timePickerDialogView.findViewById(R.id.ok);
                        TextView cancelButton = timePickerDialogView.findViewById(R.id.cancel);
                        // Reads the row's current text, so a second edit starts from the values
                        // chosen in the first.
                        String startTime = timeView.getText().toString().split("-")[0].trim();
                        String endTime = timeView.getText().toString().split("-")[1].trim();
                        if(locale.equals("fr"))
                        {
                            startTimePicker.setIs24HourView(true);
                            endTimePicker.setIs24HourView(true);
                        }
                        else if(locale.equals("en"))
                        {
                            startTimePicker.setIs24HourView(false);
                            endTimePicker.setIs24HourView(false);
                        }
                        startTimePicker.setCurrentHour(Integer.parseInt(startTime.split(":")[0]));
                        startTimePicker.setCurrentMinute(Integer.parseInt(startTime.split(":")[1]));
                        endTimePicker.setCurrentHour(Integer.parseInt(endTime.split(":")[0]));
                        endTimePicker.setCurrentMinute(Integer.parseInt(endTime.split(":")[1]));
                        // Unlike the outer dialog, this edit dialog is cancelable, because
                        // cancelling an edit leaves the day's state untouched.
                        final Dialog dialog = new Dialog(EditBusinessHoursActivity.this, R.style.MaterialDialogSheet);
                        dialog.setContentView(timePickerDialogView);
                        dialog.setCancelable(true);
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        dialog.show();
                        okButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                String startUserdefinedTime = "";
                                String endUserdefinedTime = "";
                                // Pads both fields as before, so the edited text keeps the "HH:MM
                                // - HH:MM" form that the finish serializer and the parser expect.
                                if(startTimePicker.getCurrentHour() < 10 && startTimePicker.getCurrentMinute() < 10)
                                    startUserdefinedTime = "0" + startTimePicker.getCurrentHour() + ":0" + startTimePicker.getCurrentMinute();
                                else if(startTimePicker.getCurrentHour() < 10 && startTimePicker.getCurrentMinute() >= 10)
                                    startUserdefinedTime = "0" + startTimePicker.getCurrentHour() + ":" + startTimePicker.getCurrentMinute();
                                else if(startTimePicker.getCurrentHour() >= 10 && startTimePicker.getCurrentMinute() >= 10)
                                    startUserdefinedTime = startTimePicker.getCurrentHour() + ":" + startTimePicker.getCurrentMinute();
                                else if(startTimePicker.getCurrentHour() >= 10 && startTimePicker.getCurrentMinute() < 10)
                                    startUserdefinedTime = startTimePicker.getCurrentHour() + ":0" + startTimePicker.getCurrentMinute();
                                if(endTimePicker.getCurrentHour() < 10 && endTimePicker.getCurrentMinute() < 10)
                                    endUserdefinedTime = "0" + endTimePicker.getCurrentHour() + ":0" + endTimePicker.getCurrentMinute();
                                else if(endTimePicker.getCurrentHour() < 10 && endTimePicker.getCurrentMinute() >= 10)
                                    endUserdefinedTime = "0" + endTimePicker.getCurrentHour() + ":" + endTimePicker.getCurrentMinute();
                                else if(endTimePicker.getCurrentHour() >= 10 && endTimePicker.getCurrentMinute() >= 10)
                                    endUserdefinedTime = endTimePicker.getCurrentHour() + ":" + endTimePicker.getCurrentMinute();
                                else if(endTimePicker.getCurrentHour() >= 10 && endTimePicker.getCurrentMinute() < 10)
                                    endUserdefinedTime = endTimePicker.getCurrentHour() + ":0" + endTimePicker.getCurrentMinute();
                                timeView.setText(startUserdefinedTime + " - " + endUserdefinedTime);
                                dialog.dismiss();
                            }
                        });
                        cancelButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog.dismiss();
                            }
                        });
                    }
                });
                // The row is added before the dialog closes, so the container's child count
                // already includes it if the user deletes or adds another range right away.
                layoutContainer.addView(itemView);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When a day box has just been checked and has no rows yet, cancelling reverts
                // that check through the day listener. When rows already exist, for example after
                // using the add button, cancelling leaves the day as it was.
                if(layoutContainer.getChildCount() == 1)
                    checkBox.setChecked(false);
                dialog.dismiss();
            }
        });
    }

    /**
     * Used both when the wait runs out and when there is no network before sending. It first
     * resets requestPending, the finish button and the progress bar so the user can retry or
     * leave, then shows a dialog that only its OK button closes.
     */
    public void showTimeoutDialog()
    {
        requestPending = false;
        finishButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        View dialogView = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView okButton = dialogView.findViewById(R.id.positive_button);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        // Not cancelable, so the user has to acknowledge the message with the OK button.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * While a request is pending, the back key is swallowed so the activity stays open to receive
     * the reply. The toolbar up button also routes here and is blocked the same way.
     */
    @Override
    public void onBackPressed()
    {
        if(!requestPending)
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so that it applies to the window this activity
        // creates.
        setTheme(R.style.PlaceTheme);
        super.onCreate(savedInstanceState);
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
        // An empty string is returned when no locale is stored, and it matches neither case below.
        locale = appPreferences.getString("locale", "");
        Configuration configuration = new Configuration();
        // Only "fr" and "en" change the resource configuration; any other value keeps the device
        // locale. This runs before setContentView, so the inflated layout and every later
        // getString use the chosen language.
        switch(locale)
        {
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
        }
        setContentView(R.layout.activity_business_hours);
        networkChecker = new NetworkChecker(this);
        networkRequests = new NetworkRequests();
        // Built here so that timeoutThread is never null; startTimeout replaces it before each
        // request.
        createTimeoutThread();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar returned here
        // exists and its up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.business_days_and_hours));
        alwaysOpenCheckBox = findViewById(R.id.always_open);
        mondaysCheckBox = findViewById(R.id.mondays);
        tuesdayCheckBox = findViewById(R.id.tuesday);
        wednesdayCheckBox = findViewById(R.id.wednesday);
        thursdayCheckBox = findViewById(R.id.thusday);
        fridayCheckBox = findViewById(R.id.friday);
        saturdayCheckBox = findViewById(R.id.saturday);
        sundayCheckBox = findViewById(R.id.sunday);
        mondayTimers = findViewById(R.id.timers_monday);
        tuesdayTimers = findViewById(R.id.timers_tuesday);
        wednesdayTimers = findViewById(R.id.timers_wednesday);
        thursdayTimers = findViewById(R.id.timers_thusday);
        fridayTimers = findViewById(R.id.timers_friday);
        saturdayTimers = findViewById(R.id.timers_saturday);
        sundayTimers = findViewById(R.id.timers_sunday);
        addMondayTimeButton = findViewById(R.id.add_mondays_time);
        addTuesdayTimeButton = findViewById(R.id.add_tuesday_time);
        addWednesdayTimeButton = findViewById(R.id.add_wednesday_time);
        addThursdayTimeButton = findViewById(R.id.add_thusday_time);
        addFridayTimeButton = findViewById(R.id.add_friday_time);
        addSaturdayTimeButton = findViewById(R.id.add_saturday_time);
        addSundayTimeButton = findViewById(R.id.add_sunday_time);
        finishButton = findViewById(R.id.finish);
        progressBar = findViewById(R.id.loading);
        // Defaults to 0 when the caller passes no id, and is sent to the server unchanged.
        final int locationId = getIntent().getIntExtra("id", 0);
        // The caller must supply this extra, because it is trimmed directly below and a missing
        // extra, read as null, would throw.
        String businessHours = getIntent().getStringExtra("business_hours");
        // Blank text restores nothing, so every box starts unchecked and every add button keeps
        // its layout visibility.
        if(!businessHours.trim().equals(""))
        {
            if(businessHours.trim().equals("always_open"))
                alwaysOpenCheckBox.setChecked(true);
            else
            {
                // Example: "1/09:00 - 12:00,14:00 - 18:00,#3/10:00 - 16:00," splits on "#" into
                // two day parts. The first splits on "/" into "1" and its ranges, giving Monday
                // two rows, and the second gives Wednesday one row.
                String[] DAYS = businessHours.split("#");
                for(int c = 0; c < DAYS.length; c++)
                {
                    String[] DAY_TIMERS = DAYS[c].split("/");
                    // Day numbers other than 1 to 7 match no branch, so their ranges are skipped.
                    if(DAY_TIMERS[0].equals("1"))
                    {
                        mondaysCheckBox.setChecked(true);
                        // The add button is shown here by hand, because the listener that normally
                        // shows it on checking is attached only later.
                        addMondayTimeButton.setVisibility(View.VISIBLE);
                        // Each day part must have a "/" followed by ranges, since index 1 is read
                        // unconditionally. String.split drops the trailing empty entry, so a
                        // stored trailing comma adds no row.
                        String[] TIMERS = DAY_TIMERS[1].split(",");
                        for(int d = 0; d < TIMERS.length; d++)
                            addTimeView(mondayTimers, TIMERS[d], mondaysCheckBox);
                    }
                    else if(DAY_TIMERS[0].equals("2"))
                    {
                        // A day number that appears twice gets both sets of rows appended to the
                        // same container.
                        tuesdayCheckBox.setChecked(true);
                        addTuesdayTimeButton.setVisibility(View.VISIBLE);
                        String[] TIMERS = DAY_TIMERS[1].split(",");
                        for(int d = 0; d < TIMERS.length; d++)
                            addTimeView(tuesdayTimers, TIMERS[d], tuesdayCheckBox);
                    }
                    else if(DAY_TIMERS[0].equals("3"))
                    {
                        // As with the other days, the rows are added in the order they appear in
                        // the stored string.
                        wednesdayCheckBox.setChecked(true);
                        addWednesdayTimeButton.setVisibility(View.VISIBLE);
                        String[] TIMERS = DAY_TIMERS[1].split(",");
                        for(int d = 0; d < TIMERS.length; d++)
                            addTimeView(wednesdayTimers, TIMERS[d], wednesdayCheckBox);
                    }
                    else if(DAY_TIMERS[0].equals("4"))
                    {
                        thursdayCheckBox.setChecked(true);
                        addThursdayTimeButton.setVisibility(View.VISIBLE);
                        String[] TIMERS = DAY_TIMERS[1].split(",");
                        for(int d = 0; d < TIMERS.length; d++)
                            addTimeView(thursdayTimers, TIMERS[d], thursdayCheckBox);
                    }
                    else if(DAY_TIMERS[0].equals("5"))
                    {
                        fridayCheckBox.setChecked(true);
                        addFridayTimeButton.setVisibility(View.VISIBLE);
                        String[] TIMERS = DAY_TIMERS[1].split(",");
                        for(int d = 0; d < TIMERS.length; d++)
                            addTimeView(fridayTimers, TIMERS[d], fridayCheckBox);
                    }
                    else if(DAY_TIMERS[0].equals("6"))
                    {
                        saturdayCheckBox.setChecked(true);
                        addSaturdayTimeButton.setVisibility(View.VISIBLE);
                        String[] TIMERS = DAY_TIMERS[1].split(",");
                        for(int d = 0; d < TIMERS.length; d++)
                            addTimeView(saturdayTimers, TIMERS[d], saturdayCheckBox);
                    }
                    else if(DAY_TIMERS[0].equals("7"))
                    {
                        sundayCheckBox.setChecked(true);
                        addSundayTimeButton.setVisibility(View.VISIBLE);
                        String[] TIMERS = DAY_TIMERS[1].split(",");
                        for(int d = 0; d < TIMERS.length; d++)
                            addTimeView(sundayTimers, TIMERS[d], sundayCheckBox);
                    }
                }
            }
        }
        // Counts only the day boxes restored above. If always_open was restored, every day box
        // stays unchecked and the count is 0.
        checkedDayCount = (mondaysCheckBox.isChecked() ? 1 : 0) + (tuesdayCheckBox.isChecked() ? 1 : 0)
                + (wednesdayCheckBox.isChecked() ? 1 : 0) + (thursdayCheckBox.isChecked() ? 1 : 0)
                + (fridayCheckBox.isChecked() ? 1 : 0) + (saturdayCheckBox.isChecked() ? 1 : 0)
                + (sundayCheckBox.isChecked() ? 1 : 0);
        // The listeners are attached only after the saved hours have been restored above. Because
        // of this, the setChecked(true) calls made while loading open no picker dialog, and
        // checkedDayCount is set from the restored boxes just above.
        alwaysOpenCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // Only checking acts here. Each day box cleared runs its own listener, which
                // removes that day's rows, hides its add button and lowers checkedDayCount.
                // Unchecking always-open by hand changes nothing else.
                if(b)
                {
                    mondaysCheckBox.setChecked(false);
                    tuesdayCheckBox.setChecked(false);
                    wednesdayCheckBox.setChecked(false);
                    thursdayCheckBox.setChecked(false);
                    fridayCheckBox.setChecked(false);
                    saturdayCheckBox.setChecked(false);
                    sundayCheckBox.setChecked(false);
                }
            }
        });
        // Monday has no earlier day to copy from, so checking it always opens the new-range
        // picker.
        mondaysCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if(b)
                {
                    // Unchecking always-open from here fires its listener with false, which does
                    // nothing, so control never loops back into the day boxes.
                    alwaysOpenCheckBox.setChecked(false);
                    // Raised before the content-description check below, so a newly checked day
                    // already counts.
                    checkedDayCount++;
                    mondayTimers.setEnabled(true);
                    addMondayTimeButton.setVisibility(View.VISIBLE);
                    showTimePickerForNewTime(mondayTimers, mondaysCheckBox);
                }
                else
                {
                    checkedDayCount--;
                    // Keeps child 0 and drops every row after it. With a count of 1 this removes
                    // zero views, as happens when a delete or a cancelled picker caused the
                    // uncheck.
                    mondayTimers.removeViews(1, mondayTimers.getChildCount() - 1);
                    addMondayTimeButton.setVisibility(View.GONE);
                }
                // Example: with Monday the only checked day, unchecking it brings the count from 1
                // to 0, and with always-open clear the button's description becomes the ignore
                // text.
                if(checkedDayCount == 0 && !alwaysOpenCheckBox.isChecked())
                {
                    finishButton.setContentDescription(getString(R.string.ignore));
                }
                else
                    finishButton.setContentDescription(getString(R.string.finish));
            }
        });
        // Tuesday copies Monday's ranges when Monday is checked; otherwise it asks for a first
        // range.
        tuesdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if(b)
                {
                    alwaysOpenCheckBox.setChecked(false);
                    checkedDayCount++;
                    tuesdayTimers.setEnabled(true);
                    addTuesdayTimeButton.setVisibility(View.VISIBLE);
                    if(mondaysCheckBox.isChecked())
                    {
                        String timers = "";
                        // Joins each row's text with a trailing comma. For example, rows "09:00 -
                        // 12:00" and "14:00 - 18:00" give "09:00 - 12:00,14:00 - 18:00,", which
                        // addTimeViews splits back into two new rows.
                        for(int c = 1; c < mondayTimers.getChildCount(); c++)
                        {
                            LinearLayout mondaysTimer = (LinearLayout)mondayTimers.getChildAt(c);
                            TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                            timers += startUserdefinedTime.getText().toString() + ",";
                        }
                        addTimeViews(tuesdayTimers, timers, tuesdayCheckBox);
                    }
                    else
                        showTimePickerForNewTime(tuesdayTimers, tuesdayCheckBox);
                }
                else
                {
                    checkedDayCount--;
                    // Clears only Tuesday's rows. A day that copied from Tuesday earlier keeps its
                    // own copies.
                    tuesdayTimers.removeViews(1, tuesdayTimers.getChildCount() - 1);
                    addTuesdayTimeButton.setVisibility(View.GONE);
                }
                if(checkedDayCount == 0 && !alwaysOpenCheckBox.isChecked())
                {
                    finishButton.setContentDescription(getString(R.string.ignore));
                }
                else
                    finishButton.setContentDescription(getString(R.string.finish));
            }
        });
        // Later days look back one day at a time toward Monday and copy from the first checked day
        // they find: Wednesday tries Tuesday, then Monday.
        wednesdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if(b)
                {
                    alwaysOpenCheckBox.setChecked(false);
                    checkedDayCount++;
                    wednesdayTimers.setEnabled(true);
                    addWednesdayTimeButton.setVisibility(View.VISIBLE);
                    // The nearest earlier day wins even if a day further back has different hours.
                    if(tuesdayCheckBox.isChecked())
                    {
                        String timers = "";
                        for(int c = 1; c < tuesdayTimers.getChildCount(); c++)
                        {
                            LinearLayout mondaysTimer = (LinearLayout)tuesdayTimers.getChildAt(c);
                            TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                            timers += startUserdefinedTime.getText().toString() + ",";
                        }
                        addTimeViews(wednesdayTimers, timers, wednesdayCheckBox);
                    }
                    else
                    {
                        if(mondaysCheckBox.isChecked())
                        {
                            String timers = "";
                            for(int c = 1; c < mondayTimers.getChildCount(); c++)
                            {
                                LinearLayout mondaysTimer = (LinearLayout)mondayTimers.getChildAt(c);
                                TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                                timers += startUserdefinedTime.getText().toString() + ",";
                            }
                            addTimeViews(wednesdayTimers, timers, wednesdayCheckBox);
                        }
                        else
                            showTimePickerForNewTime(wednesdayTimers, wednesdayCheckBox);
                    }
                }
                else
                {
                    checkedDayCount--;
                    wednesdayTimers.removeViews(1, wednesdayTimers.getChildCount() - 1);
                    addWednesdayTimeButton.setVisibility(View.GONE);
                }
                if(checkedDayCount == 0 && !alwaysOpenCheckBox.isChecked())
                {
                    finishButton.setContentDescription(getString(R.string.ignore));
                }
                else
                    finishButton.setContentDescription(getString(R.string.finish));
            }
        });
        // Example: with only Monday checked, checking Thursday finds Wednesday and Tuesday
        // unchecked and copies Monday's rows.
        thursdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if(b)
                {
                    alwaysOpenCheckBox.setChecked(false);
                    checkedDayCount++;
                    thursdayTimers.setEnabled(true);
                    addThursdayTimeButton.setVisibility(View.VISIBLE);
                    // The search order runs Wednesday, Tuesday, Monday, and the first checked day
                    // ends it.
                    if(wednesdayCheckBox.isChecked())
                    {
                        String timers = "";
                        for(int c = 1; c < wednesdayTimers.getChildCount(); c++)
                        {
                            LinearLayout mondaysTimer = (LinearLayout)wednesdayTimers.getChildAt(c);
                            TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                            timers += startUserdefinedTime.getText().toString() + ",";
                        }
                        addTimeViews(thursdayTimers, timers, thursdayCheckBox);
                    }
                    else
                    {
                        if(tuesdayCheckBox.isChecked())
                        {
                            String timers = "";
                            for(int c = 1; c < tuesdayTimers.getChildCount(); c++)
                            {
                                LinearLayout mondaysTimer = (LinearLayout)tuesdayTimers.getChildAt(c);
                                TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                                timers += startUserdefinedTime.getText().toString() + ",";
                            }
                            addTimeViews(thursdayTimers, timers, thursdayCheckBox);
                        }
                        else
                        {
                            if(mondaysCheckBox.isChecked())
                            {
                                String timers = "";
                                for(int c = 1; c < mondayTimers.getChildCount(); c++)
                                {
                                    LinearLayout mondaysTimer = (LinearLayout)mondayTimers.getChildAt(c);
                                    TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                                    timers += startUserdefinedTime.getText().toString() + ",";
                                }
                                addTimeViews(thursdayTimers, timers, thursdayCheckBox);
                            }
                            else
                                showTimePickerForNewTime(thursdayTimers, thursdayCheckBox);
                        }
                    }
                }
                else
                {
                    checkedDayCount--;
                    thursdayTimers.removeViews(1, thursdayTimers.getChildCount() - 1);
                    addThursdayTimeButton.setVisibility(View.GONE);
                }
                if(checkedDayCount == 0 && !alwaysOpenCheckBox.isChecked())
                {
                    finishButton.setContentDescription(getString(R.string.ignore));
                }
                else
                    finishButton.setContentDescription(getString(R.string.finish));
            }
        });
        // Friday searches Thursday back to Monday and opens the picker only if none of them is
        // checked.
        fridayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if(b)
                {
                    alwaysOpenCheckBox.setChecked(false);
                    checkedDayCount++;
                    fridayTimers.setEnabled(true);
                    addFridayTimeButton.setVisibility(View.VISIBLE);
                    // The rows are read from the source container at this moment, so any edits
                    // made there earlier are carried over.
                    if(thursdayCheckBox.isChecked())
                    {
                        String timers = "";
                        for(int c = 1; c < thursdayTimers.getChildCount(); c++)
                        {
                            LinearLayout mondaysTimer = (LinearLayout)thursdayTimers.getChildAt(c);
                            TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                            timers += startUserdefinedTime.getText().toString() + ",";
                        }
                        addTimeViews(fridayTimers, timers, fridayCheckBox);
                    }
                    else
                    {
                        if(wednesdayCheckBox.isChecked())
                        {
                            String timers = "";
                            for(int c = 1; c < wednesdayTimers.getChildCount(); c++)
                            {
                                LinearLayout mondaysTimer = (LinearLayout)wednesdayTimers.getChildAt(c);
                                TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                                timers += startUserdefinedTime.getText().toString() + ",";
                            }
                            addTimeViews(fridayTimers, timers, fridayCheckBox);
                        }
                        else
                        {
                            if(tuesdayCheckBox.isChecked())
                            {
                                String timers = "";
                                for(int c = 1; c < tuesdayTimers.getChildCount(); c++)
                                {
                                    LinearLayout mondaysTimer = (LinearLayout)tuesdayTimers.getChildAt(c);
                                    TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                                    timers += startUserdefinedTime.getText().toString() + ",";
                                }
                                addTimeViews(fridayTimers, timers, fridayCheckBox);
                            }
                            else
                            {
                                if(mondaysCheckBox.isChecked())
                                {
                                    String timers = "";
                                    for(int c = 1; c < mondayTimers.getChildCount(); c++)
                                    {
                                        LinearLayout mondaysTimer = (LinearLayout)mondayTimers.getChildAt(c);
                                        TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                                        timers += startUserdefinedTime.getText().toString() + ",";
                                    }
                                    addTimeViews(fridayTimers, timers, fridayCheckBox);
                                }
                                else
                                    showTimePickerForNewTime(fridayTimers, fridayCheckBox);
                            }
                        }
                    }
                }
                else
                {
                    checkedDayCount--;
                    fridayTimers.removeViews(1, fridayTimers.getChildCount() - 1);
                    addFridayTimeButton.setVisibility(View.GONE);
                }
                if(checkedDayCount == 0 && !alwaysOpenCheckBox.isChecked())
                {
                    finishButton.setContentDescription(getString(R.string.ignore));
                }
                else
                    finishButton.setContentDescription(getString(R.string.finish));
            }
        });
        // Saturday applies the same rule over five earlier days, from Friday back to Monday.
        saturdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if(b)
                {
                    alwaysOpenCheckBox.setChecked(false);
                    checkedDayCount++;
                    saturdayTimers.setEnabled(true);
                    addSaturdayTimeButton.setVisibility(View.VISIBLE);
                    // Friday is tried first because it is the nearest earlier day.
                    if(fridayCheckBox.isChecked())
                    {
                        String timers = "";
                        for(int c = 1; c < fridayTimers.getChildCount(); c++)
                        {
                            LinearLayout mondaysTimer = (LinearLayout)fridayTimers.getChildAt(c);
                            TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                            timers += startUserdefinedTime.getText().toString() + ",";
                        }
                        addTimeViews(saturdayTimers, timers, saturdayCheckBox);
                    }
                    else
                    {
                        if(thursdayCheckBox.isChecked())
                        {
                            String timers = "";
                            for(int c = 1; c < thursdayTimers.getChildCount(); c++)
                            {
                                LinearLayout mondaysTimer = (LinearLayout)thursdayTimers.getChildAt(c);
                                TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                                timers += startUserdefinedTime.getText().toString() + ",";
                            }
                            addTimeViews(saturdayTimers, timers, saturdayCheckBox);
                        }
                        else
                        {
                            if(wednesdayCheckBox.isChecked())
                            {
                                String timers = "";
                                for(int c = 1; c < wednesdayTimers.getChildCount(); c++)
                                {
                                    LinearLayout mondaysTimer = (LinearLayout)wednesdayTimers.getChildAt(c);
                                    TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                                    timers += startUserdefinedTime.getText().toString() + ",";
                                }
                                addTimeViews(saturdayTimers, timers, saturdayCheckBox);
                            }
                            else
                            {
                                if(tuesdayCheckBox.isChecked())
                                {
                                    String timers = "";
                                    for(int c = 1; c < tuesdayTimers.getChildCount(); c++)
                                    {
                                        LinearLayout mondaysTimer = (LinearLayout)tuesdayTimers.getChildAt(c);
                                        TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                                        timers += startUserdefinedTime.getText().toString() + ",";
                                    }
                                    addTimeViews(saturdayTimers, timers, saturdayCheckBox);
                                }
                                else
                                {
                                    if(mondaysCheckBox.isChecked())
                                    {
                                        String timers = "";
                                        for(int c = 1; c < mondayTimers.getChildCount(); c++)
                                        {
                                            LinearLayout mondaysTimer = (LinearLayout)mondayTimers.getChildAt(c);
                                            TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                                            timers += startUserdefinedTime.getText().toString() + ",";
                                        }
                                        addTimeViews(saturdayTimers, timers, saturdayCheckBox);
                                    }
                                    else
                                        showTimePickerForNewTime(saturdayTimers, saturdayCheckBox);
                                }
                            }
                        }
                    }
                }
                else
                {
                    checkedDayCount--;
                    saturdayTimers.removeViews(1, saturdayTimers.getChildCount() - 1);
                    addSaturdayTimeButton.setVisibility(View.GONE);
                }
                if(checkedDayCount == 0 && !alwaysOpenCheckBox.isChecked())
                {
                    finishButton.setContentDescription(getString(R.string.ignore));
                }
                else
                    finishButton.setContentDescription(getString(R.string.finish));
            }
        });
        // Sunday can copy from any of the six earlier days. The search never wraps around the
        // week, so Monday never copies from Sunday.
        sundayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if(b)
                {
                    alwaysOpenCheckBox.setChecked(false);
                    checkedDayCount++;
                    sundayTimers.setEnabled(true);
                    addSundayTimeButton.setVisibility(View.VISIBLE);
                    // Saturday is tried first, then Friday and so on down to Monday.
                    if(saturdayCheckBox.isChecked())
                    {
                        String timers = "";
                        for(int c = 1; c < saturdayTimers.getChildCount(); c++)
                        {
                            LinearLayout mondaysTimer = (LinearLayout)saturdayTimers.getChildAt(c);
                            TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                            timers += startUserdefinedTime.getText().toString() + ",";
                        }
                        addTimeViews(sundayTimers, timers, sundayCheckBox);
                    }
                    else
                    {
                        if(fridayCheckBox.isChecked())
                        {
                            String timers = "";
                            for(int c = 1; c < fridayTimers.getChildCount(); c++)
                            {
                                LinearLayout mondaysTimer = (LinearLayout)fridayTimers.getChildAt(c);
                                TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                                timers += startUserdefinedTime.getText().toString() + ",";
                            }
                            addTimeViews(sundayTimers, timers, sundayCheckBox);
                        }
                        else
                        {
                            if(thursdayCheckBox.isChecked())
                            {
                                String timers = "";
                                for(int c = 1; c < thursdayTimers.getChildCount(); c++)
                                {
                                    LinearLayout mondaysTimer = (LinearLayout)thursdayTimers.getChildAt(c);
                                    TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                                    timers += startUserdefinedTime.getText().toString() + ",";
                                }
                                addTimeViews(sundayTimers, timers, sundayCheckBox);
                            }
                            else
                            {
                                if(wednesdayCheckBox.isChecked())
                                {
                                    String timers = "";
                                    for(int c = 1; c < wednesdayTimers.getChildCount(); c++)
                                    {
                                        LinearLayout mondaysTimer = (LinearLayout)wednesdayTimers.getChildAt(c);
                                        TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                                        timers += startUserdefinedTime.getText().toString() + ",";
                                    }
                                    addTimeViews(sundayTimers, timers, sundayCheckBox);
                                }
                                else
                                {
                                    if(tuesdayCheckBox.isChecked())
                                    {
                                        String timers = "";
                                        for(int c = 1; c < tuesdayTimers.getChildCount(); c++)
                                        {
                                            LinearLayout mondaysTimer = (LinearLayout)tuesdayTimers.getChildAt(c);
                                            TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                                            timers += startUserdefinedTime.getText().toString() + ",";
                                        }
                                        addTimeViews(sundayTimers, timers, sundayCheckBox);
                                    }
                                    else
                                    {
                                        if(mondaysCheckBox.isChecked())
                                        {
                                            String timers = "";
                                            for(int c = 1; c < mondayTimers.getChildCount(); c++)
                                            {
                                                LinearLayout mondaysTimer = (LinearLayout)mondayTimers.getChildAt(c);
                                                TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                                                timers += startUserdefinedTime.getText().toString() + ",";
                                            }
                                            addTimeViews(sundayTimers, timers, sundayCheckBox);
                                        }
                                        else
                                            showTimePickerForNewTime(sundayTimers, sundayCheckBox);
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    checkedDayCount--;
                    // After this, Sunday's container holds only its index-0 child, the state the
                    // delete and cancel handlers test for.
                    sundayTimers.removeViews(1, sundayTimers.getChildCount() - 1);
                    addSundayTimeButton.setVisibility(View.GONE);
                }
                if(checkedDayCount == 0 && !alwaysOpenCheckBox.isChecked())
                {
                    finishButton.setContentDescription(getString(R.string.ignore));
                }
                else
                    finishButton.setContentDescription(getString(R.string.finish));
            }
        });
        // Each add button appends another range to its own day. Because the day already has rows,
        // cancelling this picker leaves the day checked.
        addMondayTimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTimePickerForNewTime(mondayTimers, mondaysCheckBox);
            }
        });
        addTuesdayTimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTimePickerForNewTime(tuesdayTimers, tuesdayCheckBox);
            }
        });
        addWednesdayTimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTimePickerForNewTime(wednesdayTimers, wednesdayCheckBox);
            }
        });
        addThursdayTimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTimePickerForNewTime(thursdayTimers, thursdayCheckBox);
            }
        });
        addFridayTimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTimePickerForNewTime(fridayTimers, fridayCheckBox);
            }
        });
        addSaturdayTimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTimePickerForNewTime(saturdayTimers, saturdayCheckBox);
            }
        });
        addSundayTimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTimePickerForNewTime(sundayTimers, sundayCheckBox);
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabled first so a second tap cannot start another request. The timeout,
                // no-network, missing-user, "failed" and transport-failure paths re-enable it.
                finishButton.setEnabled(false);
                // Serialized as "day/start - end,...#day/..." with days numbered 1 (Monday) to 7 (Sunday)
                String businessHours = "";
                // Always-open takes precedence, so no day data is built while it is checked.
                if(alwaysOpenCheckBox.isChecked())
                    businessHours = "always_open";
                else
                {
                    // Each checked day adds its number, a slash, every row's text followed by a
                    // comma, and a closing "#". Example: Monday 09:00 - 12:00 and Wednesday 10:00
                    // - 16:00 give "1/09:00 - 12:00,#3/10:00 - 16:00,#".
                    if(mondaysCheckBox.isChecked())
                    {
                        businessHours += "1/";
                        for(int c = 1; c < mondayTimers.getChildCount(); c++)
                        {
                            LinearLayout mondaysTimer = (LinearLayout)mondayTimers.getChildAt(c);
                            TextView startUserdefinedTime = (TextView)mondaysTimer.getChildAt(0);
                            businessHours += startUserdefinedTime.getText().toString() + ",";
                        }
                        businessHours += "#";
                    }
                    if(tuesdayCheckBox.isChecked())
                    {
                        businessHours += "2/";
                        for(int c = 1; c < tuesdayTimers.getChildCount(); c++)
                        {
                            LinearLayout tuesdayTimer = (LinearLayout)tuesdayTimers.getChildAt(c);
                            TextView startUserdefinedTime = (TextView)tuesdayTimer.getChildAt(0);
                            businessHours += startUserdefinedTime.getText().toString() + ",";
                        }
                        businessHours += "#";
                    }
                    if(wednesdayCheckBox.isChecked())
                    {
                        businessHours += "3/";
                        for(int c = 1; c < wednesdayTimers.getChildCount(); c++)
                        {
                            LinearLayout wednesdayTimer = (LinearLayout)wednesdayTimers.getChildAt(c);
                            TextView startUserdefinedTime = (TextView)wednesdayTimer.getChildAt(0);
                            businessHours += startUserdefinedTime.getText().toString() + ",";
                        }
                        businessHours += "#";
                    }
                    if(thursdayCheckBox.isChecked())
                    {
                        businessHours += "4/";
                        for(int c = 1; c < thursdayTimers.getChildCount(); c++)
                        {
                            LinearLayout thursdayTimer = (LinearLayout)thursdayTimers.getChildAt(c);
                            TextView startUserdefinedTime = (TextView)thursdayTimer.getChildAt(0);
                            businessHours += startUserdefinedTime.getText().toString() + ",";
                        }
                        businessHours += "#";
                    }
                    if(fridayCheckBox.isChecked())
                    {
                        businessHours += "5/";
                        for(int c = 1; c < fridayTimers.getChildCount(); c++)
                        {
                            LinearLayout fridayTimer = (LinearLayout)fridayTimers.getChildAt(c);
                            TextView startUserdefinedTime = (TextView)fridayTimer.getChildAt(0);
                            businessHours += startUserdefinedTime.getText().toString() + ",";
                        }
                        businessHours += "#";
                    }
                    if(saturdayCheckBox.isChecked())
                    {
                        businessHours += "6/";
                        for(int c = 1; c < saturdayTimers.getChildCount(); c++)
                        {
                            LinearLayout saturdayTimer = (LinearLayout)saturdayTimers.getChildAt(c);
                            TextView startUserdefinedTime = (TextView)saturdayTimer.getChildAt(0);
                            businessHours += startUserdefinedTime.getText().toString() + ",";
                        }
                        businessHours += "#";
                    }
                    if(sundayCheckBox.isChecked())
                    {
                        businessHours += "7/";
                        for(int c = 1; c < sundayTimers.getChildCount(); c++)
                        {
                            LinearLayout sundayTimer = (LinearLayout)sundayTimers.getChildAt(c);
                            TextView startUserdefinedTime = (TextView)sundayTimer.getChildAt(0);
                            businessHours += startUserdefinedTime.getText().toString() + ",";
                        }
                        businessHours += "#";
                    }
                    // Drops only the final "#", so the example above is sent as "1/09:00 -
                    // 12:00,#3/10:00 - 16:00,". The per-day trailing commas remain, and split(",")
                    // discards them when onCreate parses the string again. With no day checked the
                    // string stays empty and is sent empty.
                    if(!businessHours.trim().equals(""))
                        businessHours = businessHours.substring(0, businessHours.length() - 1);
                }
                // The progress bar is shown before the checks, so each path that sends nothing
                // hides it again.
                progressBar.setVisibility(View.VISIBLE);
                // A stored id of 0 is treated as no signed-in user, and nothing is sent.
                int userId = userPreferences.getInt("user_id", 0);
                if(userId != 0)
                {
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("id", locationId);
                    requestParams.put("user_id", userId);
                    requestParams.put("business_hours", businessHours);
                    // If there is no connection, the request is never made and the timeout dialog
                    // shows at once through the else branch.
                    if(networkChecker.isConnected())
                    {
                        // While this is true, back presses, including the toolbar home button, are
                        // ignored. showTimeoutDialog, onFailure and a failed reply clear it.
                        requestPending = true;
                        // Started before the request so that even an immediate reply finds a
                        // started thread to interrupt.
                        startTimeout();
                        // A final copy is needed because businessHours is reassigned above and the
                        // anonymous handler can only capture an effectively final variable.
                        final String BUSINESS_HOURS = businessHours;
                        // The endpoint is read from app preferences under the key held in a string
                        // resource; an unset key yields an empty address.
                        NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.edit_location_business_hours_), ""), requestParams, new JsonHttpResponseHandler()
                        {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response)
                            {
                                // A reply that comes after the timeout dialog has shown is
                                // ignored, since showTimeoutDialog already reset the screen.
                                if(timedOut)
                                    return;
                                // With responseReceived set to true, the timeout thread finishes
                                // its remaining passes without sleeping and posts no message.
                                timeoutThread.interrupt();
                                timeoutRunning = false;
                                responseReceived = true;
                                // A reply that arrives while the activity is closing updates
                                // nothing.
                                if(isFinishing())
                                    return;
                                try
                                {
                                    // Expects an array whose first object has a "message" key. An
                                    // empty array or a missing key lands in the JSONException
                                    // catch, which changes nothing on screen.
                                    String serverResponse = response.getJSONObject(0).getString("message");
                                    if(serverResponse.equals("success"))
                                    {
                                        progressBar.setVisibility(View.GONE);
                                        // The caller receives the exact string that was sent, in
                                        // the same format onCreate parses.
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("business_hours", BUSINESS_HOURS);
                                        setResult(RESULT_OK, returnIntent);
                                        Toast.makeText(EditBusinessHoursActivity.this, getString(R.string.business_days_and_hours_changed), Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                    else if(serverResponse.equals("failed"))
                                    {
                                        // A "failed" reply restores the form so the user can try
                                        // again or go back. Any other message changes nothing
                                        // here.
                                        requestPending = false;
                                        finishButton.setEnabled(true);
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(EditBusinessHoursActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                catch(JSONException ignored)
                                {
                                }
                            }

                            // Stops the wait in the same way as onSuccess, then restores the form
                            // and shows a generic error.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable)
                            {
                                timeoutThread.interrupt();
                                timeoutRunning = false;
                                responseReceived = true;
                                requestPending = false;
                                finishButton.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(EditBusinessHoursActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }

                            // JSON error bodies are routed to the string overload. String.valueOf
                            // turns a null body into "null" instead of throwing.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                            {
                                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                            }
                        });
                    }
                    else
                        showTimeoutDialog();
                }
                else
                {
                    // This path never set requestPending or started a wait, so only the button and
                    // the progress bar need restoring.
                    finishButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(EditBusinessHoursActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stops a running wait so that the timeout thread sends no message after the activity is gone.
     * Setting responseReceived to true lets its remaining passes finish without sleeping and skips
     * the final post.
     */
    @Override
    public void onDestroy()
    {
        if(timeoutRunning)
        {
            timeoutThread.interrupt();
            timeoutRunning = false;
            responseReceived = true;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The toolbar up arrow goes through onBackPressed, so it is blocked while a request is
        // pending. The item still falls through to super for its return value.
        if(id == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
