/*
 * Paints freehand strokes from touch events onto a bitmap with the native
 * Coloring.drawingKarandash and Coloring.floodCircle calls, the latter taking two points. tool
 * picks the mode: 0 ignores touches, 1 paints color with pattern, and 2 paints fillColor with
 * pattern 0. Moves within pointInterval ms of touch-down are buffered and joined when the stroke
 * goes on or ends. drawCallback.onSnapshot runs once per stroke before its first paint.
 * strokeListener.onFill(false) runs at most every updateInterval ms during a stroke and once at
 * its end.
 */
package com.telnevio.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import com.telnevio.coloring.AnalyticsTracker;
import com.telnevio.coloring.Coloring;
import com.telnevio.coloring.Logger;

import java.util.ArrayList;
import java.util.List;

public class BrushTool {
    /**
     * Preset brush sizes; getSizeIndex maps them to 0 through 3.
     */
    public static int sizeTiny = 5;
    public static int sizeSmall = 9;
    public static int sizeMedium = 15;
    public static int sizeLarge = 30;

    Bitmap bitmap;
    int color=Color.RED;
    /**
     * Passed as the size to every paint call; starts at 5, the tiny preset.
     */
    int brushSize=5;
    private int lastX=0;
    private int lastY=0;
    private boolean drawing=false;
    long lastUpdateTime=0;
    /**
     * Milliseconds between onFill(false) calls while drawing, limiting how often the listener
     * is called.
     */
    long updateInterval=25;
    /**
     * Milliseconds after touch-down during which moves are only buffered; lastPointTime is set
     * only on touch-down, so this window is measured from there.
     */
    long pointInterval=50;
    /**
     * Whether this stroke has already called onSnapshot.
     */
    boolean strokeStarted=false;
    Context context;
    int tool=0;
    int pattern=0;
    List<BrushPoint> points=new ArrayList<BrushPoint>();
    long lastPointTime=0;
    /**
     * Color used by tool 2, always with pattern 0.
     */
    int fillColor=Color.WHITE;
    Coloring.FillListener strokeListener;
    Coloring.SnapshotListener drawCallback;

    private class BrushPoint{
        public int pointX=0;
        public int pointY=0;
        public BrushPoint(int x,int y){
            pointX=x;
            pointY=y;
        }
    }
    AnalyticsTracker errorReporter;
    public BrushTool(Context mcontext,Coloring.FillListener listener,Coloring.SnapshotListener drawCallback,AnalyticsTracker errorReporter){
            try {
                context=mcontext;
                this.errorReporter=errorReporter;
                strokeListener=listener;
                this.drawCallback=drawCallback;
                points.clear();
            }
            catch(Exception e){
                if (this.errorReporter!=null)
                    this.errorReporter.trackException(e);
                Logger.logException(e);
            }

    }
    public void setBitmap(Bitmap bitmap){

            this.bitmap=bitmap;

    }
    /**
     * Drops the current stroke and its buffered points without calling onFill; pixels already
     * painted stay.
     */
    public void reset(){
        try {
            if (drawing) {
                Logger.logInfo("Pen chancel_operated");
            }
            drawing=false;
            points.clear();
        }
        catch(Exception e){
            if (errorReporter!=null)
                errorReporter.trackException(e);
            Logger.logException(e);
        }
    }
    public void handleTouch(int inputX, int inputY, MotionEvent event){
        try {
            // Touches outside the bitmap are ignored entirely. An up event outside it is ignored
            // too, which leaves drawing true until the next down or reset.
            if (bitmap==null) return;
            if (inputX>=bitmap.getWidth() || inputX <0) return;
            if (inputY>=bitmap.getHeight() || inputY <0) return;
            // Tool 0 ignores touches, and no stroke starts.
            if (tool==0) return;
            // A down starts a fresh stroke at this point, discarding any buffer left from before.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {

                lastX = inputX;
                lastY = inputY;
                lastUpdateTime=System.currentTimeMillis();
                drawing=true;
                strokeStarted=false;
                points.clear();
                points.add(new BrushPoint(inputX,inputY));
                lastPointTime=System.currentTimeMillis();
                return;
            } else if (!drawing)
                return;
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // moves shortly after touch-down are only collected and drawn together later
                if (System.currentTimeMillis() - lastPointTime < pointInterval) {
                    points.add(new BrushPoint(inputX, inputY));
                    lastX = inputX;
                    lastY = inputY;
                    return;
                }
                // The snapshot is taken before this stroke changes any pixel.
                if (!strokeStarted)
                    drawCallback.onSnapshot();
                strokeStarted=true;
                if (points.size()>0) {
                    // Consecutive buffered points are joined pairwise, so three points give two
                    // floodCircle calls; the buffer is then emptied.
                    for (int i = 0; i < points.size() - 1; i++) {
                        if (tool==2)
                            Coloring.floodCircle(bitmap, points.get(i).pointX, points.get(i).pointY, points.get(i+1).pointX, points.get(i+1).pointY, fillColor, 0, brushSize);
                        if (tool==1)
                            Coloring.floodCircle(bitmap, points.get(i).pointX, points.get(i).pointY, points.get(i+1).pointX, points.get(i+1).pointY, color, pattern, brushSize);
                    }
                    points.clear();
                }
                // Paints at the current point, then joins it to the previous one.
                if (tool==2)

                    Coloring.drawingKarandash(bitmap, inputX, inputY, fillColor, 0, brushSize);


                if (tool==1){
                    Coloring.drawingKarandash(bitmap, inputX, inputY, color, pattern, brushSize);

                }
                if (tool==2)
                    Coloring.floodCircle(bitmap, lastX, lastY, inputX, inputY, fillColor, 0, brushSize);

                if (tool==1)

                    Coloring.floodCircle(bitmap, lastX, lastY, inputX, inputY, color, pattern, brushSize);

                lastX = inputX;
                lastY = inputY;



            }
            // A move that reached painting falls to the else branch below, which throttles onFill.
            if (this.drawing && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP)) {
                if (points.size()>0) {
                    // A stroke that ends within the buffering window has no snapshot yet.
                    if (!strokeStarted)
                        drawCallback.onSnapshot();
                    // Joins the buffered points, as the first move after the window does.
                    for (int i = 0; i < points.size() - 1; i++) {
                        if (tool==2)
                            Coloring.floodCircle(bitmap, points.get(i).pointX, points.get(i).pointY, points.get(i+1).pointX, points.get(i+1).pointY, fillColor, 0, brushSize);
                        if (tool==1)
                            Coloring.floodCircle(bitmap, points.get(i).pointX, points.get(i).pointY, points.get(i+1).pointX, points.get(i+1).pointY, color, pattern, brushSize);
                    }
                    // A tap that never moved leaves one point, which has no pair to join, so it is
                    // painted alone at the up position; with two or more points only the joins are
                    // painted.
                    if (points.size()==1)
                    {
                        if (tool==2)
                        Coloring.drawingKarandash(bitmap, inputX, inputY, fillColor, 0, brushSize);


                        if (tool==1){
                            Coloring.drawingKarandash(bitmap, inputX, inputY, color, pattern, brushSize);

                        }

                    }
                    points.clear();
                }

                // Ends the stroke and tells the listener once, regardless of the throttle.
                lastX = 0;
                lastY = 0;
                lastUpdateTime = 0;
                strokeListener.onFill(false);
                drawing=false;

            }
            else{
                 // With updateInterval 25, onFill runs at most about 40 times a second while
                 // drawing.
                 if ((System.currentTimeMillis() - lastUpdateTime) > updateInterval) {
                     lastUpdateTime = System.currentTimeMillis();
                     strokeListener.onFill(false);
                 }
            }
        }
        catch(Exception e){
            if (errorReporter!=null)
                errorReporter.trackException(e);
            Logger.logException(e);
        }

    }
    public void setTool(int color, int pattern, int tool){
        this.color=color;
        this.pattern=pattern;
        this.tool=tool;
    }

    public int getBrushSize() {
        return brushSize;
    }

    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
    }

    /**
     * Any size other than the presets reports 0, the same as sizeTiny.
     */
    public int getSizeIndex(){
        if (this.brushSize==sizeTiny) return 0;
        if (this.brushSize==sizeSmall) return 1;
        if (this.brushSize==sizeMedium) return 2;
        if (this.brushSize==sizeLarge) return 3;
        return 0;
    }
}
