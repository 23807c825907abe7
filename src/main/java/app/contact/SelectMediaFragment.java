/*
 * Lets the user attach one main medium, a photo or a video, and then extra images. The chosen
 * paths are kept in AddOpportunityActivity.mainMediaPath, mainMediaType and moreImagePaths, and
 * each choice gets a preview. Both pickers open GalleryActivity with startActivityForResult, and
 * onActivityResult tells the results apart by request code and turns them into previews. The
 * extra-image section appears only once a main medium is set, and removing the main medium also
 * drops every extra image. The static AppConfig.pendingCount is reset here, lowered on removals
 * and checked against AppConfig.minZoom before more images can be picked. Continue leads to a
 * location step chosen by Play services availability.
 */
package app.contact;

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

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.activities_add_operation.AddOpportunityActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import app.country.ui.ChooseLocationFragment;
import app.country.ui.CountryChooserFragment;

import app.util.AppConfig;
import app.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SelectMediaFragment extends Fragment
{
    private Button continueButton;
    private TextView headerText;
    /**
     * mainImageLayout holds the main preview at index 0. otherImageLayout holds the extra
     * previews, followed by the add button as its last child. moreImageLayout is shown or hidden
     * along with the main medium.
     */
    private LinearLayout mainImageLayout, moreImageLayout, otherImageLayout;
    private ImageButton addOtherImageButton, addMainMediaButton;

    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;
    private String locale = "";

    private ImageUtils imageLoader;
    private int imageCount = 0;
    /**
     * Request codes that route each picker's result: 123 for the main medium and 113 for extra
     * images.
     */
    private final int photoRequestCode = 123;
    private final int galleryRequestCode = 113;

    /**
     * True only when GooglePlayServicesUtil.isGooglePlayServicesAvailable returns
     * ConnectionResult.SUCCESS. Decides which location step follows this one.
     */
    private boolean isPlayServicesAvailable()
    {
        return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS);
    }

    /**
     * Replaces the R.id.container content with slide animations and records a non-null step name
     * in AddOpportunityActivity.currentStep.
     */
    public void navigateTo(Fragment fragment, String currentStep)
    {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right)
                .replace(R.id.container, fragment);
        transaction.commit();
        if (currentStep != null) AddOpportunityActivity.currentStep = currentStep;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        AddOpportunityActivity.setTitleText(getString(R.string.media));
        headerText.setText(getString(R.string.add_main_media_to_opportunity));
        continueButton.setBackgroundResource(R.drawable.red_button);

        imageLoader = new ImageUtils(getActivity());
        // Starts the limit check for extra images from zero each time the view is set up.
        AppConfig.pendingCount = 0;

        //Logique d'ajout d'element média
        addMainMediaButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The mode goes both into the static AppConfig.currentLanguage and into the
                // "extra" intent extra. The result comes back under photoRequestCode.
                AppConfig.currentLanguage = "main_media";
                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                intent.putExtra("extra", "main_media");
                startActivityForResult(intent, photoRequestCode);
            }
        });

        addOtherImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppConfig.currentLanguage = "more_image";
                // At or past the limit no picker opens. The toast text has its "nb_item"
                // placeholder replaced by the limit, so a limit of 5 shows 5 in that spot.
                if (AppConfig.pendingCount >= AppConfig.minZoom)
                    Toast.makeText(getActivity(), getString(R.string.limit_image_selction_reached).replace("nb_item", ""+ AppConfig.minZoom), Toast.LENGTH_SHORT).show();
                else
                {
                    Intent intent = new Intent(getActivity(), GalleryActivity.class);
                    intent.putExtra("extra", "more_image");
                    startActivityForResult(intent, galleryRequestCode);
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Fragment fragment;
                Bundle bundle;
                String currentStep;

                // With Play services the user picks a point directly; otherwise a country is
                // chosen first. Both steps receive category_of_element = "opportunity".
                if (isPlayServicesAvailable())
                {
                     fragment = new ChooseLocationFragment();
                     bundle = new Bundle();
                    bundle.putString("category_of_element", "opportunity");
                    fragment.setArguments(bundle);
                    currentStep = "choose_location";

                }
                else
                {
                    fragment = new CountryChooserFragment();
                     bundle = new Bundle();
                    bundle.putString("category_of_element", "opportunity");
                    fragment.setArguments(bundle);
                    currentStep = "choose_country";
                }

                // Calls the enclosing fragment's navigateTo, which also records the chosen step in
                // AddOpportunityActivity.currentStep.
                SelectMediaFragment.this.navigateTo(fragment, currentStep);
            }
        });

    }

    //Evenement selection de photos
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == galleryRequestCode)
        {
            // Cancelled or failed picks are ignored; data is read only when the result is
            // RESULT_OK.
            if ((resultCode == Activity.RESULT_OK))
            {
                String selectionType = data.getStringExtra("selection_type");
                // "unique_selection" returns a single path string under "path", and
                // "multiple_selection" returns a string list under the same key. Any other value
                // is ignored.
                if (selectionType.equals("unique_selection"))
                {
                    final String path = data.getStringExtra("path");

                     final View imageItem = ((LayoutInflater) getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.image_selector_item, null);
                    ImageView imageView = imageItem.findViewById(R.id.image);
                    ImageButton remove = imageItem.findViewById(R.id.remove);
                    remove.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Relies on each view's index in otherImageLayout matching its path's
                            // index in moreImagePaths. Both are added together, and the add
                            // button stays last. The index must be read before removeView.
                            AddOpportunityActivity.moreImagePaths.remove(otherImageLayout.indexOfChild(imageItem));
                            otherImageLayout.removeView(imageItem);
                            AppConfig.pendingCount--;
                        }
                    });

                    // Inserting at childCount − 1 keeps the add button last. With only the button
                    // (1 child), the first image lands at index 0 and the next at index 1,
                    // matching the order in which paths are appended to moreImagePaths.
                    otherImageLayout.addView(imageItem, otherImageLayout.getChildCount()-1);
                    continueButton.setText(getString(R.string.continu));
                    AddOpportunityActivity.moreImagePaths.add(path);

                    imageLoader.loadImage("file://"+path, imageView);
                }
                else if (selectionType.equals("multiple_selection"))
                {
                    final ArrayList<String> paths = data.getStringArrayListExtra("path");
                    // Each path gets its own preview and remove listener, added in list order so
                    // that view indices and list indices stay aligned.
                    for (int i = 0; i < paths.size(); i++)
                    {
                         final View imageItem = ((LayoutInflater) getActivity().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                R.layout.image_selector_item, null);
                        ImageView imageView = imageItem.findViewById(R.id.image);
                        ImageButton remove = imageItem.findViewById(R.id.remove);
                        remove.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Each listener captures its own imageItem, so the removal finds
                                // that item's current index even after earlier items were removed.
                                AddOpportunityActivity.moreImagePaths.remove(otherImageLayout.indexOfChild(imageItem));
                                otherImageLayout.removeView(imageItem);
                                AppConfig.pendingCount--;
                            }
                        });

                        otherImageLayout.addView(imageItem, otherImageLayout.getChildCount()-1);
                        continueButton.setText(getString(R.string.continu));
                        AddOpportunityActivity.moreImagePaths.add(paths.get(i));

                        imageLoader.loadImage("file://"+paths.get(i), imageView);
                    }
                }
            }
        }
        else if (requestCode == photoRequestCode)
        {
            if ((resultCode == Activity.RESULT_OK))
            {
                // The main picker reports "photo" or "video" under "type"; any other value is
                // ignored.
                String type = data.getStringExtra("type");
                if (type.equals("photo"))
                {
                    final String path = data.getStringExtra("path");

                     final View imageItem = ((LayoutInflater) getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.image_selector_item, null);
                    ImageView imageView = imageItem.findViewById(R.id.image);
                    ImageButton remove = imageItem.findViewById(R.id.remove);
                    remove.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Removing the main photo resets the whole media state: the path and
                            // type are cleared, the add button is shown again, and all extra
                            // images are dropped.
                            AddOpportunityActivity.mainMediaPath = "";
                            AddOpportunityActivity.mainMediaType = "";
                            addMainMediaButton.setVisibility(View.VISIBLE);
                            // The main preview was added at index 0, so that is the view removed.
                            mainImageLayout.removeViewAt(0);
                            // Removes every child except the last one, the add button. With three
                            // images and the button, 4 − 1 = 3 views are removed starting at index
                            // 0.
                            otherImageLayout.removeViews(0, otherImageLayout.getChildCount()-1);
                            AppConfig.pendingCount = 0;
                            AddOpportunityActivity.moreImagePaths.clear();
                            moreImageLayout.setVisibility(View.GONE);
                        }
                    });

                    // Index 0 puts the preview first in mainImageLayout, where removeViewAt(0)
                    // expects it.
                    mainImageLayout.addView(imageItem, 0);
                    continueButton.setText(getString(R.string.continu));
                    AddOpportunityActivity.mainMediaPath = path;
                    AddOpportunityActivity.mainMediaType = "photo";
                    addMainMediaButton.setVisibility(View.GONE);
                    // Extra images become available only once a main medium is set.
                    moreImageLayout.setVisibility(View.VISIBLE);

                    imageLoader.loadImage("file://"+path, imageView);

                    AppConfig.pendingCount--;
                }
                else if (type.equals("video"))
                {
                    final String path = data.getStringExtra("path");

                     final View videoItem = ((LayoutInflater) getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_item, null);
                    TextView videoName = videoItem.findViewById(R.id.name);
                    TextView videoLenght = videoItem.findViewById(R.id.length);
                    ImageButton remove = videoItem.findViewById(R.id.remove);
                    remove.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The same full reset as for a main photo, so extra images never
                            // outlive the main medium.
                            AddOpportunityActivity.mainMediaPath = "";
                            AddOpportunityActivity.mainMediaType = "";
                            addMainMediaButton.setVisibility(View.VISIBLE);
                            mainImageLayout.removeViewAt(0);
                            otherImageLayout.removeViews(0, otherImageLayout.getChildCount()-1);
                            AppConfig.pendingCount = 0;
                            AddOpportunityActivity.moreImagePaths.clear();
                            moreImageLayout.setVisibility(View.GONE);
                        }
                    });

                    // Shows the file name from ImageUtils.getFileName; the length is read from the
                    // file next.
                    videoName.setText(ImageUtils.getFileName(path));
                    //Get video length
                    File videoFile = new File(path);
                    // MediaPlayer.create returns null when the file cannot be opened, and the
                    // length text is then left unset. The player is released right after its
                    // duration is read.
                    MediaPlayer mp = MediaPlayer.create(getActivity(), Uri.fromFile(videoFile));
                    if (mp != null)
                    {
                    int duration = mp.getDuration();
                    // Shows minutes, then the seconds left over, without zero padding. For
                    // example, 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown as
                    // "2:5".
                    videoLenght.setText(String.format("%d:%d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration)- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
                    mp.release();
                    }

                    // Videos of up to 25,000,000 bytes are accepted. A larger file shows a toast,
                    // its preview is never added, and the main medium stays unset, so the add
                    // button remains visible.
                    if (videoFile.length() <= 25000000L)
                    {
                        mainImageLayout.addView(videoItem, 0);
                        continueButton.setText(getString(R.string.continu));
                        AddOpportunityActivity.mainMediaPath = path;
                        AddOpportunityActivity.mainMediaType = "video";
                        addMainMediaButton.setVisibility(View.GONE);
                        moreImageLayout.setVisibility(View.VISIBLE);
                    }
                    else
                        Toast.makeText(getActivity(), getString(R.string.error_video_size), Toast.LENGTH_LONG).show();
                }
            }
        }
        // Passes every result on to the base Fragment as well.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");

        Configuration config = new Configuration();
        // Only "en" and "fr" change the resource locale before inflating, so the layout's strings
        // follow the saved choice. Other values leave the resources unchanged.
        switch (locale)
        {
        case "en":
            config.locale = Locale.ENGLISH;
            getResources().updateConfiguration(config, null);
            break;
        case "fr":
            config.locale = Locale.FRENCH;
            getResources().updateConfiguration(config, null);
            break;
        }

         View view = inflater.inflate(R.layout.fragment_select_media, container, false);
        // Bound here for onActivityCreated, which sets their listeners and text.
        continueButton = view.findViewById(R.id.continu);
        headerText = view.findViewById(R.id.image_header_text);
        mainImageLayout = view.findViewById(R.id.main_image_layout);
        moreImageLayout = view.findViewById(R.id.more_image_section);
        otherImageLayout = view.findViewById(R.id.other_image_layout);
        addOtherImageButton = view.findViewById(R.id.add_other_image);
        addMainMediaButton = view.findViewById(R.id.add_main_media);
        return view;
    }

}
