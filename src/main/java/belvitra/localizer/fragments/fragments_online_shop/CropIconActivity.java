/*
 * Lets the user crop an image file, named by path in the launching intent, to a square and returns
 * the result to the caller. onCreate applies the saved language, inflates the layout, loads the
 * image asynchronously and wires both buttons. Accept starts an asynchronous crop, and the
 * completion listener puts the bitmap in the static AppConfig.cachedBitmap and finishes with
 * RESULT_OK, so the caller reads the image from there rather than from the result intent.
 */
package belvitra.localizer.fragments.fragments_online_shop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.theartofdev.edmodo.cropper.CropImageView;

import belvitra.localizer.R;

import java.io.File;
import java.util.Locale;

import app.util.AppConfig;

public class CropIconActivity extends AppCompatActivity {
    private String imagePath = "";
    private String pendingPath = "";
    private String pendingName = "";
    private CropImageView cropImageView;
    private ImageButton cancelButton;
    private ImageButton acceptButton;
    private View whiteTransparentView;
    private ProgressBar loadingBar;
    private SharedPreferences preferences;
    /**
     * Only "fr" and "en" change the resource configuration; any other value keeps the device
     * default.
     */
    private String locale = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        locale = preferences.getString("locale", "");
        Configuration config = new Configuration();
        // The language is applied before setContentView so the inflated layout uses that
        // language's strings.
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
        setContentView(R.layout.activity_crop_image);
        cropImageView = findViewById(R.id.crop_image_view);
        cancelButton = findViewById(R.id.cancel);
        acceptButton = findViewById(R.id.accept);
        whiteTransparentView = findViewById(R.id.white_transparent);
        loadingBar = findViewById(R.id.loading);

        // Treated as a plain file path and wrapped with Uri.fromFile below.
        imagePath = getIntent().getStringExtra("uri_path");
        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {

            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // Ends without setResult, so the caller receives the default RESULT_CANCELED.
                if (!result.isSuccessful() || result.getBitmap() == null) {
                    finish();
                    return;
                }
                // Hand the cropped result to the caller through shared static state
                AppConfig.cachedBitmap = result.getBitmap();
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // Equal values give a 1:1 window, and fixing the ratio keeps the crop square while the
        // user drags it.
        cropImageView.setAspectRatio(5, 5);
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
        cropImageView.setAutoZoomEnabled(false);
        cropImageView.setShowProgressBar(true);
        // Initial crop window of 500 by 500 image pixels from the top-left corner.
        cropImageView.setCropRect(new Rect(0, 0, 500, 500));
        cropImageView.setImageUriAsync(Uri.fromFile(new File(imagePath)));

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops cancel from finishing the activity while the crop runs; the result arrives
                // later in the completion listener.
                cancelButton.setEnabled(false);
                cropImageView.getCroppedImageAsync();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


}
