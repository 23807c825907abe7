// Stand-in for LightCompressor's VideoCompressor (not available here): copies each video unchanged to the output file that the storage
// configuration names (under the app's external Movies folder, or its files folder) and reports start, progress and success on the main looper.
package com.abedelazizshe.lightcompressorlibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.abedelazizshe.lightcompressorlibrary.config.Configuration;
import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public final class VideoCompressor {

    private VideoCompressor() {
    }

    /**
     * configureWith is ignored and each video is copied unchanged, whereas LightCompressor
     * re-encodes it according to those settings.
     */
    public static void start(final Context context, final List<Uri> uris, final StorageConfiguration storageConfiguration, Configuration configureWith, final CompressionListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (int index = 0; index < uris.size(); index++) {
                    Uri uri = uris.get(index);
                    listener.onStart(index);
                    String saveAt = storageConfiguration.getSaveAt() == null || storageConfiguration.getSaveAt().isEmpty() ? Environment.DIRECTORY_MOVIES : storageConfiguration.getSaveAt();
                    File folder = storageConfiguration.isExternal() ? context.getExternalFilesDir(saveAt) : new File(context.getFilesDir(), saveAt);
                    folder.mkdirs();
                    File output = new File(folder, storageConfiguration.getFileName() != null ? storageConfiguration.getFileName() : new File(uri.getPath()).getName());
                    try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(output)) {
                        byte[] buffer = new byte[65536];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, read);
                        }
                    } catch (IOException | RuntimeException e) {
                        listener.onFailure(index, String.valueOf(e.getMessage()));
                        continue;
                    }
                    // Progress is reported only once, at 100, after the whole copy.
                    listener.onProgress(index, 100f);
                    listener.onSuccess(index, output.length(), output.getPath());
                }
            }
        });
    }
}
