/*
 * Second and last download attempt for an advertisement picture, started by
 * AdvertisementImage.onFailure. On success it saves the file and builds the notification exactly
 * as its parent does, reading fileName and parts from the parent. On failure it does nothing, so
 * no notification appears and no further retry is made.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class AdvertisementImageFallback extends FileAsyncHttpResponseHandler {
    /**
     * Owner of the first attempt; its handler, fileName and parts fields supply everything this
     * class reads.
     */
    final AdvertisementImage parent;
    AdvertisementImageFallback(AdvertisementImage parent,Context context){
        super(context);
        this.parent=parent;
    }
    @Override
    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {

    }

    @Override
    public void onSuccess(int i, Header[] headers, File file) {
        // Saving comes first so that the path later given to showNotification points at the stored
        // image.
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.fileName + ".jpg");
        if (parent.parts.length == 5) {
            if (parent.parts[2].trim().equals("")) {
                parent.handler.service.showNotification("", parent.handler.service.getString(R.string.an_advertising_might_interest), parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "advertisment_spot", -1);
            }
            else
                parent.handler.service.showNotification(parent.handler.service.getString(R.string.an_advertising_might_interest), parent.parts[2], parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "advertisment_spot", -1);

        }
        else if(parent.parts.length == 7) {
            // Both branches below overwrite these initial empty values. As in AdvertisementImage,
            // a blank parts[4] gives an empty title and puts the composed "parts[1] parts[2]
            // <has_added> 1" line in the body.
            String title="";
            String description="";
            String smallPicPath = parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath();
            if (parent.parts[4].trim().equals("")) {
                title="";
                description=parent.parts[1] + " " + parent.parts[2] + " " + parent.handler.service.getString(R.string.has_added)+" "+1+" "+parent.handler.service.getString(R.string.new_advertisment_spot);
            }
            else{
                title=parent.parts[1] + " " + parent.parts[2] + " " + parent.handler.service.getString(R.string.has_added)+" "+1+" "+parent.handler.service.getString(R.string.new_advertisment_spot);
                description=parent.parts[4];
            }
            parent.handler.service.showNotification(title,description,smallPicPath,"advertisment_spot",-1);
        }
    }
}
