/*
 * Shows a finished coloring image and lets the user combine three choices on it: a line filter, a
 * texture overlay and an image effect, each picked from ten options. onCreate decodes the
 * thumbnail sets, loads the image named in the launching intent and wires one row of ten buttons.
 * The selected tab decides which thumbnail set that row shows and which of the three choice
 * indices a button click sets. Each click queues applyAll on a single background thread, which
 * rebuilds the preview from an untouched source image and then refreshes the preview and
 * thumbnails on the UI thread. The finish and share menu items queue the save on the same thread,
 * set the result intent and close the screen.
 */
package com.telnevio.coloring;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import net.alhazmy13.imagefilter.ImageFilter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as the one click listener for all ten option buttons. onClick turns a button id into a
 * value from 0 to 9 and stores it in whichever choice index the current tab owns.
 */
public class ComplitedPaintActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Used as the Paint alpha for the texture overlay. Paint alpha runs from 0 to 255, so 75 draws
     * the texture at about 29% opacity (75 / 255 ≈ 0.29).
     */
    public final int alpha = 75;
    /**
     * Thumbnails for the line tab; lineArtN is shown on textureButtonN, and a lineIndex of N
     * selects it.
     */
    Bitmap lineArt0, lineArt1, lineArt2, lineArt3, lineArt4, lineArt5, lineArt6, lineArt7, lineArt8, lineArt9;
    /**
     * Small texture thumbnails used only on the buttons; applyTextureOverlay decodes the full-size
     * texture resources itself on each rebuild.
     */
    Bitmap textureMini0, textureMini1, textureMini2, textureMini3, textureMini4, textureMini5, textureMini6, textureMini7, textureMini8, textureMini9;
    /**
     * Thumbnails for the effect tab, indexed the same way as the other two sets so that button N
     * always means choice N.
     */
    Bitmap effectBitmap0, effectBitmap1, effectBitmap2, effectBitmap3, effectBitmap4, effectBitmap5, effectBitmap6, effectBitmap7, effectBitmap8, effectBitmap9;
    /**
     * Holds 0 for the line tab, 1 for the texture tab and 2 for the effect tab. onClick reads it
     * to pick which index to change, and applyAll's UI step reads it to pick which thumbnails to
     * redraw.
     */
    int tabIndex = 0;
    /**
     * In all three indices, 0 means no change: applyFilterImg, applyTextureOverlay and applyEffect
     * each return their input untouched for id 0.
     */
    int lineIndex = 0;
    int textureIndex = 0;
    int filterIndex = 0;
    /**
     * Never drawn on; applyAll copies it on every rebuild, so earlier choices never pile up on the
     * image.
     */
    Bitmap sourceBitmap = null;
    /**
     * Written by the background rebuild and read by the UI refresh and by the save in finish or
     * share.
     */
    Bitmap previewBitmap=null;
    /**
     * Name of the image to load and later save; isImportedRes picks which ImageStore loader and
     * saver are used for it.
     */
    String resName = "";
    boolean isImportedRes=false;
    /**
     * Set to true by any tab change or button click. When it is still false, finish and share skip
     * saving and the result intent carries no "newFile" extra.
     */
    boolean effectsApplied = false;
    boolean reserved=false;
    ImageView previewImage;
    ImageButton textureButton0, textureButton1, textureButton2, textureButton3, textureButton4, textureButton5, textureButton6, textureButton7, textureButton8, textureButton9;
    AnalyticsTracker analytics;
    private ProgressDialog progressDialog=null;
    long startTime=0;
    // Rebuilds and saves run one at a time in the order they are asked for, so a save follows the
    // rebuild of the last choice.
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * All setup after setContentView runs in one try block. A failing decode, lookup or extra read
     * is logged and tracked, and every later setup step is skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complited_paint);
        analytics=AnalyticsTracker.getInstance();
        try{
            analytics.trackScreen("ComplitedPaint");
            // The same options object is used for all thirty decodes below. inMutable asks for
            // mutable bitmaps. BitmapFactory treats an inSampleSize of 1 or less as 1, so every
            // resource decodes at full size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 0;
            options.inDither = true;
            options.inPurgeable = true;
            options.inScaled = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;

            // Every thumbnail is decoded up front, so switching tabs later only swaps bitmaps
            // already in memory and needs no further decoding.
            lineArt0 = BitmapFactory.decodeResource(getResources(), R.drawable.line_0, options);
            lineArt1 = BitmapFactory.decodeResource(getResources(), R.drawable.line_1, options);
            lineArt2 = BitmapFactory.decodeResource(getResources(), R.drawable.line_2, options);
            lineArt3 = BitmapFactory.decodeResource(getResources(), R.drawable.line_3, options);
            lineArt4 = BitmapFactory.decodeResource(getResources(), R.drawable.line_4, options);
            lineArt5 = BitmapFactory.decodeResource(getResources(), R.drawable.line_5, options);
            lineArt6 = BitmapFactory.decodeResource(getResources(), R.drawable.line_6, options);
            lineArt7 = BitmapFactory.decodeResource(getResources(), R.drawable.line_7, options);
            lineArt8 = BitmapFactory.decodeResource(getResources(), R.drawable.line_8, options);
            lineArt9 = BitmapFactory.decodeResource(getResources(), R.drawable.line_9, options);

            textureMini0 = BitmapFactory.decodeResource(getResources(), R.drawable.texture0_mini, options);
            textureMini1 = BitmapFactory.decodeResource(getResources(), R.drawable.texture1_mini, options);
            textureMini2 = BitmapFactory.decodeResource(getResources(), R.drawable.texture2_mini, options);
            textureMini3 = BitmapFactory.decodeResource(getResources(), R.drawable.texture3_mini, options);
            textureMini4 = BitmapFactory.decodeResource(getResources(), R.drawable.texture4_mini, options);
            textureMini5 = BitmapFactory.decodeResource(getResources(), R.drawable.texture5_mini, options);
            textureMini6 = BitmapFactory.decodeResource(getResources(), R.drawable.texture6_mini, options);
            textureMini7 = BitmapFactory.decodeResource(getResources(), R.drawable.texture7_mini, options);
            textureMini8 = BitmapFactory.decodeResource(getResources(), R.drawable.texture8_mini, options);
            textureMini9 = BitmapFactory.decodeResource(getResources(), R.drawable.texture9_mini, options);

            // Sets the same value again, so the effect thumbnails decode with exactly the same
            // settings as the other two sets.
            options.inSampleSize = 0;
            effectBitmap0 = BitmapFactory.decodeResource(getResources(), R.drawable.effect_0,options);
            effectBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.effect_1,options);
            effectBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.effect_2,options);
            effectBitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.effect_3,options);
            effectBitmap4 = BitmapFactory.decodeResource(getResources(), R.drawable.effect_4,options);
            effectBitmap5 = BitmapFactory.decodeResource(getResources(), R.drawable.effect_5,options);
            effectBitmap6 = BitmapFactory.decodeResource(getResources(), R.drawable.effect_6,options);
            effectBitmap7 = BitmapFactory.decodeResource(getResources(), R.drawable.effect_7,options);
            effectBitmap8 = BitmapFactory.decodeResource(getResources(), R.drawable.effect_8,options);
            effectBitmap9 = BitmapFactory.decodeResource(getResources(), R.drawable.effect_9,options);
            // Reads the "res_name" and "isImportRes" extras. If the intent has no extras bundle,
            // getExtras() returns null and the call on it throws, which ends setup through the
            // catch below.
            Intent intent = getIntent();
            resName = intent.getStringExtra("res_name");
            isImportedRes = intent.getExtras().getBoolean("isImportRes",false);

            // Images from the app's own store and images imported from the gallery are loaded
            // through different ImageStore calls, and the same flag later picks the matching save
            // call.
            if(!isImportedRes) {
                sourceBitmap = ImageStore.loadUserImage(resName, this);
            }else{
                sourceBitmap = ImageStore.loadGalleryImage(resName,false, this);
            }

            previewImage = findViewById(R.id.image_preview);
            final TabLayout tabs = findViewById(R.id.tabs_complited_img);
            Toolbar toolbar = findViewById(R.id.toolFinishPaint);
            setSupportActionBar(toolbar);
            // getSupportActionBar() returns the toolbar just installed by setSupportActionBar, so
            // these calls act on that toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // Sends the toolbar's navigation arrow through the same path as the back key; this
            // path sets no result here.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // Switching tabs only sets tabIndex and swaps the thumbnails on the shared buttons. It
            // does not call applyAll, so the preview stays as it is. Because effectsApplied is
            // also set here, just switching tabs makes finish and share save the image.
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Logger.logInfo("click:" + tab.getPosition());
                    if (tab.getPosition() == 0) {
                        tabIndex = 0;
                        showLineTab();
                    }
                    if (tab.getPosition() == 1) {
                        tabIndex = 1;
                        showTextureTab();
                    }
                    if (tab.getPosition() == 2) {
                        tabIndex = 2;
                        showEffectTab();
                    }
                    effectsApplied=true;
                }

                // Reselecting the current tab does nothing, since its thumbnails are already on
                // the buttons.
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                // Reselection needs no work: tabIndex and the thumbnails already match this tab.
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });


            // The same ten buttons serve all three tabs; only their images and the index a click
            // changes depend on tabIndex.
            textureButton0 = findViewById(R.id.texture0);
            textureButton1 = findViewById(R.id.texture1);
            textureButton2 = findViewById(R.id.texture2);
            textureButton3 = findViewById(R.id.texture3);
            textureButton4 = findViewById(R.id.texture4);
            textureButton5 = findViewById(R.id.texture5);
            textureButton6 = findViewById(R.id.texture6);
            textureButton7 = findViewById(R.id.texture7);
            textureButton8 = findViewById(R.id.texture8);
            textureButton9 = findViewById(R.id.texture9);

            // Shows the plain source right away, so the screen has an image before the first
            // background rebuild finishes.
            previewImage.setImageBitmap(sourceBitmap);
            textureButton0.setOnClickListener(this);
            textureButton1.setOnClickListener(this);
            textureButton2.setOnClickListener(this);
            textureButton3.setOnClickListener(this);
            textureButton4.setOnClickListener(this);
            textureButton5.setOnClickListener(this);
            textureButton6.setOnClickListener(this);
            textureButton7.setOnClickListener(this);
            textureButton8.setOnClickListener(this);
            textureButton9.setOnClickListener(this);

            // Matches the first tab shown. With all indices at 0, applyAll queues a plain copy of
            // the source. showLineTab draws the thumbnails now, and applyAll's UI step draws them
            // again when the rebuild is done.
            tabIndex = 0;
            applyAll();
            showLineTab();
        }catch (Exception ex){
            if(analytics!=null){
                analytics.trackException(ex);
            }
            Logger.logException(ex);
        }
    }

    // Marks the selected thumbnail with a coloured frame
    void drawBorder(Bitmap bmp) {
        // Canvas(bmp) accepts only a mutable bitmap, so callers pass copies made with copy(config,
        // true). Drawing on the shared thumbnails themselves would leave a frame on them for good.
        try{
            Paint paint = new Paint();
            paint.setColor(getApplicationContext().getResources().getColor(R.color.tabL));
            Canvas canvas = new Canvas(bmp);
            canvas.drawBitmap(bmp, 0, 0, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);

            // The stroke is 5 pixels wide and centred on the rectangle's edges. For a 100×100
            // thumbnail the rectangle is 0,0 to 98,98, so the top and left halves of the stroke
            // fall off the bitmap and the right and bottom edges sit about 2.5 pixels inside it.
            canvas.drawRect(0, 0, bmp.getWidth() - 2, bmp.getHeight() - 2, paint);
        }catch (Exception ex){
            if(analytics!=null){
                analytics.trackException(ex);
            }
            Logger.logException(ex);
        }
    }

    /**
     * Puts the line thumbnails on the buttons and frames the one that matches lineIndex. The frame
     * is drawn on a copy, so the shared thumbnail stays plain and can be reused when the selection
     * moves.
     */
    void showLineTab() {
        try {
            // Of these options only inPreferredConfig is used, to give the copies below the
            // ARGB_8888 config.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 0;
            options.inDither = true;
            options.inPurgeable = true;
            options.inScaled = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;
            // This default copy keeps bmp non-null. For a lineIndex outside 0 to 9 it is framed
            // but placed on no button.
            Bitmap bmp = lineArt0.copy(options.inPreferredConfig, true);
            switch (lineIndex) {
                case 0:
                    // For example, lineIndex 3 reaches case 3: lineArt3 is copied, framed by
                    // drawBorder and put on textureButton3 by the second switch.
                    bmp = lineArt0.copy(options.inPreferredConfig, true);
                    break;
                case 1:
                    bmp = lineArt1.copy(options.inPreferredConfig, true);
                    break;
                case 2:
                    bmp = lineArt2.copy(options.inPreferredConfig, true);
                    break;
                case 3:
                    bmp = lineArt3.copy(options.inPreferredConfig, true);
                    break;
                case 4:
                    bmp = lineArt4.copy(options.inPreferredConfig, true);
                    break;
                case 5:
                    bmp = lineArt5.copy(options.inPreferredConfig, true);
                    break;
                case 6:
                    bmp = lineArt6.copy(options.inPreferredConfig, true);
                    break;
                case 7:
                    bmp = lineArt7.copy(options.inPreferredConfig, true);
                    break;
                case 8:
                    bmp = lineArt8.copy(options.inPreferredConfig, true);
                    break;
                case 9:
                    bmp = lineArt9.copy(options.inPreferredConfig, true);
                    break;
            }
            drawBorder(bmp);
            // All ten buttons get plain thumbnails first, which removes the frame from a button
            // that was selected before; the second switch then marks the current one.
            textureButton0.setImageBitmap(lineArt0);
            textureButton1.setImageBitmap(lineArt1);
            textureButton2.setImageBitmap(lineArt2);
            textureButton3.setImageBitmap(lineArt3);
            textureButton4.setImageBitmap(lineArt4);
            textureButton5.setImageBitmap(lineArt5);
            textureButton6.setImageBitmap(lineArt6);
            textureButton7.setImageBitmap(lineArt7);
            textureButton8.setImageBitmap(lineArt8);
            textureButton9.setImageBitmap(lineArt9);
            switch (lineIndex) {
                case 0:
                    textureButton0.setImageBitmap(bmp);
                    break;
                case 1:
                    textureButton1.setImageBitmap(bmp);
                    break;
                case 2:
                    textureButton2.setImageBitmap(bmp);
                    break;
                case 3:
                    textureButton3.setImageBitmap(bmp);
                    break;
                case 4:
                    textureButton4.setImageBitmap(bmp);
                    break;
                case 5:
                    textureButton5.setImageBitmap(bmp);
                    break;
                case 6:
                    textureButton6.setImageBitmap(bmp);
                    break;
                case 7:
                    textureButton7.setImageBitmap(bmp);
                    break;
                case 8:
                    textureButton8.setImageBitmap(bmp);
                    break;
                case 9:
                    textureButton9.setImageBitmap(bmp);
                    break;
            }
        }catch (Exception ex){
            if(analytics!=null){
                analytics.trackException(ex);
            }
            Logger.logException(ex);
        }
    }

    /**
     * Does the same as showLineTab for the texture thumbnails, with textureIndex choosing which
     * copy is framed.
     */
    void showTextureTab() {
        try{
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 0;
            options.inDither = true;
            options.inPurgeable = true;
            options.inScaled = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;
            Bitmap bmp = textureMini0.copy(options.inPreferredConfig, true);
            switch (textureIndex) {
                case 0:
                    bmp = textureMini0.copy(options.inPreferredConfig, true);
                    break;
                case 1:
                    bmp = textureMini1.copy(options.inPreferredConfig, true);
                    break;
                case 2:
                    bmp = textureMini2.copy(options.inPreferredConfig, true);
                    break;
                case 3:
                    bmp = textureMini3.copy(options.inPreferredConfig, true);
                    break;
                case 4:
                    bmp = textureMini4.copy(options.inPreferredConfig, true);
                    break;
                case 5:
                    bmp = textureMini5.copy(options.inPreferredConfig, true);
                    break;
                case 6:
                    bmp = textureMini6.copy(options.inPreferredConfig, true);
                    break;
                case 7:
                    bmp = textureMini7.copy(options.inPreferredConfig, true);
                    break;
                case 8:
                    bmp = textureMini8.copy(options.inPreferredConfig, true);
                    break;
                case 9:
                    bmp = textureMini9.copy(options.inPreferredConfig, true);
                    break;
            }
            // The frame goes on a copy, so textureMiniN stays plain for when another texture is
            // selected.
            drawBorder(bmp);
            textureButton0.setImageBitmap(textureMini0);
            textureButton1.setImageBitmap(textureMini1);
            textureButton2.setImageBitmap(textureMini2);
            textureButton3.setImageBitmap(textureMini3);
            textureButton4.setImageBitmap(textureMini4);
            textureButton5.setImageBitmap(textureMini5);
            textureButton6.setImageBitmap(textureMini6);
            textureButton7.setImageBitmap(textureMini7);
            textureButton8.setImageBitmap(textureMini8);
            textureButton9.setImageBitmap(textureMini9);
            // Only the button matching textureIndex gets the framed copy; the other nine keep the
            // plain thumbnails set just above.
            switch (textureIndex) {
                case 0:
                    textureButton0.setImageBitmap(bmp);
                    break;
                case 1:
                    textureButton1.setImageBitmap(bmp);
                    break;
                case 2:
                    textureButton2.setImageBitmap(bmp);
                    break;
                case 3:
                    textureButton3.setImageBitmap(bmp);
                    break;
                case 4:
                    textureButton4.setImageBitmap(bmp);
                    break;
                case 5:
                    textureButton5.setImageBitmap(bmp);
                    break;
                case 6:
                    textureButton6.setImageBitmap(bmp);
                    break;
                case 7:
                    textureButton7.setImageBitmap(bmp);
                    break;
                case 8:
                    textureButton8.setImageBitmap(bmp);
                    break;
                case 9:
                    textureButton9.setImageBitmap(bmp);
                    break;
            }
        }catch (Exception ex){
            if(analytics!=null){
                analytics.trackException(ex);
            }
            Logger.logException(ex);
        }
    }

    /**
     * Does the same as showLineTab for the effect thumbnails, with filterIndex choosing which copy
     * is framed.
     */
    void showEffectTab() {
        try{
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 0;
            options.inDither = true;
            options.inPurgeable = true;
            options.inScaled = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;
            Bitmap bmp = effectBitmap0.copy(options.inPreferredConfig, true);

            switch (filterIndex) {
                case 0:
                    bmp = effectBitmap0.copy(options.inPreferredConfig, true);
                    break;
                case 1:
                    bmp = effectBitmap1.copy(options.inPreferredConfig, true);
                    break;
                case 2:
                    bmp = effectBitmap2.copy(options.inPreferredConfig, true);
                    break;
                case 3:
                    bmp = effectBitmap3.copy(options.inPreferredConfig, true);
                    break;
                case 4:
                    bmp = effectBitmap4.copy(options.inPreferredConfig, true);
                    break;
                case 5:
                    bmp = effectBitmap5.copy(options.inPreferredConfig, true);
                    break;
                case 6:
                    bmp = effectBitmap6.copy(options.inPreferredConfig, true);
                    break;
                case 7:
                    bmp = effectBitmap7.copy(options.inPreferredConfig, true);
                    break;
                case 8:
                    bmp = effectBitmap8.copy(options.inPreferredConfig, true);
                    break;
                case 9:
                    bmp = effectBitmap9.copy(options.inPreferredConfig, true);
                    break;
            }
            // Frames the copy, so effectBitmapN itself is never drawn on.
            drawBorder(bmp);
            textureButton0.setImageBitmap(effectBitmap0);
            textureButton1.setImageBitmap(effectBitmap1);
            textureButton2.setImageBitmap(effectBitmap2);
            textureButton3.setImageBitmap(effectBitmap3);
            textureButton4.setImageBitmap(effectBitmap4);
            textureButton5.setImageBitmap(effectBitmap5);
            textureButton6.setImageBitmap(effectBitmap6);
            textureButton7.setImageBitmap(effectBitmap7);
            textureButton8.setImageBitmap(effectBitmap8);
            textureButton9.setImageBitmap(effectBitmap9);
            // Replaces the plain thumbnail on the button for filterIndex with the framed copy.
            switch (filterIndex) {
                case 0:
                    textureButton0.setImageBitmap(bmp);
                    break;
                case 1:
                    textureButton1.setImageBitmap(bmp);
                    break;
                case 2:
                    textureButton2.setImageBitmap(bmp);
                    break;
                case 3:
                    textureButton3.setImageBitmap(bmp);
                    break;
                case 4:
                    textureButton4.setImageBitmap(bmp);
                    break;
                case 5:
                    textureButton5.setImageBitmap(bmp);
                    break;
                case 6:
                    textureButton6.setImageBitmap(bmp);
                    break;
                case 7:
                    textureButton7.setImageBitmap(bmp);
                    break;
                case 8:
                    textureButton8.setImageBitmap(bmp);
                    break;
                case 9:
                    textureButton9.setImageBitmap(bmp);
                    break;
            }
        }catch (Exception ex){
            if(analytics!=null){
                analytics.trackException(ex);
            }
            Logger.logException(ex);
        }
    }

    // Rebuilds the preview from the source image in the background, then refreshes the visible tab
    void applyAll() {
        try{
            // Each call queues one full rebuild. Quick clicks queue several rebuilds that run in
            // turn. A job reads the indices when it runs, not when it was queued, so a later job
            // may already see a newer choice.
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // Starts from a mutable copy of the untouched source, so each rebuild applies
                    // only the current three choices. The texture overlay draws straight onto this
                    // bitmap through a Canvas, which needs it to be mutable.
                    Bitmap preview =sourceBitmap.copy(sourceBitmap.getConfig(), true);
                    // The order is filter, then texture, then effect, so the effect is computed
                    // from the image with the texture already on it.
                    preview = applyFilterImg(preview, lineIndex);
                    preview = applyTextureOverlay(preview, textureIndex);
                    previewBitmap = applyEffect(preview, filterIndex);
                    // Views may only be changed on the UI thread, so the preview and thumbnail
                    // updates are posted there after the background work ends.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            previewImage.setImageBitmap(previewBitmap);
                            // Redraws the visible tab's thumbnails so the frame follows the index
                            // the rebuild used.
                            if (tabIndex == 0) showLineTab();
                            if (tabIndex == 1) showTextureTab();
                            if (tabIndex == 2) showEffectTab();
                        }
                    });
                }
            });
        }catch (Exception ex){
            if(analytics!=null){
                analytics.trackException(ex);
            }
            Logger.logException(ex);
        }
    }

    /**
     * Ids other than 0 that are not above 9 go to Coloring.filterImg on srcB. That call's return
     * value is not used, and srcB itself is returned, so any change the call makes to srcB is the
     * result. On id 0 or on an exception, srcB comes back as passed in.
     */
    Bitmap applyFilterImg(Bitmap srcB, int id) {
        if (id != 0 && id <= 9) {
            try {
                // Times the filter call with wall-clock milliseconds and logs the difference for
                // reference.
                long time= System.currentTimeMillis();
                Coloring.filterImg(srcB, id, 34567);
                long endtime= System.currentTimeMillis();
                Logger.logInfo("filterImg time:"+(endtime-time));
            }catch (Exception ex){
                if(analytics!=null){
                    analytics.trackException(ex);
                }
                Logger.logException(ex);
            }
            return srcB;
        } else
            return srcB;
    }

    /**
     * For ids 1 to 9, decodes the full-size texture resource, stretches it to src's size and draws
     * it over src at the alpha from the field. src itself is changed and returned. Id 0 returns
     * src untouched.
     */
    public Bitmap applyTextureOverlay(Bitmap src, int id) {
        if (id != 0 && id <= 9) {
            try{
                Paint paint = new Paint();
                Bitmap drawableBitmap = null;
                // Only ids 1 to 9 set drawableBitmap. Any other id that passes the range check
                // leaves it null, so the scaling call throws and the catch returns src unchanged.
                if (id == 1)
                    drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.texture1);
                if (id == 2)
                    drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.texture2);
                if (id == 3)
                    drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.texture3);
                if (id == 4)
                    drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.texture4);
                if (id == 5)
                    drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.texture5);
                if (id == 6)
                    drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.texture6);
                if (id == 7)
                    drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.texture7);
                if (id == 8)
                    drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.texture8);
                if (id == 9)
                    drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.texture9);
                // Scales to src's exact width and height without keeping the texture's aspect
                // ratio: a 512×512 texture over a 1080×1920 image is stretched to 1080×1920. The
                // last argument turns on bilinear filtering for the stretch.
                Bitmap fixedBitmap = Bitmap.createScaledBitmap(drawableBitmap, src.getWidth(), src.getHeight(), true);
                // The paint alpha applies to the whole texture bitmap as it is drawn, so src shows
                // through it everywhere in the same proportion.
                paint.setAlpha(alpha);
                Canvas canvasTo = new Canvas(src);
                // Draws at 0,0; since the texture now has the same size as src, it covers the
                // whole image.
                canvasTo.drawBitmap(fixedBitmap, 0, 0, paint);
            }catch (Exception ex){
                if(analytics!=null){
                    analytics.trackException(ex);
                }
                Logger.logException(ex);
            }
            return src;
        } else
            return src;
    }

    /**
     * Ids 1 to 9 each pick one filter from the ImageFilter library and return that library's
     * result. Id 0 returns src as passed in.
     */
    public Bitmap applyEffect(Bitmap src, int id) {
        if (id != 0 && id <= 20) {
            Bitmap filteredImage = null;
            try{
                if (id == 1) filteredImage = ImageFilter.applyFilter(src, ImageFilter.Filter.NEON);
                if (id == 2) filteredImage = ImageFilter.applyFilter(src, ImageFilter.Filter.PIXELATE);
                if (id == 3) filteredImage = ImageFilter.applyFilter(src, ImageFilter.Filter.TV);
                if (id == 4) filteredImage = ImageFilter.applyFilter(src, ImageFilter.Filter.LIGHT);
                if (id == 5) filteredImage = ImageFilter.applyFilter(src, ImageFilter.Filter.AVERAGE_BLUR, 130);
                if (id == 6) filteredImage = ImageFilter.applyFilter(src, ImageFilter.Filter.LOMO);
                if (id == 7) filteredImage = ImageFilter.applyFilter(src, ImageFilter.Filter.HDR);
                if (id == 8) filteredImage = ImageFilter.applyFilter(src, ImageFilter.Filter.SOFT_GLOW);
                if (id == 9) filteredImage = ImageFilter.applyFilter(src, ImageFilter.Filter.GOTHAM);
            }catch (Exception ex){
                if(analytics!=null){
                    analytics.trackException(ex);
                }
                Logger.logException(ex);
            }
            return filteredImage;
        } else
            return src;
    }

    /**
     * Each button id stands for a value from 0 to 9. tabIndex decides which of the three indices
     * gets that value, and applyAll is queued to rebuild the preview.
     */
    @Override
    public void onClick(View v) {
        try{
            // For example, on the texture tab (tabIndex 1) a click on texture4 sets textureIndex
            // to 4 and leaves lineIndex and filterIndex alone. When the queued rebuild ends, the
            // preview is updated and button 4 gets the frame.
            switch (v.getId()) {
                case R.id.texture0:
                    // Because tabIndex is 0, 1 or 2 once set by the tabs, exactly one of these
                    // three branches runs for each click.
                    if (tabIndex == 0) {
                        lineIndex = 0;
                        applyAll();
                    }
                    if (tabIndex == 1) {
                        textureIndex = 0;
                        applyAll();
                    }
                    if (tabIndex == 2) {
                        filterIndex = 0;
                        applyAll();
                    }
                    break;
                case R.id.texture1:
                    if (tabIndex == 0) {
                        lineIndex = 1;
                        applyAll();
                    }
                    if (tabIndex == 1) {
                        textureIndex = 1;
                        applyAll();
                    }
                    if (tabIndex == 2) {
                        filterIndex = 1;
                        applyAll();
                    }
                    break;
                case R.id.texture2:
                    if (tabIndex == 0) {
                        lineIndex = 2;
                        applyAll();
                    }
                    if (tabIndex == 1) {
                        textureIndex = 2;
                        applyAll();
                    }
                    if (tabIndex == 2) {
                        filterIndex = 2;
                        applyAll();
                    }
                    break;
                case R.id.texture3:
                    if (tabIndex == 0) {
                        lineIndex = 3;
                        applyAll();
                    }
                    if (tabIndex == 1) {
                        textureIndex = 3;
                        applyAll();
                    }
                    if (tabIndex == 2) {
                        filterIndex = 3;
                        applyAll();
                    }
                    break;
                case R.id.texture4:
                    if (tabIndex == 0) {
                        lineIndex = 4;
                        applyAll();
                    }
                    if (tabIndex == 1) {
                        textureIndex = 4;
                        applyAll();
                    }
                    if (tabIndex == 2) {
                        filterIndex = 4;
                        applyAll();
                    }
                    break;
                case R.id.texture5:
                    if (tabIndex == 0) {
                        lineIndex = 5;
                        applyAll();
                    }
                    if (tabIndex == 1) {
                        textureIndex = 5;
                        applyAll();
                    }
                    if (tabIndex == 2) {
                        filterIndex = 5;
                        applyAll();
                    }
                    break;
                case R.id.texture6:
                    if (tabIndex == 0) {
                        lineIndex = 6;
                        applyAll();
                    }
                    if (tabIndex == 1) {
                        textureIndex = 6;
                        applyAll();
                    }
                    if (tabIndex == 2) {
                        filterIndex = 6;
                        applyAll();
                    }
                    break;
                case R.id.texture7:
                    if (tabIndex == 0) {
                        lineIndex = 7;
                        applyAll();
                    }
                    if (tabIndex == 1) {
                        textureIndex = 7;
                        applyAll();
                    }
                    if (tabIndex == 2) {
                        filterIndex = 7;
                        applyAll();
                    }
                    break;
                case R.id.texture8:
                    if (tabIndex == 0) {
                        lineIndex = 8;
                        applyAll();
                    }
                    if (tabIndex == 1) {
                        textureIndex = 8;
                        applyAll();
                    }
                    if (tabIndex == 2) {
                        filterIndex = 8;
                        applyAll();
                    }
                    break;
                case R.id.texture9:
                    if (tabIndex == 0) {
                        lineIndex = 9;
                        applyAll();
                    }
                    if (tabIndex == 1) {
                        textureIndex = 9;
                        applyAll();
                    }
                    if (tabIndex == 2) {
                        filterIndex = 9;
                        applyAll();
                    }
                    break;
                default:
                    break;
            }
            // Set even when the clicked option was already selected, so any click makes finish and
            // share save the preview.
            effectsApplied=true;
        }catch (Exception ex){
            if(analytics!=null){
                analytics.trackException(ex);
            }
            Logger.logException(ex);
        }
    }

    /**
     * Returns true, so the menu is shown even when inflating it failed and was only logged.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_finish_coloring, menu);
        }catch (Exception ex){
            if(analytics!=null){
                analytics.trackException(ex);
            }
            Logger.logException(ex);
        }
        return true;
    }

    /**
     * Finish and share are queued on the same single worker thread as the rebuilds. They therefore
     * run after any pending rebuild and save whatever previewBitmap that rebuild left.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            // The save call's return value is put in the intent as "newFile". Which ImageStore
            // method writes it depends on isImportedRes.
            if (id == R.id.complited_menu_finish_click){
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent=new Intent();
                        if(effectsApplied) {
                            // Saving runs on the worker thread so encoding and writing the image
                            // keep the UI thread free; it runs after any pending applyAll, so
                            // previewBitmap is the finished preview of the last choice.
                            intent.putExtra("newFile",!isImportedRes?ImageStore.saveCompletedImage(previewBitmap, resName,getApplicationContext()):
                                    ImageStore.saveImportedCompletedImage(previewBitmap, resName,getApplicationContext()));
                        }
                        // Set in every case, so the caller can tell whether a new file was written
                        // even when "newFile" is absent.
                        intent.putExtra("isApplyanyEffect",effectsApplied);
                        intent.putExtra("isSavedOK",true);
                        // The result has to be set before finish() so the caller receives these
                        // extras.
                        setResult(RESULT_OK, intent);
                        // Records the three choices at finish time, e.g. "line:2 texture:0
                        // filter:5", alongside the "Finish image" event.
                        String res = "line:" + lineIndex + " texture:" + textureIndex + " filter:" + filterIndex;
                        analytics.trackEvent("UI", "Finish image", res);
                        finish();
                    }
                });
                return true;
            }
            // Does the same as the finish branch, plus an "isShareOK" extra that lets the caller
            // tell a share apart from a plain finish.
            if (id == R.id.complited_menu_share_click) {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent=new Intent();
                        if(effectsApplied) {
                            intent.putExtra("newFile",!isImportedRes?ImageStore.saveCompletedImage(previewBitmap, resName,getApplicationContext()):
                                    ImageStore.saveImportedCompletedImage(previewBitmap, resName,getApplicationContext()));
                        }
                        intent.putExtra("isShareOK",true);
                        intent.putExtra("isSavedOK",true);
                        intent.putExtra("isApplyanyEffect",effectsApplied);
                        // Set before finish() below, as in the finish branch, so the caller
                        // receives this intent.
                        setResult(RESULT_OK, intent);
                        String res = "line:" + lineIndex + " texture:" + textureIndex + " filter:" + filterIndex;
                        analytics.trackEvent("UI", "Finish image", res);
                        finish();
                    }
                });
                return true;
            }
            // The up arrow reported as a menu item closes the screen without setting a result.
            // Control then still reaches the super call below.
            if(item.getItemId()==android.R.id.home){
                finish();
            }
        }catch (Exception ex){
            if(analytics!=null){
                analytics.trackException(ex);
            }
            Logger.logException(ex);
        }
        // Finish and share return true early; every other item, including home, ends up here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each pause starts the mySound service with a TYPE extra of 8; onResume sends 9, so the
     * service gets one request on every move into and out of the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            Intent intent = new Intent(getApplicationContext(), mySound.class);
            intent.putExtra("TYPE", 8);
            startService(intent);
            Logger.logInfo("ComplitedPaintActivity:onPause");
        }catch (Exception ex){
            if(analytics!=null){
                analytics.trackException(ex);
            }
            Logger.logException(ex);
        }
    }

    @Override
    protected void onResume() {
        // Runs on first launch as well as on each return, so every showing of the screen is sent
        // to analytics and the sound service.
        super.onResume();
        try {
            Intent intent = new Intent(getApplicationContext(), mySound.class);
            intent.putExtra("TYPE", 9);
            startService(intent);
            Logger.logInfo("ComplitedPaintActivity:onResume");
            // Screen tracking repeats on every resume, not only in onCreate, so a return to this
            // screen is counted as a new view.
            analytics.trackScreen("ComplitedPaint");
        }catch (Exception ex){
            if(analytics!=null){
                analytics.trackException(ex);
            }
            Logger.logException(ex);
        }
    }
}
