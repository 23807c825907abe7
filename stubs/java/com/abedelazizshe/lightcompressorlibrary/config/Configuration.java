// Stand-in for LightCompressor's Configuration (not available here): the compression settings; the stand-in copies the video unchanged.
package com.abedelazizshe.lightcompressorlibrary.config;

public class Configuration {

    public Configuration() {
    }
}
