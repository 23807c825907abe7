/*
 * Shows the signed-in user's account screen. onActivityCreated fills the views from the
 * "user_informations" preferences, wires handlers that swap in edit fragments, and posts a
 * subscriber request whose reply fills the list and refreshes the stored count. Requests go
 * through startLoading, which starts a watchdog thread. Reply handlers and onPause set cancelled
 * and interrupt it; if the watchdog runs out first, timeoutHandler sets timedOut so a late reply
 * is dropped and the timeout dialog shows. Photo changes come back through onActivityResult, and
 * logout clears stored state and finishes the host activity.
 */
package app.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.MediaViewer;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.SubscribersActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.SubscriberAdapter;
import models.Subscriber;
import app.util.AppConfig;
import app.util.GridSpacingDecoration;
import app.util.ImageUtils;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;
import app.util.PasswordHash;

public class AccountFragment extends Fragment {

    /**
     * Preferences file "app_informations", which holds the locale and the server URLs looked up
     * under string-resource keys. Logout clears it.
     */
    SharedPreferences appPrefs;
    /**
     * Preferences file "user_informations", which holds the user's id, login, names, photo name,
     * stored password value and subscriber count.
     */
    SharedPreferences userPrefs;
    NetworkChecker networkChecker;
    private RelativeLayout walletLayout;
    private RelativeLayout changeAvatarLayout;
    private RelativeLayout changePhotoLayout;
    private RelativeLayout changeEmailLayout;
    private RelativeLayout changePasswordLayout;
    private RelativeLayout changeIdentityLayout;
    private RelativeLayout changeCountryLayout;
    private RelativeLayout logoutLayout;
    private LinearLayout moreSubscribersLayout;
    private TextView identityText;
    private TextView emailText;
    private TextView countryText;
    private TextView subscribedText;
    private TextView seeMoreText;
    CircleImageView photoView;
    private ProgressBar loadingBar;
    private RecyclerView subscriberList;
    /**
     * Backing list shared with subscriberAdapter. The reply handler appends to it and then
     * notifies the adapter, so it must stay the same instance that was passed to the adapter.
     */
    private List<Subscriber> subscribers;
    private SubscriberAdapter subscriberAdapter = null;
    /**
     * Name under AppConfig.TEMP_DIR_PATH where a camera photo is re-saved before its path goes to
     * ChangePhotoFragment.
     */
    private String tempFileName = "";
    /**
     * Locale code read from appPrefs. It is sent with the subscriber request and picks each
     * subscriber's country field as "_" + code.
     */
    private String locale2 = "";
    private ImageUtils imageLoader;
    /**
     * avatarName stays "" when the stored avatar is blank, and is passed as is to
     * ChangeAvatarFragment.
     */
    private String avatarName = "", countryName;
    int userId;
    private int countryId;
    public NetworkRequests apiClient;
    /**
     * Watchdog length: 120000 ms, split into 6000 sleeps of 20 ms.
     */
    private int timeoutMillis = 120000;
    /**
     * Request code for GalleryActivity results; camera results use 2.
     */
    private final int galleryRequestCode = 113;
    /**
     * Set by timeoutHandler when the watchdog expires. Reply handlers check it first, so a reply
     * arriving after the timeout dialog has shown is ignored. startLoading resets it.
     */
    boolean timedOut = false;
    /**
     * True from startLoading until a reply, failure, pause or timeout. startLoading does nothing
     * while it is set, so at most one watchdog is armed per request.
     */
    boolean loading;
    /**
     * Volatile because the watchdog thread reads it while the UI thread writes it. Once true, the
     * watchdog stops sleeping and never sends the timeout message.
     */
    volatile boolean cancelled;
    /**
     * A fresh Thread is created for each request, because a Java Thread can be started only once.
     */
    Thread loadThread;
    /**
     * Built with the no-argument constructor, so the handler binds to the creating thread's looper
     * and handleMessage runs there. This lets the watchdog thread trigger UI work just by sending
     * a message. The message content is ignored.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            timedOut = true;
            loading = false;
            showTimeoutDialog();
        }
    };
    /**
     * Camera output file created in the app's external pictures directory. tempPhotoPath holds its
     * path, which onActivityResult decodes.
     */
    private File tempPhotoFile = null;
    private String tempPhotoPath = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        DashboardActivity.showToolbar();

        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        locale2 = appPrefs.getString("locale", "");

        final Configuration config = new Configuration();

        // Only "fr" and "en" change the configuration. Any other value, including the "" default,
        // leaves the current resources untouched.
        switch (locale2) {
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
        }

        View rootView = inflater.inflate(R.layout.fragment_my_account, container, false);

        walletLayout = rootView.findViewById(R.id.my_wallet);
        changeAvatarLayout = rootView.findViewById(R.id.change_avatar);
        changePhotoLayout = rootView.findViewById(R.id.change_photo);
        changeEmailLayout = rootView.findViewById(R.id.change_email);
        changePasswordLayout = rootView.findViewById(R.id.change_password);
        changeIdentityLayout = rootView.findViewById(R.id.change_identity);
        changeCountryLayout = rootView.findViewById(R.id.change_country);
        logoutLayout = rootView.findViewById(R.id.logout);
        photoView = rootView.findViewById(R.id.photo);
        identityText = rootView.findViewById(R.id.identity);
        emailText = rootView.findViewById(R.id.email);
        countryText = rootView.findViewById(R.id.country);
        subscribedText = rootView.findViewById(R.id.subscibed_number);
        moreSubscribersLayout = rootView.findViewById(R.id.layout_more_subscriber);
        seeMoreText = rootView.findViewById(R.id.see_more_subscriber);
        loadingBar = rootView.findViewById(R.id.loading);

        subscriberList = rootView.findViewById(R.id.subscriber_recycler_view);
        int spacing_in_pixel = getResources().getDimensionPixelSize(R.dimen.length2);
        // Adds pixel spacing from R.dimen.length2 between subscriber rows.
        subscriberList.addItemDecoration(new GridSpacingDecoration(spacing_in_pixel, 1));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(getString(R.string.my_account));

        networkChecker = new NetworkChecker(getActivity());
        imageLoader = new ImageUtils(getActivity());
        apiClient = new NetworkRequests();
        // Creates an initial watchdog so loadThread is never null when a reply handler interrupts
        // it. startLoading replaces it before each request.
        createLoadThread();

        subscribers = new ArrayList<>();
        subscriberAdapter = new SubscriberAdapter(getActivity(), subscribers);
        subscriberList.setLayoutManager(new LinearLayoutManager(getActivity()));
        subscriberList.setAdapter(subscriberAdapter);
        subscriberList.setNestedScrollingEnabled(true);

        // Tapping a row opens MessagesActivity for that subscriber, passing id, photo and avatar.
        // position indexes the same list the adapter displays.
        ItemClickSupport.attach(subscriberList, R.layout.recycler_view_subscriber_item)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        int contactId = subscribers.get(position).getId();
                        String contactAvatar = subscribers.get(position).getAvatar();
                        String contactPhoto = subscribers.get(position).getPhotoName();

                        Intent subscriberIntent = new Intent(getActivity(), MessagesActivity.class);
                        subscriberIntent.putExtra("contact_id", contactId);
                        subscriberIntent.putExtra("contact_photo", contactPhoto);
                        subscriberIntent.putExtra("contact_avatar", contactAvatar);
                        startActivity(subscriberIntent);
                    }
                });

        {
            // Missing keys read as 0 or "" (see getUserInt and getUserString), so a fresh install
            // shows empty texts and a count of 0.
            userId = getUserInt("user_id");
            countryId = getUserInt("user_country_id");
            countryName = getUserString("user_country_name");

            String lgn = getUserString("user_login");
            String idy = getUserString("user_identity");
            String ctry = getUserString("user_country_name");
            String pht = getUserString("user_photo");

            int nb_s = getUserInt("nb_subscribed");

            // Singular label for 0 and 1, plural otherwise; for example 1 gives "1 " + subscriber
            // and 5 gives "5 " + subscribers.
            if(nb_s == 0 || nb_s == 1) {
                subscribedText.setText(nb_s+" "+getString(R.string.subscriber));
            } else {
                subscribedText.setText(nb_s+" "+getString(R.string.subscribers));
            }

            // Placeholder shown until the image loader replaces it, and kept if no image can be
            // loaded.
            photoView.setImageResource(R.drawable.profil_vieg);

            // Internal storage first, then the download folder, else fetch from the server
            if (getActivity().getFileStreamPath(pht+".jpg").exists()) {
                imageLoader.loadImage("file://"+getActivity().getFileStreamPath(pht+".jpg").getPath(), photoView);
            }
            else {
                // The remote URL is the appPrefs value under get_image_profil_ followed by the
                // photo name and ".jpg".
                File profileImageFile = new File(AppConfig.DOWNLOAD_DIR_PATH, pht+".jpg");
                if (!profileImageFile.exists()) {
                    imageLoader.loadImageWithFallback(appPrefs.getString(getString(R.string.get_image_profil_), "") + pht+".jpg", photoView);
                }
                else {
                    imageLoader.loadImage("file://"+AppConfig.DOWNLOAD_DIR_PATH+pht+".jpg", photoView);
                }
            }

            {
                // With a blank avatar only the identity shows; otherwise the label reads
                // "<identity> (<avatar>)".
                if(getUserString("user_avatar").trim().equals("")) {
                    identityText.setText(idy);
                } else {
                    avatarName = getUserString("user_avatar");
                    identityText.setText(idy + " "+"(" + avatarName + ")");
                }

                // The wallet entry stays visible only for these two spellings of the country name.
                // An empty stored name also hides it.
                if(!countryName.equals("Bénin") && !countryName.equals("Benin")) {
                    walletLayout.setVisibility(View.GONE);
                }

                emailText.setText(lgn);
                countryText.setText(ctry);

                // Each edit entry passes userId in the fragment arguments and gives openFragment a
                // screen name, which is recorded in DashboardActivity.currentScreen.
                walletLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment wallet = new WalletFragment();
                        Bundle data=new Bundle();
                        data.putInt("user_id", userId);
                        wallet.setArguments(data);
                        openFragment(wallet, "my_wallet");
                    }
                });

                changeAvatarLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment changeAvatar = new ChangeAvatarFragment();
                        Bundle data=new Bundle();
                        data.putInt("user_id", userId);
                        data.putString("user_avatar",avatarName);
                        changeAvatar.setArguments(data);
                        openFragment(changeAvatar, "account_change_avatar");
                    }
                });

                changePhotoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPhotoPicker();
                    }
                });

                changeEmailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment changeEmail = new ChangeEmailFragment();
                        Bundle data=new Bundle();
                        data.putInt("user_id",userId);
                        changeEmail.setArguments(data);
                        openFragment(changeEmail, "account_change_email_step1");
                    }
                });

                changePasswordLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPasswordDialog();
                    }
                });

                changeIdentityLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment changeIdentity = new ChangeIdentityFragment();
                        Bundle data=new Bundle();
                        data.putInt("user_id",userId);
                        changeIdentity.setArguments(data);
                        openFragment(changeIdentity, "account_change_identity");
                    }
                });

                // Country change needs a connection; offline it shows a toast and stays on this
                // screen.
                changeCountryLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(networkChecker.isConnected()){
                            Fragment changeCountry = new ChangeCountryFragment();
                            Bundle data=new Bundle();
                            data.putInt("user_id",userId);
                            changeCountry.setArguments(data);
                            openFragment(changeCountry, "account_change_country");
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                logoutLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLogoutDialog();
                    }
                });

                seeMoreText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        startActivity(new Intent(getActivity(), SubscribersActivity.class));
                    }
                });

                // The full-size viewer is wired only when a photo name is stored. The remote URL
                // is kept in the content description and read back on click as the viewer's single
                // link.
                if(!pht.trim().equals("")) {

                    photoView.setContentDescription(appPrefs.getString(getString(R.string.get_image_profil_), "") + pht + ".jpg");

                    photoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ArrayList<String> linksList = new ArrayList<>();
                            linksList.add(photoView.getContentDescription().toString());

                            Intent mediaViewer = new Intent(getActivity(), MediaViewer.class);
                            mediaViewer.putExtra("type_of_element", "");
                            mediaViewer.putExtra("name_of_element", "");
                            mediaViewer.putExtra("media_type", "author_photo");
                            mediaViewer.putExtra("id_of_element", userId);
                            mediaViewer.putExtra("category_of_element", "");
                            mediaViewer.putStringArrayListExtra("links", linksList);
                            mediaViewer.putExtra("current_position", 0);
                            mediaViewer.putExtra("author", "other");
                            startActivity(mediaViewer);
                        }
                    });
                }
            }
        }

        // Posts user_id and locale to the URL stored under get_subscriber_.
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("user_id", userId);
        params.put("locale",locale2);

        // The bar is shown before the connection check, so it stays visible when offline.
        loadingBar.setVisibility(View.VISIBLE);

        if(networkChecker.isConnected()) {
            String url = appPrefs.getString(getString(R.string.get_subscriber_),"");
            // Arms the watchdog before posting so that a timeout can be detected.
            startLoading();
            NetworkRequests.postData(120000, url, params, new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                    loadThread.interrupt();
                    loading = false;
                    cancelled = true;
                    loadingBar.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject res) {
                    // After a timeout the reply is dropped, and the watchdog state it would reset
                    // was already cleared by timeoutHandler.
                    if(timedOut){
                        return;
                    }

                    loadThread.interrupt();
                    loading = false;
                    cancelled = true;

                    // If the user has moved to another screen, the watchdog is stopped but the
                    // reply is not applied to this fragment's views.
                    if(!DashboardActivity.currentScreen.equals("my_account")) {
                        return;
                    }

                    try{

                        JSONArray subscribersArray = res.getJSONArray("subscribers");

                        for(int i = 0;i < subscribersArray.length();i++){
                            JSONObject subscriberObject = subscribersArray.getJSONObject(i);

                            int id = subscriberObject.getInt("id_subscriber");
                            String identity = subscriberObject.getString("identity");
                            String avatar = subscriberObject.getString("avatar");
                            String photo = subscriberObject.getString("photo");
                            // The country field is keyed by locale; for example "fr" reads "_fr",
                            // and an empty locale reads "_". A missing key throws and lands in the
                            // catch.
                            String country_name = subscriberObject.getString("_"+locale2);

                            // A non-blank avatar replaces the identity as the displayed name.
                            identity = avatar.trim().equals("") ? identity : avatar;

                            Subscriber subscriber = new Subscriber(id, identity, country_name, photo);
                            subscribers.add(subscriber);
                        }

                        JSONObject infoObject = res.getJSONObject("info");
                        String status = infoObject.getString("message");
                        int nb_s = infoObject.getInt("nb_subscribed");

                        // The stored count, label and progress bar are updated only when the
                        // message is "success". Parsed rows are appended either way.
                        if (status.equals("success")) {
                            SharedPreferences.Editor editor = userPrefs.edit();
                            editor.putInt("nb_subscribed", nb_s);
                            editor.apply();

                            if(nb_s == 0 || nb_s == 1) {
                                subscribedText.setText(nb_s+" "+getString(R.string.subscriber));
                            } else {
                                subscribedText.setText(nb_s+" "+getString(R.string.subscribers));
                            }

                            loadingBar.setVisibility(View.GONE);
                        }

                        subscriberAdapter.notifyDataSetChanged();
                        // The "see more" row appears when the server count exceeds 3; for example
                        // 4 shows it and 3 does not.
                        if(nb_s > 3){
                            moreSubscribersLayout.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException ignored) {
                        // On a parse error the bar is hidden and a generic error is shown.
                        loadingBar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Replaces whatever is in R.id.container of the host activity, with slide animations.
     * currentScreen is updated right away, so pending reply handlers that test for "my_account"
     * skip their UI work. A null screen leaves currentScreen unchanged.
     */
    public void openFragment(Fragment fragment, String screen) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.container, fragment);
        transaction.commit();
        if(screen != null) {
            DashboardActivity.currentScreen = screen;
        }
    }

    /**
     * Reads an int from "user_informations", giving 0 when the key is absent.
     */
    public int getUserInt(String key) {
        SharedPreferences userInformationsPrefs = getActivity().getSharedPreferences("user_informations", getActivity().MODE_PRIVATE);
        int ret = userInformationsPrefs.getInt(key, 0);
        return ret;
    }

    /**
     * Reads a string from "user_informations", giving "" when the key is absent.
     */
    public String getUserString(String key) {
        SharedPreferences userInformationsPrefs = getActivity().getSharedPreferences("user_informations", getActivity().MODE_PRIVATE);
        String ret = userInformationsPrefs.getString(key, "");
        return ret;
    }

    // Waits in 20 ms steps; shows the timeout dialog unless the request finished first
    public void createLoadThread() {
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops 6000 times (120000 / 20). Once cancelled is true, the remaining passes
                // skip the sleep, so the loop ends almost at once. interrupt() cuts the current
                // sleep short, and the next pass sees the flag.
                for (int i = 0; i < (timeoutMillis/20); i ++) {
                    if(!cancelled) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                // The timeout message is sent only if nothing cancelled the wait during the loop.
                if(!cancelled) {
                    Message m = new Message();
                    timeoutHandler.sendMessage(m);
                }
            }
        });
    }

    /**
     * Deletes the cached "profile.jpg", clears both preference files with commit so the writes
     * finish before the activity closes, resets the launcher badge and cancels all notifications.
     * The host then receives RESULT_OK with "message" set to "logout".
     */
    public void logout() {
        File cachedImage = requireActivity().getFileStreamPath("profile.jpg");
        if (cachedImage.exists()) {
            cachedImage.delete();
        }

        SharedPreferences userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        userPrefs.edit().clear().commit();
        appPrefs.edit().clear().commit();
        me.leolin.shortcutbadger.ShortcutBadger.removeCount(getActivity());
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        Intent intent = new Intent();
        intent.putExtra("message", "logout");
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Sets cancelled to false before start(); otherwise the new thread could read the true left by
     * the previous request and skip its wait.
     */
    final void startLoading() {
        if(!loading) {
            createLoadThread();
            cancelled = false;
            loadThread.start();
            loading = true;
            timedOut = false;
        }
    }

    @Override
    public void onPause() {
        if(loading) {
            loadThread.interrupt();
            loading = false;
            cancelled = true;
        }
        super.onPause();
    }

    /**
     * Opens a full-width dialog with gallery, camera and delete choices. Each choice dismisses the
     * dialog, except delete, which keeps it open until its reply arrives.
     */
    public void showPhotoPicker() {
        View dialogueView = getActivity().getLayoutInflater().inflate(R.layout.photo_pick_chooser, null);

        LinearLayout gallery = dialogueView.findViewById(R.id.gallery);
        LinearLayout photo = dialogueView.findViewById(R.id.photo);
        LinearLayout delete = dialogueView.findViewById(R.id.delete);

        final ProgressBar loading = dialogueView.findViewById(R.id.loading);

        final Dialog photoDialog  = new Dialog(getActivity(), R.style.MaterialDialogSheet);

        photoDialog.setContentView(dialogueView);
        photoDialog.setCancelable(true);
        photoDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        photoDialog.show();

        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoDialog.dismiss();

                Intent gallery = new Intent(getActivity(), GalleryActivity.class);
                gallery.putExtra("extra", "more_image");
                startActivityForResult(gallery, galleryRequestCode);
            }
        });

        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoDialog.dismiss();

                Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera choice does something only if some app can handle the capture intent.
                if (photo.resolveActivity(getActivity().getPackageManager()) != null) {
                    File storageDirectory = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                    try {
                        // createTempFile gives the file a unique name starting with "picked" and
                        // ending in ".jpg".
                        tempPhotoFile = File.createTempFile("picked", ".jpg", storageDirectory);
                        tempPhotoPath = tempPhotoFile.getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (tempPhotoFile != null) {
                        // The camera app receives a content URI from FileProvider rather than a
                        // raw path, so it can write into the app's files. The camera starts only
                        // if a temp file is available.
                        Uri photoURI = FileProvider.getUriForFile(getActivity(), "belvitra.localizer.android.fileprovider", tempPhotoFile);
                        photo.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(photo, 2);
                    }
                }
            }
        });

        // DeletePhotoListener shares this dialog and its progress bar, and DeletePhotoCallback
        // dismisses the dialog.
        delete.setOnClickListener(new DeletePhotoListener(this, loading, photoDialog));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                tempFileName = "temp_.jpg";
                Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoPath);

                if (bitmap == null || !saveBitmap(bitmap, tempFileName)) {
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    return;
                }

                Fragment form = new ChangePhotoFragment();
                Bundle data1 = new Bundle();
                data1.putInt("user_id",userId);
                data1.putString("uri_path", AppConfig.TEMP_DIR_PATH + tempFileName);

                form.setArguments(data1);
                openFragment(form, "account_change_photo");
                return;
            }
        }

        if (requestCode == galleryRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK from GalleryActivity is expected to carry the chosen image path
                // under the "path" extra.
                String galleryImagePath = data.getStringExtra("path");

                Fragment form = new ChangePhotoFragment();
                Bundle data1 = new Bundle();
                data1.putInt("user_id",userId);
                data1.putString("uri_path", galleryImagePath);

                form.setArguments(data1);
                openFragment(form, "account_change_photo");
            }
        }
    }

    /**
     * Creates TEMP_DIR_PATH if needed and writes the bitmap there as JPEG at quality 100,
     * replacing any file of the same name. It returns true only when no IOException occurred.
     */
    public boolean saveBitmap(Bitmap bitmap, String name) {
        boolean status = false;

        try {
            File directory = new File(AppConfig.TEMP_DIR_PATH);

            if(!directory.exists()){
                directory.mkdirs();
            }

            File file = new File(AppConfig.TEMP_DIR_PATH, name);
            file.createNewFile();
            FileOutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();

            status = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Confirmation sheet; the positive button dismisses it and calls logout, and the negative
     * button only dismisses.
     */
    public void showLogoutDialog() {
        View dialogueView = getLayoutInflater().inflate(R.layout.logout_dialog, null);

        TextView positive_button = dialogueView.findViewById(R.id.positive_button);
        TextView negative_button = dialogueView.findViewById(R.id.negative_button);

        final Dialog dialog  = new Dialog(getActivity(), R.style.MaterialDialogSheet);

        dialog.setContentView(dialogueView);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positive_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                logout();
            }
        });

        negative_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks for the current password before opening ChangePasswordFragment. The trimmed input is
     * checked against the stored "user_password" value by PasswordHash.matches. Blank input or a
     * mismatch sets an error on the field and keeps the dialog open.
     */
    public void showPasswordDialog() {
        final View dialogueView = getActivity().getLayoutInflater().inflate(R.layout.password_verification, null);

        final EditText password = dialogueView.findViewById(R.id.password);
        TextView ok = dialogueView.findViewById(R.id.ok_button);
        TextView cancel = dialogueView.findViewById(R.id.cancel_button);
        final ProgressBar loading = dialogueView.findViewById(R.id.loading);

        final Dialog dialog  = new Dialog(getActivity(), R.style.MaterialDialogSheet);

        dialog.setContentView(dialogueView);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String userPassword = userPrefs.getString("user_password", "");
                String pass = password.getText().toString().trim();

                if(pass.trim().equals("")) {
                    password.setError(getString(R.string.error_empty_password));
                    return;
                }
                if(PasswordHash.matches(pass, userPassword)) {
                    dialog.dismiss();
                    Fragment changePasswordForm = new ChangePasswordFragment();
                    Bundle data = new Bundle();
                    data.putInt("user_id", userId);
                    changePasswordForm.setArguments(data);
                    openFragment(changePasswordForm, "account_change_password");
                }else {
                    password.setError(getString(R.string.error_wrong_password));
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void showTimeoutDialog() {
        // The watchdog message can arrive after the fragment has detached, when there is no
        // activity to build a dialog from.
        if (getActivity() == null) {
            return;
        }
        View dialogueView = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView positive_button = dialogueView.findViewById(R.id.positive_button);

        final Dialog dialog  = new Dialog(getActivity(), R.style.MaterialDialogSheet);

        dialog.setContentView(dialogueView);
        // Not cancelable, so only the button closes it.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positive_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
    }
}
