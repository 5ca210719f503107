/*
 * Keeps a bitmap's contents in a ByteBuffer obtained from the native Coloring.jniStoreBitmapData
 * and writes them back into a target bitmap on request. One buffer is held at a time: store frees
 * the old one first, release and restoreAndRelease free it through jniFreeBitmapData, and finalize
 * frees whatever is left. Each method catches its exceptions, reports them to AnalyticsTracker
 * when an instance exists, logs them and does not rethrow.
 */
package com.telnevio.bitmap;

import android.graphics.Bitmap;

import com.telnevio.coloring.AnalyticsTracker;
import com.telnevio.coloring.Coloring;
import com.telnevio.coloring.Logger;

import java.nio.ByteBuffer;

public class BitmapBuffer {
    /**
     * Null before the first successful store and after release; restore returns null in that
     * state.
     */
    private ByteBuffer data;
    public BitmapBuffer(Bitmap bitmap){
        store(bitmap);
    }
    public void store(Bitmap bitmap){
        try {
            // A second store frees the previous buffer first; if the new native call then throws,
            // data keeps what release left, which is null after a successful free.
            if (data!=null)
                release();
            data= Coloring.jniStoreBitmapData(bitmap);
        }
        catch(Exception e){
            AnalyticsTracker analitics = AnalyticsTracker.getInstance();
            if (analitics != null)
                analitics.trackException(e);
            Logger.logException(e);
        }
    }
    public Bitmap restore(Bitmap target){
        try {
            if (data == null)
                return null;
            return Coloring.jniGetBitmapFromStoredBitmapData(target, data);
        }
        catch(Exception e){
            AnalyticsTracker analitics = AnalyticsTracker.getInstance();
            if (analitics != null)
                analitics.trackException(e);
            Logger.logException(e);
            return null;
        }
    }
    public Bitmap restoreAndRelease(Bitmap target){
        try {
            Bitmap result = restore(target);
            // The buffer is freed even when restore returned null.
            release();
            return result;
        }
        catch(Exception e){
            AnalyticsTracker analitics = AnalyticsTracker.getInstance();
            if (analitics != null)
                analitics.trackException(e);
            Logger.logException(e);
            return null;
        }
    }
    public void release(){
        try {
            if (data == null)
                return ;
            Coloring.jniFreeBitmapData(data);
            // Cleared only after the free returns, so a throwing free leaves data set.
            data=null;
        }
        catch(Exception e){
            AnalyticsTracker analitics = AnalyticsTracker.getInstance();
            if (analitics != null)
                analitics.trackException(e);
            Logger.logException(e);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
            if (data == null)
                return;
            release();
        }
        catch(Exception e){
            AnalyticsTracker analitics = AnalyticsTracker.getInstance();
            if (analitics != null)
                analitics.trackException(e);
            Logger.logException(e);
        }
    }
}
