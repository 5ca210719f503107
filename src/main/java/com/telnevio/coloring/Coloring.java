/*
 * Runs the coloring screen: one picture is loaded into a mutable ARGB_8888 bitmap, shown in a
 * zoomable TouchImageView and edited in place by flood fills, BrushTool strokes, an eraser and a
 * pixel colour picker. Touches are converted to bitmap coordinates. They go either to the native
 * floodFill or floodFillGradient on a worker thread, or to BrushTool, which was built with
 * FillListener and SnapshotListener callbacks. toolMode, toolIndex, gradientIndex and paintColor
 * form the shared tool state that menus, palettes and callbacks change and hand to BrushTool
 * through setTool. Snapshots in history back undo, edits are saved through ImageStore, and locked
 * tools open a selector activity and rewarded ads.
 */
package com.telnevio.coloring;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.telnevio.Palitra.ColorPalettes;
import com.telnevio.Palitra.LineColorPicker;
import com.telnevio.Palitra.OnColorChangedListener;
import com.telnevio.Palitra.VerticalSeekBar;
import com.telnevio.Zoom.TouchImageView;
import com.telnevio.bitmap.BitmapBuffer;
import com.telnevio.color.ColorUtils;
import com.telnevio.drawing.BrushTool;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Coloring extends AppCompatActivity {
    /**
     * Callback for finished pixel changes: it is passed to BrushTool in onCreate and is also
     * invoked directly on the UI thread after a flood fill. The paintListener implementation
     * redraws the view and marks the picture modified; updateImage additionally asks for
     * onImageUpdated.
     */
    public interface FillListener {
        void onFill(boolean updateImage);
    }

    /**
     * Callback passed to BrushTool next to FillListener; the undoListener implementation answers
     * each onSnapshot by appending the current bitmap to the undo history.
     */
    public interface SnapshotListener {
        void onSnapshot();
    }


    SharedPreferences prefs;
    /**
     * Stays null when initBanner is skipped or finds no adView in the layout; showBanner and
     * hideBanner then return without doing anything.
     */
    private AdView bannerAd = null;  //View Banner
    /* menu button */
    FloatingActionButton menuButton;
    FloatingActionButton menuItem1, menuItem2, menuItem3, menuItem4;
    /**
     * True while the four menu items are shown. collapseMenu returns at once when it is false, so
     * every tool button can call it without checking first.
     */
    boolean menuOpen = false;
    /**
     * First choice for a rewarded video in onActivityResult; fullscreenAd is tried only when this
     * one reports no video ready.
     */
    AdManager videoAd = null;
    UnityAdManager fullscreenAd = null;

    /**
     * Loaded in onCreate: showAnim and hideAnim move the four menu items, backAnim and forwardAnim
     * turn the menu button when the menu opens and closes.
     */
    Animation showAnim, hideAnim, forwardAnim, backAnim;

    HorizontalScrollView slidePanel;
    /**
     * Undo snapshots, oldest first. loadImage seeds it with the untouched picture, pushHistory
     * appends one before each fill and on each BrushTool snapshot, and undoStep restores and drops
     * the last entry but never the first one.
     */
    List<BitmapBuffer> history;
    /**
     * pushHistory evicts the oldest snapshot when the size reaches this value right after an
     * append, so between calls the list holds at most 51 snapshots.
     */
    int undoLimit = 52;
    AnalyticsTracker tracker;
    /* Canvas  */
    Bitmap bitmap = null;
    /**
     * Must exist before loadImage runs, because loadImage passes each new bitmap to it through
     * setBitmap; onCreate creates it just before the first load.
     */
    BrushTool paintEngine;
    TouchImageView imageView;
    /**
     * Progress values 0 to 3 stand for BrushTool.sizeTiny, sizeSmall, sizeMedium and sizeLarge;
     * the seek bar listener and restorePrefs use the same mapping, and savePrefs stores the
     * progress.
     */
    VerticalSeekBar sizeSeekBar;
    ImageButton colorButton1, colorButton2, colorButton3, colorButton4,
            colorButton5, colorButton6, colorButton7, colorButton8, colorButton9;
    /**
     * Shows one palette or a generated gradient; selectColor, the colour buttons and the custom
     * colour dialog swap its colours, and its gradient colours feed gradient fills.
     */
    LineColorPicker linePicker;
    /**
     * Colour the custom colour dialog opens on; onCreate overwrites it with paintColor and the
     * dialog's confirm button replaces it with the picked colour.
     */
    int lastColor = 0x13457468;
    /**
     * Tap counter for fill mode: set to 1 on a single-pointer down, raised by small moves, cleared
     * by large moves or a second pointer; a fill runs on release only while it is between 1 and 9.
     */
    int tapCount = 0;
    /**
     * Position of the first move of a fill tap in view coordinates; (0, 0) is used as the unset
     * mark, so a first move landing exactly on (0, 0) is treated as not yet recorded.
     */
    PointF touchStart = new PointF();
    int paintColor = Color.RED;
    /**
     * 0 means a plain fill with paintColor; 1, 2 and 3 select gradient fills and are passed as the
     * mode argument of floodFillGradient. Only fill mode (toolMode 0) reads it.
     */
    int gradientIndex = 0;        // Индекс заливки
    /**
     * Together with savedTool and savedIndex it holds the tool that was active before menu item 4
     * switched to the pipette; selectColor copies them back once a colour is chosen.
     */
    int savedGradient = 0;
    int toolMode = 0;            // 0 заливка, 1 кисти, 2 резинка, 3 пипетка
    int savedTool = 0;           // 0= заливка
    /**
     * Brush number 0 to 3 in brush mode; the fill, eraser and pipette paths set it to 0.
     */
    int toolIndex = 0;
    int savedIndex = 0;

    /**
     * Selects the gallery loader and saveImportedImage for pictures brought in from outside, and
     * the user-image loader and saveUserImage otherwise; it also hides the second options-menu
     * item.
     */
    boolean imported = false;
    String resName = "";            // рабочий имя изображения
    int resId = 0;                     // id ресурса
    boolean modified = false;        // если была обработка рисунка то надо сохранить его

    /**
     * Size of the loaded picture, kept so undoStep can allocate a blank bitmap of the same size
     * for a snapshot to be restored into.
     */
    int imageWidth = 0;
    int imageHeight = 0;

    /**
     * Starts true although the bar has not been animated yet, so the hideSizeBar call in onCreate
     * passes its guard and really hides the bar.
     */
    boolean barVisible = true;
    /**
     * Decided by hidePanel from the current tool and read again by its delayed task, so a tool
     * change during the fade is reflected when the panel disappears.
     */
    boolean sizeBarHidden = true;

    /**
     * Catches every exception so a failing redraw in a BrushTool or fill callback is reported to
     * the tracker and the log instead of ending the activity.
     */
    private FillListener paintListener = new FillListener() {
        @Override
        public void onFill(boolean updateImage) {
            try {
                if (bitmap != null && imageView != null) imageView.invalidate();
                if (updateImage) onImageUpdated();
                modified = true;
            } catch (Exception ex) {
                if (tracker != null) tracker.trackException(ex);
                Logger.logException(ex);
            }
        }
    };
    /**
     * Undo snapshot listener
     */
    private SnapshotListener undoListener = new SnapshotListener() {
        @Override
        public void onSnapshot() {
            // Each snapshot request from BrushTool becomes one history entry and can trigger
            // eviction of the oldest one.
            pushHistory();
        }
    };
    /**
     * Colour currently shown in the custom colour dialog; set when the dialog opens and on each
     * picker change, and read by the confirm button.
     */
    private int pickedColor;
    /**
     * Holds the start time while a fill runs and the fill's duration in milliseconds once it has
     * finished.
     */
    long fillTimeMs = 0;
    /**
     * 1 while a fill worker holds the fill slot, 0 otherwise; set on the worker thread and cleared
     * on the UI thread after the view has been refreshed.
     */
    private long fillRunning = 0;
    /**
     * Counts single-pointer release events on the picture; onDestroy reports the total to the
     * tracker.
     */
    int touchCount = 0;

    static {
        // Loads the native library behind the native methods at the end of the class; the static
        // block runs when the class is initialised, so the library is present before any of those
        // methods can be called.
        System.loadLibrary("jnibitmap");
    }

    /**
     * The panel fades out over ANIMATION_MS and is then set INVISIBLE from a background timer. The size
     * bar stays visible for fill gradients 1..3, for brushes and for the eraser, and is hidden
     * otherwise.
     */
    void hidePanel() {
        try {
            // The fade and the later INVISIBLE are separate steps: alpha 0 only makes the panel
            // transparent, while setVisibility on the delayed task removes it from drawing.
            ObjectAnimator animator = ObjectAnimator.ofFloat(slidePanel, "alpha", 1f, 0f);
            animator.setDuration(ANIMATION_MS);
            animator.start();
            sizeBarHidden = true;

            if (toolMode == 0 && (gradientIndex == 1 || gradientIndex == 2 || gradientIndex == 3))
                sizeBarHidden = false;

            if (toolMode == 1)             //если это кисти то показываем полоску
                sizeBarHidden = false;
            if (toolMode == 2)
                sizeBarHidden = false;
            if (sizeBarHidden)
                hideSizeBar();
            else
                showSizeBar();
            // The thread only sleeps; the visibility change is posted back with runOnUiThread
            // because views may only be changed on the UI thread. An interrupted sleep is printed
            // and the panel is hidden early.
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(ANIMATION_MS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                slidePanel.setVisibility(View.INVISIBLE);
                                                // The size bar choice is applied again after the
                                                // delay, using sizeBarHidden as it stands at that
                                                // moment.
                                                if (sizeBarHidden)
                                                    hideSizeBar();
                                                else
                                                    showSizeBar();
                                            } catch (Exception ex) {
                                                if (tracker != null) tracker.trackException(ex);
                                                Logger.logException(ex);
                                            }
                                        }
                                    }
                            );
                        }
                    }).start();

        } catch (Exception ex)
        {if (tracker != null) tracker.trackException(ex); Logger.logException(ex);}
    }

    /**
     * Reverses the opening done by the menu button's listener; the items are made unclickable so
     * the hidden buttons stop taking taps.
     */
    void collapseMenu()
    {
        try {
            if(!menuOpen) return;
            menuButton.startAnimation(forwardAnim);
            menuItem1.startAnimation(hideAnim);
            menuItem1.setClickable(false);
            menuItem2.startAnimation(hideAnim);
            menuItem2.setClickable(false);
            menuItem3.startAnimation(hideAnim);
            menuItem3.setClickable(false);
            menuItem4.startAnimation(hideAnim);
            menuItem4.setClickable(false);
            menuOpen=false;

        } catch (Exception ex)  {if (tracker != null) tracker.trackException(ex); Logger.logException(ex); }
    }

    /**
     * Also used as the sleep in hidePanel, so the panel is set INVISIBLE only after its fade-out
     * has had time to finish.
     */
    static final int ANIMATION_MS = 400;   //время анимации

    /**
     * The barVisible guard keeps repeated calls from restarting the fade-in; the view is made
     * VISIBLE before the alpha animation starts so the fade can be seen.
     */
    void showSizeBar() {
        try {
            if (sizeSeekBar == null)
                return;
            if (barVisible)
                return;

            barVisible = true;
            sizeSeekBar.setVisibility(View.VISIBLE);

            ObjectAnimator animator = ObjectAnimator.ofFloat(sizeSeekBar, "alpha", 0f, 1f);
            animator.setDuration(ANIMATION_MS);
            animator.start();
        } catch (Exception ex)    {if (tracker != null) tracker.trackException(ex); Logger.logException(ex);  }
    }

    /**
     * Mirror of showSizeBar with the same barVisible guard; the bar is set INVISIBLE right after
     * its fade-out animation starts.
     */
    void hideSizeBar() {
        try {
            if (sizeSeekBar == null)
                return;
            if (!barVisible)
                return;
            barVisible = false;
            ObjectAnimator animator = ObjectAnimator.ofFloat(sizeSeekBar, "alpha", 1f, 0f);
            animator.setDuration(ANIMATION_MS);
            animator.start();

            sizeSeekBar.setVisibility(View.INVISIBLE);
        }
        catch (Exception ex) {if (tracker != null) tracker.trackException(ex); Logger.logException(ex);}
    }

    /**
     * Builds the whole screen in a fixed order: tracker check, animations and toolbar, banner,
     * intent extras, BrushTool and picture, tool buttons, palettes, menu, seek bar, saved
     * preferences, touch handling, then default tool state. Any exception after the tracker check
     * is reported and leaves the screen partly wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android O onward the orientation is left free; older versions are locked to
        // portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_paint);
        Logger.logInfo("Coloring:onCreate");
        touchCount = 0;

        try {
            tracker = AnalyticsTracker.getInstance();
            videoAd = AdManager.getInstance();
            fullscreenAd = UnityAdManager.getInstance();
            // A null tracker is taken as a sign the process was restarted: the sound service is
            // stopped and the activity finishes before any view is wired.
            if(tracker==null)
            {
                Logger.logInfo("Coloring:detect kill process");
                stopService(new Intent(getApplicationContext(), mySound.class));
                finish();      // если произошел рестарт по любой причине тогда закрываем рабочую активность
                return;
            }
        }catch (Exception ex){Logger.logException(ex);}

        try {
            tracker.trackScreen("Coloring");

            /* Animation loading */
            showAnim = AnimationUtils.loadAnimation(this, R.anim.show);
            hideAnim = AnimationUtils.loadAnimation(this, R.anim.hide);
            forwardAnim = AnimationUtils.loadAnimation(this, R.anim.vpered);
            backAnim = AnimationUtils.loadAnimation(this, R.anim.nazad);

            Toolbar toolbar = findViewById(R.id.toolpaint);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }


            /* состояние бара на момент включения */
            if (ImageStore.isAdsEnabled(getApplicationContext()) == false) {
                // When ImageStore.isAdsEnabled returns false the banner is created and shown; when
                // it returns true the ad view is removed, and the tool buttons below treat that
                // same true result as unlocking every gated tool.
                initBanner();           // создаем banner и включаем показ
            } else {
                /* уничтожаем баннер */
                removeAdView(R.id.adView);
            }
            // The launching intent must carry extras: res_name names the stored picture,
            // res_name_id is the resource fallback used by loadImage, and isImportRes defaults to
            // false.
            Intent intent = getIntent();
            // Получаем имя файла изображения
            resName = intent.getExtras().getString("res_name");
            resId = intent.getExtras().getInt("res_name_id");
            imported = intent.getExtras().getBoolean("isImportRes", false);

            tracker.trackEvent("UI", "Select image:", "" + resName);
            Logger.logMessage("Coloring:loaded:" + resName + "  id:" + resId + " isImport:" + imported);

            /* Paint tool*/
            paintEngine = new BrushTool(this, paintListener, undoListener, tracker);
            // Loads the stored or bundled picture into bitmap and hands it to paintEngine, so it
            // has to follow the BrushTool construction above.
            loadImage(resId);

            // для Android 6 надо запросить разрешение на запись в хранилище
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only the read permission is checked; when it is missing both read and write
                // permissions are requested, each with request code 1.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) // если разрешения нет
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }


            // The tool panel starts hidden; updateToolIcons shows it when a menu item opens a mode
            // with choices.
            slidePanel = findViewById(R.id.razdvijnaia_panel);
            slidePanel.setVisibility(View.INVISIBLE);
            sizeSeekBar = findViewById(R.id.seekbar2);
            // Works on the first call only because barVisible starts true.
            hideSizeBar();  //прячим панель


            ImageButton toolButton0 = findViewById(R.id.adv_button0);
            ImageButton toolButton1 = findViewById(R.id.adv_button1);
            ImageButton toolButton2 = findViewById(R.id.adv_button2);
            ImageButton toolButton3 = findViewById(R.id.adv_button3);

            // Tool button 0 picks the plain fill in fill mode and brush 0 in brush mode; in eraser
            // or pipette mode neither branch runs and setTool is called with the current values
            // unchanged.
            toolButton0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapseMenu();
                    if (toolMode == 0)
                    {
                        toolIndex = 0;
                        gradientIndex = 0;
                        tracker.trackEvent("UI", "Select gradient", "" + gradientIndex);
                    }
                    if (toolMode == 1)
                    {
                        toolIndex = 0;
                        gradientIndex = 0;
                        tracker.trackEvent("UI", "Select kist", "" + toolIndex);

                    }

                    paintEngine.setTool(paintColor, toolIndex, toolMode);
                    updateMenuIcon();
                    hidePanel();
                }
            });
            // Gradient 1 is free when ImageStore.isAdsEnabled returns true or MainActivity.isVip
            // is set; otherwise openSelector(1) starts the unlock flow and toolIndex and
            // gradientIndex keep their old values. Brush 1 is never gated.
            toolButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapseMenu();
                    if (toolMode == 0) {

                        if (ImageStore.isAdsEnabled(getApplicationContext()) != false || MainActivity.isVip == true) {
                            toolIndex = 0;
                            gradientIndex = 1;
                            tracker.trackEvent("UI", "Select gradient", "" + gradientIndex);
                        }
                        else
                            openSelector(1);
                    }
                    if (toolMode == 1) {
                        toolIndex = 1;
                        gradientIndex = 0;
                        tracker.trackEvent("UI", "Select kist", "" + toolIndex);
                    }
                    paintEngine.setTool(paintColor, toolIndex, toolMode);
                    hidePanel();
                    updateMenuIcon();
                }
            });
            // Gradient 2 is gated by isVipPalettes with unlock slot 2, brush 2 by isVipTools with
            // slot 12; a locked choice leaves the tool state unchanged while setTool and hidePanel
            // still run.
            toolButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapseMenu();
                    if (toolMode == 0)
                    {
                        if (ImageStore.isAdsEnabled(getApplicationContext()) != false || MainActivity.isVipPalettes == true) {
                            toolIndex = 0;
                            gradientIndex = 2;
                            tracker.trackEvent("UI", "Select gradient", "" + gradientIndex);
                        } else
                            openSelector(2);
                    }
                    if (toolMode == 1) {
                        if (ImageStore.isAdsEnabled(getApplicationContext()) != false || MainActivity.isVipTools == true) {
                            toolIndex = 2;
                            gradientIndex = 0;
                            tracker.trackEvent("UI", "Select kist", "" + toolIndex);
                        } else
                            openSelector(12);
                    }
                    paintEngine.setTool(paintColor, toolIndex, toolMode);
                    updateMenuIcon();
                    hidePanel();
                }
            });
            // Gradient 3 is gated by isVipBrushes with slot 3, brush 3 by isVipExtras with slot
            // 13. These slot numbers must match the cases in rewardCallback, which performs the
            // same selection after a reward.
            toolButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapseMenu();
                    if (toolMode == 0) {
                        if (ImageStore.isAdsEnabled(getApplicationContext()) != false || MainActivity.isVipBrushes == true) {
                            toolIndex = 0;
                            gradientIndex = 3;
                            tracker.trackEvent("UI", "Select gradient", "" + gradientIndex);
                        } else
                            openSelector(3);
                    }
                    if (toolMode == 1) {
                        if (ImageStore.isAdsEnabled(getApplicationContext()) != false || MainActivity.isVipExtras == true) {
                            toolIndex = 3;
                            gradientIndex = 0;
                            tracker.trackEvent("UI", "Select kist", "" + toolIndex);
                        } else
                            openSelector(13);
                    }

                    paintEngine.setTool(paintColor, toolIndex, toolMode);
                    updateMenuIcon();
                    hidePanel();
                }
            });


            // Button order follows the selIndex values used by selectColor and updateColorButtons:
            // red 0, orange 1, yellow 2, green 3, blue 4, teal 5, violet 6, gray 7, custom 8.
            colorButton1 = findViewById(R.id.color_1);
            colorButton2 = findViewById(R.id.color_2);
            colorButton3 = findViewById(R.id.color_3);
            colorButton4 = findViewById(R.id.color_4);
            colorButton5 = findViewById(R.id.color_5);
            colorButton6 = findViewById(R.id.color_6);
            colorButton7 = findViewById(R.id.color_7);
            colorButton8 = findViewById(R.id.color_8);
            colorButton9 = findViewById(R.id.color_9);

            /* LineColorPicker */
            OnColorChangedListener colorListener = new OnColorChangedListener() {
                @Override
                public void onColorChanged(int color) {
                    setPaintColor(color);
                }
            };
            /* ставим стандартные значения */
            linePicker = findViewById(R.id.picker3);
            // Taps on a palette colour go straight to setPaintColor, which keeps the current tool
            // mode and index and only swaps the colour.
            linePicker.setOnColorChangedListener(colorListener);
            linePicker.setColors(ColorPalettes.redPalette);
            // Integer division picks the middle slot, rounded down for even lengths: for a
            // 9-colour palette this selects position 4.
            linePicker.setSelectedColorPosition(ColorPalettes.redPalette.length / 2);
            // Besides matching paintColor to a palette, selectColor copies the saved tool fields
            // back; they are all 0 at this point, so the fill tool is selected.
            selectColor(paintColor);

            // Buttons 1 to 8 only load a palette and mark their own button; paintColor changes
            // only when a colour in the loaded palette is tapped.
            colorButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linePicker.setColors(ColorPalettes.redPalette);
                    updateColorButtons(0);
                }
            });
            colorButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linePicker.setColors(ColorPalettes.orangePalette);
                    updateColorButtons(1);
                }
            });
            colorButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linePicker.setColors(ColorPalettes.yellowPalette);
                    updateColorButtons(2);
                }
            });
            colorButton4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linePicker.setColors(ColorPalettes.greenPalette);
                    updateColorButtons(3);
                }
            });
            colorButton5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linePicker.setColors(ColorPalettes.bluePalette);
                    updateColorButtons(4);
                }
            });
            colorButton6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linePicker.setColors(ColorPalettes.tealPalette);
                    updateColorButtons(5);
                }
            });
            colorButton7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linePicker.setColors(ColorPalettes.violetPalette);
                    updateColorButtons(6);
                }
            });
            colorButton8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linePicker.setColors(ColorPalettes.grayPalette);
                    updateColorButtons(7);
                }
            });
            /* выбор произвольного цвета */
            colorButton9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Button 9 builds a gradient around the current paint colour, shows it from
                    // position 0 and opens the free colour dialog.
                    ColorPalettes.buildGradient(paintColor);
                    linePicker.setColors(ColorPalettes.gradient);
                    linePicker.setSelectedColorPosition(0);

                    showColorDialog();
                }
            });
            /*
            *               Menu button
            * */
            menuButton = findViewById(R.id.menu);
            menuItem1 = findViewById(R.id.menu_item1);
            menuItem2 = findViewById(R.id.menu_item2);
            menuItem3 = findViewById(R.id.menu_item3);
            menuItem4 = findViewById(R.id.menu_item4);
            // Toggles the menu: opening hides the tool panel first, then animates the button and
            // the four items and makes the items clickable; a second tap closes it through
            // collapseMenu.
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!menuOpen) {
                        hidePanel();
                        menuButton.startAnimation(backAnim);
                        menuItem1.startAnimation(showAnim);
                        menuItem1.setClickable(true);
                        menuItem2.startAnimation(showAnim);
                        menuItem2.setClickable(true);
                        menuItem3.startAnimation(showAnim);
                        menuItem3.setClickable(true);
                        menuItem4.startAnimation(showAnim);
                        menuItem4.setClickable(true);

                        menuOpen = true;

                    } else {
                        collapseMenu();
                    }
                }
            });
            // Menu item 1 switches to the plain fill, syncs the size bar with the brush size and
            // opens the tool panel with the fill icons.
            menuItem1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toolMode=0;
                    toolIndex = 0;
                    gradientIndex=0;
                    paintEngine.setTool(paintColor, toolIndex, toolMode);
                    collapseMenu();
                    // The four checks compare getBrushSize with each size constant; a size that
                    // matches none of them leaves the seek bar where it is.
                    if (paintEngine.getBrushSize() == BrushTool.sizeTiny) {
                        sizeSeekBar.setProgress(0);
                    }
                    if (paintEngine.getBrushSize() == BrushTool.sizeSmall) {
                        sizeSeekBar.setProgress(1);
                    }
                    if (paintEngine.getBrushSize() == BrushTool.sizeMedium) {
                        sizeSeekBar.setProgress(2);
                    }
                    if (paintEngine.getBrushSize() == BrushTool.sizeLarge) {
                        sizeSeekBar.setProgress(3);
                    }
                    updateMenuIcon();

                    updateToolIcons();
                }
            });
            // Menu item 2 switches to brush 0; gradientIndex keeps its value, which brush mode
            // does not read.
            menuItem2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toolMode=1;
                    toolIndex = 0;
                    paintEngine.setTool(paintColor, toolIndex, toolMode);
                    collapseMenu();
                    if (paintEngine.getBrushSize() == BrushTool.sizeTiny) {
                        sizeSeekBar.setProgress(0);
                    }
                    if (paintEngine.getBrushSize() == BrushTool.sizeSmall) {
                        sizeSeekBar.setProgress(1);
                    }
                    if (paintEngine.getBrushSize() == BrushTool.sizeMedium) {
                        sizeSeekBar.setProgress(2);
                    }
                    if (paintEngine.getBrushSize() == BrushTool.sizeLarge) {
                        sizeSeekBar.setProgress(3);
                    }

                    updateMenuIcon();
                    tracker.trackEvent("UI", "Select kist", "" + toolIndex);
                    updateToolIcons();
                }
            });
            // Menu item 3 switches to the eraser; it has no choices, so the tool panel is not
            // opened and only the size bar is shown.
            menuItem3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toolMode=2;
                    toolIndex = 0;
                    paintEngine.setTool(paintColor, toolIndex, toolMode);
                    collapseMenu();
                    if (paintEngine.getBrushSize() == BrushTool.sizeTiny) {
                        sizeSeekBar.setProgress(0);
                    }
                    if (paintEngine.getBrushSize() == BrushTool.sizeSmall) {
                        sizeSeekBar.setProgress(1);
                    }
                    if (paintEngine.getBrushSize() == BrushTool.sizeMedium) {
                        sizeSeekBar.setProgress(2);
                    } if (paintEngine.getBrushSize() == BrushTool.sizeLarge) {
                    sizeSeekBar.setProgress(3);
                }
                    showSizeBar();
                    updateMenuIcon();
                    tracker.trackEvent("UI", "Select kist", "" + toolIndex);
                }
            });
            // Menu item 4 switches to the pipette and first saves the current tool, so selectColor
            // can return to it once a pixel colour is picked.
            menuItem4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savedGradient=gradientIndex;
                    savedIndex=toolIndex;
                    savedTool=toolMode;

                    Logger.logInfo("fab4.setOnClickListener");

                    toolMode=3;
                    toolIndex = 0;

                    paintEngine.setTool(paintColor, toolIndex,toolMode);
                    collapseMenu();
                    updateMenuIcon();
                    tracker.trackEvent("UI", "Select kist", "" + toolIndex);
                }
            });

            /* size seekBar*/
            sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Progress values outside 0 to 3 match no case and leave the brush size
                    // unchanged.
                    switch (progress) {
                        case 0:
                            paintEngine.setBrushSize(BrushTool.sizeTiny);
                            break;
                        case 1:
                            paintEngine.setBrushSize(BrushTool.sizeSmall);
                            break;
                        case 2:
                            paintEngine.setBrushSize(BrushTool.sizeMedium);
                            break;
                        case 3:
                            paintEngine.setBrushSize(BrushTool.sizeLarge);
                            break;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // restorePrefs sets paintColor to the first red colour, toolIndex to 0 and the brush
            // size from saved preferences; the following calls push that state to BrushTool and
            // the palette.
            restorePrefs();
            updateMenuIcon();
            paintEngine.setTool(paintColor, toolIndex, toolMode);
            selectColor(paintColor);
            /* позицию палитры сдвигаем в центр */
            linePicker.setSelectedColorPosition(ColorPalettes.redPalette.length / 2);
            /*
            *
            *  WORK WITH PIXELS
            *
            * */
            imageView.setOnTouchListener(new View.OnTouchListener() {
                // touch holds the bitmap pixel of the last accepted fill tap and is read by the
                // fill worker thread; bitmapPoint is reused for every conversion from view to
                // bitmap coordinates.
                Point touch = new Point();
                PointF bitmapPoint = new PointF();

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        // More than one pointer cancels fill taps and resets BrushTool, so
                        // two-finger gestures do not leave paint.
                        int pointCount = event.getPointerCount();
                        // getActionMasked is needed for the pointer-down check because getAction
                        // for a second finger also carries the pointer index bits.
                        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
                        {
                            // Fill mode only arms the tap here; nothing is painted until release.
                            if (toolMode == 0) {
                                tapCount = 1;

                                if (pointCount > 1)
                                    tapCount = 0;

                                touchStart.set(0, 0);
                            }
                            // Brush, eraser and pipette modes start a stroke at once with the
                            // touch converted to bitmap coordinates.
                            if (toolMode >= 1) {

                                if (pointCount > 1) {
                                    paintEngine.reset();
                                } else {
                                    bitmapPoint = imageView.transformTouchToBitmap(event.getX(), event.getY(), true);
                                    if (paintEngine != null) {
                                        paintEngine.handleTouch((int) bitmapPoint.x, (int) bitmapPoint.y, event);
                                    }
                                }
                            }
                        }
                        // Fill mode, one pointer: the first move records touchStart without
                        // counting; each later move within 30 px of it on both axes adds one to
                        // tapCount, and any move farther away sets it to 0 so a drag or pan never
                        // fills. A second pointer also clears it.
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (toolMode == 0) {
                                if (tapCount >= 1) {
                                    if (pointCount == 1) {
                                        /* еще можно продолжить увеличивать значение! */
                                        if (touchStart.x == 0 && touchStart.y == 0) {
                                            touchStart.set(event.getX(), event.getY());
                                        } else {
                                            float dx = touchStart.x - event.getX();
                                            float dy = touchStart.y - event.getY();

                                            if (Math.abs(dx) < 30 && Math.abs(dy) < 30)
                                                tapCount++;
                                            else
                                                tapCount = 0;
                                        }
                                    } else {  //началось рисование!!!
                                        tapCount = 0;

                                    }
                                }
                            }
                            // Brush and eraser moves continue the stroke and mark the picture
                            // modified; the pipette does nothing on move.
                            if (toolMode == 1 || toolMode == 2) {

                                if (pointCount > 1) {
                                    paintEngine.reset();
                                    // больше ничего не делаем
                                } else {
                                    bitmapPoint = imageView.transformTouchToBitmap(event.getX(), event.getY(), true);
                                    if (paintEngine != null)
                                        paintEngine.handleTouch((int) bitmapPoint.x, (int) bitmapPoint.y, event);
                                    modified = true;
                                }
                            }
                            // Runs on every move event whatever the tool mode.
                            onImageUpdated();

                        }

                        // Release handling runs for the last finger and for each extra finger
                        // lifted, again using getActionMasked for the pointer case.
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
                        {
                            // The pipette reads the released pixel; selectColor then adopts it as
                            // paint colour and switches back to the tool saved by menu item 4.
                            if (toolMode == 3 && pointCount == 1) {
                                bitmapPoint = imageView.transformTouchToBitmap(event.getX(), event.getY(), true);
                                if (bitmapPoint.x < bitmap.getWidth() && bitmapPoint.y < bitmap.getHeight()) {
                                    int px = bitmap.getPixel((int) bitmapPoint.x, (int) bitmapPoint.y);
                                    selectColor(px);         //подсветка пипетки под цвет пиксела
                                }
                            }

                            // Any tool mode with one pointer passes the release to BrushTool,
                            // provided the point is below the bitmap's width and height.
                            if (pointCount > 1) {
                                paintEngine.reset();
                                // больше ничего не делаем
                            } else {
                                touchCount++;
                                bitmapPoint = imageView.transformTouchToBitmap(event.getX(), event.getY(), true);
                                if (paintEngine != null) {
                                    if (bitmapPoint.x < bitmap.getWidth() && bitmapPoint.y < bitmap.getHeight())
                                        paintEngine.handleTouch((int) bitmapPoint.x, (int) bitmapPoint.y, event);
                                }
                            }
                            onImageUpdated();
                            /* проверяем попадание в рисунок и если попали в серьезную зону то циклим */
                            if (toolMode == 0 && pointCount == 1 && (tapCount < 10 && tapCount != 0)) {

                                // Worked case: down sets tapCount 1, the first move records
                                // touchStart, and four more small moves raise it to 5, so release
                                // starts a fill; a ninth small move would reach 10 and skip it. If
                                // the view is not idle the handler returns with tapCount kept.
                                if (imageView.isIdle() == false) {    //возможно еще удлиняется изображение
                                    return false;
                                }

                                // Cleared before the worker starts, so a later release without a
                                // fresh down does not fill again.
                                tapCount = 0;
                                bitmapPoint = imageView.transformTouchToBitmap(event.getX(), event.getY(), true);
                                // Only the upper bounds are compared before the pixel coordinates
                                // are stored for the worker.
                                if (bitmapPoint.x < bitmap.getWidth() && bitmapPoint.y < bitmap.getHeight()) {
                                    touch.x = (int) bitmapPoint.x;
                                    touch.y = (int) bitmapPoint.y;

                                    int px = bitmap.getPixel((int) bitmapPoint.x, (int) bitmapPoint.y);
                                    new Thread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Only one fill runs at a time. The flag is set here
                                                    // on the worker thread and cleared on the UI thread
                                                    // only after onFill has run, so taps that arrive
                                                    // during a running fill are dropped rather than
                                                    // queued. Check, set and fill hold the activity's
                                                    // lock, which undoStep takes too.
                                                    synchronized (Coloring.this) {
                                                    if (fillRunning != 1L) {
                                                        fillRunning = 1;
                                                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                        fillTimeMs = System.currentTimeMillis();
                                                        // The snapshot is taken before the fill, so undoStep
                                                        // restores the picture as it was before this fill.
                                                        pushHistory();
                                                        if (toolMode == 0) {
                                                            if (gradientIndex == 0) {
                                                                Coloring.floodFill(bitmap, touch.x, touch.y, paintColor, Color.BLACK, 240);
                                                            } else { // gradient filter
                                                                // The two end colours come from the line picker for
                                                                // BrushTool's current size index, and gradientIndex
                                                                // picks the gradient shape as the mode argument.
                                                                int[] gradientColors = linePicker.getGradientColors(paintEngine.getSizeIndex());  // получаем последний градиент для текущего размера курсора
                                                                floodFillGradient(bitmap, touch.x, touch.y, gradientIndex, gradientColors[0], gradientColors[1], Color.BLACK, 240);
                                                            }

                                                        }
                                                        // fillTimeMs now holds the fill's duration in
                                                        // milliseconds.
                                                        fillTimeMs = System.currentTimeMillis() - fillTimeMs;
                                                        modified = true;
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The redraw runs first and only then is the slot
                                                                // freed, so a tap arriving before the view has been
                                                                // refreshed is still dropped.
                                                                paintListener.onFill(true);
                                                                fillRunning = 0;
                                                            }
                                                        });
                                                    }
                                                    }

                                                }
                                            }
                                    ).start();
                                }
                            }
                        }
                    }  catch (Exception ex) {   if (tracker != null) tracker.trackException(ex); Logger.logException(ex);}
                    // Returning false leaves the event unconsumed, so TouchImageView's own touch
                    // handling still receives every event.
                    return false;
                }
            });

            // These defaults replace whatever restorePrefs and selectColor left, so the screen
            // always opens in plain fill mode.
            toolMode = 0;// выбираем инструмент заливка
            gradientIndex = 0;// выбираем без градиента
            toolIndex = 0;// выбираем первую кисть

            lastColor = paintColor;
            // Each call decodes all nine icons afresh, so the second call replaces the marked
            // custom icon and leaves only the red button marked.
            updateColorButtons(8);
            updateColorButtons(0);
            // Replaces the gradient_0_big icon that updateMenuIcon set earlier in onCreate.
            if (menuButton != null) menuButton.setImageDrawable(getResources().getDrawable(R.drawable.zalivka100));

        } catch (Exception ex)    {if (tracker != null) tracker.trackException(ex); Logger.logException(ex);}
    } // onCreate

    /**
     * Sends the sound service its message, stores the pen size, saves the picture if it changed
     * since the last pause, sets the result and releases every undo snapshot.
     */
    @Override
    protected void onDestroy()
    {
        try {
            Intent intent = new Intent(getApplicationContext(), mySound.class);
            // Each lifecycle method sends mySound a different TYPE extra: 6 here, 4 in onPause and
            // 5 in onResume.
            intent.putExtra("TYPE", 6);
            startService(intent);

            savePrefs();
            // onPause clears modified after saving, so this save happens only when something
            // changed after the last pause.
            if (modified) {
                 if(imported)
                     ImageStore.saveImportedImage(bitmap, false, resName, this);
                 else
                     ImageStore.saveUserImage(bitmap, resName, this);
                 // last_res_name is written only after a save, so it names the last picture that
                 // was actually changed.
                 prefs = getSharedPreferences("conf", MODE_PRIVATE);
                 SharedPreferences.Editor ed = prefs.edit();
                 ed.putString("last_res_name", resName);
                 Logger.logInfo("Coloring:last_res_name:"+resName);
                 ed.commit();
            }
            Logger.logInfo("Coloring:onDestroy:setResult");
            // The result carries the same three extras the activity was started with, so the
            // caller can identify the picture.
            Intent resultData = new Intent();
            resultData.putExtra("res_name", resName);
            resultData.putExtra("res_name_id", resId);
            resultData.putExtra("isImportRes", imported);
            setResult(RESULT_OK, resultData);       //обработчик события onActivityResult

            // Each snapshot is released before the list is cleared, as loadImage does before
            // loading a new picture.
            if (history != null) {
                for (int i = 0; i < history.size(); i++) {
                    history.get(i).release();
                }
                history.clear();
            }

            if (tracker != null) tracker.trackEvent("UI", "Total image touch:", "" + touchCount);
        }  catch (Exception ex) {   if (tracker != null) tracker.trackException(ex); Logger.logException(ex); }
        Logger.logInfo("Coloring:onDestroy END");

        super.onDestroy();
    }

    /**
     * Saves a changed picture on every pause and then clears modified, so a later pause or
     * onDestroy saves again only if more edits were made.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            Intent intent = new Intent(getApplicationContext(), mySound.class);
            intent.putExtra("TYPE", 4);
            startService(intent);
            if(modified) {
                if(imported)
                    ImageStore.saveImportedImage(bitmap,false,resName,this);
                else
                    ImageStore.saveUserImage(bitmap, resName, this);
                prefs = getSharedPreferences("conf", MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("last_res_name", resName);
                Logger.logInfo("Coloring:last_res_name:"+resName);
                ed.commit();
            }

            modified = false;

            Intent resultData = new Intent();
            resultData.putExtra("res_name", resName);
            resultData.putExtra("res_name_id", resId);
            resultData.putExtra("isImportRes", imported);
            setResult(RESULT_OK, resultData);       //обработчик события onActivityResult
            // The video ad manager is paused and resumed in step with the activity.
            if (videoAd != null) videoAd.pause();
            Logger.logInfo("Coloring:onPause");
        }         catch (Exception ex)  {if (tracker != null) tracker.trackException(ex); Logger.logException(ex);  }
    }
    @Override
    protected void onResume() {
        super.onResume();
        try {
            Intent intent = new Intent(getApplicationContext(), mySound.class);
            intent.putExtra("TYPE", 5);
            startService(intent);
            Logger.logInfo("Coloring:onResume");
            tracker.trackScreen("Coloring");
            if (videoAd != null) videoAd.resume();

        } catch (Exception ex)   {if (tracker != null) tracker.trackException(ex); Logger.logException(ex);}

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.logInfo("Coloring:onRestart");
    }

    /**
     * The slot is remembered before the selector starts, because onActivityResult passes it on to
     * the ad managers and rewardCallback reads it back to pick the feature to unlock.
     */
    void openSelector(int index) {
        try {
            Intent intent_edit = new Intent(Coloring.this, SelectMyPaintActivity.class);
            pendingSlot = index;
            intent_edit.putExtra("requestCode", MainActivity.request_buy_or_video);
            startActivityForResult(intent_edit, MainActivity.request_buy_or_video);
            /* запускаем активность вибора */
        } catch (Exception ex) {if (tracker != null) tracker.trackException(ex); Logger.logException(ex);
        }

    }

    /**
     * Asks before discarding the work: Yes deletes the stored copy through ImageStore and reloads
     * through loadImage, which also rebuilds the undo history; No only closes the dialog.
     */
    void confirmNewImage()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setMessage(getString(R.string.message_is_new_image));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.message_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ImageStore.deleteImage(resName, imported, false, getApplicationContext());
                        loadImage(resId);
                        dialog.cancel();
                    }
                });
            builder.setNegativeButton(getString(R.string.message_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            android.app.AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {if (tracker != null) tracker.trackException(ex); Logger.logException(ex);
        }
    }

    /**
     * Both banner helpers return early when initBanner did not find or create an ad view.
     */
    void showBanner() {
        try {
            Logger.logInfo("show_banner");
            if (bannerAd == null)
                return;
            bannerAd.setVisibility(View.VISIBLE);
        }
        catch (Exception ex) {if (tracker != null) tracker.trackException(ex); Logger.logException(ex);
        }
    }

    void hideBanner() {
        try {
            Logger.logInfo("hide_banner");

            if (bannerAd == null)
                return;
            bannerAd.setVisibility(View.INVISIBLE);
        }
        catch (Exception ex) {if (tracker != null) tracker.trackException(ex); Logger.logException(ex);
        }
    }

    void loadBannerAd() {
        try
        {
            // Registers a fixed set of test device ids with the request before loading it into the
            // banner.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("D7DA5138B84485B3340F0BD9F56741E6")
                    .addTestDevice("A19D5261B92D5F9208ACAA849C38825D")
                    .addTestDevice("9F4020CB4672F58B72E97C9430B23C1B")
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .build();
            bannerAd.loadAd(adRequest);
        }
        catch (Exception ex) {if (tracker != null) tracker.trackException(ex); Logger.logException(ex);
        }
    }

    /**
     * Finds the ad view, installs a listener that logs each banner event and reports load failures
     * to the tracker, then loads and shows the first ad.
     */
    void initBanner() {
        try {
            bannerAd = findViewById(R.id.adView);
            if (bannerAd == null) {
                Logger.logInfo("init_reklama banner_adView=null");
                return;
            }

            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Logger.logInfo("Banner is load OK");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Logger.logError("Banner load failed:" + errorCode);
                    tracker.trackEvent("Error", "Banner load failed:", "" + errorCode);
                }

                @Override
                public void onAdOpened() {
                    Logger.logInfo("Banner User open");
                }

                @Override
                public void onAdLeftApplication() {
                    Logger.logInfo("Banner AdLeftApplication");
                }

                @Override
                public void onAdClosed() {
                    // A closed banner requests a new ad at once, so the slot is filled again.
                    loadBannerAd();
                    Logger.logInfo("Banner user close");
                }

            });

            loadBannerAd();
            showBanner();
        }  catch (Exception ex) {   if (tracker != null) tracker.trackException(ex); Logger.logException(ex); }
    }

    /**
     * Загружает заглавную картинку
     */
    void loadImage(int intent_res_name_id) {
        try
        {
            // Old snapshots are released and the old bitmap recycled before the new picture is
            // decoded, so two pictures and their histories are not held at once.
            if (history != null) {
                for (int i = 0; i < history.size(); i++) {
                    if (history.get(i) != null)
                        try {
                            history.get(i).release();
                        } catch (Exception ex) {ex.printStackTrace();
                        }
                }
                history.clear();
            }
            if (bitmap != null) bitmap.recycle();
            bitmap = null;

            history = new ArrayList<>();
            imageView = findViewById(R.id.ImageView1);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // BitmapFactory treats an inSampleSize of 1 or less as no subsampling, so the picture
            // is decoded at full size; inMutable and ARGB_8888 give a bitmap that can be drawn on.
            options.inSampleSize = 0;
            options.inDither = true;
            options.inPurgeable = true;
            options.inScaled = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888; // Note: рабочий формат
            options.inMutable = true;

            Bitmap outBitmap = null;
            // A stored copy is tried first: the gallery copy for imported pictures, the user's
            // saved copy otherwise.
            if (imported)
                outBitmap = ImageStore.loadGalleryImage(resName,false,this);
            else
                outBitmap = ImageStore.loadUserImage(resName,this);
            // With no stored copy the bundled picture is decoded from the resource id, and if that
            // yields nothing, from a drawable whose name equals resName.
            if (outBitmap == null)  //возможно заглавный рисюнок
            {
                outBitmap = BitmapFactory.decodeResource(getResources(), intent_res_name_id, options);
                if( outBitmap == null)
                {
                    int drawableId = getResources().getIdentifier(resName, "drawable", getPackageName());
                    outBitmap=BitmapFactory.decodeResource(getResources(), drawableId,options);
                    Logger.logInfo("Load alternative");
                }
                // preparedImg runs only on freshly decoded bundled pictures; stored copies are
                // used as saved.
                preparedImg(outBitmap);
            }
            imageWidth = outBitmap.getWidth();
            imageHeight = outBitmap.getHeight();
            // The working bitmap is a mutable ARGB_8888 copy; the decoded source is recycled right
            // after, and the copy becomes the first history entry that undo never removes.
            bitmap = outBitmap.copy(Bitmap.Config.ARGB_8888, true);
            history.add(new BitmapBuffer(bitmap));
            outBitmap.recycle();

            imageView.setImageBitmap(bitmap);
            // The view and BrushTool are pointed at the new bitmap so both draw on and show the
            // same pixels.
            paintEngine.setBitmap(bitmap);
            onImageUpdated();
            System.gc();
        }
        catch (Exception ex) {if (tracker != null) tracker.trackException(ex); Logger.logException(ex);
        }
    }

    /**
     * добавляет текущее изображэение в историю
     */
    void pushHistory() {
        try {
            // Worked case: with 51 entries an append makes 52, which reaches undoLimit, so entry 0
            // is released and removed and 51 remain; with 50 entries the list simply grows to 51.
            history.add(new BitmapBuffer(bitmap));
            if (history.size() >= undoLimit) {
                history.get(0).release();
                history.remove(0);
            }
            System.gc();
        }  catch (Exception ex) {   if (tracker != null) tracker.trackException(ex); Logger.logException(ex); }
    }

    /**
     * шаг назад для рисования
     * Synchronized with the fill thread, so an undo waits for a running fill instead of recycling
     * its bitmap and changing history under it.
     */
    synchronized void undoStep() {
        // tim_ measures how long the restore takes and is logged at the end.
        long tim_ = System.currentTimeMillis();
        try {
            // Fewer than two entries means only the original picture is left, which undo keeps.
            if (history.size() < 2) return;

            // The current bitmap is recycled and a blank one of the loaded size is created for the
            // snapshot to be restored into.
            if (bitmap != null) bitmap.recycle();
            bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            bitmap.setHasAlpha(false);

            // The newest snapshot is restored into the blank bitmap and then removed; the returned
            // bitmap replaces the field.
            bitmap = history.get(history.size() - 1).restoreAndRelease(bitmap);
            history.remove(history.size() - 1);

            // The view and BrushTool receive the restored bitmap so later drawing targets it.
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
                paintEngine.setBitmap(bitmap);
            }
            tim_ = System.currentTimeMillis() - tim_;
            Logger.logInfo("one_stage_back_paint()  tim_:" + tim_);
        }  catch (Exception ex) {   if (tracker != null) tracker.trackException(ex); Logger.logException(ex); }
    }

    void onImageUpdated() {

    }

    /**
     * Sets the menu button icon from toolMode and either gradientIndex or toolIndex; indexes
     * outside 0 to 3 leave the icon unchanged. set_ScroolType gets false in fill mode and true in
     * every other mode.
     */
    void updateMenuIcon()
    {
        try{
        if (menuButton == null)
            return;

        if (toolMode == 0) {
            switch (gradientIndex) {
                case 0:
                    menuButton.setImageDrawable(getResources().getDrawable(R.drawable.gradient_0_big));
                    break;
                case 1:
                    menuButton.setImageDrawable(getResources().getDrawable(R.drawable.gradient_1_big));
                    break;
                case 2:
                    menuButton.setImageDrawable(getResources().getDrawable(R.drawable.gradient_2_big));
                    break;
                case 3:
                    menuButton.setImageDrawable(getResources().getDrawable(R.drawable.gradient_3_big));
                    break;
                default:
                    break;
            }
        }
        if (toolMode == 1) {
            switch (toolIndex) {
                case 0:
                    menuButton.setImageDrawable(getResources().getDrawable(R.drawable.kist_0_big));
                    break;
                case 1:
                    menuButton.setImageDrawable(getResources().getDrawable(R.drawable.kist_1_big));
                    break;
                case 2:
                    menuButton.setImageDrawable(getResources().getDrawable(R.drawable.kist_2_big));
                    break;
                case 3:
                    menuButton.setImageDrawable(getResources().getDrawable(R.drawable.kist_3_big));
                    break;
                default:
                    break;
            }
        }
        if (toolMode == 2)
            menuButton.setImageDrawable(getResources().getDrawable(R.drawable.rezinka100));

        if (toolMode == 3)
            menuButton.setImageDrawable(getResources().getDrawable(R.drawable.pipetka100));

        /* ScrollType */
        if (toolMode == 0)
            imageView.set_ScroolType(false);
        else
            imageView.set_ScroolType(true);
        } catch (Exception ex) {if (tracker != null) tracker.trackException(ex); Logger.logException(ex);
    }

    }

    /**
     * Finds which palette holds color, marks its button and shows it, makes color the paint colour
     * and returns to the saved tool. Palettes are tried in the order red, green, blue, orange,
     * yellow, teal, violet, gray, while selIndex follows the button order instead.
     */
    void selectColor(int color)
    {
        try {
            int selIndex = 0;

            if (linePicker == null) {
                Logger.logError("xmlPicker == null");
                return;
            }

            linePicker.setColors(ColorPalettes.redPalette);
            if (linePicker.selectColor(color)) {
                selIndex = 0;
            } else {

                linePicker.setColors(ColorPalettes.greenPalette);
                if (linePicker.selectColor(color)) {
                    selIndex = 3;
                } else {
                    linePicker.setColors(ColorPalettes.bluePalette);
                    if (linePicker.selectColor(color)) {
                        selIndex = 4;
                    } else {
                        linePicker.setColors(ColorPalettes.orangePalette);
                        if (linePicker.selectColor(color)) {
                            selIndex = 1;
                        } else {
                            linePicker.setColors(ColorPalettes.yellowPalette);
                            if (linePicker.selectColor(color)) {
                                selIndex = 2;
                            } else {
                                linePicker.setColors(ColorPalettes.tealPalette);
                                if (linePicker.selectColor(color)) {
                                    selIndex = 5;
                                } else {
                                    linePicker.setColors(ColorPalettes.violetPalette);
                                    if (linePicker.selectColor(color)) {
                                        selIndex = 6;
                                    } else {
                                        linePicker.setColors(ColorPalettes.grayPalette);
                                        if (linePicker.selectColor(color)) {
                                            selIndex = 7;
                                        }
                                    }
                                }

                            }
                        }

                    }
                }
            }

            // The palette left loaded is the one that matched, so this check fails only when none
            // matched and gray is loaded. Worked case: a colour in no palette gets selIndex 8 and
            // a gradient built around it, shown from position 0.
            if (linePicker.selectColor(color) == false) {
                selIndex = 8;

                //если это пользовательский цвет то мы должны переместить его в более заметное место в начало
                ColorPalettes.buildGradient(color);
                linePicker.setColors(ColorPalettes.gradient);
                linePicker.setSelectedColorPosition(0);
            }

            // The saved tool comes back here, which ends the pipette started by menu item 4; if
            // the saved mode was the pipette itself, fill mode is used instead.
            gradientIndex = savedGradient;
            toolIndex = savedIndex;
            toolMode = savedTool;

            if (toolMode == 3) {
                toolMode = 0;
            }

            if (toolMode == 0)
                imageView.set_ScroolType(false);
            else
                imageView.set_ScroolType(true);

            // The paint colour is set only after the tool state is restored, so setTool receives
            // both together.
            paintColor = color;

            // перейти в соответствующий режим заливки или режим
            paintEngine.setTool(paintColor, toolIndex, toolMode);
            updateColorButtons(selIndex);
            updateMenuIcon();
            hidePanel();
        }  catch (Exception ex) {   if (tracker != null) tracker.trackException(ex); Logger.logException(ex); }
    }

    /**
     * Marks the palette button at index with a 3-pixel rectangle and gives all nine buttons fresh
     * backgrounds; it returns early when any button is missing or index is outside 0 to 10.
     */
    void updateColorButtons(int index)
    {
        try{

        if (colorButton1 == null || colorButton2 == null || colorButton3 == null || colorButton4 == null ||
                colorButton5 == null || colorButton6 == null || colorButton7 == null || colorButton8 == null || colorButton9 == null) {
            Logger.logError("color is not init!!!");
            return;
        }

        // 9 and 10 pass this check but match no case below, so all buttons are drawn without a
        // mark.
        if (index < 0 || index > 10) {
            Logger.logError("index oput range:" + index);
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 0;
        options.inDither = true;
        options.inPurgeable = true;
        options.inScaled = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888; // Note: рабочий формат
        options.inMutable = true;
        // The icons are decoded from resources on every call, so a mark drawn by an earlier call
        // never carries over.
        Bitmap penG = BitmapFactory.decodeResource(this.getResources(), R.drawable.pero_g, options);
        Bitmap penGol = BitmapFactory.decodeResource(this.getResources(), R.drawable.pero_gol, options);
        Bitmap penR = BitmapFactory.decodeResource(this.getResources(), R.drawable.pero_r, options);
        Bitmap penS = BitmapFactory.decodeResource(this.getResources(), R.drawable.pero_s, options);
        Bitmap penY = BitmapFactory.decodeResource(this.getResources(), R.drawable.pero_y, options);
        Bitmap penB = BitmapFactory.decodeResource(this.getResources(), R.drawable.pero_b, options);
        Bitmap penF = BitmapFactory.decodeResource(this.getResources(), R.drawable.pero_f, options);
        Bitmap penO = BitmapFactory.decodeResource(this.getResources(), R.drawable.pero_o, options);
        Bitmap penAny = BitmapFactory.decodeResource(this.getResources(), R.drawable.pero_any, options);

        // Index to icon: 0 red, 1 orange, 2 yellow, 3 green, 4 blue, 5 teal, 6 violet, 7 gray, 8
        // custom.
        Bitmap selectedBitmap = null;

        // определяем какой из битмапов использовать как выделеный
        switch (index) {case 0:selectedBitmap = penR;break;case 1:selectedBitmap = penO;break;case 2:selectedBitmap = penY;break;case 3:selectedBitmap = penG;break;case 4:selectedBitmap = penB;break;
            case 5:selectedBitmap = penGol;break;case 6:selectedBitmap = penF;break;case 7:selectedBitmap = penS;break;case 8:selectedBitmap = penAny;break;
        }


        if (selectedBitmap != null) {
            Canvas canvas = new Canvas(selectedBitmap);

            Paint p = new Paint();

            canvas.drawBitmap(selectedBitmap, 0, 0, p);
        p.setStyle(Paint.Style.STROKE);
         p.setStrokeWidth(3f);

         // The rectangle is drawn one pixel inside the icon's right and bottom edges with a
         // 3-pixel stroke.
         canvas.drawRect(0, 0, selectedBitmap.getWidth() - 1, selectedBitmap.getHeight() - 1, p);

        }

            colorButton1.setBackground(new BitmapDrawable(getResources(), penR));
            colorButton2.setBackground(new BitmapDrawable(getResources(), penO));
            colorButton3.setBackground(new BitmapDrawable(getResources(), penY));
            colorButton4.setBackground(new BitmapDrawable(getResources(), penG));
            colorButton5.setBackground(new BitmapDrawable(getResources(), penB));
            colorButton6.setBackground(new BitmapDrawable(getResources(), penGol));
            colorButton7.setBackground(new BitmapDrawable(getResources(), penF));
            colorButton8.setBackground(new BitmapDrawable(getResources(), penS));
            colorButton9.setBackground(new BitmapDrawable(getResources(), penAny));
        } catch (Exception ex) {if (tracker != null) tracker.trackException(ex); Logger.logException(ex); }

    }

    /**
     * Fills the four tool panel buttons with the fill or brush icons of the current mode, stamps a
     * video badge on every entry still locked, and then fades the panel and the size bar in.
     */
    void updateToolIcons()
    {
        try{
        ImageButton toolButton0 = findViewById(R.id.adv_button0);
        ImageButton toolButton1 = findViewById(R.id.adv_button1);
        ImageButton toolButton2 = findViewById(R.id.adv_button2);
        ImageButton toolButton3 = findViewById(R.id.adv_button3);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 0;
        options.inDither = true;
        options.inPurgeable = true;
        options.inScaled = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888; // Note: рабочий формат
        options.inMutable = true;

        Bitmap toolIcon0, toolIcon1, toolIcon2, toolIcon3;

        Bitmap video_show;


        if (toolMode == 0) {
            toolIcon0 = BitmapFactory.decodeResource(this.getResources(), R.drawable.gradient_0_big, options);
            toolIcon1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.gradient_1_big, options);
            toolIcon2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.gradient_2_big, options);
            toolIcon3 = BitmapFactory.decodeResource(this.getResources(), R.drawable.gradient_3_big, options);
            // The badge is scaled to 48 by 48 pixels.
            video_show = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.video_show, options), 48, 48, true);
            int inset=2;
            // The badge sits 2 pixels in from the bottom-right corner: with a 128-pixel icon it
            // starts at 128 - 48 - 2 = 78 on each axis. All icons in a mode are assumed to share
            // the size of the one measured.
            int badgeX =  toolIcon1.getWidth()-video_show.getWidth()-inset;
            int badgeY =  toolIcon1.getHeight()-video_show.getHeight()-inset;
            // Fill gradients 1, 2 and 3 are badged while isVip, isVipPalettes and isVipBrushes are
            // false, the same flags the tool buttons check.
            if(MainActivity.isVip == false) {
                Paint p = new Paint();
                Canvas canvas = new Canvas(toolIcon1);
                canvas.drawBitmap(toolIcon1, 0, 0, p);
                canvas.drawBitmap(video_show, badgeX, badgeY, p);
            }
            if(MainActivity.isVipPalettes == false) {
                Paint p = new Paint();
                Canvas canvas = new Canvas(toolIcon2);
                canvas.drawBitmap(toolIcon2, 0, 0, p);
                canvas.drawBitmap(video_show, badgeX, badgeY, p);
            }
            if(MainActivity.isVipBrushes == false) {
                Paint p = new Paint();
                Canvas canvas = new Canvas(toolIcon3);
                canvas.drawBitmap(toolIcon3, 0, 0, p);
                canvas.drawBitmap(video_show, badgeX, badgeY, p);
            }


            toolButton0.setImageBitmap(toolIcon0);
            toolButton1.setImageBitmap(toolIcon1);
            toolButton2.setImageBitmap(toolIcon2);
            toolButton3.setImageBitmap(toolIcon3);

        }
        if (toolMode == 1) {
            toolIcon0 = BitmapFactory.decodeResource(this.getResources(), R.drawable.kist_0_big, options);
            toolIcon1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.kist_1_big, options);
            toolIcon2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.kist_2_big, options);
            toolIcon3 = BitmapFactory.decodeResource(this.getResources(), R.drawable.kist_3_big, options);
            video_show = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.video_show, options), 48, 48, true);
            int inset=2;
            // In brush mode only brushes 2 and 3 can be locked, by isVipTools and isVipExtras, so
            // the badge position is taken from brush icon 2.
            int badgeX =  toolIcon2.getWidth()-video_show.getWidth()-inset;
            int badgeY =  toolIcon2.getHeight()-video_show.getHeight()-inset;
            if(MainActivity.isVipTools == false) {
                Canvas canvas = new Canvas(toolIcon2);
                Paint p = new Paint();
                canvas.drawBitmap(toolIcon2, 0, 0, p);
                canvas.drawBitmap(video_show, badgeX, badgeY, p);
            }

            if(MainActivity.isVipExtras == false) {
                Canvas canvas = new Canvas(toolIcon3);
                Paint p = new Paint();
                canvas.drawBitmap(toolIcon3, 0, 0, p);
                canvas.drawBitmap(video_show, badgeX, badgeY, p);
            }

            toolButton0.setImageBitmap(toolIcon0);
            toolButton1.setImageBitmap(toolIcon1);
            toolButton2.setImageBitmap(toolIcon2);
            toolButton3.setImageBitmap(toolIcon3);

        }


        // Eraser and pipette modes skip both branches but still show the panel with the icons it
        // had before.
        slidePanel.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(slidePanel, "alpha", 0f, 1f);
        animator.setDuration(ANIMATION_MS);
        animator.start();

            showSizeBar();

        } catch (Exception ex) {if (tracker != null) tracker.trackException(ex); Logger.logException(ex); }
    }
    /*
    *   загружаем настройки последнего использования
    * */
    void restorePrefs()
    {
        try {
            // The paint colour and brush index are not restored from preferences; they always
            // start at the first red colour and brush 0.
            prefs = getSharedPreferences("conf", MODE_PRIVATE);
            paintColor = ColorPalettes.redPalette[0];
            toolIndex = 0;
            // Only the size bar position is persisted; the default of 2 selects sizeMedium.
            int penSize = prefs.getInt("PenSize", 2);
            savedIndex = toolIndex;
            if (toolMode == 0)
                imageView.set_ScroolType(false);
            else
                imageView.set_ScroolType(true);

            VerticalSeekBar seek = findViewById(R.id.seekbar2);
            // The brush size is set explicitly as well, so BrushTool matches the bar whether or
            // not setProgress reaches the seek bar listener.
            seek.setProgress(penSize);
            switch (penSize) {
                case 0:
                    paintEngine.setBrushSize(BrushTool.sizeTiny);
                    break;
                case 1:
                    paintEngine.setBrushSize(BrushTool.sizeSmall);
                    break;
                case 2:
                    paintEngine.setBrushSize(BrushTool.sizeMedium);
                    break;
                case 3:
                    paintEngine.setBrushSize(BrushTool.sizeLarge);
                    break;
            }
        } catch (Exception ex) {if (tracker != null) tracker.trackException(ex); Logger.logException(ex); }
    }

    /**
     * Stores the size bar progress under PenSize, the key restorePrefs reads; commit writes
     * synchronously.
     */
    void savePrefs()
    {
        try {
            prefs = getSharedPreferences("conf", MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            VerticalSeekBar seek = findViewById(R.id.seekbar2);
            int penSize = seek.getProgress();
            ed.putInt("PenSize", penSize);
            ed.commit();
        }
        catch (Exception ex){if (tracker != null) tracker.trackException(ex); Logger.logException(ex); }
    }

    /**
     * Opens the free colour dialog on lastColor. Opening already makes the picker's colour the
     * paint colour and rebuilds the line picker around it; the confirm button then applies the
     * final pick.
     */
    public void showColorDialog() {
        try {
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogCustom);

            View view = getLayoutInflater().inflate(R.layout.choise_palitra, null);
            builder.setView(view);
            ColorPicker picker = view.findViewById(R.id.picker);
            SVBar svBar = view.findViewById(R.id.svbar);

            Button colorSelectedBtn = view.findViewById(R.id.colorSelectedBtn);
            // The dialog is shown before the button listener is installed; the listener needs the
            // returned dialog object to dismiss it.
            final android.support.v7.app.AlertDialog dialog = builder.show();
            colorSelectedBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // здесь все настраиваем
                            dialog.dismiss();
                            long tim_ = System.currentTimeMillis();
                            // A colour that ColorUtils.isDarkColor flags is replaced by the fixed
                            // grey 13, 13, 13.
                            if (ColorUtils.isDarkColor(pickedColor))
                                pickedColor = Color.argb(0xff, 13, 13, 13);  //для отемного меняем на по ярче
                            // The alpha is forced to 0xFF: a colour with alpha 0x80 and red 200
                            // that is not flagged as dark comes out opaque with red 200 unchanged.
                            pickedColor = Color.argb(0xff, Color.red(pickedColor), Color.green(pickedColor), Color.blue(pickedColor));
                            paintColor = pickedColor;// Выбираем новый цвет из палитры как основной

                            lastColor = pickedColor;

                            // Marks the custom button, then shows a gradient built around the new
                            // colour starting at position 0 and passes the colour to BrushTool
                            // with the current tool.
                            updateColorButtons(8);  //   сохранить позицию в палитре
                            ColorPalettes.buildGradient(paintColor);
                            linePicker.setColors(ColorPalettes.gradient);
                            linePicker.setSelectedColorPosition(0);
                            paintEngine.setTool(paintColor, toolIndex, toolMode);

                            tim_ = System.currentTimeMillis() - tim_;

                            Logger.logInfo("setOnColorChangedListener:" + tim_);
                        }
                    });
            picker.addSVBar(svBar);

            // Reading the colour back from the picker means the paint colour is what the picker
            // shows, which may differ from lastColor if the picker adjusts it.
            picker.setColor(lastColor);
            paintColor = picker.getColor();
            lastColor = paintColor;
            pickedColor = paintColor;
            ColorPalettes.buildGradient(paintColor);
            linePicker.setColors(ColorPalettes.gradient);
            paintEngine.setTool(paintColor, toolIndex, toolMode);
            picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
                @Override
                public void onColorChanged(int color) {
                    // pickedColor starts at the colour the picker opens on and then follows this
                    // listener, so the confirm button uses the colour shown.
                    pickedColor = color;
                }
            });
        }  catch (Exception ex) {   if (tracker != null) tracker.trackException(ex); Logger.logException(ex)   ; }
    }

    /**
     * Changes only the colour; tool mode and index go to BrushTool unchanged.
     */
    private void setPaintColor(int value) {
        try{
        paintColor = value;
        paintEngine.setTool(paintColor, toolIndex, toolMode);
        } catch (Exception ex) {if (tracker != null) tracker.trackException(ex); Logger.logException(ex); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_coloring, menu);
            // Imported pictures hide the second menu item, counted from 0 in the menu resource.
            if (imported)
                menu.getItem(1).setVisible(false);
        } catch (Exception ex)
        {if (tracker != null) tracker.trackException(ex); Logger.logException(ex);}
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle action bar item clicks here. The action bar will
            // automatically handle clicks on the Home/Up button, so long
            // as you specify a parent activity in AndroidManifest.xml.
            int id = item.getItemId();

            // Undo, finish and start-over are handled here and consume the click; Home finishes
            // the activity and still falls through to the base class.
            if (id == R.id.one_stage_back_paint) {
                undoStep();
                return true;
            }
            if (id == R.id.complited_menu_click) {
                onCompliteClick(null);
                return true;
            }

            if (id == R.id.refresh_new_image) { //refresh_new_image
                confirmNewImage();
                return true;
            }
            if (item.getItemId() == android.R.id.home) {
                finish();
            }
        }  catch (Exception ex) {   if (tracker != null) tracker.trackException(ex); Logger.logException(ex); }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Removes the view with the given id from its parent, hides the banner and pins the bottom bar
     * to the bottom, left and right of its parent. The new LayoutParams are RelativeLayout ones,
     * so that bar's parent has to be a RelativeLayout.
     */
    protected void removeAdView(int id) {
        try
        {
            View decorView = getWindow().getDecorView();
            View nativeAdv = decorView.findViewById(id);
            if (nativeAdv != null) {
                // The parent is cast to ViewGroup and the view removed from it.
                ViewGroup parent = (ViewGroup) nativeAdv.getParent();
                parent.removeView(nativeAdv);
                parent.invalidate();
            }
            hideBanner();

            LinearLayout bottomLayout = decorView.findViewById(R.id.linear12);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            bottomLayout.setLayoutParams(params);
        }catch (Exception ex) {if (tracker != null) tracker.trackException(ex); Logger.logException(ex); }
    }

    /**
     * Unlock slot passed from openSelector through the ad managers to rewardCallback: 1 to 3 for
     * fill gradients 1 to 3, 12 and 13 for brushes 2 and 3.
     */
    int pendingSlot = 0;

    /**
     * Receives the ad result with the slot as a string, sets the VIP flag for that slot and
     * switches to the unlocked tool. Worked case: slot "12" with a reward selects brush mode,
     * toolIndex 2, and sets MainActivity.isVipTools.
     */
    private AdManager.AdCallback rewardCallback = new AdManager.AdCallback() {
        @Override
        public void onResult(boolean rewarded, String slot) {
            try {
                // A slot that is not a number throws here and is only reported; an unrewarded
                // result returns without changes.
                int slotIndex = Integer.parseInt(slot);
                Logger.logInfo("reward complite:" + slotIndex + "  rew:" + rewarded);
                if (!rewarded) return;
                // Activate feature by slot
                if (slotIndex == 1) {
                    toolMode = 0;
                    toolIndex = 0;
                    gradientIndex = 1;
                    MainActivity.isVip = true;
                    updateMenuIcon();
                    hidePanel();
                }
                if (slotIndex == 2) {
                    toolMode = 0;
                    toolIndex = 0;
                    gradientIndex = 2;
                    MainActivity.isVipPalettes = true;
                    updateMenuIcon();
                    hidePanel();
                }
                if (slotIndex == 3) {
                    toolMode = 0;
                    toolIndex = 0;
                    gradientIndex = 3;
                    MainActivity.isVipBrushes = true;
                    updateMenuIcon();
                    hidePanel();
                }
                if (slotIndex == 12) {
                    toolMode = 1;
                    toolIndex = 2;
                    gradientIndex = 0;
                    MainActivity.isVipTools = true;
                    updateMenuIcon();
                    hidePanel();
                }
                if (slotIndex == 13) {
                    toolMode = 1;
                    toolIndex = 3;
                    gradientIndex = 0;
                    MainActivity.isVipExtras = true;
                    updateMenuIcon();
                    hidePanel();
                }

                // Runs for every rewarded result, including slots that match no case, in which
                // case the current tool is sent again.
                paintEngine.setTool(paintColor, toolIndex, toolMode);

                showSizeBar();
            } catch (Exception ex)
            {   if (tracker != null) tracker.trackException(ex); Logger.logException(ex);}
        }
    };

    /**
     * Handles two returns: a confirmed save from the completion screen ends this activity with
     * that data as its result, and the selector's answer either plays a rewarded ad for
     * pendingSlot or removes the banner.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            // Finishes only when the completion screen reports isSavedOK; a missing data intent is
            // logged and the activity stays.
            if (requestCode == MainActivity.request_completed_paint) {
                boolean complited = false;
                if (data != null)
                    complited = data.getBooleanExtra("isSavedOK", false);
                else
                    Logger.logInfo("data==null");
                if (complited) {
                    setResult(RESULT_OK, data);       //обработчик события onActivityResult
                    finish();
                }
            }
        if (requestCode == MainActivity.request_buy_or_video) {
            if (data != null) {
                int result = 0;
                if (data != null)
                    result = data.getIntExtra("result", 0);
                // Result 1 asks for a reward: videoAd is tried first, fullscreenAd second, and a
                // message is shown when neither has an ad ready.
                if (result == 1) {
                    boolean isReady = false;
                    boolean fs_isReady = false;
                    if (videoAd != null)
                        isReady = videoAd.isRewardedVideoReady();
                    if (fullscreenAd != null)
                        fs_isReady = fullscreenAd.isReady();
                    if (isReady) {
                        if (videoAd != null)
                            videoAd.showRewardedVideo(rewardCallback, "" + pendingSlot);
                    } else if (fs_isReady) {
                        if (fullscreenAd != null)
                            fullscreenAd.showAd(rewardCallback, "" + pendingSlot, this);
                    } else {
                        tracker.trackEvent("UI", "Video is not Loaded", "");
                        MainActivity.showMessageDialog(this, getString(R.string.video_not_load));
                        Logger.logInfo("Video is not Loaded!!!");
                    }
                }
                // Result 2 removes the banner and re-lays the bottom bar.
                if (result == 2) {
                    removeAdView(R.id.adView);
                }
            }
        }
        } catch (Exception ex) {if (tracker != null) tracker.trackException(ex); Logger.logException(ex); }
    }

    /**
     * Saves on a background thread and then opens the completion screen; its answer comes back
     * through onActivityResult with request_completed_paint.
     */
    public void onCompliteClick(View view)
    {
        try
        {
            tracker.trackEvent("UI", "onCompliteClick", "");
            new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        if(imported)
                            ImageStore.saveImportedImage(bitmap,false,resName,Coloring.this);
                        else
                            ImageStore.saveUserImage(bitmap, resName, Coloring.this);
                        // The save and last_res_name are written before modified is cleared, so a
                        // pause during the save still sees the picture as changed.
                        prefs = getSharedPreferences("conf", MODE_PRIVATE);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putString("last_res_name", resName);
                        Logger.logInfo("Coloring:last_res_name:"+resName);
                        ed.commit();
                        modified = false;
                            // The completion screen is started on the UI thread only after the
                            // save has returned, so it can open the saved copy.
                            runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent_goto = new Intent(getApplicationContext(), ComplitedPaintActivity.class);
                                        intent_goto.putExtra("res_name", resName);
                                        intent_goto.putExtra("isImportRes", imported);
                                        startActivityForResult(intent_goto, MainActivity.request_completed_paint);
                                    }
                                });
                    }
                }).start();
        } catch (Exception ex) {if (tracker != null) tracker.trackException(ex); Logger.logException(ex); }
    }

    /**
     * Native bitmap helpers from the library loaded by the static block. Of these, the activity
     * itself calls only floodFill, floodFillGradient and preparedImg.
     */
    public static native Bitmap jniGetBitmapFromStoredBitmapData(Bitmap bitmap, ByteBuffer data);
    public static native void jniFreeBitmapData(ByteBuffer data);
    public static native ByteBuffer jniStoreBitmapData(Bitmap bitmap);

    public static native void importFilter(Bitmap bitmap,int strength);
    public static native void filterImg(Bitmap bitmap, int style, int unused);
    /**
     * Both fill methods edit the bitmap in place and take their start point in bitmap pixels; the
     * activity passes Color.BLACK as lineColor and 240 as threshold.
     */
    public static  native  void floodFillGradient(Bitmap bitmap, int x, int y, int mode,int color1,int color2, int lineColor, int threshold);
    public static  native  void floodFill(Bitmap bitmap, int x, int y,  int color, int lineColor, int threshold);
    public static native void drawingKarandash(Bitmap bitmap,int x, int y, int color, int pattern, int size);
    public static native void floodCircle(Bitmap bitmap, int x1, int y1,int x2 ,int y2,int color, int pattern, int size);
    public static  native  void preparedImg(Bitmap bitmap);

}
