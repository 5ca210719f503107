// Stand-in for the Google Mobile Ads SDK's AdView: a banner view that, instead of fetching an
// ad, always draws a plain box marked "Ad". loadAd asks for a redraw and tells the listener the
// ad has loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private static final String TAG = "AdView";
    private static final int BANNER_WIDTH_DP = 320;
    private static final int BANNER_HEIGHT_DP = 50;

    private final Paint fill = new Paint();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdListener listener;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        fill.setColor(Color.rgb(48, 48, 48));
        text.setColor(Color.WHITE);
        text.setTextSize(16 * density);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The SDK throws if the ad size or ad unit ID is unset. This stub checks neither and reports
     * the load at once.
     */
    public void loadAd(AdRequest request) {
        Log.i(TAG, "loadAd with " + request.testDeviceCount() + " test device(s)");
        invalidate();
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without an exact size from the layout, take the size of a standard banner.
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (BANNER_WIDTH_DP * density), widthMeasureSpec),
                resolveSize((int) (BANNER_HEIGHT_DP * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), fill);
        float baseline = getHeight() / 2f - (text.descent() + text.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, baseline, text);
    }
}
