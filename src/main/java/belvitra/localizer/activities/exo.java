package belvitra.localizer.activities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import belvitra.localizer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.AppConfig;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlayer;

import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.CompressionListener;

import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration;
import com.abedelazizshe.lightcompressorlibrary.config.Configuration;

/**
 * Streams a video into the player view and runs VideoCompressor on a local copy of the same file.
 */
@SuppressWarnings("All")
public class exo extends AppCompatActivity {

    // creating a variable for exoplayerview.
    StyledPlayerView playerView;

    // creating a variable for exoplayer.
    ExoPlayer player;

    // url of video which we are loading.
    String videoUrl = "https://video-host.example/api/v1/talvatec/video/vid2.mp4";

    /**
     * Looks up the MediaStore row whose DATA column equals the file's absolute path. If a row is
     * found, its _ID is appended to the video media base path; an id of 42 gives
     * ".../video/media/42". If no row is found, a row for the file is inserted. The method returns
     * null only when the file does not exist either.
     */
    public static Uri getVideoUri(Context context, File videoFile) {
        String filePath = videoFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                , new String[] {MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=? ",
                new String[] {filePath}, null);
        // If found the file path, return the uri.
        // otherwise add a new file uri into MediaStore.
        if(cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int id = cursor.getInt(idIndex);
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/video/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        }else {
            if (cursor != null) cursor.close();
            if(videoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            }else {
                return null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById can resolve the player view.
        setContentView(R.layout.activity_exo);

        // initializing our video player view.
        playerView = findViewById(R.id.idExoPlayerVIew);

        // Creating a new Exo player
        player = new ExoPlayer.Builder(this).build();

        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setMaxVideoSizeSd().build());
        // below line is to set player
        // for our playerview.
        playerView.setPlayer(player);

        MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(videoUrl)).build();
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);
        List<Uri> uris = new ArrayList<>(Arrays.asList(
                getVideoUri(this,new File(AppConfig.TEMP_DIR_PATH+"vid2.mp4"))));
        uris.add(getVideoUri(this,new File(AppConfig.TEMP_DIR_PATH+"vid2.mp4")));
        // The list handed to VideoCompressor holds exactly one entry. That entry is null when the
        // temp file neither is indexed nor exists.
        uris = new ArrayList<>(Arrays.asList(
                getVideoUri(this,new File(AppConfig.TEMP_DIR_PATH+"vid2.mp4"))));

        VideoCompressor.start(this,uris,new StorageConfiguration("output-video2.mp4","",true),new Configuration(), new CompressionListener() {
            @Override
            public void onStart(int requestCode) {

            }

            @Override
            public void onProgress(int requestCode, float progress) {
                Log.e("FFmpeg onprogress? ", "progress");
                // Listener callbacks may arrive off the main thread, so any view work here has to
                // go through runOnUiThread.
                exo.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }

            @Override
            public void onSuccess(int requestCode, long outputFileSize, String outputPath) {
                Log.e("FFmpeg onSuccess? ", outputPath);
            }

            @Override
            public void onFailure(int requestCode, String logs) {
                Log.e("FFmpeg onflll? ", logs);
            }

            @Override
            public void onCancelled(int requestCode) {
                Log.e("FFmpeg onSttttt? ", "sttttt");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The player is stopped and released before the activity is torn down.
        player.stop();
        player.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        player.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        player.play();
        super.onResume();
    }
}
