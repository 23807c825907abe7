package app.talvatec;

import android.util.Log;

import app.util.ImageUtils;

import java.io.File;

/**
 * Listener passed to VideoCompressor.start by MediaPrepareTask. Only onSuccess does any work; the other callbacks just log
 * or do nothing.
 */
class VideoCompressListener implements com.abedelazizshe.lightcompressorlibrary.CompressionListener
{
    final MediaPrepareTask task;

    VideoCompressListener(MediaPrepareTask mediaPrepareTask)
    {
        task = mediaPrepareTask;
    }

    @Override
    public void onCancelled(int i)
    {
    }

    @Override
    public void onProgress(int i, float v)
    {
        Log.e("FFmpeg onprogress? ", "progress");
    }

    @Override
    public void onSuccess(int i, long l, String s)
    {
        Log.e("FFmpeg onSuccess? ", s);
        // The copy must run before the file at s is deleted and before submitAd, which attaches
        // the video from the temp directory by session id.
        ImageUtils.copyFile(s, task.fragment.sessionId);

        File videofile = new File(s);
        videofile.delete();

        task.fragment.submitAd(task.description, task.telephone);
    }

    @Override
    public void onStart(int i)
    {
        Log.e("FFmpeg onSttttt? ", "sttttt");
    }

    @Override
    public void onFailure(int i, String s)
    {
        Log.e("FFmpeg onflll? ", s);
    }
}
