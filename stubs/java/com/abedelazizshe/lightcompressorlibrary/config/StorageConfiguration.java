// Stand-in for LightCompressor's StorageConfiguration (not available here): where the output video goes.
package com.abedelazizshe.lightcompressorlibrary.config;

public class StorageConfiguration {

    private final String fileName;
    private final String saveAt;
    private final boolean isExternal;

    public StorageConfiguration(String fileName, String saveAt, boolean isExternal) {
        this.fileName = fileName;
        this.saveAt = saveAt;
        this.isExternal = isExternal;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSaveAt() {
        return saveAt;
    }

    public boolean isExternal() {
        return isExternal;
    }
}
