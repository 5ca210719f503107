/*
 * A custom View that draws the current palette as a strip of equal cells and lets the user pick
 * one by touching or dragging. Cells run left to right when orientation is 0 and top to bottom
 * otherwise. onSizeChanged and setColors set cellSize from the view's length along that axis, and
 * drawing, colorAt and the touch handler all step through cells of that size, so they agree on
 * which cell lies where. selectColor changes the selection, redraws and tells the
 * OnColorChangedListener; the selected cell is drawn full length and the rest inset by 8%. The
 * view remembers the last index chosen in each ColorPalettes ramp so that switching back restores
 * it, and getGradientColors turns the selection into a pair of end colors.
 */
package com.telnevio.Palitra;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telnevio.coloring.AnalyticsTracker;
import com.telnevio.coloring.Logger;
import com.telnevio.coloring.R;

import java.util.ArrayList;
import java.util.List;

public class LineColorPicker extends View {
    /**
     * Current palette; in a running app it starts as a single entry of 0 until setColors supplies
     * one, and only the layout editor starts with namedColors.
     */
    int[] colors;
    /**
     * One entry per ColorPalettes ramp, holding the last index selected in it; entries are matched
     * by array reference, not content.
     */
    List<ColorItem> colorItems;
    private Paint paint;
    private int viewWidth;
    private int viewHeight;
    /**
     * Length of one cell along the strip, set by updateCellSize; 0 until the view has a size.
     */
    private int cellSize;
    private int selectedColor;
    /**
     * Until hasSelection is true no cell is drawn full length, even though selectedColor already
     * holds colors[0].
     */
    boolean hasSelection;
    private OnColorChangedListener colorListener;
    private Rect bounds;
    private int orientation;
    /**
     * Index of the selected cell, kept apart from selectedColor because a palette can hold the
     * same color twice.
     */
    private int selectedPosition;
    int[] lastColors = null;
    /**
     * Set on ACTION_DOWN and cleared on cancel or outside; ACTION_UP calls performClick only while
     * it is set.
     */
    private boolean pressed;

    public LineColorPicker(final Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            colors = ColorPalettes.namedColors;
        } else {
            colors = new int[1];
        }
        bounds = new Rect();
        hasSelection = false;
        selectedColor = colors[0];
        orientation = 0;
        selectedPosition = 0;
        pressed = false;

        try {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            
            // Every item starts at the middle index, 20 / 2 = 10 for these ramps. colorItems must
            // exist before setColors below, which calls storePosition and walks this list.
            int middlePosition = ColorPalettes.redPalette.length / 2;
            colorItems = new ArrayList<ColorItem>();
            colorItems.add(new ColorItem(middlePosition, ColorPalettes.redPalette, "RED"));
            colorItems.add(new ColorItem(middlePosition, ColorPalettes.greenPalette, "GREEN"));
            colorItems.add(new ColorItem(middlePosition, ColorPalettes.bluePalette, "BLUE"));
            colorItems.add(new ColorItem(middlePosition, ColorPalettes.orangePalette, "ORANGEVYI"));
            colorItems.add(new ColorItem(middlePosition, ColorPalettes.yellowPalette, "JELTYI"));
            colorItems.add(new ColorItem(middlePosition, ColorPalettes.tealPalette, "GOLYBOI"));
            colorItems.add(new ColorItem(middlePosition, ColorPalettes.violetPalette, "FIOLETOVYI"));
            colorItems.add(new ColorItem(middlePosition, ColorPalettes.grayPalette, "SERYI"));
                

            // recycle in the finally returns the TypedArray even when reading an attribute throws.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LineColorPicker, 0, 0);
            try {
                orientation = a.getInteger(R.styleable.LineColorPicker_lcp_orientation, 0);

                int paletteId = -1;
                // The layout editor skips the palette resource and keeps namedColors.
                if (!isInEditMode()) {
                    paletteId = a.getResourceId(R.styleable.LineColorPicker_lcp_colors, -1);

                    if (paletteId > 0) {
                        setColors(context.getResources().getIntArray(paletteId));
                    }
                }
                
                // Read after the palette is set, so the index is checked against the new colors;
                // -1 or an index past the end keeps the selection setColors made.
                int selectedIndex = a.getInteger(R.styleable.LineColorPicker_lcp_selectedColorIndex, -1);

                if (selectedIndex != -1) {
                    int[] palette = getColors();
                    if (selectedIndex < (palette != null ? palette.length : 0)) {
                        setSelectedColorPosition(selectedIndex);
                    }
                }

            } finally {
                a.recycle();
            }

        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Saves selectedPosition into the item holding this same array instance; any array that is not
     * one of the ColorPalettes ramps matches no item, so nothing is stored for it.
     */
    private void storePosition(int[] palette) {
        for (int pos=0; pos<colorItems.size(); pos++)
            if (colorItems.get(pos).colors == palette) {
                colorItems.get(pos).position = this.selectedPosition;
                break;
            }
    }
    /**
     * Returns the remembered index for a palette, matched by reference, or the middle index
     * (palette.length / 2, 10 for 20 colors) for an unknown array, and 0 if the lookup throws.
     */
    private int getStoredPosition(int[] palette) {
        try {
            // Taken before the search, so a null palette throws here and the catch returns 0.
            int middlePosition = palette.length / 2;
            for (int pos = 0; pos < colorItems.size(); pos++)
                if (colorItems.get(pos).colors == palette) return colorItems.get(pos).position;
            return middlePosition;
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
            return 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // Orientation 0 lays the cells out as columns across the width; any other value stacks
            // them as rows.
            if (orientation == 0) {
                drawColumns(canvas);
            } else {
                drawRows(canvas);
            }
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Stacks cells downward, each cellSize tall, from the top edge. Unselected cells lose 8% of
     * the width on both sides, 40 px on a 500 px canvas; the selected one spans the full width.
     */
    private void drawRows(Canvas canvas) {
        try {
            bounds.left = 0;
            bounds.top = 0;
            bounds.right = canvas.getWidth();
            bounds.bottom = 0;

            int padding = Math.round(canvas.getWidth() * 0.08f);

            for (int i = 0; i < colors.length; i++) {
                paint.setColor(colors[i]);

                // Each cell starts where the previous one ended, so bounds carries state across
                // iterations and the reset above is needed on every draw.
                bounds.top = bounds.bottom;
                bounds.bottom += cellSize;

                // Compared by color value, so every cell holding the selected color is drawn full
                // size.
                if (hasSelection && colors[i] == selectedColor) {
                    bounds.left = 0;
                    bounds.right = canvas.getWidth();
                } else {
                    bounds.left = padding;
                    bounds.right = canvas.getWidth() - padding;
                }

                canvas.drawRect(bounds, paint);
            }
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Mirror of drawRows: cells run left to right, each cellSize wide, and unselected ones lose 8%
     * of the height at top and bottom.
     */
    private void drawColumns(Canvas canvas) {
        try {
            bounds.left = 0;
            bounds.top = 0;
            bounds.right = 0;
            bounds.bottom = canvas.getHeight();

            int padding = Math.round(canvas.getHeight() * 0.08f);

            for (int i = 0; i < colors.length; i++) {
                paint.setColor(colors[i]);

                bounds.left = bounds.right;
                bounds.right += cellSize;

                if (hasSelection && colors[i] == selectedColor) {
                    bounds.top = 0;
                    bounds.bottom = canvas.getHeight();
                } else {
                    bounds.top = padding;
                    bounds.bottom = canvas.getHeight() - padding;
                }
                canvas.drawRect(bounds, paint);
            }
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * A listener that throws is caught and logged here, so its exception does not reach
     * selectColor.
     */
    private void notifyColorChanged(int color) {
        try {
            if (colorListener != null) {
                colorListener.onColorChanged(color);
            }
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * DOWN only marks the press; MOVE and UP both select the color under the finger, so a drag
     * changes the selection as it goes. Returning true, even after an exception, keeps this view
     * receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressed = true;

                    break;
                case MotionEvent.ACTION_MOVE:
                    // For a point beyond the cells colorAt returns the current color, and
                    // selectColor then changes nothing.
                    selectColor(colorAt(event.getX(), event.getY()));
                    break;
                case MotionEvent.ACTION_UP:
                    selectColor(colorAt(event.getX(), event.getY()));
                    if (pressed) {
                        performClick();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    pressed = false;
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    pressed = false;
                    break;
            }
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
        return true;
    }

    /**
     * Steps through the cells from 0 in steps of cellSize, reading only x for columns and only y
     * for rows. Both edges count as inside, so a point on a shared edge picks the earlier cell:
     * with cellSize 20, x = 40 gives colors[1] and x = 45 gives colors[2]. A point past the last
     * cell, such as x = 402 when a 405-wide view rounds cellSize down to 20, returns
     * selectedColor.
     */
    private int colorAt(float x, float y) {
        try {
            int cellStart;
            int cellEnd;

            if (orientation == 0) {
                cellStart = 0;

                for (int i = 0; i < colors.length; i++) {
                    cellEnd = cellStart + cellSize;
                    if (cellStart <= x && cellEnd >= x) {
                        return (colors[i]);
                    }
                    cellStart = cellEnd;
                }
            } else {
                cellStart = 0;

                for (int i = 0; i < colors.length; i++) {
                    cellEnd = cellStart + cellSize;
                    if (y >= cellStart && y <= cellEnd) {
                        return (colors[i]);
                    }
                    cellStart = cellEnd;
                }
            }
            
            return selectedColor;
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
            return 0;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        try {
            Parcelable superState = super.onSaveInstanceState();

            // Only the selected color and hasSelection are saved; the palette and selectedPosition
            // are not, so after a restore they hold whatever the constructor and later setColors
            // calls set.
            SavedState state = new SavedState(superState);
            state.color = this.selectedColor;
            state.hasSelection = hasSelection;

            return state;
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
            return null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        try {
            // A state of another type goes to View unchanged; a SavedState hands its inner state
            // up first, then sets the two fields without calling invalidate or the listener.
            if (!(state instanceof SavedState)) {
                super.onRestoreInstanceState(state);
                return;
            }

            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());

            this.selectedColor = savedState.color;
            this.hasSelection = savedState.hasSelection;
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Parcelable holder for the selection; writeToParcel and the Parcel constructor must keep the
     * same order, color and then hasSelection as 1 or 0.
     */
    static class SavedState extends BaseSavedState {

        int color;
        boolean hasSelection;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.color = in.readInt();
            this.hasSelection = in.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            try {
                super.writeToParcel(out, flags);
                out.writeInt(this.color);
                out.writeInt(this.hasSelection ? 1 : 0);
            } catch (Exception e) {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                if (tracker != null) tracker.trackException(e);
                Logger.logException(e);
            }
        }

        /**
         * The platform rebuilds a SavedState through a static field that must be named CREATOR;
         * because it lives inside the class it can call the private Parcel constructor.
         */
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            // cellSize is recomputed from the new size so the next draw and hit test use it.
            this.viewWidth = w;
            this.viewHeight = h;

            updateCellSize();

            super.onSizeChanged(w, h, oldw, oldh);
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
    }
    public int getColor() {
        return selectedColor;
    }
    public int getSelectPosition() {
        return selectedPosition;
    }
    /**
     * Returns false and changes nothing when color is not in the palette. Otherwise
     * selectedPosition becomes the first index holding color. Only a first selection or a
     * different color redraws and notifies, so dragging within one cell fires the listener once.
     * The catch also returns true.
     */
    public boolean selectColor(int color) {
        try {
            if (!containsColor(colors, color)) {
                return (false);
            }

            // Set before the listener is told, so it reads the new index.
            for (int i = 0; i < colors.length; i++) {
                if (colors[i] == color) {
                    selectedPosition = i;
                    break;
                }
            }
            if (!hasSelection || selectedColor != color) {
                selectedColor = color;
                hasSelection = true;

                this.invalidate();
                notifyColorChanged(selectedColor);
            }
            return true;
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
            return true;
        }
    }

    /**
     * selectColor finds the first cell with that color, then the index is set to pos so that a
     * duplicate later in the palette keeps the requested position. An out-of-range pos throws
     * ArrayIndexOutOfBoundsException, which this method does not catch.
     */
    public void setSelectedColorPosition(int pos) {
        selectColor(colors[pos]);
        selectedPosition = pos;
    }

    /**
     * The outgoing palette's index is stored before colors is replaced, then the incoming
     * palette's remembered index, or its middle, is selected; leaving the red ramp at index 4 and
     * coming back later selects index 4 again. If the old color is not in the new palette,
     * selectedColor becomes colors[0] without notifying, and the listener then hears only if the
     * stored index holds a different color. An empty array throws at colors[0] after this.colors
     * has been replaced, and the catch logs it.
     */
    public void setColors(int[] colors) {
        try {
            storePosition(this.colors);
            this.colors = colors;
            if (!containsColor(colors, selectedColor)) {
                selectedColor = colors[0];
            }
            lastColors = colors;
            setSelectedColorPosition(getStoredPosition(colors));
            updateCellSize();
            this.invalidate();
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Divides the view's length along the strip by the cell count and rounds: 400 / 20 gives 20,
     * while 410 / 20 = 20.5 gives 21, so the last cell can run past the edge or stop short of it.
     */
    private int updateCellSize() {
        try {
            if (orientation == 0) {
                cellSize = Math.round((float) viewWidth / colors.length);
            } else {
                cellSize = Math.round((float) viewHeight / colors.length);
            }
            return cellSize;
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
            return 0;
        }
    }

    public int[] getColors() {
        return colors;
    }

    /**
     * Returns the two colors at the ends of a span around the selected index, wider for larger
     * sizeIndex: ±2, ±3, ±4, or the whole palette for 3. Any other sizeIndex gives colors[0] twice;
     * an exception gives null.
     */
    public int[] getGradientColors(int sizeIndex) {
        try {
            int[] ends = new int[]{colors[0],colors[0]};
            int pos = 0;

            // Span of 2: on 20 colors, indices 2 to 17 use pos - 2 and pos + 2 (17 gives 15 and
            // 19); pos 0 or 1 gives colors[0] and colors[5]; pos 18 or 19 gives colors[14] and
            // colors[19]. A palette shorter than 6 throws at these fixed indices and the catch
            // returns null.
            if (sizeIndex == 0) {
                pos = getSelectPosition();

                if (pos > 1 && pos + 1 < colors.length - 1) {
                    ends[0] = colors[pos - 2];
                    ends[1] = colors[pos + 2];
                } else {
                    if (pos <= 1)
                    {
                        ends[0] = colors[0];
                        ends[1] = colors[5];
                    }

                    if (pos + 2 >= colors.length-1)
                    {
                        ends[0] = colors[colors.length - 1 - 5];
                        ends[1] = colors[colors.length - 1];
                    }
                }
            }

            // Span of 3: on 20 colors, indices 3 to 16 use pos ± 3; pos 0-2 gives colors[0] and
            // colors[6]; pos 17-19 gives colors[12] and colors[19].
            if (sizeIndex == 1) {
                pos = getSelectPosition();

                if (pos > 2 && pos + 2 < colors.length - 1) {
                    ends[0] = colors[pos - 3];
                    ends[1] = colors[pos + 3];
                } else {
                    if (pos <= 2)
                    {
                        ends[0] = colors[0];
                        ends[1] = colors[6];
                    }

                    if (pos + 3 >= colors.length-1)
                    {
                        ends[0] = colors[colors.length - 1 - 7];
                        ends[1] = colors[colors.length - 1];
                    }

                }
            }


            // Span of 4: on 20 colors, indices 4 to 15 use pos ± 4; pos 0-3 gives colors[0] and
            // colors[8]; pos 16-19 gives colors[10] and colors[19].
            if (sizeIndex == 2) {
                pos = getSelectPosition();


                if (pos > 3 && pos + 3 < colors.length - 1) {
                    ends[0] = colors[pos - 4];
                    ends[1] = colors[pos + 4];
                } else {
                    if (pos <= 3)
                    {
                        ends[0] = colors[0];
                        ends[1] = colors[8];
                    }

                    if (pos + 4 >= colors.length-1)
                    {
                        ends[0] = colors[colors.length - 1 - 9];
                        ends[1] = colors[colors.length - 1];
                    }
                }
            }

            if (sizeIndex == 3) {
                ends[0] = colors[0];
                ends[1] = colors[colors.length - 1];

            }

            Logger.logInfo ("getGradientColors" + sizeIndex + "  o1:"+ends[0]+" o2:"+ends[1]);
            return (ends);
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Linear scan by value; a null palette throws in the loop test, is logged, and yields false.
     */
    private boolean containsColor(int[] colors, int color) {
        try {
            for (int i = 0; i < colors.length; i++) {
                if (colors[i] == color) {
                    return (true);
                }
            }
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
        return (false);
    }

    /**
     * Holds one listener: a later call replaces it, and null stops notifications because
     * notifyColorChanged checks for it.
     */
    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.colorListener = listener;
    }

    /**
     * Pairs a ramp array with a name and the last index selected in it; storePosition writes
     * position and getStoredPosition reads it.
     */
    public class ColorItem {
        public int position;
        public String name;
        public int[] colors = null;
        public ColorItem(int pos, int[] col, String nameColor){

            this.colors = col;
            this.position = pos;
            this.name = nameColor;

        }
    }
}
