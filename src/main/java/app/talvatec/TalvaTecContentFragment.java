/*
 * A screen for entering an ad's telephone number, description and either photos or one video, and
 * for uploading the ad. Gallery results arrive in onActivityResult, which fills mediaPaths,
 * mediaType and the image container. The publish button checks the fields and runs
 * MediaPrepareTask, which writes temp files named from sessionId and then calls submitAd, either
 * directly or through VideoCompressListener. submitAd posts the fields and files while a
 * background thread counts toward a timeout. Afterwards the response callbacks or the timeout
 * dialog restore the inputs or finish the activity.
 */
package app.talvatec;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.activities_add_operation.AddTalvaTecActivity;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class TalvaTecContentFragment extends Fragment
{
    private ImageUtils imageLoader;
    private NetworkChecker networkChecker;

    private EditText descriptionField;
    EditText telephoneField;
    /**
     * Paths in the order their views were added to imageContainer; the remove buttons find a path
     * by its view's index, so the two must stay in step. For a video the list holds one path.
     */
    ArrayList<String> mediaPaths;
    LinearLayout publishButton;
    LinearLayout addMediaButton;
    LinearLayout imageContainer;
    private View loadingPanel;
    LinearLayout compressProgress;

    /**
     * Random id for this fragment, used as the base of every temp file name so MediaPrepareTask,
     * VideoCompressListener and submitAd all refer to the same files.
     */
    final String sessionId = UUID.randomUUID().toString();
    /**
     * Empty until a gallery result sets it to the returned type.
     */
    String mediaType = "";

    private String locale = "";
    private SharedPreferences appPrefs;
    private SharedPreferences userPrefs;
    public NetworkRequests networkRequests;

    private String adType = "";

    private Thread timeoutThread;

    /**
     * Number of media views now in imageContainer; when it drops to zero the container is hidden
     * and the add button shown again.
     */
    private int mediaCount = 0;

    private boolean submitting = false;

    /**
     * The timeout thread splits this into 20 ms sleeps, so 500000 gives 25000 steps, about 500
     * seconds.
     */
    private int timeoutMillis = 500000;

    private boolean timedOut = false;

    private boolean timerRunning = false;

    /**
     * volatile because the timeout thread reads it while main-thread code sets it.
     */
    private volatile boolean cancelled = false;

    /**
     * Receives the one message the timeout thread sends if it finishes without being cancelled; it
     * records the timeout, and the dialog it shows also restores the inputs.
     */
    private Handler timeoutHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            timedOut = true;
            timerRunning = false;

            showTimeoutDialog();
        }
    };



    private void startTimeout()
    {
        // A second call while timerRunning is true does nothing. Otherwise a new Thread is built,
        // because a started Thread cannot be started again, and cancelled is cleared first so the
        // new loop really sleeps.
        if (!timerRunning)
        {
            createTimeoutThread();
            cancelled = false;
            timeoutThread.start();

            timerRunning = true;
            timedOut = false;
        }
    }



    @Override
    public void onDestroy()
    {
        // Stops a running countdown so no timeout message is sent after the fragment is destroyed.
        if (timerRunning)
        {
            timeoutThread.interrupt();

            timerRunning = false;
            cancelled = true;
        }
        super.onDestroy();
    }



    public void createTimeoutThread()
    {
        // sleeps in 20 ms steps until cancelled, then notifies the handler unless cancelled
        timeoutThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int count = timeoutMillis / 20;

                // Once cancelled turns true, the loop runs through its remaining steps without
                // sleeping. An interrupt only cuts short the current sleep and is swallowed, so
                // ending the wait depends on cancelled.
                for (int i = 0; i < count; i++)
                {
                    if (!cancelled)
                    {
                        try
                        {
                            Thread.sleep(20);
                        }
                        catch (InterruptedException e) {}
                    }
                }

                if (!cancelled)
                {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }



    /**
     * Called by the publish button after its checks; the task takes over from here and ends by
     * calling submitAd.
     */
    public void prepareMedia(String desc, String tel)
    {
        MediaPrepareTask mediaTask = new MediaPrepareTask(TalvaTecContentFragment.this, desc, tel);
        // An AsyncTask instance runs only once, so each publish creates a new task.
        mediaTask.execute(null, null, null);
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        networkRequests = new NetworkRequests();
        networkChecker = new NetworkChecker(getActivity());
        // This only creates the thread; startTimeout replaces it with a fresh one when an upload
        // begins.
        createTimeoutThread();


        mediaPaths = new ArrayList<>();
        imageLoader = new ImageUtils(getActivity());
        // pendingCount is a static value that is reset to zero for each new fragment; the remove
        // buttons decrement it.
        AppConfig.pendingCount = 0;
        addMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AppConfig.currentLanguage = "small_ad_media";
                // Selection is refused once pendingCount reaches AppConfig.requestTimeout, and the
                // toast text replaces nb_item with that limit.
                if(AppConfig.pendingCount >= AppConfig.requestTimeout)
                {
                    Toast.makeText(getActivity(), getString(R.string.limit_image_selction_reached).replace("nb_item", AppConfig.requestTimeout + ""), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The first pick opens the gallery with extra small_ad_media and later picks
                    // with more_image; both results come back to onActivityResult under
                    // requestCode.
                    if(AppConfig.pendingCount <= 0)
                    {
                        Intent intent = new Intent(getActivity(), GalleryActivity.class);
                        intent.putExtra("extra", "small_ad_media");
                        startActivityForResult(intent, requestCode);
                    }
                    else
                    {
                        Intent intent = new Intent(getActivity(), GalleryActivity.class);

                        intent.putExtra("extra", "more_image");
                        startActivityForResult(intent, requestCode);
                    }
                }
            }
        });

        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The telephone is checked before the description, so if both are empty only the
                // telephone error shows; the trimmed values are what gets submitted.
                if (telephoneField.getText().toString().trim().equals(""))
                    telephoneField.setError(getString(R.string.contact_advise));
                else if (descriptionField.getText().toString().trim().equals(""))
                    Toast.makeText(getActivity(), getString(R.string.toast_small_ad_description_missing), Toast.LENGTH_SHORT).show();
                else
                {
                    addMediaButton.setEnabled(false);
                    descriptionField.setEnabled(false);
                    publishButton.setEnabled(false);

                    prepareMedia(descriptionField.getText().toString().trim(), telephoneField.getText().toString().trim());
                }
            }
        });

        // For an unknown type the method returns before setting a title; the listeners above are
        // already attached by then.
        adType = getArguments().getString("small_ad_type");
        int title = 0;
        if (adType.equals("sale_ad"))
            title = R.string.prompt_sale;
        else if (adType.equals("purchase_ad"))
            title = R.string.prompt_purchase;
        else if (adType.equals("exchange_ad"))
            title = R.string.prompt_exchange;
        else if (adType.equals("service_provision_ad"))
            title = R.string.prompt_service_provision;
        else
            return;

        AddTalvaTecActivity.setTitleText(getString(title));
    }



    /**
     * Also used when there is no network. It ends the submitting state and restores the inputs
     * before checking the activity, so a detached fragment only skips the dialog.
     */
    public void showTimeoutDialog()
    {
        submitting = false;
        restoreInputs();
        if (getActivity() == null)
        {
            return;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.timeout_dialog, null);
        TextView positiveButton = layout.findViewById(R.id.positive_button);

        final Dialog mBottomSheetDialog = new Dialog (getActivity(), R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView (layout);
        // Not cancelable, so only the positive button closes it.
        mBottomSheetDialog.setCancelable (false);
        mBottomSheetDialog.getWindow ().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show ();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
            }
        });
    }



    void restoreInputs()
    {
        // Hides the loading panel and upload bar and re-enables the media, description and publish
        // controls after a failed or timed-out attempt.
        loadingPanel.setVisibility(View.GONE);
        uploadProgress.setVisibility(View.GONE);
        addMediaButton.setEnabled(true);
        descriptionField.setEnabled(true);
        publishButton.setEnabled(true);
    }



    @SuppressLint("StaticFieldLeak")
    public void submitAd(String desc, String tel)
    {
        // Reached from MediaPrepareTask.onPostExecute for photos, or from
        // VideoCompressListener.onSuccess for a video, after the temp files have been written.
        loadingPanel.setVisibility(View.VISIBLE);
        uploadProgress.setVisibility(View.VISIBLE);

        // A stored user_id of 0 means no user; in that case nothing is sent and only an error
        // toast is shown.
        int userId = userPrefs.getInt("user_id", 0);
        if (userId != 0)
        {
            RequestParams params = new RequestParams();

            //user informations
            params.put("user_id", userId);
            params.put("description", desc);
            params.put("telephone", tel);
            params.put("type", adType);

            //add images to params to upload each corresponding file
            if(mediaType.equals("photo"))
            {
                try
                {
                    params.put("main_media_type", "photo");

                    // Parts are named small_ad_media0, small_ad_media1 and so on, one per path,
                    // and each reads the file saved as sessionId plus its index plus .jpg.
                    // RequestParams.put with a missing File throws FileNotFoundException, and
                    // because the catch sits outside the loop, the remaining parts are then
                    // skipped.
                    for(int i = 0; i < mediaPaths.size(); i++)
                    {
                        params.put("small_ad_media" + i, new File(AppConfig.TEMP_DIR_PATH, sessionId + i + ".jpg"));
                    }
                }
                catch (FileNotFoundException e)
                {}
            }
            else
            {
                if(mediaType.equals("video"))
                {
                    try
                    {
                        params.put("main_media_type", "video");

                        // The thumbnail is sessionId.jpg, and the video is sessionId plus the
                        // source file's extension, for example sessionId.mp4 for a .mp4 source,
                        // the name given to VideoCompressor.
                        params.put("video_thumbnail", new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg"));

                        params.put("small_ad_media", new File(AppConfig.TEMP_DIR_PATH, sessionId + "." + ImageUtils.getFileExtension(mediaPaths.get(0))));
                    }
                    catch (FileNotFoundException e)
                    {}
                }
            }

            // Without a connection nothing is sent and the timeout dialog is shown at once.
            if(networkChecker.isConnected())
            {
                submitting = true;
                // The flag and the countdown start before the request, so the timeout covers the
                // whole upload.
                startTimeout();

                // The upload URL is read from app preferences under the add_small_ad_ string as
                // key; the 500000 passed here equals timeoutMillis.
                NetworkRequests.putData(500000, appPrefs.getString(getString(R.string.add_small_ad_), ""), params, new JsonHttpResponseHandler()
                {

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String errorResponse, Throwable e)
                    {
                        Toast.makeText(TalvaTecContentFragment.this.getActivity(), TalvaTecContentFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                        // Interrupting and setting cancelled together stop the countdown, so no
                        // timeout dialog follows the error toast.
                        timeoutThread.interrupt();

                        timerRunning = false;
                        cancelled = true;
                        submitting = false;
                        restoreInputs();
                    }



                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response)
                    {
                        timeoutThread.interrupt();

                        timerRunning = false;
                        cancelled = true;

                        // The timer is already stopped; if the activity has moved past the content
                        // step, the response is dropped here and nothing else changes.
                        if(!AddTalvaTecActivity.currentStep.equals("small_ad_content"))
                            return;

                        try
                        {
                            // The server returns a JSON array whose first object holds message.
                            // Only success and failed are acted on; any other message, or a parse
                            // error caught below, changes nothing further.
                            String message = response.getJSONObject(0).getString("message");
                            if (message.equals("success"))
                            {
                                //delete temp images
                                if (mediaType.equals("photo"))
                                {
                                    // Deletes the same temp names that were attached, then returns
                                    // RESULT_OK to the caller and closes the activity.
                                    for(int i = 0; i < mediaPaths.size(); i++)
                                    {
                                        new File(AppConfig.TEMP_DIR_PATH, sessionId + i + ".jpg").delete();
                                    }
                                }
                                else
                                {
                                    if (mediaType.equals("video"))
                                    {
                                        new File(AppConfig.TEMP_DIR_PATH, sessionId + ".jpg").delete();
                                        new File(AppConfig.TEMP_DIR_PATH, sessionId + "." +ImageUtils.getFileExtension(mediaPaths.get(0))).delete();
                                    }
                                }

                                Intent resultIntent = new Intent();
                                TalvaTecContentFragment.this.getActivity().setResult(TalvaTecContentFragment.this.getActivity().RESULT_OK, resultIntent);

                                Toast.makeText(TalvaTecContentFragment.this.getActivity(), TalvaTecContentFragment.this.getString(R.string.small_ad_added), Toast.LENGTH_SHORT).show();
                                TalvaTecContentFragment.this.getActivity().finish();

                            }
                            else
                            {
                                if (message.equals("failed"))
                                {
                                    Toast.makeText(TalvaTecContentFragment.this.getActivity(), TalvaTecContentFragment.this.getString(R.string.error_image_loading), Toast.LENGTH_SHORT).show();
                                    submitting = false;
                                    restoreInputs();
                                }
                            }
                        }
                        catch (JSONException e) { }
                    }



                    @Override
                    public void onProgress(long current, long total)
                    {
                        super.onProgress(current, total);
                        // Byte counts are divided by 1000 before the int cast so large uploads
                        // fit; for example, 30,000,000 bytes gives a maximum of 30000.
                        uploadProgress.setMax((int)(total/1000));
                        uploadProgress.setProgress((int)(current/1000));
                    }
                });
            }
            else
            {
                showTimeoutDialog();
            }
        }
        else
        {
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Request code shared by both gallery launches and checked in onActivityResult.
     */
    private final int requestCode = 113;



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only OK results for this request code are handled; everything else just passes to super.
        if(requestCode == this.requestCode && resultCode == getActivity().RESULT_OK)
        {
            String selectionType = data.getStringExtra("selection_type");
            String type = data.getStringExtra("type");

            // mediaType always takes the type of the latest result.
            mediaType = type;

            if(type.equals("photo"))
            {
                if(selectionType.equals("unique_selection"))
                {
                    String path = data.getStringExtra("path");
                    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View itemView = layoutInflater.inflate(R.layout.image_selector_item, null);

                    final ImageView image = itemView.findViewById(R.id.image);
                    final ImageButton removeButton = itemView.findViewById(R.id.remove);
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            mediaCount--;
                            // Relies on the view's index in imageContainer matching its path's
                            // position in mediaPaths.
                            mediaPaths.remove(imageContainer.indexOfChild(itemView));

                            imageContainer.removeView(itemView);
                            AppConfig.pendingCount--;

                            if(mediaCount > 0)
                                imageContainer.setVisibility(View.VISIBLE);
                            else if(mediaCount == 0)
                            {
                                addMediaButton.setVisibility(View.VISIBLE);
                                imageContainer.setVisibility(View.GONE);
                            }
                        }
                    });
                    // Inserted before the container's last child, so that child stays at the end.
                    imageContainer.addView(itemView, imageContainer.getChildCount()-1);
                    mediaCount++;
                    mediaPaths.add(path);
                    imageLoader.loadImage("file://"+path, image);



                    if(mediaCount > 0)
                        imageContainer.setVisibility(View.VISIBLE);
                    else if(mediaCount == 0)
                    {
                        addMediaButton.setVisibility(View.VISIBLE);
                        imageContainer.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if(selectionType.equals("multiple_selection"))
                    {
                        // Each returned path gets its own view and remove button, the same as a
                        // unique selection.
                        ArrayList<String> paths = data.getStringArrayListExtra("path");
                        for(int i = 0; i < paths.size(); i++)
                        {
                            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final View itemView = layoutInflater.inflate(R.layout.image_selector_item, null);

                            final ImageView image = itemView.findViewById(R.id.image);
                            final ImageButton removeButton = itemView.findViewById(R.id.remove);
                            removeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view)
                                {
                                    mediaCount--;
                                    mediaPaths.remove(imageContainer.indexOfChild(itemView));

                                    imageContainer.removeView(itemView);
                                    AppConfig.pendingCount--;

                                    if(mediaCount > 0)
                                        imageContainer.setVisibility(View.VISIBLE);
                                    else if(mediaCount == 0)
                                    {
                                        addMediaButton.setVisibility(View.VISIBLE);
                                        imageContainer.setVisibility(View.GONE);
                                    }
                                }
                            });
                            imageContainer.addView(itemView, imageContainer.getChildCount()-1);
                            mediaCount++;
                            mediaPaths.add(paths.get(i));
                            imageLoader.loadImage("file://"+paths.get(i), image);


                            if(mediaCount > 0)
                                imageContainer.setVisibility(View.VISIBLE);
                            else if(mediaCount == 0)
                            {
                                addMediaButton.setVisibility(View.VISIBLE);
                                imageContainer.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            else if (type.equals("video"))
            {
                // Hiding the add button means only one video can be chosen while its view is
                // shown.
                addMediaButton.setVisibility(View.GONE);
                String path = data.getStringExtra("path");
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View itemView = layoutInflater.inflate(R.layout.video_item, null);

                TextView name = itemView.findViewById(R.id.name);
                TextView length = itemView.findViewById(R.id.length);
                ImageButton removeButton = itemView.findViewById(R.id.remove);
                removeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        mediaCount--;
                        mediaPaths.remove(imageContainer.indexOfChild(itemView));

                        // Clearing after the indexed remove empties mediaPaths completely, since
                        // the video is its only entry.
                        mediaPaths.clear();

                        imageContainer.removeView(itemView);
                        AppConfig.pendingCount--;

                        if(mediaCount > 0)
                            imageContainer.setVisibility(View.VISIBLE);
                        else if(mediaCount == 0)
                        {
                            addMediaButton.setVisibility(View.VISIBLE);
                            imageContainer.setVisibility(View.GONE);
                        }
                    }
                });

                String fileName = ImageUtils.getFileName(path);
                name.setText(fileName);

                File file = new File(path);

                // MediaPlayer.create returns null for a file it cannot open, and then the length
                // text is left unset; otherwise the player is released right after its duration is
                // read.
                MediaPlayer mp = MediaPlayer.create(getActivity(), Uri.fromFile(file));
                if (mp != null)
                {
                    // Shows minutes and the leftover seconds without zero padding: 125000 ms gives
                    // 2 minutes and 125 − 120 = 5 seconds, shown as 2:5.
                    length.setText(String.format("%d:%d", TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()),
                    TimeUnit.MILLISECONDS.toSeconds(mp.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()))));
                    mp.release();
                }

                long size = file.length();

                // Files over 25,000,000 bytes get a toast and are not added to mediaPaths or the
                // container.
                if(size <= 25000000)
                {
                    imageContainer.addView(itemView, imageContainer.getChildCount()-1);
                    mediaCount++;
                    // Clearing first leaves this video's path as the only entry.
                    mediaPaths.clear();
                    mediaPaths.add(path);

                    if(mediaCount > 0)
                        imageContainer.setVisibility(View.VISIBLE);
                    else if(mediaCount == 0)
                    {
                        addMediaButton.setVisibility(View.VISIBLE);
                        imageContainer.setVisibility(View.GONE);
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), getString(R.string.error_video_size), Toast.LENGTH_LONG).show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private ProgressBar uploadProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // app_informations supplies the locale and the upload URL, and user_informations supplies
        // user_id.
        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        locale = appPrefs.getString("locale", "");

        Configuration config = new Configuration();
        // Only en and fr change the resources' locale; any other stored value, including the empty
        // default, leaves it as it is.
        switch (locale)
        {
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
        }

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_small_ad_content, container, false);

        // These views are bound here because onActivityCreated, which runs later, attaches
        // listeners to them, and MediaPrepareTask and submitAd also use them.
        telephoneField = v.findViewById(R.id.telephone_number);
        addMediaButton = v.findViewById(R.id.add_media);
        imageContainer = v.findViewById(R.id.image_layout);
        descriptionField = v.findViewById(R.id.description);
        publishButton = v.findViewById(R.id.publish);
        loadingPanel = v.findViewById(R.id.loading_paper);
        uploadProgress = v.findViewById(R.id.uploading);

        compressProgress = v.findViewById(R.id.media_compress_progression);

        return v;
    }
}
