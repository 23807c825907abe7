/*
 * Lets the user choose an optional shop icon, shows it, and moves on to the name step. Choosing
 * runs two activities in a row with startActivityForResult, and onActivityResult tells their
 * replies apart by request code. The result is kept in a static field of the host activity, so the
 * icon is still there when this step is created again.
 */
package app.onlineshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.util.AppConfig;

import belvitra.localizer.R;
import belvitra.localizer.activities.GalleryActivity;
import belvitra.localizer.activities.activities_add_operation.AddOnlineShopActivity;
import belvitra.localizer.fragments.fragments_online_shop.CropIconActivity;

import java.util.Locale;

/**
 * Icon step of adding an online shop (step "shop_online_icon"), written from its caller
 * AddOnlineShopActivity, the reader AddOnlineContactFragment and its twin
 * app.contact.CustomMapIconFragment. The image is picked in GalleryActivity (extra
 * "online_shop_image"), cropped in CropIconActivity ("uri_path"), and the crop that comes back in
 * AppConfig.cachedBitmap is kept in AddOnlineShopActivity.shopImage.
 */
public class OnlineShopIconFragment extends Fragment
{
    /**
     * Looked up in onCreateView, which runs before onActivityCreated attaches listeners to them.
     */
    private Button selectImageButton;
    private Button continueButton;
    private ImageView iconView;

    private SharedPreferences appPreferences;
    private String locale = "";

    /**
     * Distinct codes let onActivityResult tell the gallery reply (113) from the crop reply (114).
     */
    private final int galleryRequestCode = 113;
    private final int cropRequestCode = 114;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        AddOnlineShopActivity.setTitleText(getString(R.string.icon_of_online_shop));

        // Coming back to this step shows the icon chosen before.
        if (AddOnlineShopActivity.shopImage != null)
        {
            iconView.setImageBitmap(AddOnlineShopActivity.shopImage);
            continueButton.setText(getString(R.string.continu));
        }

        selectImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same key goes into AppConfig.currentLanguage and into the "extra" extra
                // before the gallery opens.
                AppConfig.currentLanguage = "online_shop_image";
                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                intent.putExtra("extra", "online_shop_image");
                startActivityForResult(intent, galleryRequestCode);
            }
        });

        // The icon is optional: AddOnlineContactFragment uploads without one when shopImage is null.
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((AddOnlineShopActivity) getActivity()).showFragment(new ShopNameFragment(), "shop_online_name");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == galleryRequestCode)
        {
            // A cancelled gallery or crop leaves the earlier icon and button text as they were.
            if (resultCode == Activity.RESULT_OK)
            {
                Intent intent = new Intent(getActivity(), CropIconActivity.class);
                // data is read only on RESULT_OK; the gallery's "path" extra is passed on as the
                // cropper's "uri_path".
                intent.putExtra("uri_path", data.getStringExtra("path"));
                startActivityForResult(intent, cropRequestCode);
            }
        }
        else if (requestCode == cropRequestCode)
        {
            // CropIconActivity returns no data; the crop is in AppConfig.cachedBitmap.
            if (resultCode == Activity.RESULT_OK)
            {
                AddOnlineShopActivity.shopImage = AppConfig.cachedBitmap;
                iconView.setImageBitmap(AddOnlineShopActivity.shopImage);
                continueButton.setText(getString(R.string.continu));
            }
        }
        // super is called for every request code, including the two handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A stored locale of "en" or "fr" switches the resources before inflating, so the layout
        // uses that language; any other value leaves the configuration untouched.
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");

        Configuration config = new Configuration();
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

        View view = inflater.inflate(R.layout.fragment_shop_online_icon, container, false);
        selectImageButton = view.findViewById(R.id.select_image);
        continueButton = view.findViewById(R.id.continu);
        iconView = view.findViewById(R.id.icon);
        return view;
    }
}
