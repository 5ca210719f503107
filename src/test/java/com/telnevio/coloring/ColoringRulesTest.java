/*
 * Checks the colouring tools on their own, without a screen: LineColorPicker's selection, its
 * remembered places and its gradient ends, BrushTool's size index, its edge handling and its
 * joined strokes, and Coloring's native flood and gradient fills on small hand-built bitmaps. It
 * also checks the undo history's size limit, which needs a Coloring opened from the main grid. The
 * pixel tests build their pages with white() and draw lines by hand, so every expected colour
 * follows from those few pixels.
 */
package com.telnevio.coloring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.telnevio.Palitra.ColorPalettes;
import com.telnevio.Palitra.LineColorPicker;
import com.telnevio.drawing.BrushTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the colouring tools rest on: palette selection, brush input, native fills, undo. */
@RunWith(RobolectricTestRunner.class)
public class ColoringRulesTest {
    static final int WHITE = Color.WHITE, BLACK = Color.BLACK, RED = Color.RED, BLUE = Color.BLUE;
    /**
     * RED_PALETTE is indexed up to 19 below, so it holds at least 20 colours.
     */
    static final int[] RED_PALETTE = ColorPalettes.redPalette, GREEN = ColorPalettes.greenPalette;

    @Test
    public void linePickerSelectsOnlyItsOwnColoursAndRemembersEachPalettesPlace() {
        LineColorPicker picker = new LineColorPicker(AppHost.app(), null);
        List<Integer> told = new ArrayList<>(), at = new ArrayList<>();
        // The listener records each colour it is told and the position the picker reports at that
        // moment, so the test can check that the position is updated before the call.
        picker.setOnColorChangedListener(c -> { told.add(c); at.add(picker.getSelectPosition()); });
        picker.setColors(RED_PALETTE);
        // A fresh palette starts at its middle: 10 of 20 here, and 2 of the five-colour palette at
        // the end.
        assertEquals(10, picker.getSelectPosition());
        assertEquals(RED_PALETTE[10], picker.getColor());

        assertTrue(picker.selectColor(RED_PALETTE[3]));
        assertEquals(3, picker.getSelectPosition());
        // selectColor answers whether the colour is in the current palette; a green shade is
        // refused and leaves the red selection as it was.
        assertFalse(picker.selectColor(GREEN[3]));
        assertEquals(RED_PALETTE[3], picker.getColor());
        assertTrue(picker.selectColor(RED_PALETTE[3]));          // no change, nobody told
        // Setting the palette told the listener once and the change to 3 told it again; the
        // refused and the repeated selections told it nothing.
        assertEquals(Arrays.asList(RED_PALETTE[10], RED_PALETTE[3]), told);
        assertEquals(Arrays.asList(10, 3), at);                 // the listener sees the new place

        // Each palette keeps its own place: 7 set on red survives a switch to green, green starts
        // at its own middle, and 15 set there comes back when green is chosen again.
        picker.setSelectedColorPosition(7);
        picker.setColors(GREEN);
        assertEquals(10, picker.getSelectPosition());
        picker.setSelectedColorPosition(15);
        picker.setColors(RED_PALETTE);
        assertEquals(7, picker.getSelectPosition());
        assertEquals(RED_PALETTE[7], picker.getColor());
        picker.setColors(GREEN);
        assertEquals(GREEN[15], picker.getColor());

        int[] few = {RED, GREEN[3], BLUE, WHITE, BLACK};       // a palette of its own: the middle
        picker.setColors(few);
        assertEquals(2, picker.getSelectPosition());
        assertEquals(BLUE, picker.getColor());
    }

    @Test
    public void gradientEndsWidenWithTheSizeAndStayInsideThePalette() {
        LineColorPicker picker = new LineColorPicker(AppHost.app(), null);
        picker.setColors(RED_PALETTE);
        // Rows are the three positions and columns are darkmode 0 to 3. Around the middle the
        // range grows by one step on each side per mode (8..12, 7..13, 6..14), and mode 3 spans
        // the whole palette; at either end it is cut at the palette's edge and reaches further to
        // the other side, as 0..5 against 8..12 shows.
        int[][][] ends = {                                   // [position][darkmode] = {from, to}
                {{8, 12}, {7, 13}, {6, 14}, {0, 19}},        // middle, 10
                {{0, 5}, {0, 6}, {0, 8}, {0, 19}},           // first, 0
                {{14, 19}, {12, 19}, {10, 19}, {0, 19}}};    // last, 19
        int[] positions = {10, 0, 19};
        for (int p = 0; p < 3; p++) {
            picker.setSelectedColorPosition(positions[p]);
            for (int mode = 0; mode < 4; mode++)
                assertArrayEquals("position " + positions[p] + " darkmode " + mode,
                        new int[] {RED_PALETTE[ends[p][mode][0]], RED_PALETTE[ends[p][mode][1]]},
                        picker.getGradientColors(mode));
        }
    }

    @Test
    public void brushSizeIndexAndTouchesOutsideTheBitmap() throws Exception {
        int[] snapshots = {0};
        // snapshots counts the calls of BrushTool's third argument; below it rises once per
        // finished stroke.
        BrushTool brush = new BrushTool(AppHost.app(), update -> { }, () -> snapshots[0]++, null);
        int[] sizes = {BrushTool.sizeTiny, BrushTool.sizeSmall, BrushTool.sizeMedium,
                BrushTool.sizeLarge, 12};
        // The four named sizes give indexes 0 to 3; 12, which is none of them, falls back to index
        // 0.
        int[] indexes = {0, 1, 2, 3, 0};
        for (int i = 0; i < sizes.length; i++) {
            brush.setBrushSize(sizes[i]);
            assertEquals("size " + sizes[i], indexes[i], brush.getSizeIndex());
        }

        Bitmap page = white(20, 20);
        brush.setBitmap(page);
        brush.setTool(RED, 0, 1);
        brush.setBrushSize(BrushTool.sizeTiny);
        // One pixel past each edge of the 20 by 20 page, -1 and 20 on each axis. A down there
        // starts nothing, so the up at the centre paints no pixel.
        int[][] outside = {{-1, 5}, {20, 5}, {5, -1}, {5, 20}};
        for (int[] p : outside) {
            brush.handleTouch(p[0], p[1], event(MotionEvent.ACTION_DOWN));
            brush.handleTouch(10, 10, event(MotionEvent.ACTION_UP));   // no stroke was begun
            assertEquals(WHITE, page.getPixel(10, 10));
        }
        // A down and an up inside the page paint a single tap and count one snapshot.
        brush.handleTouch(10, 10, event(MotionEvent.ACTION_DOWN));
        brush.handleTouch(10, 10, event(MotionEvent.ACTION_UP));
        assertEquals(RED, page.getPixel(10, 10));
        assertEquals(1, snapshots[0]);

        // The field is private, so it is reached through reflection.
        Field window = BrushTool.class.getDeclaredField("pointInterval");
        window.setAccessible(true);
        window.setLong(brush, 60_000);          // a short stroke: every move is still buffered
        brush.handleTouch(2, 16, event(MotionEvent.ACTION_DOWN));
        brush.handleTouch(9, 16, event(MotionEvent.ACTION_MOVE));
        brush.handleTouch(17, 16, event(MotionEvent.ACTION_MOVE));
        brush.handleTouch(17, 16, event(MotionEvent.ACTION_UP));
        // The three points lie 7 and 8 pixels apart, yet every pixel from 2 to 17 on the row is
        // red, so the buffered points are joined, and the whole stroke adds only one snapshot.
        for (int x = 2; x <= 17; x++)
            assertEquals("x " + x, RED, page.getPixel(x, 16));
        assertEquals(2, snapshots[0]);
    }

    /**
     * Only the action matters: handleTouch gets its coordinates as separate arguments, so the
     * event's own are 0.
     */
    static MotionEvent event(int action) {
        return MotionEvent.obtain(0, 0, action, 0, 0, 0);
    }

    static Bitmap white(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(WHITE);
        return b;
    }

    /**
     * Fills from (x, y) with black as the line colour, with the same arguments for every fill
     * here.
     */
    static void fill(Bitmap b, int x, int y, int colour) {
        Coloring.floodFill(b, x, y, colour, 0xFF000000, 240);
    }

    @Test
    public void nativeFillStopsAtLinesOnly() {
        Bitmap page = white(9, 5);                     // a line down column 4
        for (int y = 0; y < 5; y++) page.setPixel(4, y, BLACK);
        page.setPixel(4, 2, Color.rgb(5, 5, 5));       // 15 from black: still line
        // From (1, 1) the fill covers columns 0 to 3, corners included, and stops at column 4 even
        // at the near-black pixel, which keeps its own colour.
        fill(page, 1, 1, RED);
        assertEquals(RED, page.getPixel(0, 0));
        assertEquals(RED, page.getPixel(3, 4));
        assertEquals(WHITE, page.getPixel(5, 2));
        assertEquals(Color.rgb(5, 5, 5), page.getPixel(4, 2));

        fill(page, 4, 0, BLUE);                        // a tap on the line does nothing
        assertEquals(RED, page.getPixel(0, 0));
        assertEquals(BLACK, page.getPixel(4, 0));

        page.setPixel(4, 2, Color.rgb(6, 5, 5));       // 16 from black: a gap
        fill(page, 1, 1, BLUE);                        // recolours, and runs through the gap
        assertEquals(BLUE, page.getPixel(0, 0));
        // (8, 4) can be reached only through the gap at (4, 2), so blue there shows that the fill
        // crossed it, while the rest of the line stays black.
        assertEquals(BLUE, page.getPixel(8, 4));
        assertEquals(BLACK, page.getPixel(4, 0));

        Bitmap diagonal = white(5, 5);                 // 4-connected: a diagonal line holds
        for (int i = 0; i < 5; i++) diagonal.setPixel(i, i, BLACK);
        // (4, 0) lies above the diagonal. (1, 0) on that side fills, while (0, 1), which touches
        // it only at a corner, and the far corner (0, 4) stay white.
        fill(diagonal, 4, 0, RED);
        assertEquals(RED, diagonal.getPixel(1, 0));
        assertEquals(WHITE, diagonal.getPixel(0, 1));
        assertEquals(WHITE, diagonal.getPixel(0, 4));
    }

    @Test
    public void nativeGradientRunsLeftToRightOrOutFromTheTap() {
        Bitmap page = white(11, 11);
        // Mode 2 shades by column: column 0 gets the first colour, column 10 the second, and
        // column 5, halfway, gets 128, 0, 127, the same on rows 0, 5 and 10.
        Coloring.floodFillGradient(page, 5, 5, 2, RED, BLUE, 0xFF000000, 240);
        for (int y = 0; y < 11; y += 5) {
            assertEquals(RED, page.getPixel(0, y));
            assertEquals(BLUE, page.getPixel(10, y));
            assertEquals(Color.rgb(128, 0, 127), page.getPixel(5, y));
        }

        // Mode 3 shades by distance from the tap: the tapped pixel is red and the farthest corners
        // are blue, while (5, 0), (0, 5) and (10, 5), each 5 from the tap, share one colour
        // between the two. The page is already coloured, so this fill also runs over the first
        // gradient.
        Coloring.floodFillGradient(page, 5, 5, 3, RED, BLUE, 0xFF000000, 240);
        assertEquals(RED, page.getPixel(5, 5));
        assertEquals(BLUE, page.getPixel(0, 0));
        assertEquals(BLUE, page.getPixel(10, 10));
        int side = page.getPixel(5, 0);
        assertNotEquals(RED, side);
        assertNotEquals(BLUE, side);
        assertEquals(side, page.getPixel(0, 5));
        assertEquals(side, page.getPixel(10, 5));
    }

    @Test
    public void undoHistoryStaysBelowItsLimitAndStillRestores() {
        // Coloring needs the full app: the store bound, the main screen started and the first
        // picture clicked in its grid.
        AppHost.bindStore();
        MainActivity main = AppHost.startMain();
        RecyclerView grid = main.findViewById(R.id.my_recyclerView);
        grid.getLayoutManager().findViewByPosition(0).performClick();
        Coloring coloring = AppHost.open(main, Coloring.class).get();
        assertEquals(52, coloring.undoLimit);

        for (int i = 1; i <= 60; i++) {        // snapshot i holds the mark i - 1
            // BLACK | i keeps the pixel opaque and puts i in its blue channel, so each mark
            // differs.
            coloring.pushHistory();
            coloring.bitmap.setPixel(150, 200, BLACK | i);
        }
        assertEquals(51, coloring.history.size());   // snapshots 10..60
        // Each undoStep restores the newest snapshot and drops it; snapshot 60 holds mark 59.
        coloring.undoStep();
        assertEquals(BLACK | 59, coloring.bitmap.getPixel(150, 200));
        while (coloring.history.size() > 1) coloring.undoStep();
        // The loop stops with one snapshot left, so the last one restored is snapshot 11, which
        // holds mark 10.
        assertEquals(BLACK | 10, coloring.bitmap.getPixel(150, 200));
        coloring.undoStep();                           // the oldest one left stays
        assertEquals(BLACK | 10, coloring.bitmap.getPixel(150, 200));
    }
}
