// Stand-in for LightCompressor's CompressionListener (not available here).
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {

    void onStart(int index);

    void onSuccess(int index, long size, String path);

    void onFailure(int index, String failureMessage);

    void onProgress(int index, float percent);

    void onCancelled(int index);
}
