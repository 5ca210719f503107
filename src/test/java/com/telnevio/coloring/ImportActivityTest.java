/*
 * Exercises the import screen under Robolectric. A photo arrives from the gallery or the camera
 * and is turned into a 600x800 preview of pure black and white edges whose strength follows the
 * seek bar. Sending it saves import/user_0.png and orig_0.png, returns the id to main, opens
 * Coloring on it and lists it in My Works. Gallery photos are real MediaStore rows whose DATA file
 * holds a JPEG, and the RealMedia shadow keeps getBitmap unfaked. Further tests pin down sample
 * sizing, EXIF rotation and that a cancelled import leaves the next work unmarked.
 */
package com.telnevio.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Photo import: gallery pick, filtered preview, send, colouring and My Works; its size and EXIF rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImportActivityTest.RealMedia.class)
public class ImportActivityTest {
    @Test
    public void pickedPhotoIsFilteredSentOpenedForColouringAndListedInMyWorks() throws IOException {
        AppHost.bindStore();
        MainActivity main = AppHost.startMain();
        ActivityController<ImportActivity> controller = openImport(main);
        ImportActivity screen = controller.get();

        screen.findViewById(R.id.importFromGallery).performClick();
        Intent pick = AppHost.nextStarted(screen);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 300x400 photo still yields a 600x800 preview, so small photos are scaled up to the
        // working size.
        Uri photo = galleryPhoto(photo(300, 400));
        // The result carries the gallery uri as its data, the way a picker returns it.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        AppHost.idleUntil(() -> screen.findViewById(R.id.sentToColoring).getVisibility() == View.VISIBLE);
        Bitmap weak = preview(screen);
        assertEquals(600, weak.getWidth());
        assertEquals(800, weak.getHeight());
        // The preview must already be pure black and white; a blank or unloaded photo would give
        // no black edges.
        int weakBlack = blackOrWhite(weak);
        assertTrue("no edges: the picked photo was not loaded", weakBlack > 0);
        ((SeekBar) screen.findViewById(R.id.seekBar)).setProgress(255);
        Bitmap strong = preview(screen);
        assertTrue(blackOrWhite(strong) > weakBlack);

        screen.findViewById(R.id.sentToColoring).performClick();
        AppHost.idleUntil(screen::isFinishing);
        Intent sent = shadowOf(screen).getResultIntent();
        // The first import takes slot 0, and that id comes back as res_name.
        assertEquals("0", sent.getStringExtra("res_name"));
        assertTrue(sent.getBooleanExtra("isImportComplited", false));
        File imported = new File(main.getFilesDir(), "import/user_0.png");
        // The saved file must equal the preview at the seek-bar value in force when sent.
        assertTrue(decode(imported).sameAs(strong));
        assertTrue(new File(main.getFilesDir(), "import/orig_0.png").exists());

        AppHost.handBack(main, controller);
        // Main switches to category 0 and starts Coloring on the import, which is opened here.
        assertEquals(0, main.category_index);
        ActivityController<Coloring> coloring = AppHost.open(main, Coloring.class);
        // Coloring gets the isImportRes flag and shows the sent preview, so it loaded the imported
        // file.
        assertTrue(coloring.get().getIntent().getBooleanExtra("isImportRes", false));
        assertTrue(coloring.get().bitmap.sameAs(strong));
        // Leaving Coloring through home is enough for main to add the import to My Works with the
        // imported flag set.
        shadowOf(coloring.get()).clickMenuItem(android.R.id.home);
        AppHost.handBack(main, coloring);
        ImageStore.ImageItem work = main.category_my_works.get(main.category_my_works.size() - 1);
        assertEquals("0", work.id);
        assertTrue(work.imported);
        RecyclerView grid = main.findViewById(R.id.my_recyclerView);
        // The grid's item count must equal the My Works list size after the return.
        assertEquals(main.category_my_works.size(), grid.getAdapter().getItemCount());
    }

    @Test
    public void pickedPhotoLoadsWithoutAProviderRowAndTurnsUprightByItsExif() throws IOException {
        AppHost.bindStore();
        ImportActivity screen = openImport(AppHost.startMain()).get();
        Uri unlisted = galleryPhoto(photo(300, 400));
        // The stream supplier registered for the uri still serves the JPEG, so the load must work
        // from the stream alone.
        AppHost.app().getContentResolver().delete(unlisted, null, null); // no row, so no path
        pick(screen, unlisted);
        assertTrue("no edges: the picked photo was not loaded", blackOrWhite(preview(screen)) > 0);

        Uri turned = galleryPhoto(photo(400, 300));
        // The path from the provider row is the JPEG on disk, so its EXIF tag can be edited in
        // place before the pick.
        ExifInterface exif = new ExifInterface(screen.getPathFromUri(screen, turned));
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // A 400x300 landscape photo tagged ROTATE_90 must come out portrait; without the rotation
        // the bitmap would be wider than tall.
        pick(screen, turned);
        assertEquals(600, screen.originalBitmap.getWidth()); // upright, the same size as the preview
        assertEquals(800, screen.originalBitmap.getHeight());
    }

    @Test
    public void capturedPhotoIsFilteredSentOpenedForColouringAndListedInMyWorks() throws IOException {
        AppHost.bindStore();
        MainActivity main = AppHost.startMain();
        ActivityController<ImportActivity> controller = openImport(main);
        ImportActivity screen = controller.get();

        // The permission is granted before the click, so the test follows the path where the
        // capture is started.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.importFromCamera).performClick();
        Intent capture = AppHost.nextStarted(screen);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo is written to the file named by EXTRA_OUTPUT, whose directory may not exist
        // yet.
        File file = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        file.getParentFile().mkdirs();
        write(photo(1200, 1600), file); // sampled by 2, it decodes to exactly 600x800
        // Null data: the screen must read the photo from the EXTRA_OUTPUT file, not from the
        // result intent.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        SeekBar seekBar = screen.findViewById(R.id.seekBar);
        // The seek bar becoming visible marks the end of the load.
        AppHost.idleUntil(() -> seekBar.getVisibility() == View.VISIBLE);
        Bitmap shown = preview(screen);
        assertEquals(600, shown.getWidth());
        assertEquals(800, shown.getHeight());
        assertTrue("no edges: the capture was not loaded", blackOrWhite(shown) > 0);
        seekBar.setProgress(255);
        Bitmap strong = preview(screen);

        screen.findViewById(R.id.sentToColoring).performClick();
        AppHost.idleUntil(screen::isFinishing);
        AppHost.handBack(main, controller);
        ActivityController<Coloring> coloring = AppHost.open(main, Coloring.class);
        // The camera path ends the same way: Coloring shows the sent preview.
        assertTrue(coloring.get().bitmap.sameAs(strong));
        shadowOf(coloring.get()).clickMenuItem(android.R.id.home);
        AppHost.handBack(main, coloring);
        assertTrue(main.category_my_works.get(main.category_my_works.size() - 1).imported);
    }

    @Test
    public void cancelledImportLeavesTheNextColouredPictureAPlainWork() {
        AppHost.bindStore();
        MainActivity main = AppHost.startMain();
        ActivityController<ImportActivity> controller = openImport(main);
        // Backing out picks no photo; the assertions below check that no import flag carries over
        // to the next colouring.
        controller.get().onBackPressed();
        AppHost.handBack(main, controller);

        AppHost.idleFor(100);
        RecyclerView grid = main.findViewById(R.id.my_recyclerView);
        grid.getLayoutManager().findViewByPosition(0).performClick(); // cat_0_0
        ActivityController<Coloring> coloring = AppHost.open(main, Coloring.class);
        MyWorksTest.fillInside(coloring.get());
        coloring.get().onBackPressed();
        AppHost.handBack(main, coloring);
        // The only My Works entry is the catalog picture just coloured, and it is not marked
        // imported.
        assertEquals(1, main.category_my_works.size());
        assertEquals("cat_0_0", main.category_my_works.get(0).id);
        assertFalse(main.category_my_works.get(0).imported);
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoKeepingTheRequestedSize() {
        assertEquals(4, sampleSize(3000, 4000)); // 750x1000; 8 would give 375x500
        assertEquals(2, sampleSize(1200, 1600)); // exactly 600x800
        assertEquals(1, sampleSize(1199, 1600)); // half the width is below 600
        assertEquals(1, sampleSize(4000, 900)); // wide but short
        assertEquals(1, sampleSize(500, 700)); // already small
    }

    @Test
    public void exifOrientationGivesTheRotationThatTurnsThePhotoUpright() throws IOException {
        File plain = new File(AppHost.app().getCacheDir(), "plain.jpg");
        write(photo(8, 4), plain);
        // A JPEG written without an orientation tag gives rotation 0.
        assertEquals(0, ImportActivity.getExifRotation(plain.getPath()));
        int[][] cases = {{ExifInterface.ORIENTATION_ROTATE_90, 90},
                {ExifInterface.ORIENTATION_ROTATE_180, 180}, {ExifInterface.ORIENTATION_ROTATE_270, 270}};
        // Each case rewrites the same file's tag, so only the last saved orientation is read.
        for (int[] c : cases) {
            ExifInterface exif = new ExifInterface(plain.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();
            assertEquals(c[1], ImportActivity.getExifRotation(plain.getPath()));
        }

        Bitmap portrait = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        portrait.eraseColor(Color.WHITE);
        new Canvas(portrait).drawRect(0, 0, 20, 20, paint(Color.RED));
        // Turning 600x800 by 90 swaps the sides to 800x600; the 20x20 red square at the top-left
        // lands at x 780 to 799, y 0 to 19, so (790, 10) is inside it.
        Bitmap turned = ImportActivity.rotateBitmap(portrait, 90, false);
        assertEquals(800, turned.getWidth());
        assertEquals(600, turned.getHeight());
        assertEquals(Color.RED, turned.getPixel(790, 10)); // top-left goes top-right, clockwise
        // A half turn keeps the width at 600.
        assertEquals(600, ImportActivity.rotateBitmap(portrait, 180, false).getWidth());
    }

    /** Opens the import screen from the main screen's drawer. */
    private static ActivityController<ImportActivity> openImport(MainActivity main) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // The drawer item is triggered through its menu rather than by tapping the drawer view.
        drawer.getMenu().performIdentifierAction(R.id.nav_category_import, 0);
        return AppHost.open(main, ImportActivity.class);
    }

    /** Picks the photo through the gallery button and waits until its load has finished. */
    private static void pick(ImportActivity screen, Uri photo) {
        screen.findViewById(R.id.importFromGallery).performClick();
        shadowOf(screen).receiveResult(AppHost.nextStarted(screen), Activity.RESULT_OK, new Intent().setData(photo));
        // The hidden progress bar marks the end of the load, so callers can read the preview right
        // after.
        AppHost.idleUntil(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /**
     * Only the bounds are filled in, as a bounds-only decode would leave them, so no image is
     * decoded; the request is always 600x800.
     */
    private static int sampleSize(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return ImportActivity.calculateInSampleSize(options, 600, 800);
    }

    /** A gallery photo: a MediaStore row whose DATA file holds the JPEG, and its content. */
    private static Uri galleryPhoto(Bitmap photo) throws IOException {
        ContentResolver resolver = AppHost.app().getContentResolver();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The insert creates the row; its DATA column then names the file the JPEG must be written
        // to.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        File file;
        try (Cursor cursor = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            file = new File(cursor.getString(0));
        }
        // The folders of the DATA path may not exist in the test file system.
        file.getParentFile().mkdirs();
        write(photo, file);
        // The provider's own stream closes through a FileDescriptor that Java 17 keeps closed.
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                // The supplier cannot throw a checked exception, so the IOException is wrapped.
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** Robolectric fakes Images.Media.getBitmap with a blank 100x100; this lets the real one run. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMedia {
    }

    /** A photo-like picture: a dark box with a strong edge and a light grey box with a faint one. */
    private static Bitmap photo(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(picture);
        // The two boxes meet corner to corner at the centre, spanning one eighth to one half and
        // one half to seven eighths of each side.
        canvas.drawRect(width / 8f, height / 8f, width / 2f, height / 2f, paint(Color.rgb(40, 40, 40)));
        canvas.drawRect(width / 2f, height / 2f, width * 7 / 8f, height * 7 / 8f, paint(Color.rgb(225, 225, 225)));
        return picture;
    }

    private static void write(Bitmap picture, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Stored as JPEG at quality 95, so reading it back gives close but not exact pixels.
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    private static Bitmap preview(ImportActivity screen) {
        ImageView zoom = screen.findViewById(R.id.zoom);
        // A missing drawable means no preview has been set yet.
        assertNotNull(zoom.getDrawable());
        return ((BitmapDrawable) zoom.getDrawable()).getBitmap();
    }

    /** Asserts every pixel is pure black or pure white and returns the black ones' count. */
    private static int blackOrWhite(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int black = 0;
        for (int p : pixels) {
            // The hex value of an offending pixel is the failure message.
            assertTrue(Integer.toHexString(p), p == Color.BLACK || p == Color.WHITE);
            if (p == Color.BLACK) black++;
        }
        return black;
    }

    private static Bitmap decode(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
