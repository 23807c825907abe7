package app.talvatec;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.util.ImageUtils;

import belvitra.localizer.R;

import java.io.File;

/**
 * Listener passed to VideoCompressor.start by MediaPrepareTask. onSuccess submits the ad and onFailure gives the screen
 * back with an error; the other callbacks just log or do nothing.
 */
class VideoCompressListener implements com.abedelazizshe.lightcompressorlibrary.CompressionListener
{
    final MediaPrepareTask task;

    VideoCompressListener(MediaPrepareTask mediaPrepareTask)
    {
        task = mediaPrepareTask;
    }

    @Override
    public void onCancelled(int index)
    {
    }

    @Override
    public void onProgress(int index, float percent)
    {
        Log.e("FFmpeg onprogress? ", "progress");
    }

    @Override
    public void onSuccess(int index, long size, String path)
    {
        Log.e("FFmpeg onSuccess? ", path);
        // The copy must run before the file at path is deleted and before submitAd, which attaches
        // the video from the temp directory by session id.
        ImageUtils.copyFile(path, task.fragment.sessionId);

        File videofile = new File(path);
        videofile.delete();

        task.fragment.submitAd(task.description, task.telephone);
    }

    @Override
    public void onStart(int index)
    {
        Log.e("FFmpeg onSttttt? ", "sttttt");
    }

    @Override
    public void onFailure(int index, String failureMessage)
    {
        Log.e("FFmpeg onflll? ", failureMessage);
        // As after a failed upload: an error toast and the inputs back, the compress progress hidden.
        if (task.fragment.getActivity() == null)
        {
            return;
        }
        task.fragment.compressProgress.setVisibility(View.GONE);
        Toast.makeText(task.fragment.getActivity(), task.fragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
        task.fragment.restoreInputs();
    }
}
