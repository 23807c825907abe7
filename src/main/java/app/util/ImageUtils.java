/*
 * Loads, resizes, saves and moves images, and offers a few string and location helpers. The two
 * instance loaders fetch a bitmap with Glide and first tag the ImageView with the URL's last path
 * segment. They draw a result only while the tag still matches, so a reused view does not show an
 * older request's image; the fallback loader also writes each fetched bitmap to app-private
 * storage through saveBitmapToInternal. The static file helpers write full-quality JPEGs into the
 * temp or download folders named in AppConfig and return false when they catch an I/O error.
 * rotateAndSave and compressAndSave apply the EXIF orientation of the source file before saving.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class ImageUtils {

    /**
     * Used for Glide requests and for writing private files, and kept for the lifetime of this
     * object.
     */
    private Context context;

    public ImageUtils(Context context) {
        this.context = context;
    }


    /**
     * Load an image from url into the ImageView
     */
    public void loadImage(final String url, final ImageView imageView) {
        // The tag is only the last path segment, so two URLs that end in the same file name count
        // as the same request.
        imageView.setTag(getFileName(url));
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(Drawable placeholder) {
                        // On failure nothing is drawn, so the view keeps whatever it showed
                        // before.
                        super.onLoadFailed(placeholder);
                    }

                    @Override
                    public void onResourceReady(Bitmap originalBitmap, Transition<? super Bitmap> transition) {
                        // Compares the tag with the name of the URL this callback belongs to; if
                        // the view was tagged for another URL meanwhile, this result is dropped.
                        if (imageView.getTag().equals(getFileName(url))) {
                            Bitmap bitmap;
                            //optimize memory usage
                            if (originalBitmap.getHeight() * originalBitmap.getWidth() > (1024 * 768)) {
                                int maxPixels = (1024 * 768);
                                float ratio = (float) originalBitmap.getHeight()
                                        / originalBitmap.getWidth();
                                int width = (int) Math.sqrt(maxPixels / ratio);
                                int height = maxPixels / width;

                                // extractThumbnail scales and center-crops to exactly
                                // width×height; since the ratio was kept, the crop removes at most
                                // a rounding remainder.
                                bitmap = ThumbnailUtils.extractThumbnail(originalBitmap, width, height);
                            }
                            else
                                bitmap = originalBitmap;

                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
    }


    /**
     * Load an image from url into the ImageView and save it to internal storage
     */
    public void loadImageWithFallback(final String url, final ImageView image) {

        // The tag is set before the request starts, so a later call on the same view replaces it
        // and makes this request's result be ignored.
        image.setTag(getFileName(url));

        //save image from url to storage
        Glide
                .with(context)
                .asBitmap()
                .load(url.replace(".jpg", ""))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
                        // The file is saved before the tag check, so it is written even when the
                        // view has moved on. Its name comes from the original URL, with ".jpg",
                        // although the request used the URL with every ".jpg" removed.
                        saveBitmapToInternal(context, bitmap, getFileName(url));
                        if (image.getTag().equals(getFileName(url))) {
                            image.setImageBitmap(bitmap);
                        }
                    }

                    //try to load the image from another link.
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        Glide.with(context)
                                .asBitmap()
                                .load(url.replace("www.", "").replace(".jpg", ""))
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(Drawable placeholder) {
                                        super.onLoadFailed(placeholder);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                        // Same saving and tag rule as the first attempt.
                                        saveBitmapToInternal(context, bitmap, getFileName(url));
                                        if (image.getTag().equals(getFileName(url))) {
                                            image.setImageBitmap(bitmap);
                                        }
                                    }
                                });

                    }
                });
    }


/********************************************
 *       Useful utils for images,url
 ********************************************/

    /**
     * Copy a file from 'source' to 'destination' in the temp folder
     * Keep the extension of file
     */
    public static boolean copyFile(String source, String destination) {
        // The destination is the temp folder, the given name, a dot and the source's extension:
        // source "a/b.png" with destination "x" writes TEMP_DIR_PATH + "x.png". The folder is not
        // created here, so if it is missing, FileNotFoundException makes the method return false.
        try (
            //input
            InputStream in = new FileInputStream(source);
            // Output
            OutputStream out = new FileOutputStream(AppConfig.TEMP_DIR_PATH + destination + "." + getFileExtension(source))
        ) {

            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }

            in.close();
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            Log.e("tag", e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * return the last part of a path
     * e.g: "dir/sss.png" -> "sss.png"
     */
    public static String getFileName(String path) {
        // A path with no "/" comes back whole, and "dir/" gives "dir" because split drops trailing
        // empty parts.
        String[] parts = path.split("/");
        return parts[parts.length - 1];
    }

    /**
     * return file extension
     * e.g: "sss.png" -> "png"
     */
    public static String getFileExtension(String path) {
        // Takes the text after the last dot anywhere in the path. "archive.tar.gz" gives "gz", a
        // name with no dot comes back whole, and "my.dir/file" gives "dir/file".
        String[] splitedPath = path.split("\\.");
        return splitedPath[splitedPath.length - 1];
    }

    /**
     * Return an url built from an app ID, a random id and a type
     */
    public static String buildUrl(String appId, int type) {
        // The nine random digits are followed directly by the type with no separator. appId "a",
        // random "000012345" and type 3 give ".../a/0000123453".
        return "https://media.example/" + appId + "/" + randomId() + type;
    }

    /**
     * Return the link that opens an element in the app: the details screens read the id back
     * with uri.split("/")[4].substring(9)
     */
    public static String buildShareLink(String category, int id) {
        // The places open under "/location/", like their details screen.
        if (category.equals("place")) category = "location";
        // As in buildUrl, the id is glued onto the nine random digits, which is why the reader
        // strips the first nine characters.
        return "https://service.example/" + category + "/" + randomId() + id;
    }

    /**
     * nextInt(999999999) gives 0 to 999999998, zero-padded, so the result is always nine
     * characters. A new Random is made per call, and results are not guaranteed unique.
     */
    public static String randomId() {
        Random r = new Random();
        return String.format("%09d", r.nextInt(999999999));
    }


    public static Uri getVideoUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        // Looks for a MediaStore video row whose stored file path equals this file's absolute
        // path.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=? ",
                new String[]{filePath}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // The row's id is appended to the external video content URI.
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/video/media");
                return Uri.withAppendedPath(baseUri, "" + id);
            } else if (file.exists()) {
                // With no row but an existing file, a new row holding its path is inserted, and
                // the URI that insert returns is the result.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        } finally {
            // Runs on every return path, so the cursor is closed in all three cases.
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * Return the name of a country using latitude and longitude coordinates
     */
    public static String getCountryName2(Context context, double latitude, double longitude) {
        if(context == null)
            return "";

        // Makes one lookup. An empty or null result, or a lookup that throws, ends with null;
        // a null context gives "" instead.
        List<Address> addresses = null;
        //a single lookup; an empty result is not repeated
        do {
            // Uses the device's default locale, so the country name comes back in the device
            // language.
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            try {
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty())
                    return addresses.get(0).getCountryName();
            } catch (IOException e) {
            }
        } while (false);

        return null;
    }

    /**
     * Return the name of a country in french using latitude and longitude coordinates
     */
    public static String getCountryNameInFrench(Context context, double latitude, double longitude) {
        if(context == null)
            return "";

        String countryName = null;
        List<Address> addresses;
        // Same lookup as getCountryName2, but the name is requested in French.
        Geocoder geocoder = new Geocoder(context, Locale.FRENCH);
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty())
                countryName = addresses.get(0).getCountryName();

        } catch (IOException e) {
        }

        // Null when the lookup throws or finds nothing; "" only for a null context.
        return countryName;
    }


    public static boolean isValidEmail(String target) {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,6}$",Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(target);

        return matcher.matches();
    }


/***********************************************
 *              File operations
 ***********************************************/

    //set scaled Bitmap (between height and width)
    public static void setScaledBitmap(ImageView image, Bitmap originalBitmap) {
        Bitmap bitmap;
        //optimize memory usage
        if (originalBitmap.getHeight() * originalBitmap.getWidth() > (1024 * 768)) {
            int maxPixels = (1024 * 768);
            float ratio = (float) originalBitmap.getHeight()
                    / originalBitmap.getWidth();
            int width = (int) Math.sqrt(maxPixels / ratio);
            int height = maxPixels / width;

            bitmap = ThumbnailUtils.extractThumbnail(originalBitmap, width, height);
        }
        else
            bitmap = originalBitmap;

        image.setImageBitmap(bitmap);
    }


    /**
     * Save image to internal storage
     */
    public static boolean saveBitmapToInternal(Context context, Bitmap bitmap, String fileName) {
        if(context == null)
            return false;

        try{
            // MODE_PRIVATE replaces any existing file with this name in the app's private files
            // folder.
            FileOutputStream stream = context.
                    openFileOutput(fileName, Context.MODE_PRIVATE);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
        }catch (IOException e){
            return false;
        }
        return true;
    }

    /**
     * Save image to Download folder and delete the source
     */
    public static boolean moveBitmapToDownloads(Context context, String source, String fileName) {
        if(context == null)
            return false;

        try{
            Bitmap image;
            // An unreadable or non-image source decodes to null and returns false before any
            // folder or file is touched.
            image = BitmapFactory.decodeFile(source);
            if (image == null)
                return false;

            String destinationPath = AppConfig.DOWNLOAD_DIR_PATH;
            //create the folder if missing
            File outputDir = new File(destinationPath);

            if (!outputDir.exists()) {
                // The result of mkdirs is not checked; if the folder still does not exist, the
                // stream below throws IOException, which returns false.
                outputDir.mkdirs();
            }

            File destinationFile = new File(destinationPath, fileName);
            // When the file already exists, createNewFile returns false and the stream below
            // overwrites it.
            destinationFile.createNewFile();
            OutputStream stream = new FileOutputStream(destinationFile);

            image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            // The source is deleted only after the stream is closed, so a failed write returns
            // false and leaves the source in place.
            stream.close();
            //delete source
            new File(source).delete();
        }catch (IOException e){
            return false;
        }
        return true;
    }

    /**
     * Save image to Download folder and keep the source
     */
    public static boolean copyToDownloadDir(Context context, String source, String fileName) {
        if(context == null)
            return false;

        try{
            Bitmap image = BitmapFactory.decodeFile(source);
            if (image == null)
                return false;
            File outputDir = new File(AppConfig.DOWNLOAD_DIR_PATH);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            // Unlike moveBitmapToDownloads, the file is not pre-created, and the source stays.
            OutputStream stream = new FileOutputStream(new File(outputDir, fileName));
            image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
        }catch (IOException e){
            return false;
        }
        return true;
    }

    /**
     * Save image file to internal storage
     */
    public static boolean saveBitmapFile(Context context, File source, String fileName) {
        if(context == null)
            return false;

        try{
            Bitmap image;
            image = BitmapFactory.decodeFile(source.getPath());

                FileOutputStream stream = context.
                        openFileOutput(fileName, Context.MODE_PRIVATE);
                image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
                stream.close();

        }catch (IOException e){
            return false;
        }
        return true;
    }



    /**
     * Handle orientation and save image to temp folder
     */
    public static boolean rotateAndSave(Bitmap originalImage, String source, String fileName) {

        //: Correct orientation
        Matrix matrix = new Matrix();

        //: Handle Exif
        try {
            // A source that cannot be read throws here; the catch keeps the bitmap unrotated and
            // saving still goes ahead.
            ExifInterface exif = new ExifInterface(source);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            //: Get the right rotation
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
            }

            // For 90 or 270 degrees, the new bitmap's width and height are swapped compared with
            // the original.
            originalImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(),
                    originalImage.getHeight(), matrix, true);
        } catch (Exception e) {
        }

        //: Save
        try {
            //create the folder if missing
            File outputDir = new File(AppConfig.TEMP_DIR_PATH);

            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }

            File destinationFile = new File(AppConfig.TEMP_DIR_PATH, fileName);
            // If the file exists, it is kept and overwritten by the stream.
            destinationFile.createNewFile();

            OutputStream stream = new FileOutputStream(destinationFile);

            originalImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }


    /**
     * Handle orientation, compress and save image to temp folder
     */
    public static boolean compressAndSave(Context context, Bitmap originalImage, String source, int maxSizeKb, String fileName) {
        String destinationPath = AppConfig.TEMP_DIR_PATH;
        Bitmap image;

        Matrix matrix = new Matrix();

        // definit el path
        File outputDir = new File(destinationPath);
        // The folder is created before the EXIF step, outside any try, and mkdirs' result is not
        // checked.
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        //: Handle Exif
        try {
            // Same orientation handling as rotateAndSave: any failure leaves the image unrotated.
            ExifInterface exif = new ExifInterface(source);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            //: Get the right rotation
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
            }

            originalImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(),
                    originalImage.getHeight(), matrix, true);
        } catch (Exception e) {
        }

        //: Save
        try {
            File destinationFile = new File(destinationPath, fileName);

            /*	FOR COMPRESSED
             * 	if compressed file size > maxSizeKb * 1000 bytes, reduces the quality by 10
             */
            int quality = 100;

            // Quality drops by 10 per pass, from 100 down to 10, and stops once the file is at
            // most maxSizeKb * 1000 bytes. With 100, if quality 70 first gives 95000 bytes, that
            // file stays. After quality 10 the loop ends even if the file is still larger.
            do {
                // The file is deleted before each pass, so its length reflects only this pass's
                // output.
                destinationFile.delete();
                boolean created = destinationFile.createNewFile();
                Log.e("ne file", created ? "good" : "bd");

                OutputStream stream = new FileOutputStream(destinationFile);

                originalImage.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                stream.flush();
                stream.close();

                // A fresh File object is made for the length check; it reads the size from disk.
                destinationFile = new File(destinationPath, fileName);
                quality -= 10;
            } while
                    (quality >= 1 && destinationFile.length() > maxSizeKb * 1000L);

        } catch (IOException e) {
            return false;
        }
        return true;
    }


}
