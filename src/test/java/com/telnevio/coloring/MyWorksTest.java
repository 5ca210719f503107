/*
 * Robolectric tests of a saved work's life cycle for cat_0_0. colourFirstPicture starts main,
 * fills the picture and leaves Coloring, which saves the work as user_cat_0_0.png in the files
 * dir. myWorkChoices opens My Works from the drawer and taps that work's tile. choose clicks one
 * of the four buttons and hands the result back to main. The tests call these in that order and
 * share main and saved through the fields they set.
 */
package com.telnevio.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;

/** Leaving the colouring screen saves the work; My Works then offers its four choices. */
@RunWith(RobolectricTestRunner.class)
public class MyWorksTest {
    /**
     * Set by colourFirstPicture, which every test calls before the other helpers.
     */
    MainActivity main;
    File saved;

    void clickTile(int i) {
        AppHost.idleFor(100);
        RecyclerView grid = main.findViewById(R.id.my_recyclerView);
        // findViewByPosition returns null until the grid is laid out, which the idle time before
        // it allows.
        grid.getLayoutManager().findViewByPosition(i).performClick();
    }

    /** Taps the inside of cat_0_0's ring (around 150, 200) with the fill tool. */
    static void fillInside(Coloring coloring) {
        int before = coloring.bitmap.getPixel(150, 200);
        ImageView view = coloring.findViewById(R.id.ImageView1);
        // The .5 aims at the pixel's centre; mapPoints turns bitmap coordinates into view
        // coordinates through the matrix that scales the picture onto the view.
        float[] p = {150.5f, 200.5f};
        view.getImageMatrix().mapPoints(p);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[0], p[1], 0));
        // The fill lands later, so this waits until the pixel changes and modified is set.
        AppHost.idleUntil(() -> coloring.bitmap.getPixel(150, 200) != before && coloring.modified);
    }

    /** Colours cat_0_0 from the main grid and goes back, leaving it saved. */
    Coloring colourFirstPicture() {
        AppHost.bindStore();
        main = AppHost.startMain();
        saved = new File(main.getFilesDir(), "user_cat_0_0.png");
        clickTile(0);
        ActivityController<Coloring> screen = AppHost.open(main, Coloring.class);
        fillInside(screen.get());
        // Back on Coloring saves the work, and handBack then gives main the result so it can
        // refresh My Works.
        screen.get().onBackPressed();
        AppHost.handBack(main, screen);
        AppHost.idleFor(100);
        return screen.get();
    }

    /** Opens My Works from the drawer and clicks the work's tile: the four choices open. */
    ActivityController<SelectMyPaintActivity> myWorkChoices() {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().performIdentifierAction(R.id.nav_my_pictory, 0));
        assertEquals(0, main.category_index);
        clickTile(0);
        return AppHost.open(main, SelectMyPaintActivity.class);
    }

    void choose(ActivityController<SelectMyPaintActivity> choices, int button) {
        choices.get().findViewById(button).performClick();
        AppHost.handBack(main, choices);
        AppHost.idleFor(100);
    }

    static int centre(Bitmap picture) {
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    @Test
    public void leavingSavesTheWorkAndMyWorksGainsItsTile() throws Exception {
        Coloring coloring = colourFirstPicture();
        int colour = coloring.bitmap.getPixel(150, 200);

        assertTrue(saved.exists());
        try (FileInputStream in = new FileInputStream(saved)) {
            assertEquals(colour, BitmapFactory.decodeStream(in).getPixel(150, 200));
        }
        assertEquals(1, main.category_my_works.size());
        assertEquals("cat_0_0", main.category_my_works.get(0).id);
        Bitmap tile = main.category_my_works.get(0).bitmap;
        // The first fill is red: the tile's centre is strongly red with little blue.
        assertTrue(Color.red(centre(tile)) > 200 && Color.blue(centre(tile)) < 50);
    }

    @Test
    public void continueReopensTheWorkAndLeavingAgainUpdatesItsTile() {
        int colour = colourFirstPicture().bitmap.getPixel(150, 200);
        choose(myWorkChoices(), R.id.my_work_button1);
        ActivityController<Coloring> screen = AppHost.open(main, Coloring.class);
        Coloring coloring = screen.get();
        // Continue opens the saved work, not the blank picture.
        assertEquals(colour, coloring.bitmap.getPixel(150, 200));

        coloring.findViewById(R.id.color_5).performClick();        // blue
        fillInside(coloring);
        // Leaving through the home action also saves, and the tile updates to blue.
        shadowOf(coloring).clickMenuItem(android.R.id.home);
        AppHost.handBack(main, screen);
        AppHost.idleFor(100);

        assertEquals(1, main.category_my_works.size());
        Bitmap tile = main.category_my_works.get(0).bitmap;
        assertTrue(Color.blue(centre(tile)) > 200 && Color.red(centre(tile)) < 50);
    }

    @Test
    public void newPictureChoiceDropsTheWorkAndOpensTheOriginal() {
        colourFirstPicture();
        choose(myWorkChoices(), R.id.my_work_button2);

        // New picture deletes the saved file and opens cat_0_0 again, white inside the ring.
        assertFalse(saved.exists());
        Coloring coloring = AppHost.open(main, Coloring.class).get();
        assertEquals("cat_0_0", coloring.resName);
        assertEquals(Color.WHITE, coloring.bitmap.getPixel(150, 200));
    }

    @Test
    public void shareChoiceStartsAChooserWithTheImage() {
        colourFirstPicture();
        choose(myWorkChoices(), R.id.my_work_button3);

        Intent chooser = AppHost.nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing leaves the saved file in place.
        assertTrue(saved.exists());
    }

    @Test
    public void deleteChoiceRemovesTheFilesAndTheTile() {
        colourFirstPicture();
        choose(myWorkChoices(), R.id.my_work_button4);

        assertFalse(saved.exists());
        assertEquals(0, main.category_my_works.size());
        RecyclerView grid = main.findViewById(R.id.my_recyclerView);
        // Delete empties both the list and the grid's adapter.
        assertEquals(0, grid.getAdapter().getItemCount());
    }
}
