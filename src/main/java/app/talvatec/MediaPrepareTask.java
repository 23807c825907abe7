/*
 * Prepares the fragment's selected media on a background thread before the ad is uploaded.
 * onPreExecute locks the fragment's inputs and shows its compress progress. doInBackground writes
 * each photo, downscaled if large, or one video thumbnail through ImageUtils.compressAndSave,
 * naming the files from the fragment's sessionId. onPostExecute then submits the ad directly for
 * photos, or starts VideoCompressor with a VideoCompressListener for a video. Every step reads
 * mediaType, mediaPaths and sessionId from the fragment, so these must not change while the task
 * runs.
 */
package app.talvatec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import belvitra.localizer.activities.activities_add_operation.AddTalvaTecActivity;

import app.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;

class MediaPrepareTask extends AsyncTask<Void, Void, String>
{
    /**
     * The fragment whose fields the task reads and whose views it changes; description and
     * telephone are passed unchanged to submitAd.
     */
    final TalvaTecContentFragment fragment;
    final String description;
    final String telephone;

    MediaPrepareTask(TalvaTecContentFragment talvaTecContentFragment, String desc, String tel)
    {
        fragment = talvaTecContentFragment;
        description = desc;
        telephone = tel;
    }

    @Override
    protected String doInBackground(Void... voids)
    {
        // mediaType comes from the latest gallery result; a value other than photo or video writes
        // no files, and onPostExecute still goes straight to submitAd.
        if (fragment.mediaType.equals("photo"))
        {
            for (int i = 0; i < fragment.mediaPaths.size(); i++)
            {
                // larger images are scaled down to about this many pixels, keeping the aspect ratio
                final int threshold = 786432;

                int height = BitmapFactory.decodeFile(fragment.mediaPaths.get(i)).getHeight();
                int width = BitmapFactory.decodeFile(fragment.mediaPaths.get(i)).getWidth();

                // Example: a 2000 by 1500 image has 3,000,000 pixels, which is over the threshold;
                // ratio = 1500 / 2000 = 0.75, newWidth = sqrt(786432 / 0.75) = 1024 and newHeight
                // = 786432 / 1024 = 768.
                if (height*width > threshold)
                {
                    float ratio = (float) BitmapFactory.decodeFile(fragment.mediaPaths.get(i)).getHeight() / (float) BitmapFactory.decodeFile(fragment.mediaPaths.get(i)).getWidth();
                    int newWidth = (int) Math.sqrt((float) threshold / ratio);
                    int newHeight = threshold / newWidth;

                    Bitmap loadingImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(fragment.mediaPaths.get(i)), newWidth, newHeight);
                    ImageUtils.compressAndSave(fragment.getActivity(), loadingImage, fragment.mediaPaths.get(i), 50, fragment.sessionId + i + ".jpg");
                }
                else
                {
                    // Smaller images ask extractThumbnail for their own width and height and are
                    // still recompressed, so every photo is written as sessionId plus its index
                    // plus .jpg, the same names submitAd attaches.
                    Bitmap loadingImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(fragment.mediaPaths.get(i)), width, height);
                    ImageUtils.compressAndSave(fragment.getActivity(), loadingImage, fragment.mediaPaths.get(i), 50, fragment.sessionId + i + ".jpg");
                }
            }
        }
        else if (fragment.mediaType.equals("video"))
        {
            // Only the first path is used; its MINI_KIND thumbnail is saved as sessionId.jpg with
            // 100 passed as the quality argument, and the video itself is handled in
            // onPostExecute.
            Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(fragment.mediaPaths.get(0), MediaStore.Video.Thumbnails.MINI_KIND);
            ImageUtils.compressAndSave(fragment.getActivity(), videoThumbnail, fragment.mediaPaths.get(0), 100, fragment.sessionId + ".jpg");
        }

        // onPostExecute ignores this result.
        return "";
    }



    @Override
    protected void onPostExecute(final String response)
    {
        // Videos go through VideoCompressor.start, whose listener calls submitAd. Photos are already written at
        // this point, so they are submitted directly.
        if (fragment.mediaType.equals("video"))
        {
            // The output is named sessionId plus the source file's extension, the same name
            // submitAd later attaches as small_ad_media.
            VideoCompressor.start(
                    fragment.getActivity(),
                    new ArrayList<>(Arrays.asList(ImageUtils.getVideoUri(fragment.getActivity(), new File(fragment.mediaPaths.get(0))))),
                    new com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration(fragment.sessionId + "." + ImageUtils.getFileExtension(fragment.mediaPaths.get(0)), "", true),
                    new com.abedelazizshe.lightcompressorlibrary.config.Configuration(),
                    new VideoCompressListener(this));

        }
        else
        {
            fragment.compressProgress.setVisibility(View.GONE);
            fragment.submitAd(description, telephone);
        }
    }



    @Override
    protected void onPreExecute()
    {
        // Runs on the main thread before doInBackground, so the inputs are locked for the whole
        // prepare-and-upload sequence.
        fragment.telephoneField.setEnabled(false);
        fragment.publishButton.setEnabled(false);
        fragment.addMediaButton.setEnabled(false);
        fragment.imageContainer.setEnabled(false);
        fragment.compressProgress.setVisibility(View.VISIBLE);
        AddTalvaTecActivity.adContentSaved = true;
    }
}
