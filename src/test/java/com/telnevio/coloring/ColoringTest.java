/*
 * Drives Coloring through its views as a user would. AppHost starts the app with a bound billing
 * store and opens the first picture; touches are mapped from bitmap points through the image
 * view's matrix to screen points and dispatched to the view; and each menu or button click is
 * followed by idling the main looper so that animations and posted work finish. Fills run on a
 * thread, so fill() waits on the pixel and on Coloring's fillRunning field, and strokes pace their
 * moves to get past BrushTool's buffering. Each test then checks pixels of coloring.bitmap inside
 * the ring, on its line and on the page outside it.
 */
package com.telnevio.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.telnevio.Palitra.ColorPalettes;
import com.telnevio.Palitra.VerticalSeekBar;
import com.telnevio.Zoom.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The colouring screen's tools on cat_0_0, a white page with one closed ring around (150, 200). */
@RunWith(RobolectricTestRunner.class)
public class ColoringTest {
    /**
     * BLACK doubles as the opaque alpha mask: OR-ing it into a colour gives that colour as it
     * lands in the bitmap.
     */
    static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000;
    static final int IN_X = 150, IN_Y = 200;       // inside the ring
    static final int OUT_X = 10, OUT_Y = 10;       // outside it

    MainActivity main;
    ActivityController<Coloring> screen;
    Coloring coloring;
    TouchImageView view;
    /**
     * Set by each ACTION_DOWN in touch() and reused by every later event of that gesture, the
     * two-finger ones included.
     */
    long downTime;

    /** Starts the app and opens the first picture of the main grid. */
    void openPicture() {
        AppHost.bindStore();
        main = AppHost.startMain();
        RecyclerView grid = main.findViewById(R.id.my_recyclerView);
        grid.getLayoutManager().findViewByPosition(0).performClick();
        screen = AppHost.open(main, Coloring.class);
        coloring = screen.get();
        view = coloring.findViewById(R.id.ImageView1);
        // The first grid picture must be cat_0_0, the picture whose ring the coordinates above are
        // chosen for.
        assertEquals("cat_0_0", coloring.resName);
    }

    int pixel(int x, int y) {
        return coloring.bitmap.getPixel(x, y);
    }

    /** x of the ring's first line pixel left of the centre on row y. */
    int ringLeft(int y) {
        // Walks left from the centre, so it finds the ring's inner edge; on a row with no black
        // left of 150 it would run off the bitmap.
        int x = IN_X;
        while (pixel(x, y) != BLACK) x--;
        return x;
    }

    /** Sends one touch at the bitmap point (x, y) through the view, as a finger does. */
    void touch(int action, int x, int y) {
        // The pixel's centre, x + 0.5, is mapped through the current zoom and pan, so the view
        // maps it back to the same bitmap pixel.
        float[] p = {x + 0.5f, y + 0.5f};
        view.getImageMatrix().mapPoints(p);
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, p[0], p[1], 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Taps with the fill tool and waits until the fill thread has posted its result. */
    void fill(int x, int y) {
        // Waits for the tapped pixel to change and for fillRunning to clear, so the tap must
        // change that pixel or idleUntil fails after its 30 seconds.
        int before = pixel(x, y);
        tap(x, y);
        AppHost.idleUntil(() -> pixel(x, y) != before && !filling());
    }

    /** Coloring.fillRunning: set while a fill runs, until its result is on the screen. */
    boolean filling() {
        try {
            java.lang.reflect.Field f = Coloring.class.getDeclaredField("fillRunning");
            f.setAccessible(true);
            // The field is a long, and any non-zero value counts as running.
            return f.getLong(coloring) != 0;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A stroke through the points; the moves come after BrushTool's 50 ms buffering. */
    void stroke(int... xy) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            // 60 ms between moves, longer than the 50 ms buffering, so each move reaches the
            // brush.
            Thread.sleep(60);
            touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        // The up repeats the last point, and the short idle then lets the posted redraw run.
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        AppHost.idleFor(10);
    }

    void chooseTool(int menuItem) {
        coloring.findViewById(R.id.menu).performClick();
        coloring.findViewById(menuItem).performClick();
        // 500 ms covers the menu's animations before the next click.
        AppHost.idleFor(500);
    }

    void click(int id) {
        coloring.findViewById(id).performClick();
        AppHost.idleFor(500);
    }

    @Test
    public void fillColoursOnlyTheTappedArea() {
        openPicture();
        int colour = coloring.paintColor;
        int line = ringLeft(IN_Y);
        fill(IN_X, IN_Y);

        // The page is white, so paintColor with BLACK OR-ed in is the opaque colour that the fill
        // writes.
        assertEquals(colour | BLACK, pixel(IN_X, IN_Y));
        // line + 4 lies just inside the ring past its line and (150, 120) lies inside above the
        // centre, so the whole enclosed area fills, while the line keeps its black and the page
        // outside stays white.
        assertEquals(colour | BLACK, pixel(line + 4, IN_Y));
        assertEquals(colour | BLACK, pixel(IN_X, 120));
        assertEquals(BLACK, pixel(line, IN_Y));
        assertEquals(WHITE, pixel(5, IN_Y));
        assertEquals(WHITE, pixel(OUT_X, OUT_Y));
        assertTrue(coloring.modified);
    }

    /** Two fingers at (x0, y0) and (x1, y1) on the view. */
    MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
        // Gives the two pointers ids 0 and 1 and the finger tool type; the event carries the
        // shared downTime, meta and button state 0, precision 1 and the touchscreen source.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] at = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void pinchZoomChangesWhereATapLands() {
        openPicture();
        float[] left = {15.5f, IN_Y + 0.5f}; // outside the ring, left of it
        view.getImageMatrix().mapPoints(left);
        // The centre is the zoom's focus, so the fingers are placed around its screen point.
        float[] centre = {IN_X, IN_Y};
        view.getImageMatrix().mapPoints(centre);

        // Two fingers spread apart around the ring's centre (past the platform's minimum
        // scaling span): the picture zooms in there.
        float fx = centre[0], fy = centre[1];
        touch(MotionEvent.ACTION_DOWN, IN_X, IN_Y);
        // POINTER_DOWN with index 1 in its index bits: the second finger joins, which marks the
        // view busy.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.dispatchTouchEvent(twoFingers(pointerDown, fx - 100, fy, fx + 100, fy));
        // The fingers start 200 apart and each move spreads them 20 more on each side; after 10
        // moves the span is 600, a zoom of 3, which is under MAX_ZOOM 5.
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, fx - 100 - 20 * step, fy, fx + 100 + 20 * step, fy));
        }
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The second finger lifts, then the first; the view is idle again, and the white centre
        // shows that the gesture filled nothing.
        view.dispatchTouchEvent(twoFingers(pointerUp, fx - 300, fy, fx + 300, fy));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, fx - 300, fy, 0));
        assertTrue(view.isIdle());
        assertEquals(WHITE, pixel(IN_X, IN_Y));

        // Where the page left of the ring was, the tap now lands inside the ring.
        long down = SystemClock.uptimeMillis();
        // Zoomed 3 times about the centre, the screen point that lay 135 bitmap pixels left of it
        // now shows the point 45 left of it, x 105, as long as the edge limit leaves the centre in
        // place.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, left[0], left[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, left[0], left[1], 0));
        AppHost.idleUntil(() -> pixel(IN_X, IN_Y) != WHITE && !filling());
        assertEquals(coloring.paintColor | BLACK, pixel(IN_X, IN_Y));
        // x 15 itself stays white, so the tap filled inside the ring and not the spot the point
        // showed before the zoom.
        assertEquals(WHITE, pixel(15, IN_Y));
    }

    @Test
    public void gradientFillRunsTopToBottomOnceUnlocked() {
        openPicture();
        chooseTool(R.id.menu_item1);
        click(R.id.adv_button1);        // locked: the choice of video or purchase opens instead
        Intent choice = AppHost.nextStarted(coloring);
        assertEquals(SelectMyPaintActivity.class.getName(), choice.getComponent().getClassName());
        // The choice screen gets MainActivity's request code as an extra, and gradientIndex stays
        // 0 while the gradient is locked.
        assertEquals(MainActivity.request_buy_or_video, choice.getIntExtra("requestCode", 0));
        assertEquals(0, coloring.gradientIndex);
        MainActivity.isVip = true;      // as a watched video or a purchase leaves it
        chooseTool(R.id.menu_item1);
        click(R.id.adv_button1);
        // Once unlocked, the same click selects gradient 1.
        assertEquals(1, coloring.gradientIndex);

        // The gradient ends come from the line picker for the brush's size index, as the fill uses
        // them; the check below needs them to differ.
        int[] ends = coloring.linePicker.getGradientColors(coloring.paintEngine.getSizeIndex());
        assertNotEquals(ends[0], ends[1]);
        fill(IN_X, IN_Y);
        // Scans the 300 by 400 page for painted pixels, anything but white or black, to find the
        // filled area's top and bottom rows.
        int top = IN_Y, bottom = IN_Y;
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 300; x++)
                if (pixel(x, y) != WHITE && pixel(x, y) != BLACK) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
        // The top row at x 150 has the first end colour and the bottom row has the second, so the
        // shading runs downward.
        assertEquals(ends[0] | BLACK, pixel(IN_X, top));
        assertEquals(ends[1] | BLACK, pixel(IN_X, bottom));
        int middle = pixel(IN_X, IN_Y);
        assertEquals(middle, pixel(ringLeft(IN_Y) + 1, IN_Y));     // rows are even
        // The centre row has neither end colour.
        assertNotEquals(ends[0] | BLACK, middle);
        assertNotEquals(ends[1] | BLACK, middle);
        assertEquals(WHITE, pixel(OUT_X, OUT_Y));
    }

    @Test
    public void brushStrokePaintsAlongItsPathAndKeepsTheLines() throws Exception {
        openPicture();
        chooseTool(R.id.menu_item2);
        // Opaque form of the paint colour, as the stroke writes it.
        int colour = coloring.paintColor | BLACK;
        int line = ringLeft(IN_Y);
        // History length before the stroke; the whole multi-point stroke must add one entry.
        int steps = coloring.history.size();
        // Runs from x 5 outside the ring, across its line and on to the centre.
        stroke(5, IN_Y, line - 10, IN_Y, line + 20, IN_Y, IN_X, IN_Y);

        assertEquals(colour, pixel(5, IN_Y));
        assertEquals(colour, pixel(line + 10, IN_Y));
        assertEquals(colour, pixel(IN_X, IN_Y + 7));          // size 15: 7 px either side
        assertEquals(WHITE, pixel(IN_X, IN_Y + 9));
        // The pixels from line - 3 to line, on the ring's line, stay black under the stroke.
        for (int x = line - 3; x <= line; x++)
            assertEquals(BLACK, pixel(x, IN_Y));
        assertEquals(steps + 1, coloring.history.size());
    }

    @Test
    public void eraserClearsTheStrokeToWhiteAndKeepsTheLines() throws Exception {
        openPicture();
        // The ring is filled first so that the eraser has colour to clear.
        fill(IN_X, IN_Y);
        int colour = pixel(IN_X, IN_Y);
        chooseTool(R.id.menu_item3);
        int line = ringLeft(IN_Y);
        // A stroke from outside the ring, across its line, into the filled inside.
        stroke(line - 10, IN_Y, line + 30, IN_Y);

        // Inside the band the page is white again and the line stays black, while 12 rows below,
        // outside the eraser's width, and at the centre the fill colour remains.
        assertEquals(WHITE, pixel(line + 20, IN_Y));
        assertEquals(BLACK, pixel(line, IN_Y));
        assertEquals(colour, pixel(line + 20, IN_Y + 12));
        assertEquals(colour, pixel(IN_X, IN_Y));
    }

    @Test
    public void pipetteTakesTheTappedColourAndGoesBackToTheBrush() {
        openPicture();
        fill(IN_X, IN_Y);
        int filled = pixel(IN_X, IN_Y);
        chooseTool(R.id.menu_item2);
        click(R.id.color_4);
        // color_4 sets the palette's middle green, entry 10.
        assertEquals(ColorPalettes.greenPalette[10], coloring.paintColor);
        chooseTool(R.id.menu_item4);
        // toolMode 3 is the pipette; 1, checked after the tap, is the brush.
        assertEquals(3, coloring.toolMode);
        // (150, 120) lies in the filled ring, so the picked colour is the fill colour, and the tap
        // leaves that pixel unchanged.
        tap(IN_X, 120);

        assertEquals(filled, coloring.paintColor);
        assertEquals(1, coloring.toolMode);
        assertEquals(filled, pixel(IN_X, 120));
    }

    @Test
    public void paletteButtonAndCustomColourSetThePaintColour() {
        openPicture();
        click(R.id.color_4);
        fill(IN_X, IN_Y);
        // Palette colours are already opaque, so the pixel equals the palette entry with no mask.
        assertEquals(ColorPalettes.greenPalette[10], pixel(IN_X, IN_Y));

        click(R.id.color_9);                                // confirmed untouched: the colour shown
        // The latest dialog is the custom colour picker that color_9 opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        int shown = ((ColorPicker) dialog.findViewById(R.id.picker)).getColor();
        dialog.findViewById(R.id.colorSelectedBtn).performClick();
        assertEquals(shown, coloring.paintColor);

        int sky = Color.rgb(30, 144, 255);
        pickCustomColour(sky);
        assertEquals(sky, coloring.paintColor);
        fill(IN_X, IN_Y);
        assertEquals(sky, pixel(IN_X, IN_Y));

        pickCustomColour(Color.rgb(5, 5, 5));      // too near the line black
        // A colour counted as dark is replaced by grey 13, 13, 13.
        assertEquals(Color.rgb(13, 13, 13), coloring.paintColor);
    }

    /**
     * Opens the custom colour dialog, sets the picker and confirms; the dialog must be shown
     * before the confirm and closed after it.
     */
    void pickCustomColour(int colour) {
        click(R.id.color_9);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ColorPicker picker = dialog.findViewById(R.id.picker);
        picker.setColor(colour);
        dialog.findViewById(R.id.colorSelectedBtn).performClick();
        AppHost.idleFor(500);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sizeBarSetsTheBrushSize() {
        openPicture();
        chooseTool(R.id.menu_item2);
        VerticalSeekBar bar = coloring.findViewById(R.id.seekbar2);
        // Progress 0 and 3 pick the sizes whose taps are measured below; the taps are far apart,
        // so the two dots do not touch.
        bar.setProgress(0);
        tap(100, 150);
        bar.setProgress(3);
        tap(200, 250);

        // A tap paints a dot as wide as the brush: 5 pixels at progress 0 and 31 at progress 3.
        assertEquals(5, width(100, 150));
        assertEquals(31, width(200, 250));
    }

    /** Width of the painted run through (x, y) on its row. */
    int width(int x, int y) {
        // Walks both ways from (x, y) while the colour matches, so the run must not reach the
        // bitmap's edge.
        int colour = pixel(x, y), left = x, right = x;
        assertNotEquals(WHITE, colour);
        while (pixel(left - 1, y) == colour) left--;
        while (pixel(right + 1, y) == colour) right++;
        return right - left + 1;
    }

    @Test
    public void undoStepsBackOverFillsAndWholeStrokes() throws Exception {
        openPicture();
        fill(IN_X, IN_Y);
        int first = pixel(IN_X, IN_Y);
        click(R.id.color_4);
        fill(IN_X, IN_Y);                                   // a second tap recolours
        assertEquals(ColorPalettes.greenPalette[10], pixel(IN_X, IN_Y));

        // One undo goes back to the first fill's colour.
        undo();
        assertEquals(first, pixel(IN_X, IN_Y));
        chooseTool(R.id.menu_item2);
        // A five-point stroke along row 150, inside the ring.
        stroke(60, 150, 100, 150, 140, 150, 180, 150, 220, 150);
        assertEquals(ColorPalettes.greenPalette[10], pixel(60, 150));
        // One undo takes back the whole stroke, every point of it, not one segment.
        undo();
        for (int x = 60; x <= 220; x += 10)
            assertEquals(first, pixel(x, 150));
        // The next undo removes the first fill and leaves the original white.
        undo();
        assertEquals(WHITE, pixel(IN_X, IN_Y));
        undo();                                             // nothing before the original
        assertEquals(WHITE, pixel(IN_X, IN_Y));
        // The ring's line is still black after undoing to the start.
        assertEquals(BLACK, pixel(ringLeft(IN_Y), IN_Y));
    }

    void undo() {
        // clickMenuItem returns true only when the activity handled the menu item.
        assertTrue(shadowOf(coloring).clickMenuItem(R.id.one_stage_back_paint));
        AppHost.idleFor(10);
    }

    @Test
    public void newPictureAfterConfirmingBringsBackTheOriginal() {
        openPicture();
        fill(IN_X, IN_Y);
        screen.pause().resume();                            // saved as it is left for a moment
        // Leaving the screen saved the picture in the app's files as user_ followed by the
        // resource name.
        File saved = new File(coloring.getFilesDir(), "user_cat_0_0.png");
        assertTrue(saved.exists());

        shadowOf(coloring).clickMenuItem(R.id.refresh_new_image);
        // The negative button keeps the coloured picture and its saved file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idleFor(10);
        assertNotEquals(WHITE, pixel(IN_X, IN_Y));
        assertTrue(saved.exists());

        shadowOf(coloring).clickMenuItem(R.id.refresh_new_image);
        // Confirming restores the original page, deletes the saved file and leaves one history
        // entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(10);
        assertEquals(WHITE, pixel(IN_X, IN_Y));
        assertEquals(BLACK, pixel(ringLeft(IN_Y), IN_Y));
        assertFalse(saved.exists());
        assertEquals(1, coloring.history.size());
    }
}
