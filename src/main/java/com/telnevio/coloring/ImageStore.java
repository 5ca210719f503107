/*
 * Static helpers that keep a coloring app's pictures as PNG files in the app's private files
 * directory, read them back, list them, delete them and share them. Built-in drawings use
 * user_<id>.png and user_complited_<id>.png in the directory root, while imported pictures live in
 * an import subfolder that also holds orig_<id>.png. Save methods write bitmaps. Load methods
 * decode them, preferring the completed file, then the user file, then a bundled drawable. The
 * listing methods rebuild ImageItem records from directory scans and get their thumbnails from
 * loadItemBitmap. Nearly every method catches its own exceptions, reports them to AnalyticsTracker
 * when an instance exists and to Logger, then returns a neutral value such as "", null, 0 or
 * false.
 */
package com.telnevio.coloring;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.UUID;


/**
 * Every member is static, so callers need no instance. The shared state is the sharingEnabled
 * switch, the "conf" preferences file and the files on disk.
 */
public class ImageStore {
    /**
     * A mutable record for one gallery entry. The listing and factory methods fill id,
     * completedPath, completed, imported, bitmap and lastModified after construction, and
     * loadItemBitmap may rewrite id and resourceId while it loads the thumbnail.
     */
    public static class ImageItem {
        /**
         * Holds whatever name the caller built, and the form varies: "user_5.png" from
         * getUserImage, "orig_5" from getImportedImage, "/user_5.png" from createImageItem. None
         * of the load methods here read it; they rebuild paths from id instead.
         */
        public String path;
        /**
         * Key used to build every file name (user_<id>.png, user_complited_<id>.png,
         * orig_<id>.png). For bundled drawings it is parsed as underscore-separated category and
         * variant numbers, as in "cat_2_7".
         */
        public String id;
        /**
         * Thumbnail produced by loadItemBitmap, with a border and optional badges already drawn on
         * it; null when loading failed.
         */
        public Bitmap bitmap;
        /**
         * Both constructors assign this field, so the -1 initializer never survives construction.
         */
        public int sortIndex = -1;
        public boolean selected;
        /**
         * When true and ads are disabled, loadItemBitmap draws the video badge in the thumbnail's
         * bottom-right corner.
         */
        public boolean hasVideo;
        /**
         * Set by the listing methods only when a completed file exists for the id.
         */
        public boolean completed;
        /**
         * Selects the import subfolder in getLastModified. loadItemBitmap takes the folder choice
         * as its own parameter instead of reading this field.
         */
        public boolean imported;
        /**
         * Drawable id of a bundled drawing. 0 means none. It is the last decode fallback in
         * loadItemBitmap and the key checked against MainActivity.new_image_ids for the "new"
         * flag.
         */
        public int resourceId;
        /**
         * Milliseconds from File.lastModified of the completed file, or of the user file when no
         * completed file exists; stays 0 when neither file exists or when the item was built by
         * createImageItem.
         */
        public long lastModified = 0;
        /**
         * Name of the completed file, but the form is not uniform: getImportedImage stores
         * "user_complited_<n>" without an extension, while createImageItem includes ".png".
         */
        public String completedPath;

        /**
         * Used for items found by scanning a directory. The id is not derived here, so callers
         * assign it right after construction.
         */
        public ImageItem(String path) {
            this.sortIndex = 0;
            this.path = path;
        }

        /**
         * Used for bundled drawings. path stays null, so such items are keyed only by id and
         * resourceId.
         */
        public ImageItem(String id, int resourceId, boolean selected, boolean hasVideo, int sortIndex) {
            this.id = id;
            this.resourceId = resourceId;
            this.selected = selected;
            this.hasVideo = hasVideo;
            this.sortIndex = sortIndex;
        }
    }


    /**
     * Process-wide switch read at the top of shareBitmap. When false, sharing returns before any
     * bitmap work or chooser is started.
     */
    public static boolean sharingEnabled = true;

    /**
     * Reads the boolean "is_ads" from the private "conf" preferences. It defaults to false when
     * the key is missing and stays false after an exception. loadItemBitmap calls it once for each
     * item whose hasVideo is set.
     */
    public static boolean isAdsEnabled(Context context) {
        boolean result = false;
        try {

            SharedPreferences preferences = context.getSharedPreferences("conf", context.MODE_PRIVATE);
            result = preferences.getBoolean("is_ads", false);
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
        return result;
    }

    /**
     * Stores the given price string under "price_oneMesiaz" in the same "conf" file that
     * isAdsEnabled reads. commit writes synchronously on the calling thread, and its boolean
     * result is not checked.
     */
    public static void saveMonthlyPrice(Context context, String price) {
        try {
            SharedPreferences pref = context.getSharedPreferences("conf",
                    context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("price_oneMesiaz", price);
            edit.commit();
            Logger.logInfo("set_stoimost_podpiski_naMesiaz:" + price);
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
    }

    /**
     * Same pattern as saveMonthlyPrice but under the key "price_otklychenie_ads". The stray
     * semicolon after the body is an empty member declaration and has no effect.
     */
    public static void saveAdsOffPrice( Context context,String price){
        try {
            SharedPreferences pref = context.getSharedPreferences("conf",
                    context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("price_otklychenie_ads", price);
            edit.commit();
            Logger.logInfo("set_stoimost_otklychenie_ads:" + price);
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
    };

    /**
     * Same pattern again, storing the price under "price_triMesiaza" with a synchronous commit.
     */
    public static void saveTriMonthPrice(Context context, String price) {
        try {
            SharedPreferences pref = context.getSharedPreferences("conf",
                    context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("price_triMesiaza", price);
            edit.commit();
            Logger.logInfo("set_stoimost_podpiski_naTriMesiaza:" + price);
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
    }


    /**
     * Writes a finished built-in drawing to user_complited_<id>.png in the files root. This is the
     * name loadCompletedImage, isCompletedImageExists(imported=false) and
     * deleteCompletedImage(false) look for. The path is assigned before any file work, so if
     * writing throws, the intended path is still returned; "" comes back only if building the path
     * itself fails.
     */
    public static String saveCompletedImage(Bitmap image, String id, Context context) {
        String path = "";
        try {

            path = context.getFilesDir() + "/user_complited_" + id + ".png";

            File imageFile = new File(path);
            // Removes any earlier completed version first, so the new PNG fully replaces it.
            if (imageFile.exists()) {
                imageFile.delete();
            }
            Bitmap imageCopy = Bitmap.createBitmap(image);

            FileOutputStream stream = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality argument of 100 does not change the output.
            imageCopy.compress(Bitmap.CompressFormat.PNG, 100, stream);

            stream.flush();
            // The stream is closed only on the success path. An exception thrown by compress or
            // flush skips this line and goes straight to the catch block.
            stream.close();


        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);

        }
        return path;
    }

    /**
     * Same as saveCompletedImage but targets the import subfolder. That folder is created by
     * saveImportedImage. If it is absent, opening the stream throws, the exception is logged, and
     * the intended path is still returned.
     */
    public static String saveImportedCompletedImage(Bitmap image, String id, Context context) {
        String path = "";
        try {

            path = context.getFilesDir() + "/import/user_complited_" + id + ".png";

            File imageFile = new File(path);
            if (imageFile.exists()) {
                imageFile.delete();
            }
            Bitmap imageCopy = Bitmap.createBitmap(image);

            FileOutputStream stream = new FileOutputStream(imageFile);
            imageCopy.compress(Bitmap.CompressFormat.PNG, 100, stream);

            stream.flush();
            stream.close();


        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);

        }
        return path;
    }

    /**
     * Saves an imported picture and returns the id it was stored under, not a path; it returns ""
     * on any exception. The optional original copy is what countOriginalImages and
     * getImportedImage enumerate, so an import saved with original=false is not listed by them.
     */
    public static String saveImportedImage(Bitmap image, boolean original, String id, Context context) {
        try {
            // Ensures the import subfolder exists before any write into it. mkdir returns false
            // when the folder is already there, and that result is ignored.
            new File(context.getFilesDir() + "/import").mkdir();

            String path = context.getFilesDir() + "/import/user_0.png";

            String savedId = "0";

            // With no id, the loop looks for the first free numbered slot. Example: with
            // user_0.png and user_1.png present it stops at i=2, writes user_2.png and returns
            // "2". If all 100 slots exist, the loop ends with path and savedId still set to 99, so
            // user_99.png is overwritten.
            if (id == null) {
                for (int i = 0; i < 100; i++) {
                    path = context.getFilesDir() + "/import/user_" + i + ".png";
                    savedId = "" + i;
                    File imageFile = new File(path);
                    if (imageFile.exists()) {
                        continue;
                    } else {
                        break;
                    }
                }

                File imageFile = new File(path);

                Bitmap imageCopy = Bitmap.createBitmap(image);

                FileOutputStream stream = new FileOutputStream(imageFile);
                imageCopy.compress(Bitmap.CompressFormat.PNG, 100, stream);

                stream.flush();
                stream.close();

            } else {
                // With an explicit id the existing file is not deleted first; FileOutputStream
                // truncates it, so the new PNG still replaces the old content.
                path = context.getFilesDir() + "/import/user_" + id + ".png";
                savedId = id;

                File imageFile = new File(path);

                Bitmap imageCopy = Bitmap.createBitmap(image);

                FileOutputStream stream = new FileOutputStream(imageFile);
                imageCopy.compress(Bitmap.CompressFormat.PNG, 100, stream);


                stream.flush();
                stream.close();
            }

            // The untouched source bitmap is written as orig_<savedId>.png. loadImageWithOptions
            // uses this file as its last fallback when neither the user nor the completed file
            // exists.
            if (original) {
                path = context.getFilesDir() + "/import/orig_" + savedId + ".png";

                File imageFile = new File(path);

                FileOutputStream stream = new FileOutputStream(imageFile);
                image.compress(Bitmap.CompressFormat.PNG, 100, stream);

                stream.flush();
                stream.close();
            }
            return savedId;
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);

            return "";
        }
    }


    /**
     * Writes the in-progress state of a built-in drawing to user_<id>.png in the files root,
     * deleting any previous file first. It returns nothing, so callers cannot tell whether the
     * write succeeded.
     */
    public static void saveUserImage(Bitmap image, String id, Context context) {
        try {
            String path = context.getFilesDir() + "/user_" + id + ".png";

            File imageFile = new File(path);
            if (imageFile.exists()) {
                imageFile.delete();
            }
            Bitmap imageCopy = Bitmap.createBitmap(image);

            FileOutputStream stream = new FileOutputStream(imageFile);
            imageCopy.compress(Bitmap.CompressFormat.PNG, 100, stream);

            stream.flush();
            stream.close();
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
    }


    /**
     * Decodes user_<id>.png from the files root at full size. It returns null when the file is
     * missing, when decoding yields nothing, or after an exception.
     */
    public static Bitmap loadUserImage(final String id, Context context) {

        // Starting with the id means the error log below still shows something if getFilesDir
        // throws before the real path is built.
        String path = id;
        try {
            // java.io.File collapses the doubled separator, so this names the same file that
            // saveUserImage writes with a single slash.
            path = context.getFilesDir() + "//user_" + id + ".png";
            File imageFile = new File(path);

            if (!imageFile.exists()) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();

            // A sample size below 1 is treated as 1, so the image is decoded at its stored
            // resolution in 32-bit ARGB.
            options.inSampleSize = 0;
            options.inDither = true;
            options.inPurgeable = true;
            options.inScaled = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            InputStream imageStream = new FileInputStream(imageFile);

            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
            Logger.logInfo("load_my_image:" + path + "  OK");
            // Every successful load passes through the empty onBitmapLoaded hook with the id and
            // the decoded bitmap.
            onBitmapLoaded(id, bitmap);
            return bitmap;
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
            Logger.logError("load_my_image:" + path);
        }
        return null;
    }



    /**
     * Loads an imported picture. With completed=true it prefers user_complited_<id>.png and falls
     * back to user_<id>.png; with completed=false it reads only user_<id>.png. It never reads
     * orig_<id>.png.
     */
    public static Bitmap loadGalleryImage(final String id, boolean completed, Context context) {
        String path = id;
        try {
            if (!completed) {
                path = context.getFilesDir() + "/import/user_" + id + ".png";
            } else {
                path = context.getFilesDir() + "/import/user_complited_" + id + ".png";
                if (!(new File(path)).exists()) {
                    path = context.getFilesDir() + "/import/user_" + id + ".png";
                }
            }
            File imageFile = new File(path);

            if (!imageFile.exists()) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inSampleSize = 0;
            options.inDither = true;
            options.inPurgeable = true;
            options.inScaled = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            InputStream imageStream = new FileInputStream(imageFile);

            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
            Logger.logInfo("load_my_GALERY_image:" + path + "  OK");
            onBitmapLoaded(id, bitmap);
            return bitmap;
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
            Logger.logError("load_my_GALERY_image:" + path);
        }
        return null;
    }

    /**
     * Takes a complete file path rather than an id and decodes it at full size. The path, not an
     * id, is what the hook receives.
     */
    public static Bitmap loadBestWorkImage(final String path, Context context) {
        try {

            File imageFile = new File(path);

            if (!imageFile.exists()) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inSampleSize = 0;
            options.inDither = true;
            options.inPurgeable = true;
            options.inScaled = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            InputStream imageStream = new FileInputStream(imageFile);

            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
            Logger.logInfo("load_best_work_image:" + path + "  OK");
            onBitmapLoaded(path, bitmap);
            return bitmap;
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }


            Logger.logException(e);
            Logger.logError("load_best_work_image:" + path);
        }
        return null;
    }

    /**
     * Empty hook invoked by every load method after decoding. The bitmap argument can be null,
     * because BitmapFactory returns null for data it cannot decode.
     */
    public static void onBitmapLoaded(String id, Bitmap bitmap) {

    }

    /**
     * Fallback chain for imported pictures, using the caller's decode options unchanged. Example
     * for id "4": it tries import/user_complited_4.png, then import/user_4.png, then
     * import/orig_4.png, and returns null when none exists. loadItemBitmap relies on this order so
     * that a finished coloring wins over the raw import.
     */
    public static Bitmap loadImageWithOptions(final String id, BitmapFactory.Options options, Context context) {

        try {
            String path = context.getFilesDir() + "/import/user_complited_" + id + ".png";
            File imageFile = new File(path);

            if (imageFile.exists()) {

                InputStream imageStream = new FileInputStream(imageFile);

                Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                imageStream.close();
                onBitmapLoaded(id, bitmap);
                return bitmap;
            } else {
                path = context.getFilesDir() + "/import/user_" + id + ".png";
                imageFile = new File(path);

                if (imageFile.exists()) {

                    InputStream imageStream = new FileInputStream(imageFile);

                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                    imageStream.close();
                    onBitmapLoaded(id, bitmap);
                    return bitmap;
                } else {
                    path = context.getFilesDir() + "/import/orig_" + id + ".png";
                    imageFile = new File(path);
                    if (imageFile.exists()) {

                        InputStream imageStream = new FileInputStream(imageFile);

                        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                        imageStream.close();
                        onBitmapLoaded(id, bitmap);
                        return bitmap;
                    }
                }
            }
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
        return null;
    }


    /**
     * Full-size ARGB decode of the root user_complited_<id>.png. It returns null when the file is
     * absent or after an exception, which is logged together with the path.
     */
    public static Bitmap loadCompletedImage(final String id, Context context) {
        String path = id;
        try {

            path = context.getFilesDir() + "//user_complited_" + id + ".png";
            File imageFile = new File(path);

            if (!imageFile.exists()) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inSampleSize = 0;
            options.inDither = true;
            options.inPurgeable = true;
            options.inScaled = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            InputStream imageStream = new FileInputStream(imageFile);

            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
            Logger.logInfo("load_my_complited_image:" + path + "  OK");
            onBitmapLoaded(id, bitmap);
            return bitmap;
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
            Logger.logError("load_my_complited_image:" + path);
        }
        return null;
    }

    /**
     * Root user_<id>.png decoded with the caller's options. loadItemBitmap calls it only after
     * loadCompletedImageWithOptions has returned null.
     */
    public static Bitmap loadUserImageWithOptions(final String id, BitmapFactory.Options options, Context context) {

        try {
            String path = context.getFilesDir() + "//user_" + id + ".png";

            File imageFile = new File(path);

            if (!imageFile.exists()) {
                return null;
            }
            InputStream imageStream = new FileInputStream(imageFile);
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
            onBitmapLoaded(id, bitmap);
            return bitmap;
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
        return null;
    }

    /**
     * Root user_complited_<id>.png decoded with the caller's options. It is the first step of the
     * built-in branch in loadItemBitmap.
     */
    public static Bitmap loadCompletedImageWithOptions(final String id, BitmapFactory.Options options, Context context) {

        try {
            String path = context.getFilesDir() + "//user_complited_" + id + ".png";
            File imageFile = new File(path);

            if (!imageFile.exists()) {
                return null;
            }
            InputStream imageStream = new FileInputStream(imageFile);
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
            onBitmapLoaded(id, bitmap);
            return bitmap;
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
        return null;
    }

    /**
     * Checks for user_<id>.png, in the import subfolder when imported is true and in the files
     * root otherwise. It returns false when an exception occurs.
     */
    public static boolean isUserImageExists(String id, boolean imported, Context context) {
        try {

            if (!imported) {

                String path = context.getFilesDir() + "/user_" + id + ".png";

                File imageFile = new File(path);
                // exists() is evaluated twice, once for the log line and once for the result, so a
                // file created or removed in between could make the two differ.
                Logger.logInfo("is_exist_my_image:" + imageFile.exists());
                return imageFile.exists();
            }
            if (imported) {
                String path = context.getFilesDir() + "/import/user_" + id + ".png";

                File imageFile = new File(path);
                Logger.logInfo("is_exist_my_image:" + imageFile.exists());
                return imageFile.exists();
            }
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
        return false;
    }

    /**
     * Same check as isUserImageExists, but for the completed file. createImageItem uses it to
     * decide whether an item counts as completed.
     */
    public static boolean isCompletedImageExists(String id, boolean imported, Context context) {
        try {
            if (!imported) {
                String path = context.getFilesDir() + "//user_complited_" + id + ".png";

                File imageFile = new File(path);
                Logger.logInfo("is_exist_my_complited_image:" + imageFile.exists());
                return imageFile.exists();
            }
            if (imported) {
                String path = context.getFilesDir() + "/import/user_complited_" + id + ".png";

                File imageFile = new File(path);
                Logger.logInfo("is_exist_my_image:" + imageFile.exists());
                return imageFile.exists();
            }
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
        return false;
    }

    /**
     * Deletes every file that belongs to one id. The result is overwritten by each file that
     * actually exists, and absent files leave it unchanged. Example: user_7.png exists and is
     * deleted (true) while user_complited_7.png is absent, so the result is true; if neither
     * exists, it is false.
     */
    public static boolean deleteImage(String id, boolean imported,boolean resourceImported, Context context) {
        boolean deleted = false;
        try {
            if (!imported) {
                String path = context.getFilesDir() + "//user_" + id + ".png";
                File imageFile = new File(path);
                if (imageFile.exists()) {

                    deleted = imageFile.delete();

                    if (deleted) {
                        Logger.logInfo("deleted " + path + " OK");
                    } else {
                        Logger.logError("Not deleted " + path);
                    }

                }

                path = context.getFilesDir() + "//user_complited_" + id + ".png";
                imageFile = new File(path);
                if (imageFile.exists()) {

                    deleted = imageFile.delete();

                    if (deleted) {
                        Logger.logInfo("deleted " + path + " OK");
                    } else {
                        Logger.logError("Not deleted " + path);
                    }

                }
            } else {


                // The orig_ copy is removed only when resourceImported is set, so an imported
                // entry can keep its original while its colored files are cleared.
                if (resourceImported) {
                   String path = context.getFilesDir() + "/import/orig_" + id + ".png";

                    File imageFile = new File(path);
                    if (imageFile.exists()) {

                        deleted = imageFile.delete();

                        if (deleted) {
                            Logger.logInfo("deleted " + path + " OK");
                        } else {
                            Logger.logError("Not deleted " + path);
                        }

                    }
                }

                String path = context.getFilesDir() + "/import/user_" + id + ".png";

                File imageFile = new File(path);
                if (imageFile.exists()) {

                    deleted = imageFile.delete();

                    if (deleted) {
                        Logger.logInfo("deleted " + path + " OK");
                    } else {
                        Logger.logError("Not deleted " + path);
                    }

                }

                path = context.getFilesDir() + "/import/user_complited_" + id + ".png";

                imageFile = new File(path);
                if (imageFile.exists()) {

                    deleted = imageFile.delete();

                    if (deleted) {
                        Logger.logInfo("deleted " + path + " OK");
                    } else {
                        Logger.logError("Not deleted " + path);
                    }

                }
            }
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
        return deleted;
    }

    /**
     * Removes only the completed file, from the import subfolder when resourceImported is true and
     * from the root otherwise. It returns false when the file was absent or could not be deleted.
     */
    public static boolean deleteCompletedImage(String id, boolean resourceImported,Context context) {

        boolean deleted = false;
        try {
            if (!resourceImported) {
                String path = context.getFilesDir() + "//user_complited_" + id + ".png";
                File imageFile = new File(path);
                if (imageFile.exists()) {

                    deleted = imageFile.delete();

                    if (deleted) {
                        Logger.logInfo("deleted " + path + " OK");
                    } else {
                        Logger.logError("Not deleted " + path);
                    }

                }
            }
            if (resourceImported) {
                String path = context.getFilesDir() + "/import/user_complited_" + id + ".png";
                File imageFile = new File(path);
                if (imageFile.exists()) {

                    deleted = imageFile.delete();

                    if (deleted) {
                        Logger.logInfo("deleted " + path + " OK");
                    } else {
                        Logger.logError("Not deleted " + path);
                    }

                }
            }
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
        return deleted;
    }

    /**
     * Returns the second underscore-separated token as an int. Example: "cat_12_3" gives 12. For
     * "5" the second nextToken throws, and for "cat_x_3" parsing throws; both log the exception
     * and return 0.
     */
    public static int parseImageId(String id) {
        try {
            StringTokenizer tokenizer = new StringTokenizer(id, "_");
            tokenizer.nextToken();
            return Integer.parseInt(tokenizer.nextToken());
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
        return 0;
    }

    /**
     * Returns the third token. Example: "cat_12_3" gives 3, and "cat_12_3_b" also gives 3 because
     * the suffix is a fourth token.
     */
    public static int parseImageVariant(String id) {
        try {
            StringTokenizer tokenizer = new StringTokenizer(id, "_");
            tokenizer.nextToken();
            tokenizer.nextToken();
            return Integer.parseInt(tokenizer.nextToken());
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
        return 0;
    }

    /**
     * Resolves a drawable by trying cat_<c>_<v>, then cat_<c>_<v>_b, then cat_<c>_<v>_bv.
     * getIdentifier returns 0 when no resource has the name, so 0 is returned when none of the
     * three exists. Example: "cat_2_7" looks up "cat_2_7" first.
     */
    public static int getCategoryDrawableId(Context context, String imageId) {
        int imageCategory = parseImageId(imageId);
        int imageVariant = parseImageVariant(imageId);
        String drawableName = "cat_" + imageCategory + "_" + imageVariant;

        int drawableId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        if (drawableId == 0) {
            drawableName = "cat_" + imageCategory + "_" + imageVariant + "_b";
            drawableId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        }
        if (drawableId == 0) {
            drawableName = "cat_" + imageCategory + "_" + imageVariant + "_bv";
            drawableId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        }
        return drawableId;
    }

    /**
     * Asks for read and write storage and camera access in one dialog. The request code passed
     * below is what the activity's permission-result callback receives.
     */
    public static void requestStoragePermissions(Activity activity) {

        try {
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA

            };
            // On API levels below 23, permissions are granted at install time, so nothing is
            // requested.
            if (Build.VERSION.SDK_INT >= 23) {

                int read = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
                // Only a missing read permission opens the request path. If read is granted but
                // the camera is not, no dialog is shown.
                if (read != PackageManager.PERMISSION_GRANTED) {

                    int permissionCheck = ActivityCompat.checkSelfPermission(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    int permissionCheck2 = ActivityCompat.checkSelfPermission(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE);
                    int permissionCheck3 = ActivityCompat.checkSelfPermission(activity,
                            Manifest.permission.CAMERA);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED ||
                            permissionCheck2 != PackageManager.PERMISSION_GRANTED ||
                            permissionCheck3 != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity,
                                permissions,
                                3573);
                    }

                }
            }
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
    }

    /**
     * Makes sure DCIM/Camera exists on external storage before shareBitmap inserts into the media
     * store. The mkdirs result is not checked.
     */
    public static void createCameraDirectory() {
        try {
            File sdCard = Environment.getExternalStorageDirectory();

            if (sdCard != null) {
                File dirCamera = new File(sdCard, "DCIM/Camera");
                if (!dirCamera.exists()) {
                    dirCamera.mkdirs();
                }
            }
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
    }


    /**
     * Renders a shareable JPEG-ready copy with a logo in its bottom-right corner. It first tries
     * to publish the copy through MediaStore and share the returned content URI using the caller's
     * intent. If that yields nothing, it writes a JPEG to the external cache and shares a file URI
     * with a new intent instead.
     */
    public static void shareBitmap(Bitmap image, Context context, Intent intent) {

        if (!sharingEnabled) return;

        try {
            Paint paint = new Paint();
            // These options apply only to decoding the logo resource below. inMutable lets the
            // decoded logo be modified if needed.
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inSampleSize = 0;
            options.inDither = true;
            options.inPurgeable = true;
            options.inScaled = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;
            int height = image.getHeight();
            int width = image.getWidth();
            Bitmap imageCopy = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(imageCopy);
            // JPEG stores no alpha, so the white fill decides how transparent areas of the drawing
            // look in the shared file.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(image, 0, 0, paint);

            Bitmap watermarkImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.logotype, options);
            // The logo is always scaled to 220x45 pixels whatever the image size. Example: on a
            // 1000x800 image it is drawn at (780, 755); on an image narrower than 220 pixels the x
            // offset goes negative and the logo is clipped.
            watermarkImage = Bitmap.createScaledBitmap(watermarkImage, 220, 45, true);

            canvas.drawBitmap(watermarkImage, imageCopy.getWidth() - watermarkImage.getWidth(), imageCopy.getHeight() - watermarkImage.getHeight(), paint);

            createCameraDirectory();

            String shareString = null;

            String bitmapPath = "";
            try {
                // insertImage returns a content URI string, or null when the insert fails.
                // Exceptions are only printed here, so either failure leads into the cache-file
                // fallback.
                shareString = MediaStore.Images.Media.insertImage(context.getContentResolver(), imageCopy, UUID.randomUUID().toString() + ".jpeg", null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Fall back to a file in the external cache when the gallery insert failed
            if (shareString == null) {
                String screenShareName = UUID.randomUUID().toString() + ".jpeg";
                File imageFile = new File(context.getExternalCacheDir(), screenShareName);

                if (imageFile.exists()) {
                    imageFile.delete();
                }

                FileOutputStream stream = new FileOutputStream(imageFile);
                imageCopy.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                stream.flush();
                stream.close();
                // Marks the file readable by everyone, because the receiving app opens it through
                // a plain file URI rather than a content URI with a grant.
                imageFile.setReadable(true, false);

                bitmapPath = context.getExternalCacheDir() + "/" + screenShareName;

                Logger.logInfo("bitmapPath v2:" + bitmapPath);
                Intent fileIntent = new Intent(Intent.ACTION_SEND);
                // This intent is started from the given context, which need not be an activity, so
                // it gets its own task flag.
                fileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fileIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
                fileIntent.setType("image/jpeg");

                context.startActivity(Intent.createChooser(fileIntent, context.getString(R.string.share_text)));
            } else {
                Logger.logInfo("bitmapPath v1:" + shareString);
                Uri bitmapUri = Uri.parse(shareString);

                // Only this branch uses the caller's intent. Its action, stream and type are
                // overwritten, but any extras or flags the caller set beforehand are kept.
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                intent.setType("image/jpeg");

                // Lets the chosen app read the media-store URI without holding storage permission
                // itself.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_text)));
            }
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
    }


    /**
     * Shares a plain-text store listing link built from the running package name with fixed
     * referrer parameters, through a chooser. Failures such as no activity to handle it are logged
     * only.
     */
    public static void shareAppLink(Context context) {


        try {

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="
                    + context.getPackageName() + "&referrer=utm_source%3Dinapp%26utm_medium%3Dshareclick");
            context.startActivity(Intent.createChooser(intent, "Share with"));


        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);

        }
    }

    /**
     * Counts files in the files root that end in .png and do not start with user_complited_.
     * getUserImage applies the same filter, so indexes 0 to count-1 are meant for it. File.list
     * guarantees no order, though, and the directory may change between the two calls.
     */
    public static int countUserImages(Context context) {
        try {
            String path = "" + context.getFilesDir();
            String[] list = new File(path).list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    if (!s.startsWith("user_complited_")) {
                        return s.endsWith(".png");
                    } else {
                        return false;
                    }
                }
            });

            // File.list returns null when the path is not a readable directory, which is reported
            // as zero images.
            if (list == null) {
                return 0;
            }
            return list.length;
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
            return 0;
        }
    }


    /**
     * Builds the item at position index of the filtered root listing. An index out of range
     * throws, which is caught and returned as null.
     */
    public static ImageItem getUserImage(Context context, int index) {

        try {
            String path = "" + context.getFilesDir();
            String[] list = new File(path).list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    if (!s.startsWith("user_complited_")) {
                        return s.endsWith(".png");
                    } else {
                        return false;
                    }
                }
            });
            ImageItem imageItem = new ImageItem(list[index]);

            // Drops the first five characters and everything from the first dot onward. Example:
            // "user_cat_2_7.png" yields the id "cat_2_7".
            String id = list[index].substring(5, list[index].indexOf("."));
            imageItem.id = id;

            if (id.indexOf("user_complited_") > 0) {
                imageItem.completedPath = list[index];
                imageItem.id = id;
                imageItem.completed = true;
            }

            // The thumbnail is loaded before lastModified because loadItemBitmap may rename the
            // files and change imageItem.id. The timestamp lookup then uses the updated id.
            imageItem.bitmap = loadItemBitmap(imageItem, false, context);
            imageItem.lastModified = getLastModified(imageItem, context);

            return imageItem;
        } catch (Exception e) {

            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
            return null;
        }

    }

    public static boolean fileExists(String file) {
        return new File(file).exists();
    }


    /**
     * Counts orig_*.png files in the import subfolder, one per import saved with its original.
     * getImportedImage indexes the same filtered listing.
     */
    public static int countOriginalImages(Context context) {
        try {
            String path = "" + context.getFilesDir() + "/import/";

            String[] list = new File(path).list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    if (s.startsWith("orig_")) {
                        return s.endsWith(".png");
                    } else {
                        return false;
                    }
                }
            });
            if (list == null) {
                return 0;
            }
            return list.length;
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
            return 0;
        }
    }

    /**
     * Extracts the numeric id from a stored file name by splitting on both underscores and dots.
     * Examples: "orig_12.png" and "user_12.png" give 12, and "user_complited_12.png" gives the
     * tokens user, complited and 12, so also 12. A non-numeric id such as "user_cat_2_7.png" fails
     * in parseInt and gives 0, as does any other prefix.
     */
    public static int parseFileId(String file) {

        try {
            boolean orig = file.startsWith("orig_");
            boolean user = file.startsWith("user_");
            // This is checked separately because user_complited_ also starts with user_. Without
            // the flag, the first branch would try to parse "complited" as the id.
            boolean completed = file.startsWith("user_complited_");
            if (orig || user) {
                StringTokenizer tokenizer = null;
                if (!completed) {
                    tokenizer = new StringTokenizer(file, "_.");

                    String first = tokenizer.nextToken();
                    String id = tokenizer.nextToken();
                    Logger.logInfo("my first:" + first + "  " + id + "  ");
                    return Integer.parseInt(id);
                }
            }

            if (completed) {
                StringTokenizer tokenizer = new StringTokenizer(file, "_.");

                String first = tokenizer.nextToken();
                String second = tokenizer.nextToken();
                String id = tokenizer.nextToken();
                Logger.logInfo("my first:" + first + "  " + second + "  " + id);
                return Integer.parseInt(id);
            }


        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
            return 0;
        }
        return 0;
    }

    /**
     * Builds the item for position index among the orig_ files. The numeric id taken from the file
     * name selects the matching user and completed files. An index past the listing, or a null
     * listing, throws and is returned as null.
     */
    public static ImageItem getImportedImage(Context context, int index) {
        try {
            String path = "" + context.getFilesDir() + "/import/";

            String[] list = new File(path).list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    if (s.startsWith("orig_")) {
                        return s.endsWith(".png");
                    } else {
                        return false;
                    }
                }
            });

            int element = parseFileId(list[index]);

            // userExists is computed but not used afterwards.
            boolean userExists = fileExists(context.getFilesDir() + "/import/user_" + element + ".png");
            boolean completedExists = fileExists(context.getFilesDir() + "/import/user_complited_" + element + ".png");
            Logger.logInfo("my import:" + element);
            // The path keeps the orig_ name without an extension. Thumbnails and timestamps are
            // found through id, not through this path.
            ImageItem imageItem = new ImageItem("orig_" + element);

            imageItem.id = element + "";

            if (completedExists) {
                imageItem.completedPath = "user_complited_" + element;
                imageItem.id = element + "";
                imageItem.completed = true;
            }

            // imported must be set before getLastModified runs, because that method reads the flag
            // to choose the import subfolder.
            imageItem.imported = true;


            imageItem.bitmap = loadItemBitmap(imageItem, true, context);
            imageItem.lastModified = getLastModified(imageItem, context);
            imageItem.imported = true;

            return imageItem;
        } catch (Exception e) {

            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);

            return null;
        }
    }

    /**
     * Builds an item for a known id without scanning a directory. Unlike the listing methods, it
     * leaves lastModified at 0 and does not set resourceId, so the bundled-drawable fallbacks in
     * loadItemBitmap start from resource 0.
     */
    public static ImageItem createImageItem(Context context, boolean imported, String id) {

        try {
            ImageItem imageItem = new ImageItem("/user_" + id + ".png");

            imageItem.id = id;

            if (isCompletedImageExists(id, imported, context)) {
                imageItem.completedPath = "user_complited_" + id + ".png";
                imageItem.id = id;
                imageItem.completed = true;
            }
            imageItem.imported = imported;
            imageItem.bitmap = loadItemBitmap(imageItem, imported, context);

            return imageItem;
        } catch (Exception e) {

            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);

            return null;
        }

    }

    /**
     * Renames only when the source exists. File.renameTo reports failure by returning false rather
     * than throwing, so the outcome is logged instead of raised.
     */
    public static void renameFile(String from, String to) {
        try {
            File source = new File(from);
            File target = new File(to);

            if (source.exists()) {
                boolean result = source.renameTo(target);
                if (result) {
                    Logger.logInfo("Rename:" + from + " to:" + to + " OK");
                } else {
                    Logger.logError("Rename:" + from + " to:" + to);
                }
            }
        } catch (Exception e) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);
        }
    }


    /**
     * Returns the modification time of the completed file when it exists, otherwise that of the
     * user file, otherwise 0. Nothing is caught here, so any exception reaches the caller;
     * getUserImage and getImportedImage both wrap the call.
     */
    public static long getLastModified(ImageStore.ImageItem imageItem, Context context) {
        String path;
        File imageFile;
        if (imageItem.imported) {
            path = context.getFilesDir() + "/import/user_complited_" + imageItem.id + ".png";

            imageFile = new File(path);
            if (imageFile.exists()) {

                return imageFile.lastModified();

            } else {
                path = context.getFilesDir() + "/import/user_" + imageItem.id + ".png";

                imageFile = new File(path);
                if (!imageFile.exists()) {
                    return 0;
                } else {
                    return imageFile.lastModified();
                }
            }
        } else {
            path = context.getFilesDir() + "//user_complited_" + imageItem.id + ".png";
            imageFile = new File(path);
            if (imageFile.exists()) {

                return imageFile.lastModified();

            } else {
                path = context.getFilesDir() + "//user_" + imageItem.id + ".png";
                imageFile = new File(path);
                if (!imageFile.exists()) {
                    return 0;
                } else {
                    return imageFile.lastModified();
                }
            }
        }
    }

    /**
     * Produces a decorated thumbnail. It decodes at half size (an 800x600 file gives 400x300) in
     * 16-bit RGB_565, adds a border, and may add a "new" flag and a video badge. For built-in
     * items that do not decode directly, it may rename the item's files and change its id and
     * resourceId, so callers should read those fields again afterwards.
     */
    public static Bitmap loadItemBitmap(ImageStore.ImageItem imageItem, boolean imported, Context context) {
        try {
            Bitmap resulted = null;
            Paint paint = new Paint();
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inSampleSize = 2;
            options.inDither = true;
            options.inPurgeable = true;
            options.inScaled = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inMutable = true;


            // Imported items go only through the import-folder chain. A null result falls into the
            // category lookup below.
            if (imported) {
                resulted = loadImageWithOptions(imageItem.id, options, context);
            } else {

                resulted = loadCompletedImageWithOptions(imageItem.id, options, context);

                if (resulted == null) {
                    resulted = loadUserImageWithOptions(imageItem.id, options, context);
                }
                if (resulted == null) {
                    resulted = BitmapFactory.decodeResource(context.getResources(), imageItem.resourceId, options);
                }
            }

            // Fallback for ids that did not decode. It resolves the bundled drawable by the same
            // three-name search as getCategoryDrawableId.
            if (resulted == null) {
                String baseCategory = "cat_" + parseImageId(imageItem.id) + "_" + parseImageVariant(imageItem.id);
                String simpleCategory = baseCategory;
                int catDrawable = context.getResources().getIdentifier(simpleCategory, "drawable", context.getPackageName());
                if (catDrawable == 0) {
                    simpleCategory = baseCategory + "_b";
                    catDrawable = context.getResources().getIdentifier(simpleCategory, "drawable", context.getPackageName());
                }
                if (catDrawable == 0) {
                    simpleCategory = baseCategory + "_bv";
                    catDrawable = context.getResources().getIdentifier(simpleCategory, "drawable", context.getPackageName());
                }
                // When the resolved name differs from the id, the files are moved to the new name.
                // Example: id "cat_2_7" with only a "cat_2_7_b" drawable renames user_cat_2_7.png
                // to user_cat_2_7_b.png (and likewise the completed file), then sets the id to
                // "cat_2_7_b" and resourceId to that drawable.
                if (!(imageItem.id.equals(simpleCategory)) && simpleCategory.length() != imageItem.id.length()) {
                    renameFile(context.getFilesDir() + "//user_complited_" + imageItem.id + ".png",
                            context.getFilesDir() + "//user_complited_" + simpleCategory + ".png");
                    renameFile(context.getFilesDir() + "//user_" + imageItem.id + ".png",
                            context.getFilesDir() + "//user_" + simpleCategory + ".png");
                    imageItem.id = simpleCategory;
                    imageItem.resourceId = catDrawable;
                    Logger.logInfoMessage("TODO: Update resources:" + imageItem.id, simpleCategory);

                }

                // The chain is retried because the id and resourceId may have just changed. If
                // everything still yields null, the getWidth call below throws and the method
                // returns null through the catch block.
                resulted = loadCompletedImageWithOptions(imageItem.id, options, context);
                if (resulted == null) {
                    resulted = loadUserImageWithOptions(imageItem.id, options, context);
                }
                if (resulted == null) {
                    resulted = BitmapFactory.decodeResource(context.getResources(), imageItem.resourceId, options);
                }
            }


            int width = resulted.getWidth();
            int height = resulted.getHeight();


            // BitmapFactory output is not guaranteed to be mutable, and a Canvas needs a mutable
            // bitmap. The copy serves that purpose, and the decoded original is recycled at once
            // to release its pixels.
            Bitmap imageCopy = resulted.copy(options.inPreferredConfig, true);
            resulted.recycle();
            Canvas canvas = new Canvas(imageCopy);

            canvas.drawBitmap(imageCopy, 0, 0, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.0f);
            // Paint's default color is black, so this draws a 3-pixel black outline along the
            // thumbnail's edges.
            canvas.drawRect(0, 0, imageCopy.getWidth(), imageCopy.getHeight(), paint);


            // The "new" flag is drawn only for bundled drawings whose resourceId appears in
            // MainActivity.new_image_ids. Items with resourceId 0 never get it. The flag is placed
            // 3 pixels in from the top-left corner.
            if (imageItem.resourceId != 0) {
                if (MainActivity.new_image_ids != null) {
                    boolean result = false;
                    for (int j = 0; j < MainActivity.new_image_ids.length; j++) {
                        if (imageItem.resourceId == MainActivity.new_image_ids[j]) {
                            result = true;
                            break;
                        }
                    }

                    if (result) {
                        BitmapFactory.Options options1 = new BitmapFactory.Options();

                        options.inSampleSize = 0;
                        options.inDither = true;
                        options.inPurgeable = true;
                        options.inScaled = true;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        options.inMutable = true;

                        Bitmap newImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.new_image_flag, options1);
                        int imageX = 3;
                        int imageY = 3;
                        canvas.drawBitmap(newImage, imageX, imageY, paint);
                    }
                }
            }



            // The video badge appears only when the item has a video and ads are disabled. The
            // options object is reused with its sample size reset, so the badge is decoded at full
            // size before scaling.
            if (imageItem.hasVideo) {

                if (!isAdsEnabled(context)) {

                    options.inSampleSize = 0;

                    Bitmap videoImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_show, options);
                    int newSize = 40;
                    // The badge is forced to 40x40 pixels. Example: on a 400x300 thumbnail it
                    // lands at (358, 258), 2 pixels in from the bottom-right corner.
                    videoImage = Bitmap.createScaledBitmap(videoImage, newSize, newSize, true);

                    int imageX = 2;
                    int imageY = 2;

                    canvas.drawBitmap(videoImage, imageCopy.getWidth() - videoImage.getWidth() - imageX, imageCopy.getHeight() - videoImage.getHeight() - imageY, paint);
                }
            }
            return imageCopy;
        } catch (Exception e) {

            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().
                        trackException(e);
            }
            Logger.logException(e);

            return null;
        }
    }

    /**
     * Returns the installed versionName for this package, or null if the package manager does not
     * know the package. Other exceptions are not caught here.
     */
    public static String getAppVersion(Context context) {

        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

}
