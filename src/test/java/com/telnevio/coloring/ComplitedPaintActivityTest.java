/*
 * Drives the finishing screen end to end under Robolectric. The main screen opens Coloring from
 * its first grid tile, and Coloring's done menu item starts ComplitedPaintActivity. Each test then
 * picks options, finishes or shares, and passes results back up the chain through
 * AppHost.handBack. The fields carry that chain between helpers, so openFinishing must run before
 * pick, share or file. The checks compare decoded PNG files, result intents and the chooser that
 * main starts, using pixel equality for saved pictures and a mean channel difference for the
 * watermark.
 */
package com.telnevio.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** The finishing screen: line styles, textures, effects, Finish and Share, joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ComplitedPaintActivityTest {
    /**
     * Set on the first openFinishing call of a test; JUnit builds a new instance for each test
     * method, so these fields start null every time.
     */
    private MainActivity main;
    private ActivityController<Coloring> coloring;
    /**
     * Id of main's first category-0 work; the saved files are named user_<name>.png and
     * user_complited_<name>.png from it.
     */
    private String name;
    /**
     * The latest finishing screen; openFinishing replaces it on each call, and share and the first
     * test hand it back to Coloring.
     */
    private ActivityController<ComplitedPaintActivity> current;

    @Test
    public void choicesChangeThePreviewAndFinishSavesItAndReturnsItToMain() throws IOException {
        ComplitedPaintActivity screen = openFinishing().get();
        pick(screen, 0, R.id.texture3); // line style 3
        pick(screen, 1, R.id.texture2); // texture 2
        // Only the last preview is kept, because the saved file must match the preview left after
        // all three choices.
        Bitmap chosen = pick(screen, 2, R.id.texture1); // effect 1

        shadowOf(screen).clickMenuItem(R.id.complited_menu_finish_click);
        // Results are read only once the screen is finishing, so they reflect the finished save.
        AppHost.idleUntil(screen::isFinishing);
        File completed = file("user_complited_" + name + ".png");
        assertTrue(decode(completed).sameAs(chosen));
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(result.getBooleanExtra("isSavedOK", false));
        assertEquals(completed.getPath(), result.getStringExtra("newFile"));

        // Coloring must finish in turn and forward the same newFile path, which main then uses to
        // list the work as completed.
        AppHost.handBack(coloring.get(), current);
        assertTrue(coloring.get().isFinishing());
        assertEquals(completed.getPath(), shadowOf(coloring.get()).getResultIntent().getStringExtra("newFile"));
        AppHost.handBack(main, coloring);
        ImageStore.ImageItem work = main.category_my_works.get(main.category_my_works.size() - 1);
        assertEquals(name, work.id);
        assertTrue(work.completed);
        // Finish alone must not make main start its share chooser.
        assertNotShared();
    }

    @Test
    public void shareReturnsToMainWhichSharesTheWatermarkedCompletedPicture() throws IOException {
        ComplitedPaintActivity screen = openFinishing().get();
        pick(screen, 2, R.id.texture1); // effect 1
        // Sharing after a choice also writes the completed file, which is decoded below and
        // expected to be the shared picture minus the logotype.
        share(screen);
        Bitmap completed = decode(file("user_complited_" + name + ".png"));
        assertWatermarked(completed, sharedPicture());
    }

    @Test
    public void backingOutKeepsColoringOpenAndAnUntouchedShareSharesTheWork() throws IOException {
        ActivityController<ComplitedPaintActivity> finishing = openFinishing();
        shadowOf(finishing.get()).clickMenuItem(android.R.id.home);
        // Backing out through home leaves Coloring open, so the next openFinishing reuses it
        // instead of starting main again.
        AppHost.handBack(coloring.get(), finishing);
        assertFalse(coloring.get().isFinishing());

        ComplitedPaintActivity screen = openFinishing().get();
        share(screen);
        // With no choice made, share writes no completed file, so the shared picture must come
        // from the user's work file instead.
        assertNull(shadowOf(screen).getResultIntent().getStringExtra("newFile"));
        assertFalse(file("user_complited_" + name + ".png").exists());
        assertWatermarked(decode(file("user_" + name + ".png")), sharedPicture());
    }

    /** Main grid tile 0 opens Coloring (first time only); its done item opens the finishing screen. */
    private ActivityController<ComplitedPaintActivity> openFinishing() {
        // Main and Coloring start only once per test; later calls only press Coloring's done item
        // again.
        if (coloring == null) {
            AppHost.bindStore();
            main = AppHost.startMain();
            name = main.category_0_works.get(0).id;
            RecyclerView grid = main.findViewById(R.id.my_recyclerView);
            grid.findViewHolderForAdapterPosition(0).itemView.performClick();
            coloring = AppHost.open(main, Coloring.class);
        }
        shadowOf(coloring.get()).clickMenuItem(R.id.complited_menu_click);
        // The started intent is polled until it names ComplitedPaintActivity, because Coloring may
        // not start it at once.
        AppHost.idleUntil(() -> {
            Intent next = shadowOf(coloring.get()).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName()
                    .equals(ComplitedPaintActivity.class.getName());
        });
        current = AppHost.open(coloring.get(), ComplitedPaintActivity.class);
        ComplitedPaintActivity screen = current.get();
        // Identity comparison: the preview counts as ready once the image view shows any bitmap
        // object other than sourceBitmap.
        AppHost.idleUntil(() -> preview(screen) != screen.sourceBitmap);
        return current;
    }

    /** Selects the tab, clicks the button and returns the rebuilt preview, asserting it changed. */
    private static Bitmap pick(ComplitedPaintActivity screen, int tab, int button) {
        ((TabLayout) screen.findViewById(R.id.tabs_complited_img)).getTabAt(tab).select();
        Bitmap before = preview(screen);
        screen.findViewById(button).performClick();
        // Waits for a new bitmap object, then also requires different pixels, so a rebuild that
        // reproduces the old preview still fails.
        AppHost.idleUntil(() -> preview(screen) != before);
        assertFalse("tab " + tab + " left the preview as it was", preview(screen).sameAs(before));
        return preview(screen);
    }

    private void share(ComplitedPaintActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.complited_menu_share_click);
        AppHost.idleUntil(screen::isFinishing);
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("isShareOK", false));
        AppHost.handBack(coloring.get(), current);
        AppHost.handBack(main, coloring);
    }

    private static Bitmap preview(ComplitedPaintActivity screen) {
        ImageView view = screen.findViewById(R.id.image_preview);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private File file(String fileName) {
        return new File(main.getFilesDir(), fileName);
    }

    /** The chooser main started: ACTION_SEND of a JPEG; returns the shared picture. */
    private Bitmap sharedPicture() throws IOException {
        Intent chooser = AppHost.nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap shared;
        try (InputStream in = main.getContentResolver().openInputStream(stream)) {
            shared = BitmapFactory.decodeStream(in); // the gallery's content uri, as a phone gives
        }
        // The uri string is the failure message when the stream did not decode.
        assertNotNull(stream.toString(), shared);
        return shared;
    }

    /** Decodes a file through a stream, as the app does. */
    private static Bitmap decode(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private void assertNotShared() {
        Intent next = shadowOf(main).peekNextStartedActivity();
        assertFalse(next != null && Intent.ACTION_CHOOSER.equals(next.getAction()));
    }

    /** The shared picture is the given one, with the 220x45 logotype in its bottom-right corner. */
    private static void assertWatermarked(Bitmap picture, Bitmap shared) {
        int w = picture.getWidth(), h = picture.getHeight();
        assertEquals(w, shared.getWidth());
        assertEquals(h, shared.getHeight());
        // Rows above h - 50 leave a five-row margin over the 45-row logotype; there the shared
        // copy must nearly match, with a mean difference under 6 allowing small encoding changes.
        assertTrue("not the picture", difference(picture, shared, 0, 0, w, h - 50) < 6);
        // The logotype box must differ clearly from the picture, or no mark was drawn.
        assertTrue("no logotype", difference(picture, shared, w - 220, h - 45, w, h) > 20);
    }

    /** Mean absolute channel difference over a rectangle. */
    private static double difference(Bitmap a, Bitmap b, int left, int top, int right, int bottom) {
        long sum = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                for (int shift = 0; shift < 24; shift += 8) {
                    sum += Math.abs(((p >> shift) & 0xff) - ((q >> shift) & 0xff));
                }
            }
        }
        // Sums the blue, green and red bytes (shifts 0, 8, 16; alpha skipped) and divides by three
        // channels times the area; one white pixel against one black gives 765 / 3 = 255.
        return sum / (3.0 * (right - left) * (bottom - top));
    }
}
