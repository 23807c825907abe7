// Stand-in for ArthurHub's Android-Image-Cropper CropImageView (not available here): shows the image and crops it for real. The crop window
// is the rectangle given to setCropRect (clipped to the image) or else the whole image, narrowed to the largest centred rectangle of the
// aspect ratio when that ratio is fixed.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends ImageView {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Bitmap bitmap;
    private Rect cropRect;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixAspectRatio;
    private CropShape cropShape = CropShape.RECTANGLE;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private boolean autoZoomEnabled = true;
    private boolean showProgressBar = true;
    private OnGetCroppedImageCompleteListener onGetCroppedImageCompleteListener;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    /**
     * Decodes the full image on the main thread in a posted task, without the library's background
     * loading, downsampling or EXIF rotation. A read error just clears the image, with no error
     * reported.
     */
    public void setImageUriAsync(final Uri uri) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if ("file".equals(uri.getScheme())) {
                    setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
                } else {
                    try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                        setImageBitmap(BitmapFactory.decodeStream(in));
                    } catch (java.io.IOException e) {
                        setImageBitmap(null);
                    }
                }
            }
        });
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        fixAspectRatio = true;
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
    }

    /**
     * Only stored, like the auto-zoom and progress-bar flags below; nothing here reads them, while
     * the library applies them to the view.
     */
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    public void setCropRect(Rect rect) {
        cropRect = rect;
    }

    /**
     * Crops only the window set by setCropRect or computed below. With no draggable crop overlay
     * here, a user's touch never moves that window, unlike the library's.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Rect window = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (cropRect != null && Rect.intersects(window, cropRect)) {
            window.intersect(cropRect);
        }
        if (fixAspectRatio) {
            int width = Math.min(window.width(), window.height() * aspectRatioX / aspectRatioY);
            int height = Math.min(window.height(), width * aspectRatioY / aspectRatioX);
            window.set(window.centerX() - width / 2, window.centerY() - height / 2, window.centerX() - width / 2 + width, window.centerY() - height / 2 + height);
        }
        return Bitmap.createBitmap(bitmap, window.left, window.top, Math.max(1, window.width()), Math.max(1, window.height()));
    }

    /**
     * Crops on the main thread in a posted task, where the library crops in a background task.
     */
    public void getCroppedImageAsync() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap cropped = null;
                Exception error = null;
                try {
                    cropped = getCroppedImage();
                } catch (RuntimeException e) {
                    error = e;
                }
                if (onGetCroppedImageCompleteListener != null) {
                    onGetCroppedImageCompleteListener.onGetCroppedImageComplete(CropImageView.this, cropped, error);
                }
                if (onCropImageCompleteListener != null) {
                    onCropImageCompleteListener.onCropImageComplete(CropImageView.this, new CropResult(cropped, error));
                }
            }
        });
    }

    public void setOnGetCroppedImageCompleteListener(OnGetCroppedImageCompleteListener listener) {
        onGetCroppedImageCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    public enum CropShape {
        RECTANGLE
    }

    public enum ScaleType {
        FIT_CENTER
    }

    public interface OnGetCroppedImageCompleteListener {

        void onGetCroppedImageComplete(CropImageView view, Bitmap bitmap, Exception error);
    }

    public interface OnCropImageCompleteListener {

        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {

        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public boolean isSuccessful() {
            return error == null;
        }
    }
}
