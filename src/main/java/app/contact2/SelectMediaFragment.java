/*
 * Handles the media step of adding a location. The user first picks one main photo or video and
 * then, once it is set, extra images, each time through GalleryActivity started for a result.
 * onActivityResult turns each returned path into a row in mainImageLayout or otherImageLayout and
 * writes the path into AddLocationActivity's static fields. AppConfig.pendingCount is reset here,
 * compared against 18 before extra images are requested, and lowered when rows are removed. The
 * continue button moves on to ChooseLocationFragment when Google Play services is available and to
 * CountryChooserFragment otherwise.
 */
package app.contact2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.country.ui.ChooseLocationFragment;
import app.country.ui.CountryChooserFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import app.util.AppConfig;
import app.util.ImageUtils;
import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SelectMediaFragment extends Fragment {
    
    private Button continueButton;
    private ImageButton addMainMediaButton, addOtherImageButton;
    private LinearLayout mainImageLayout, moreImageSection, otherImageLayout;
    private SharedPreferences userPreferences, appPreferences;
    private String locale = "";
    private ImageUtils imageLoader;
    /**
     * Request codes let onActivityResult tell which button opened the gallery, so the two values
     * must stay distinct.
     */
    private final int REQUEST_MAIN_MEDIA = 123;
    private final int REQUEST_OTHER_IMAGE = 113;
    private int selectedImageCount = 0;
    private TextView headerText;
    
    /**
     * Same transition as the other steps: replaces the container's fragment with slide animations
     * and records newStep as the current step unless it is null.
     */
    public void showFragment(Fragment frag, String newStep) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                        .replace(R.id.container, frag);
        
        transaction.commit();
        
        if (newStep != null)
            AddLocationActivity.currentStep = newStep;
        
    }
    
    /**
     * Any status other than SUCCESS, such as a missing or outdated install, counts as unavailable
     * and sends the user to the country chooser.
     */
    private boolean isPlayServicesAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AddLocationActivity.setTitleText(getString(R.string.media));
        headerText.setText(getString(R.string.add_main_media_to_location));
        continueButton.setBackgroundResource(R.drawable.blue_button);
        imageLoader = new ImageUtils(getActivity());
        AppConfig.pendingCount = 0;
        
        addMainMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentLanguage is set to the same mode string that is passed as the "extra"
                // extra, so both carry which slot the gallery is filling.
                AppConfig.currentLanguage = "main_media";
                Intent galleryIntent = new Intent(getActivity(), GalleryActivity.class);
                galleryIntent.putExtra("extra", "main_media");
                startActivityForResult(galleryIntent, REQUEST_MAIN_MEDIA);
            }
        });
        
        addOtherImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.currentLanguage = "more_image";
                // At 18 or more the gallery is not opened and only a toast appears. At 17 it still
                // opens.
                if (AppConfig.pendingCount >= 18) {
                    Toast.makeText(getActivity(), getString(R.string.limit_image_selction_reached), Toast.LENGTH_SHORT).show();
                } else {
                    Intent galleryIntent = new Intent(getActivity(), GalleryActivity.class);
                    galleryIntent.putExtra("extra", "more_image");
                    startActivityForResult(galleryIntent, REQUEST_OTHER_IMAGE);
                }
            }
        });
        
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment display = null;
                String tag = null;
                
                // Both destinations get the same category_of_element argument, "place". Only the
                // fragment class and the recorded step name differ.
                if (isPlayServicesAvailable()) {
                    display = new ChooseLocationFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("category_of_element", "place");
                    display.setArguments(bundle);
                    tag = "choose_location";
                    
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("category_of_element", "place");
                    display = new CountryChooserFragment();
                    display.setArguments(bundle);
                    tag = "choose_country";
                }
                showFragment(display, tag);
                
            }
        });
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Both request codes end up here. A result other than RESULT_OK changes nothing before the
        // superclass call at the end.
        if (requestCode == REQUEST_OTHER_IMAGE) {
            /**
             * When the gallery activity closes
             */
            
            getActivity();
            
            if (resultCode == Activity.RESULT_OK) {
                
                String selection_type = data.getStringExtra("selection_type");
                // unique_selection carries one path string under "path", while multiple_selection
                // carries a string list under the same key.
                if (selection_type.equals("unique_selection")) {
                    
                    final String path = data.getStringExtra("path");
                    
                    LayoutInflater wInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    
                    final View itemView = wInflater.inflate(R.layout.image_selector_item, null);
                    final ImageView image = itemView.findViewById(R.id.image);
                    
                    ImageButton remove = itemView.findViewById(R.id.remove);
                    
                    remove.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // moreImagePaths must stay in the same order as otherImageLayout's
                            // children, because the child index is used as the list index. The
                            // list entry goes first: after removeView, indexOfChild returns -1.
                            AddLocationActivity.moreImagePaths.remove(otherImageLayout.indexOfChild(itemView));
                            otherImageLayout.removeView(itemView);
                            
                            AppConfig.pendingCount--;
                        }
                    });
                    
                    // Inserting at childCount - 1 keeps the layout's last child at the end, so
                    // each new image lands just before it. With one child present the first image
                    // goes to index 0 and the second to index 1, matching their positions in
                    // moreImagePaths.
                    otherImageLayout.addView(itemView, otherImageLayout.getChildCount() - 1);
                    
                    continueButton.setText(getString(R.string.continu));
                    
                    // Appended right after its view is added, so list position and child index
                    // stay equal. Removing one entry shifts the later children and the later list
                    // items down by one together.
                    AddLocationActivity.moreImagePaths.add(path);
                    
                    imageLoader.loadImage("file://" + path, image);
                    
                } else if (selection_type.equals("multiple_selection")) {
                    
                    ArrayList<String> pathList = data.getStringArrayListExtra("path");
                    
                    // Each path gets its own row, remove handler and list entry in the order the
                    // gallery returned them, just as in the single-selection branch.
                    for (int i = 0; i < pathList.size(); i++) {
                        
                        LayoutInflater wInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        
                        final View itemView = wInflater.inflate(R.layout.image_selector_item, null);
                        final ImageView image = itemView.findViewById(R.id.image);
                        
                        ImageButton remove = itemView.findViewById(R.id.remove);
                        
                        remove.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                // indexOfChild returns an int, so the positional remove(int)
                                // overload runs rather than removal by value.
                                AddLocationActivity.moreImagePaths.remove(otherImageLayout.indexOfChild(itemView));
                                otherImageLayout.removeView(itemView);
                                
                                AppConfig.pendingCount--;
                            }
                        });
                        
                        otherImageLayout.addView(itemView, otherImageLayout.getChildCount() - 1);
                        
                        continueButton.setText(getString(R.string.continu));
                        
                        AddLocationActivity.moreImagePaths.add(pathList.get(i));
                        
                        imageLoader.loadImage("file://" + pathList.get(i), image);
                        
                    }
                    
                }
                
            }
            
        } else if (requestCode == REQUEST_MAIN_MEDIA) {
            
            /**
             * When the gallery activity closes
             */
            
            getActivity();
            
            if (resultCode == Activity.RESULT_OK) {
                
                // The type extra picks the preview: "photo" gets an image row and "video" a row
                // with name and duration.
                if (data.getStringExtra("type").equals("photo")) {
                    
                    final String path = data.getStringExtra("path");
                    
                    LayoutInflater wInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    
                    final View itemView = wInflater.inflate(R.layout.image_selector_item, null);
                    final ImageView image = itemView.findViewById(R.id.image);
                    
                    ImageButton remove = itemView.findViewById(R.id.remove);
                    
                    remove.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            AddLocationActivity.mainMediaPath = "";
                            AddLocationActivity.mainMediaType = "";
                            
                            addMainMediaButton.setVisibility(View.VISIBLE);
                            // Removing the main media also discards every extra image and clears
                            // moreImagePaths. Only the last child of otherImageLayout is kept.
                            mainImageLayout.removeViewAt(0);
                            otherImageLayout.removeViews(0, otherImageLayout.getChildCount() - 1);
                            AppConfig.pendingCount = 0;
                            AddLocationActivity.moreImagePaths.clear();
                            
                            moreImageSection.setVisibility(View.GONE);
                        }
                    });
                    
                    // Index 0 puts the preview first. The remove handler later calls
                    // removeViewAt(0) and relies on the preview still being there.
                    mainImageLayout.addView(itemView, 0);
                    
                    continueButton.setText(getString(R.string.continu));
                    
                    AddLocationActivity.mainMediaPath = path;
                    // mainMediaType records whether mainMediaPath holds a photo or a video path.
                    AddLocationActivity.mainMediaType = "photo";
                    
                    // Hiding the add button allows only one main media at a time, and the
                    // extra-image section appears only once a main media is set.
                    addMainMediaButton.setVisibility(View.GONE);
                    
                    moreImageSection.setVisibility(View.VISIBLE);
                    
                    imageLoader.loadImage("file://" + path, image);
                    
                    AppConfig.pendingCount--;
                    
                } else if (data.getStringExtra("type").equals("video")) {
                    
                    final String path = data.getStringExtra("path");
                    
                    LayoutInflater wInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    
                    // Videos use their own row layout, showing the file name and length instead of
                    // a thumbnail.
                    final View itemView = wInflater.inflate(R.layout.video_item, null);
                    final TextView name = itemView.findViewById(R.id.name);
                    final TextView duration = itemView.findViewById(R.id.length);
                    
                    ImageButton remove = itemView.findViewById(R.id.remove);
                    
                    remove.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            AddLocationActivity.mainMediaPath = "";
                            AddLocationActivity.mainMediaType = "";
                            
                            addMainMediaButton.setVisibility(View.VISIBLE);
                            mainImageLayout.removeViewAt(0);
                            otherImageLayout.removeViews(0, otherImageLayout.getChildCount() - 1);
                            AppConfig.pendingCount = 0;
                            AddLocationActivity.moreImagePaths.clear();
                            
                            moreImageSection.setVisibility(View.GONE);
                        }
                    });
                    
                    name.setText(ImageUtils.getFileName(path));
                    
                    File file = new File(path);
                    
                    // MediaPlayer.create returns null when it cannot open the file. In that case
                    // the duration text keeps whatever the layout gives it.
                    MediaPlayer mp = MediaPlayer.create(getActivity(), Uri.fromFile(file));
                    
                    if (mp != null) {
                    
                    // Shows minutes, then the remaining seconds, without zero padding. For
                    // example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as 2:5.
                    duration.setText(
                                    String.format("%d:%d",
                                                        TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()),
                                                        TimeUnit.MILLISECONDS.toSeconds(mp.getDuration()) -
                                                                        TimeUnit.MINUTES.toSeconds(
                                                                                        TimeUnit.MILLISECONDS.toMinutes(
                                                                                                        mp.getDuration()))));
                    
                    // Released right away, because the player is only needed to read the duration.
                    mp.release();
                    }
                    
                    // The limit is 25000000 bytes. A larger file gets a toast and is neither
                    // stored nor shown, so the add button stays visible. The row and its listener
                    // built above are simply dropped.
                    if (file.length() <= 25000000) {
                        mainImageLayout.addView(itemView, 0);
                        
                        continueButton.setText(getString(R.string.continu));
                        
                        AddLocationActivity.mainMediaPath = path;
                        AddLocationActivity.mainMediaType = "video";
                        
                        addMainMediaButton.setVisibility(View.GONE);
                        
                        moreImageSection.setVisibility(View.VISIBLE);
                    } else
                        Toast.makeText(getActivity(), getString(R.string.error_video_size),
                                        Toast.LENGTH_LONG).
                                        
                                        show();
                    
                    
                }
            }
        }
        
        // The superclass is called for every request code, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        //Set the language defined by user
        appPreferences = getActivity().getSharedPreferences(
                        "app_informations", 0);
        userPreferences = getActivity().getSharedPreferences(
                        "user_informations", 0);
        
        locale = appPreferences.getString("locale", "");
        
        Configuration config = new Configuration();
        
        // As in the other steps, only "fr" or "en" switch the resources. This happens before
        // inflation so this layout is built in that language.
        switch (locale) {
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            default:
                break;       
        }    
        
        View view = inflater.inflate(R.layout.fragment_select_media, container, false);
        
        continueButton = view.findViewById(R.id.continu);
        headerText = view.findViewById(R.id.image_header_text);
        mainImageLayout = view.findViewById(R.id.main_image_layout);
        moreImageSection = view.findViewById(R.id.more_image_section);
        
        // The code treats the last child of otherImageLayout as fixed: inserts go before it and
        // bulk removal keeps it.
        otherImageLayout = view.findViewById(R.id.other_image_layout);
        
        addOtherImageButton = view.findViewById(R.id.add_other_image);
        addMainMediaButton = view.findViewById(R.id.add_main_media);
        
        return view;
    }
}
