/*
 * Lets the user bring in a picture from the gallery or the camera, prepares it as a 600x800
 * originalBitmap on a background thread, and shows a filtered preview whose level comes from a
 * seek bar. On send, a copy of the original is filtered with Coloring.importFilter at the chosen
 * level and saved through ImageStore. The saved name then goes back to the caller in a RESULT_OK
 * intent before the activity finishes. Worker threads and UI listeners share originalBitmap and
 * previewBitmap, and each view change from a worker is posted through runOnUiThread. Exceptions
 * are reported to AnalyticsTracker when an instance exists and logged.
 */
package com.telnevio.coloring;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class ImportActivity extends AppCompatActivity {
    /**
     * Null until a load succeeds; both load paths leave it 600x800, and send filters a copy of it.
     */
    Bitmap originalBitmap;
    /**
     * What zoomView shows: a 600x800 scale of originalBitmap filtered at the current seek bar
     * level.
     */
    Bitmap previewBitmap;
    private Button cameraButton;
    private Button galleryButton;
    private Button sendButton;
    private ImageView zoomView;
    private SeekBar filterSeekBar;
    private CardView cardView;
    private TextView loadingText;
    private ProgressBar progressBar;
    /**
     * The camera app writes its capture to this fixed imageCamera.png in the external storage
     * root; it is deleted before each capture and after decoding.
     */
    File cameraFile;
    Uri cameraUri=null;
    /**
     * These codes tell the gallery and camera results apart in onActivityResult.
     */
    private int galleryRequestCode =1;
    private int cameraRequestCode =2;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_import);
            cameraButton = findViewById(R.id.importFromCamera);
            galleryButton = findViewById(R.id.importFromGallery);
            sendButton=findViewById(R.id.sentToColoring);
            filterSeekBar=findViewById(R.id.seekBar);
            cardView=findViewById(R.id.card_view);
            loadingText=findViewById(R.id.textloadimg);
            progressBar=findViewById(R.id.progressBar);
            // The seek bar range is 0 to 255, and its value goes straight to importFilter.
            filterSeekBar.setMax(255);

            Toolbar toolbar = findViewById(R.id.toolbarImport);
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null here because the toolbar was just set; the up arrow
            // is handled by onSupportNavigateUp.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.menu_import));

            zoomView = findViewById(R.id.zoom);

            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCamera();

                }
            });
            galleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openGallery();

                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progressBar.setVisibility(View.VISIBLE);

                    // Filtering and saving run off the main thread. If no image has loaded yet,
                    // originalBitmap is null, the copy throws, and the catch below hides the
                    // progress bar.
                    new Thread(() -> {
                        try {
                            // Filters a copy, so pressing send again filters the unfiltered image.
                            Bitmap filtered = originalBitmap.copy(originalBitmap.getConfig(), true);
                            Coloring.importFilter(filtered, filterSeekBar.getProgress());
                            // The result gets the saved name; if filtering or saving throws, the
                            // progress bar is hidden and the activity stays open.
                            final String savedName = ImageStore.saveImportedImage(filtered, true, null, getApplicationContext());
                            // The result is set and the activity finished on the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    // The intent is only handed to setResult, so it carries result
                                    // data to the caller rather than starting Coloring.
                                    Intent intent = new Intent(ImportActivity.this, Coloring.class);
                                    intent.putExtra("res_name", savedName);
                                    intent.putExtra("isImportRes", true);
                                    intent.putExtra("isImportComplited", true);
                                    setResult(RESULT_OK, intent);
                                    // An interstitial is shown only when an AdManager instance
                                    // exists, just before finishing.
                                    AdManager manager=AdManager.getInstance();
                                    if (manager!=null)
                                        manager.showInterstitial();
                                    finish();
                                }

                            });


                        } catch (Exception e) {
                            AnalyticsTracker analitics = AnalyticsTracker.getInstance();
                            if (analitics != null)
                                analitics.trackException(e);
                            Logger.logException(e);
                            runOnUiThread(() -> progressBar.setVisibility(View.INVISIBLE));
                        }
                    }).start();
                }
            });

            filterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        if (originalBitmap == null)
                            return;
                        // Changes made before any image loads do nothing; otherwise the preview is
                        // rebuilt at 600x800 from originalBitmap and filtered with the new
                        // progress.
                        previewBitmap = Bitmap.createScaledBitmap(originalBitmap, 600, 800, false);
                        Coloring.importFilter(previewBitmap, progress);
                        zoomView.setImageBitmap(previewBitmap);
                        zoomView.invalidate();
                    } catch (Exception e) {
                        AnalyticsTracker analitics = AnalyticsTracker.getInstance();
                        if (analitics != null)
                            analitics.trackException(e);
                        Logger.logException(e);
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } catch (Exception e) {
            AnalyticsTracker analitics = AnalyticsTracker.getInstance();
            if (analitics != null)
                analitics.trackException(e);
            Logger.logException(e);
        }
    }

    public void openGallery() {
        try {
            // ACTION_PICK on external images; the chosen URI comes back in onActivityResult under
            // galleryRequestCode.
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, galleryRequestCode);
        } catch (Exception e) {
            AnalyticsTracker analitics = AnalyticsTracker.getInstance();
            if (analitics != null)
                analitics.trackException(e);
            Logger.logException(e);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts exactly like back.
        onBackPressed();
        return true;
    }
    private void openCamera(){
        try {
            // With camera permission, a camera app is asked to write a full-size capture to
            // cameraFile through EXTRA_OUTPUT. Without it, API 23 and up requests the permission
            // with code 1 and starts no capture in this call, and older versions do nothing.
            if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent picture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraFile = new File(Environment.getExternalStorageDirectory(), "imageCamera.png");
                // A leftover file from an earlier capture is removed so it cannot be decoded in
                // its place.
                if (cameraFile.exists()) cameraFile.delete();
                cameraUri = Uri.fromFile(cameraFile);
                picture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                startActivityForResult(picture, cameraRequestCode);

            } else {
                if (Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                }
            }
        }
        catch(Exception e){
            AnalyticsTracker analitics = AnalyticsTracker.getInstance();
            if (analitics != null)
                analitics.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Returns 0 for normal, unreadable or unlisted orientations, including mirrored ones, and for
     * no path.
     */
    public static int getExifRotation(String path) {
        if (path == null) return 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing orientation tag reads as normal, giving 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return 0;
    }
    /**
     * Flips vertically when if_front is true, then rotates by degrees, since postRotate applies
     * after the scale. createBitmap sizes the result to the transformed bounds, so 800x600 turned
     * by 90 becomes 600x800; filter is on for smoother resampling.
     */
    public static Bitmap rotateBitmap(Bitmap original, int degrees, boolean if_front) {

        int width = original.getWidth();
        int height = original.getHeight();
        Matrix matrix = new Matrix();
        if (if_front) {
            matrix.setScale(1, -1);
        }
        matrix.postRotate(degrees);

        Bitmap rotatedBitmap = Bitmap.createBitmap(original, 0, 0, width, height, matrix, true);

        return rotatedBitmap;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture leaves the current image and views untouched.
        if (resultCode == RESULT_CANCELED){
            return;
        }
        try {
            if (requestCode == galleryRequestCode) {
                // A gallery result with no data is ignored.
                if (data != null) {
                    final Uri uri = data.getData();
                    progressBar.setVisibility(View.VISIBLE);
                    // The loading hint is hidden once a load begins.
                    loadingText.setVisibility(View.GONE);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // info is never filled in, so info.facing keeps its default 0,
                                // which equals CAMERA_FACING_BACK, and rotateBitmap gets if_front
                                // false.
                                Camera.CameraInfo info = new Camera.CameraInfo();
                                // A URI with no DATA column or no row gives no path and so no
                                // rotation; the image is still loaded.
                                int orientation = getExifRotation(getPathFromUri(getApplicationContext(), uri));
                                // The full-size image is read from the content resolver before
                                // scaling.
                                originalBitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
                                // Scaled before rotating, to 800x600 when a quarter turn follows,
                                // so the upright result is 600x800; the aspect ratio is not kept.
                                originalBitmap = Bitmap.createScaledBitmap(originalBitmap, orientation % 180 == 0 ? 600 : 800,
                                        orientation % 180 == 0 ? 800 : 600, false);
                                // For orientation 180 the scale is 600x800 and the half turn keeps
                                // that size; 270 is handled like 90.
                                originalBitmap = rotateBitmap(originalBitmap, orientation, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                                ImageStore.onBitmapLoaded("originalBitmap",originalBitmap);
                                // Prints byte counts and sizes of both bitmaps to standard output
                                // as diagnostics.
                                System.out.println(originalBitmap.getByteCount() );

                                System.out.println(originalBitmap.getHeight()+ "  "+originalBitmap.getWidth() );
                                // The preview is a same-size 600x800 scale of the original, then
                                // filtered at the seek bar's current value.
                                previewBitmap = Bitmap.createScaledBitmap(originalBitmap, 600, 800, false);
                                System.out.println(previewBitmap.getByteCount());

                                System.out.println(previewBitmap.getHeight()+ "  "+previewBitmap.getWidth() );
                                // Each bitmap is passed to ImageStore.onBitmapLoaded under its own
                                // label.
                                ImageStore.onBitmapLoaded("previewBitmap",previewBitmap);
                                Coloring.importFilter(previewBitmap, filterSeekBar.getProgress());

                            } catch (Exception e) {
                                AnalyticsTracker analitics = AnalyticsTracker.getInstance();
                                if (analitics != null)
                                    analitics.trackException(e);
                                Logger.logException(e);
                            }
                            // Runs even after a failed load, showing the old or null preview; the
                            // send button shows only once an image is loaded.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    zoomView.setImageBitmap(previewBitmap);
                                    zoomView.invalidate();

                                    if (originalBitmap != null) sendButton.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    // The seek bar becomes usable only after the first gallery
                                    // load attempt.
                                    filterSeekBar.setVisibility(View.VISIBLE);


                                }
                            });


                        }
                    }).start();

                }

            } else if (requestCode == cameraRequestCode) {
                loadingText.setVisibility(View.GONE);
                // In the camera path the send button appears before decoding finishes.
                sendButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Re-created from the same fixed path, so decoding does not depend on
                            // the field set in openCamera.
                            cameraFile = new File(Environment.getExternalStorageDirectory(), "imageCamera.png");

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // read only the image size first so the sample size can be computed
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(cameraFile.getAbsolutePath(), options);
                            // Requests at least 600 wide and 800 high; see calculateInSampleSize
                            // for how the power of two is chosen.
                            options.inSampleSize = calculateInSampleSize(options, 600, 800);
                            options.inJustDecodeBounds = false;
                            // Decoding the pixels this time, into a mutable bitmap.
                            options.inMutable = true;

                            Bitmap temp = BitmapFactory.decodeFile(cameraFile.getAbsolutePath(), options);

                            // createScaledBitmap returns an immutable source whose size already
                            // matches, so temp is decoded mutable and always copied before it is
                            // recycled.
                            originalBitmap = Bitmap.createScaledBitmap(temp, 600, 800, false);
                            // The preview is filtered at the current seek bar level, like the
                            // gallery path.
                            previewBitmap = Bitmap.createScaledBitmap(originalBitmap, 600, 800, false);
                            Coloring.importFilter(previewBitmap, filterSeekBar.getProgress());
                            temp.recycle();
                            // Deleted once decoded; a throw before here leaves the file in place
                            // until the next capture.
                            if (cameraFile.exists())
                                cameraFile.delete();
                            // Posted only when decoding succeeds; a failure leaves the progress
                            // bar showing.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    filterSeekBar.setVisibility(View.VISIBLE);
                                    zoomView.setImageBitmap(previewBitmap);
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            });
                        } catch (Exception e) {
                            AnalyticsTracker analitics = AnalyticsTracker.getInstance();
                            if (analitics != null)
                                analitics.trackException(e);
                            Logger.logException(e);
                        }
                    }
                }).start();

            }
        }
        catch(Exception e){
            AnalyticsTracker analitics = AnalyticsTracker.getInstance();
            if (analitics != null)
                analitics.trackException(e);
            Logger.logException(e);
        }

    }

    /**
     * Looks up the file path behind a media URI through its DATA column. The cursor is closed in
     * finally on every return and throw.
     */
    public String getPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            // Null when the provider has no DATA column or no row for the URI.
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index < 0 || !cursor.moveToFirst()) return null;
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, still meet the request,
     * so each doubling leaves the decode at least the requested size. Example: 3000 wide by 4000
     * high against 600x800 gives halves 1500 and 2000. Size 2 passes (750, 1000), and size 4 fails
     * on 500 < 800, so 4 is returned and the decode is 750x1000. An image already within the
     * request gives 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
