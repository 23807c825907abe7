/*
 * Lets the user pick one main photo or video and, once one is set, extra images for the event,
 * then moves the add-event flow on to a location step. onCreateView applies the saved language and
 * binds the views; onActivityCreated resets AppConfig.pendingCount and wires three buttons. The
 * two add buttons open GalleryActivity for a result under different request codes.
 * onActivityResult turns each returned path into an item view, records it in AddEventActivity's
 * static fields and loads a preview. The remove button on each item undoes that, and removing the
 * main media also drops every extra image and hides their section.
 */
package app.addcontact;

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
import app.util.AppConfig;
import app.util.ImageUtils;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.activities_add_operation.AddEventActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Step to choose one main photo or video plus extra images for the event. The main media path and
 * its kind go into AddEventActivity.mainMediaPath and mainMediaType. Extra image paths go into
 * AddEventActivity.moreImagePaths in on-screen order.
 */
public class MediaFragment extends Fragment {
    private SharedPreferences appPrefs, userPrefs;
    private Button continueButton;
    private TextView headerText;
    private LinearLayout mainImageLayout, moreImageSection, otherImageLayout;
    private ImageButton addOtherImageButton, addMainMediaButton;
    private int selectedCount = 0;

    /**
     * Created in onActivityCreated, so the previews loaded in onActivityResult depend on that
     * having run first.
     */
    private ImageUtils imageLoader;

    /**
     * True only when GooglePlayServicesUtil.isGooglePlayServicesAvailable returns
     * ConnectionResult.SUCCESS.
     */
    private boolean isPlayServicesAvailable() {
        return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS);
    }

    /**
     * These must equal the literals 123 and 113 compared in onActivityResult.
     */
    private final int photoRequestCode = 123, galleryRequestCode = 113;

    private String locale = "";

    public MediaFragment() {
        // Required empty public constructor
    }

    /**
     * Replaces R.id.container without adding to the back stack and records a non-null label in
     * AddEventActivity.currentStep, as the other steps do.
     */
    public void showFragment(Fragment f, String label){
        FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
        tr.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        tr.replace(R.id.container, f);
        tr.commit();
        if (label!=null){
            AddEventActivity.currentStep = label;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AddEventActivity.setTitleText(getString(R.string.media));

        imageLoader = new ImageUtils(getActivity());

        /**header message*/
        headerText.setText(getString(R.string.add_main_media_to_event));

        continueButton.setBackgroundResource(R.drawable.green_button);

        // Resets the shared counter each time this step's view is set up; the extra-image button
        // compares it against AppConfig.minZoom before opening the gallery.
        AppConfig.pendingCount = 0;

        /**
         * open gallery when addMainMediaButton is clicked
         * */
        addMainMediaButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same "main_media" tag goes into AppConfig.currentLanguage and into the
                // intent's "extra", and the result returns to onActivityResult under
                // photoRequestCode.
                AppConfig.currentLanguage = "main_media";
                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                intent.putExtra("extra", "main_media");
                startActivityForResult(intent, photoRequestCode);
            }
        });

        /**
         * open gallery when addOtherImageButton is clicked
         * */
        addOtherImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppConfig.currentLanguage = "more_image";
                // Once pendingCount has reached AppConfig.minZoom the gallery is not opened. The
                // toast text has its "nb_item" placeholder replaced with that limit.
                if (AppConfig.pendingCount >= AppConfig.minZoom) {
                    Toast.makeText(getActivity(), getString(R.string.limit_image_selction_reached)
                                .replace("nb_item", (""+AppConfig.minZoom)),
                            Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent(getActivity(), GalleryActivity.class);
                    intent.putExtra("extra", "more_image");
                    startActivityForResult(intent, galleryRequestCode);
                }
            }
        });

        /**
         * go to next step
         * */
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment frag;
                Bundle bund;

                // With Play services the flow goes to ChooseLocationFragment, otherwise to
                // CountryChooserFragment. Both get category "event".
                if (isPlayServicesAvailable()) {
                    frag = new ChooseLocationFragment();
                    bund = new Bundle();
                    bund.putString("category_of_element", "event");
                    frag.setArguments(bund);
                    // The label is "choose_location" here and "choose_country" in the other
                    // branch, so currentStep records which location screen is showing.
                    showFragment(frag, "choose_location");
                }else {
                    frag = new CountryChooserFragment();
                    bund = new Bundle();
                    bund.putString("category_of_element", "event");
                    frag.setArguments(bund);
                    showFragment(frag, "choose_country");
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 113 (galleryRequestCode) returns extra images, either one String under "path" or a
        // String list, as "selection_type" says; code 123 (photoRequestCode) returns the main
        // media with its "type". A result other than RESULT_OK, such as a cancelled gallery,
        // changes nothing.
        if(requestCode == 113) {
            if(resultCode == Activity.RESULT_OK){
                String type = data.getStringExtra("selection_type");
                // The type is read without a null check, so a RESULT_OK reply for this code must
                // carry "selection_type".
                if (type.equals("unique_selection")) {
                    final String imagePath = data.getStringExtra("path");

                    // inflate a new image selector item
                    LayoutInflater inflater =
                            (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with no parent; the item gets its layout parameters when addView
                    // attaches it below.
                    final View view = inflater.inflate(R.layout.image_selector_item, null);
                    final ImageView image = view.findViewById(R.id.image);
                    ImageButton removeButton = view.findViewById(R.id.remove);

                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // indexOfChild must be read before removeView, because afterwards the
                            // view is no longer a child. Using it as the moreImagePaths index assumes
                            // items were added in child order with no other children before them.
                            AddEventActivity.moreImagePaths.remove(
                                    otherImageLayout.indexOfChild(view));
                            otherImageLayout.removeView(view);
                            AppConfig.pendingCount -= 1;
                        }
                    });

                    // add the item before the last child of the layout
                    int indexToInsert = otherImageLayout.getChildCount() - 1;
                    // Inserting at childCount - 1 keeps the layout's last child in last place.
                    // With only that child present, the first image goes to index 0 and the next
                    // to index 1, so each image's child index matches its position in
                    // moreImagePaths.
                    otherImageLayout.addView(view,
                            indexToInsert);

                    /**change continue button text*/
                    continueButton.setText(getString(R.string.continu));

                    // The path is appended after the view is inserted, which keeps list order and
                    // child order in step for the remove handler.
                    AddEventActivity.moreImagePaths.add(imagePath);
                    imageLoader.loadImage("file://"+imagePath, image);
                }else if (type.equals("multiple_selection")){
                    ArrayList<String> imagePaths = data.getStringArrayListExtra("path");
                    // Each path gets the same item setup as a single selection, in list order, so
                    // a batch keeps its order on screen and in moreImagePaths; an empty list adds
                    // nothing.
                    for (int i=0; i<imagePaths.size(); i++){
                        // inflate a new image selector item
                        LayoutInflater inflater =
                                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View view = inflater.inflate(R.layout.image_selector_item, null);
                        final ImageView image = view.findViewById(R.id.image);
                        ImageButton removeButton = view.findViewById(R.id.remove);

                        removeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each listener captures its own view and looks up the index at
                                // click time, so the index stays correct after earlier items have
                                // been removed.
                                AddEventActivity.moreImagePaths.remove(
                                        otherImageLayout.indexOfChild(view));
                                otherImageLayout.removeView(view);
                                AppConfig.pendingCount -= 1;
                            }
                        });

                        // add the item before the last child of the layout
                        int indexToInsert = otherImageLayout.getChildCount() - 1;
                        otherImageLayout.addView(view,
                                indexToInsert);

                        /**change continue button text*/
                        continueButton.setText(getString(R.string.continu));

                        AddEventActivity.moreImagePaths.add(imagePaths.get(i));
                        imageLoader.loadImage("file://"+imagePaths.get(i), image);
                    }
                }
            }
        }else if (requestCode == 123) {
            if(resultCode == Activity.RESULT_OK){
                // Only the types "photo" and "video" are handled; any other type leaves everything
                // as it was.
                if (data.getStringExtra("type").equals("photo")) {
                    final String imagePath = data.getStringExtra("path");

                    // inflate a new image selector item
                    LayoutInflater inflater =
                            (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View view = inflater.inflate(R.layout.image_selector_item, null);
                    final ImageView image = view.findViewById(R.id.image);
                    ImageButton removeButton = view.findViewById(R.id.remove);

                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removing the main media empties both static fields and shows the add
                            // button again. It also removes every child of otherImageLayout except
                            // the last, clears moreImagePaths and hides the extra-image section,
                            // so extra images never outlive their main media.
                            AddEventActivity.mainMediaPath = "";
                            AddEventActivity.mainMediaType = "";
                            addMainMediaButton.setVisibility(View.VISIBLE);
                            // removeViewAt(0) relies on the main item having been inserted at
                            // index 0.
                            mainImageLayout.removeViewAt(0);
                            otherImageLayout.removeViews(0, otherImageLayout.getChildCount() - 1);
                            AddEventActivity.moreImagePaths.clear();
                            moreImageSection.setVisibility(View.GONE);
                        }
                    });
                    // add the item at the top of the main layout
                    int indexToInsert = 0;
                    // Index 0 places the item above whatever mainImageLayout already holds.
                    mainImageLayout.addView(view, indexToInsert);

                    /**change continue button text*/
                    continueButton.setText(getString(R.string.continu));

                    //store the main media and its type
                    AddEventActivity.mainMediaPath = imagePath;
                    AddEventActivity.mainMediaType = "photo";
                    // Hiding the add button stops a second main media from being chosen until the
                    // item's remove button shows it again.
                    addMainMediaButton.setVisibility(View.GONE);
                    moreImageSection.setVisibility(View.VISIBLE);

                    imageLoader.loadImage("file://"+imagePath, image);
                    // A main photo lowers the shared pendingCount by one; the video branch leaves
                    // it unchanged.
                    AppConfig.pendingCount -= 1;
                }else if (data.getStringExtra("type").equals("video")){
                    final String imagePath = data.getStringExtra("path");

                    // inflate a new video item
                    LayoutInflater inflater =
                            (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Video items use their own layout, with a name and a length instead of an
                    // image preview.
                    final View view = inflater.inflate(R.layout.video_item, null);

                    //get views by ID
                    TextView nameText = view.findViewById(R.id.name);
                    TextView lengthText = view.findViewById(R.id.length);
                    ImageButton removeButton = view.findViewById(R.id.remove);

                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AddEventActivity.mainMediaPath = "";
                            AddEventActivity.mainMediaType = "";
                            addMainMediaButton.setVisibility(View.VISIBLE);
                            mainImageLayout.removeViewAt(0);
                            otherImageLayout.removeViews(0, otherImageLayout.getChildCount() - 1);
                            AddEventActivity.moreImagePaths.clear();
                            moreImageSection.setVisibility(View.GONE);
                        }
                    });

                    // The displayed name comes from ImageUtils.getFileName applied to the path.
                    nameText.setText(ImageUtils.getFileName(imagePath));

                    //compute video length
                    File file = new File(imagePath);
                    MediaPlayer mp = MediaPlayer.create(getActivity(), Uri.fromFile(file));
                    // A file that the player cannot open gives no player, and no length.
                    if (mp != null) {
                    // Minutes are whole minutes and the seconds are the remainder, without
                    // padding: a 125000 ms clip gives 2 minutes and 125 - 120 = 5 seconds, shown
                    // as "2:5".
                    lengthText.setText(String.format("%d:%d",
                            TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()),
                            TimeUnit.MILLISECONDS.toSeconds(mp.getDuration()) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()))));
                    // Released right away because the player is needed only to read the duration.
                    mp.release();
                    }

                    //compute video size
                    long length = file.length();

                    //video size must be under or equal to 25 MB
                    if (length <= 25000000L){
                        // add the item at the top of the main layout
                        int indexToInsert = 0;
                        // The limit is counted in decimal bytes: a file of exactly 25000000 bytes
                        // passes and one byte more is refused. File.length gives 0 for a missing
                        // file, so such a path also passes.
                        mainImageLayout.addView(view, indexToInsert);

                        /**change continue button text*/
                        continueButton.setText(getString(R.string.continu));

                        //store the main media and its type
                        AddEventActivity.mainMediaPath = imagePath;
                        AddEventActivity.mainMediaType = "video";
                        addMainMediaButton.setVisibility(View.GONE);
                        moreImageSection.setVisibility(View.VISIBLE);
                    }else {
                        // An oversized video is not added and the static fields keep their earlier
                        // values, so the add button stays available for another choice.
                        Toast.makeText(getActivity(),
                                getString(R.string.error_video_size),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        // The superclass call runs for every request code, after any handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        /** get user informations*/
        appPrefs = getActivity().getSharedPreferences("app_informations",
                Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        // Only "en" and "fr" update the resource configuration, before inflate, so the layout's
        // strings follow the saved language.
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

        View view = inflater.inflate(R.layout.fragment_select_media, container, false);

        //retrieve all views
        continueButton = view.findViewById(R.id.continu);
        headerText = view.findViewById(R.id.image_header_text);
        mainImageLayout = view.findViewById(R.id.main_image_layout);
        moreImageSection = view.findViewById(R.id.more_image_section);
        otherImageLayout = view.findViewById(R.id.other_image_layout);
        addOtherImageButton = view.findViewById(R.id.add_other_image);
        addMainMediaButton = view.findViewById(R.id.add_main_media);

        return view;
    }
}
