package com.telnevio.Zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import com.telnevio.coloring.AnalyticsTracker;
import com.telnevio.coloring.Logger;

/**
 * Image view of the colouring screen. The picture is fitted into the view (centred, aspect kept)
 * through the image matrix; two fingers zoom it between MIN_ZOOM and MAX_ZOOM times the fitted
 * size and move it. One finger moves it too unless set_ScroolType(true) leaves one finger to
 * drawing. The picture is never moved further than its edges allow, and it stays centred on an
 * axis where it is smaller than the view.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * MIN_ZOOM 1 keeps the picture at least its fitted size, and zoom never drops to 0, so onScale
     * can divide by it.
     */
    public static final float MIN_ZOOM = 1f;
    public static final float MAX_ZOOM = 5f;

    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    private float zoom = 1f;              // current zoom relative to the fitted size
    private boolean twoFingerScroll = false;
    private int touchSlop;

    // image and view sizes the current fit was made for
    private int fittedImageWidth = 0;
    private int fittedImageHeight = 0;
    private int fittedViewWidth = 0;
    private int fittedViewHeight = 0;
    // size of the bitmap shown, which transformTouchToBitmap maps to
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;

    // gesture state
    private final PointF last = new PointF();
    private final PointF down = new PointF();
    private int lastPointerCount = 0;
    private boolean dragging = false;     // one finger has moved past the touch slop
    private boolean busy = false;         // the gesture zoomed, moved or used two fingers

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * matrix is null until init has run, and stays null if new Matrix() throws; setImageBitmap and
     * onTouchEvent check for that.
     */
    private void init(Context context) {
        try {
            matrix = new Matrix();
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            // a double tap and drag must not zoom, one finger may be drawing
            scaleDetector.setQuickScaleEnabled(false);
            // ImageView draws the image matrix as given only with ScaleType.MATRIX; any other type
            // would place the picture itself.
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * false: one finger may move the picture (fill mode); true: only two fingers move or zoom,
     * one finger is left to the brush.
     */
    public void set_ScroolType(boolean twoFingersOnly) {
        twoFingerScroll = twoFingersOnly;
    }

    /**
     * false while a zoom or move gesture is under way: from the moment the picture moves, zooms
     * or a second finger touches until the last finger is lifted.
     */
    public boolean isIdle() {
        return !busy;
    }

    /**
     * Maps a touch on the view through the current zoom and pan to bitmap pixel coordinates; clip
     * keeps the result inside 0..width-1 and 0..height-1. Without an image the point comes back
     * as it is.
     */
    public PointF transformTouchToBitmap(float x, float y, boolean clip) {
        PointF result = new PointF(x, y);
        try {
            Drawable drawable = getDrawable();
            // Zero intrinsic sizes are ruled out here because the mapped point is divided by them
            // below.
            if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
                return result;
            Matrix inverse = new Matrix();
            // A singular matrix has no inverse; the touch then comes back unmapped.
            if (!matrix.invert(inverse))
                return result;
            float[] point = {x, y};
            inverse.mapPoints(point);
            // the drawable may be density-scaled; bring its coordinates to bitmap pixels
            int width = bitmapWidth > 0 ? bitmapWidth : drawable.getIntrinsicWidth();
            int height = bitmapHeight > 0 ? bitmapHeight : drawable.getIntrinsicHeight();
            // Example: a bitmap 300 wide shown as a drawable of intrinsic width 600 maps x 400 to
            // bitmap x 200.
            float bx = point[0] * width / drawable.getIntrinsicWidth();
            float by = point[1] * height / drawable.getIntrinsicHeight();
            if (clip) {
                // With width 300, clip gives 0..299; the result stays a float and is not rounded.
                bx = Math.max(0f, Math.min(bx, width - 1));
                by = Math.max(0f, Math.min(by, height - 1));
            }
            result.set(bx, by);
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
        return result;
    }

    /**
     * A new bitmap of the size already shown (an undo) keeps the current zoom and position;
     * another size is fitted afresh.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        // super runs first, so getDrawable below already returns the new drawable.
        super.setImageBitmap(bm);
        try {
            if (matrix == null)
                return;
            // A null bitmap leaves 0, and transformTouchToBitmap then falls back to the drawable's
            // size.
            bitmapWidth = bm != null ? bm.getWidth() : 0;
            bitmapHeight = bm != null ? bm.getHeight() : 0;
            Drawable drawable = getDrawable();
            int imageWidth = drawable != null ? drawable.getIntrinsicWidth() : 0;
            int imageHeight = drawable != null ? drawable.getIntrinsicHeight() : 0;
            // The view size counts too: an image set before layout is fitted against 0 and fitted
            // again in onSizeChanged.
            if (imageWidth != fittedImageWidth || imageHeight != fittedImageHeight
                    || getWidth() != fittedViewWidth || getHeight() != fittedViewHeight)
                fitImage();
            else
                setImageMatrix(matrix);
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            // Only a change of view size refits, so a rotation drops the zoom back to 1.
            if (w != fittedViewWidth || h != fittedViewHeight)
                fitImage();
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Resets the zoom to 1 and fits the picture into the view, centred with its aspect kept.
     * Before the view has a size only the image size is noted; onSizeChanged fits it later.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        fittedImageWidth = drawable != null ? drawable.getIntrinsicWidth() : 0;
        fittedImageHeight = drawable != null ? drawable.getIntrinsicHeight() : 0;
        fittedViewWidth = viewWidth;
        fittedViewHeight = viewHeight;
        // zoom and matrix are reset together, because zoom only means something as a ratio to this
        // fit.
        zoom = 1f;
        matrix.reset();
        if (fittedImageWidth > 0 && fittedImageHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            // Example: an image of 300x400 in a 600x600 view gets scale min(2, 1.5) = 1.5, is
            // drawn 450x600, and is shifted 75 right and 0 down.
            float scale = Math.min((float) viewWidth / fittedImageWidth,
                    (float) viewHeight / fittedImageHeight);
            matrix.setScale(scale, scale);
            matrix.postTranslate((viewWidth - scale * fittedImageWidth) / 2f,
                    (viewHeight - scale * fittedImageHeight) / 2f);
        }
        // This is set even when nothing could be fitted, so the identity matrix replaces any older
        // one.
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Centres the picture on an axis where it is smaller than the view; on an axis where it is
     * larger, keeps its edges from moving inside the view.
     */
    private void limitTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;
        float[] values = new float[9];
        // Only scale and translation ever go into the matrix, so MSCALE times the intrinsic size
        // is the drawn size.
        matrix.getValues(values);
        float dx = limitOffset(values[Matrix.MTRANS_X], getWidth(),
                drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
        float dy = limitOffset(values[Matrix.MTRANS_Y], getHeight(),
                drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
        matrix.postTranslate(dx, dy);
    }

    /**
     * The correction for one axis: the offset trans of content of the given size in a view of
     * the given size.
     */
    private static float limitOffset(float trans, float viewSize, float contentSize) {
        // Example in a view of 600: content 450 goes to an offset of 75 whatever trans was.
        if (contentSize <= viewSize)
            return (viewSize - contentSize) / 2f - trans;
        // Content 900: trans 50 gives -50, so the left edge meets the view's; trans -400 is past
        // -300 and gets +100.
        if (trans > 0)
            return -trans;
        if (trans < viewSize - contentSize)
            return viewSize - contentSize - trans;
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Events are consumed even without an image, so the view keeps getting the whole
            // gesture.
            if (matrix == null || getDrawable() == null)
                return true;
            // The detector sees every event before the pan below, and the pan adds to whatever
            // zoom the detector applied.
            scaleDetector.onTouchEvent(event);

            // the reference point is the centre of all fingers still down
            int pointers = event.getPointerCount();
            // On POINTER_UP the lifted finger is still in the event; leaving it out puts the
            // centre where the next MOVE will, so the picture does not jump.
            int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            float cx = 0, cy = 0;
            int counted = 0;
            for (int i = 0; i < pointers; i++) {
                if (i == lifted)
                    continue;
                cx += event.getX(i);
                cy += event.getY(i);
                counted++;
            }
            // counted stays 0 only when the one pointer is the lifted one, and the division is
            // skipped then.
            if (counted > 0) {
                cx /= counted;
                cy /= counted;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    busy = false;
                    dragging = false;
                    down.set(cx, cy);
                    last.set(cx, cy);
                    lastPointerCount = 1;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    // A finger added or lifted re-bases last on the new centre, so the jump of the
                    // centre is not taken for a move.
                    busy = true;
                    last.set(cx, cy);
                    lastPointerCount = counted;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Any other change in finger count is only re-based, not moved.
                    if (pointers != lastPointerCount) {
                        last.set(cx, cy);
                        lastPointerCount = pointers;
                        break;
                    }
                    if (pointers == 1) {
                        if (twoFingerScroll)
                            break;
                        // small finger jitter of a tap does not move the picture
                        if (!dragging && Math.abs(cx - down.x) < touchSlop && Math.abs(cy - down.y) < touchSlop)
                            break;
                        // last is still the down point here, so the first move covers the full
                        // distance since the finger went down and the picture stays under it.
                        dragging = true;
                    }
                    busy = true;
                    // Moving by the change of centre after the detector's zoom lets two fingers
                    // zoom and move at once.
                    matrix.postTranslate(cx - last.x, cy - last.y);
                    limitTranslation();
                    setImageMatrix(matrix);
                    last.set(cx, cy);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // CANCEL ends the gesture like UP, so isIdle turns true again.
                    busy = false;
                    dragging = false;
                    lastPointerCount = 0;
                    break;
                default:
                    break;
            }
            invalidate();
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // busy is set as soon as the pinch starts, before any change of scale.
            busy = true;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            try {
                busy = true;
                // Example: zoom 4 with scale factor 1.5 gives 6, clamped to 5, so the matrix is
                // scaled by 1.25; at a limit the factor is 1.
                float newZoom = Math.max(MIN_ZOOM, Math.min(zoom * detector.getScaleFactor(), MAX_ZOOM));
                float factor = newZoom / zoom;
                zoom = newZoom;
                // Scaling about the focus keeps the bitmap point between the fingers in place;
                // limitTranslation may then shift it back to the edges.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                limitTranslation();
                setImageMatrix(matrix);
            } catch (Exception e) {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                if (tracker != null) tracker.trackException(e);
                Logger.logException(e);
            }
            return true;
        }
    }
}
