/*
 * Runs the main screen of a coloring app. It builds image lists from drawable resources and saved
 * user files, shows one list in a two-column grid, and sends taps to the coloring screen or to
 * choice screens started for a result. onCreate shows a splash screen, then a background thread
 * fills every list through recalculate_all_resources and hands off to the UI thread. The UI thread
 * sets up the toolbar and drawer, picks the first category and closes the splash. Returning
 * screens come back through onActivityResult, keyed by the static request codes, which delete,
 * share, reopen or refresh single grid rows. category_index, selected_index and res_name_selected
 * are shared state: the click listener sets them before a screen opens, and the result handlers
 * read them afterwards.
 */
package com.telnevio.coloring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Toast;

import com.rampo.updatechecker.UpdateChecker;
import com.rampo.updatechecker.UpdateCheckerResult;
import com.telnevio.ui.PhotoAdapter;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;
import hotchemi.android.rate.StoreType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

/**
 * Also acts as the drawer's item listener. The category lists are fields, so the click listener,
 * the result handlers and the refresh methods all index the same list objects.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {


    public static String adAppId = "ca-app-pub-0000000000000000~0000000000";
    public static String adInterstitialId = "ca-app-pub-0000000000000000/0000000000";
    public static String adRewardedId = "ca-app-pub-0000000000000000/0000000001";
    public static String adBannerId = "ca-app-pub-0000000000000000/0000000002";

    /**
     * All five flags start false and are switched to true together in onCreate when
     * ImageStore.isAdsEnabled reports true. No code in this class sets them back to false.
     */
    public static boolean isVip = false;
    public static boolean isVipPalettes = false;
    public static boolean isVipBrushes = false;
    public static boolean isVipTools = false;
    public static boolean isVipExtras = false;

    public static String supportEmail = "contact@app.example";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Results are
     * told apart only by these numbers, so they must stay distinct from each other and from the
     * permission request code 3573.
     */
    public static int request_coloring = 19;
    public static int request_select_my_work = 20;
    public static int request_new_image = 21;
    public static int request_completed_paint = 22;
    public static int request_unused23 = 23;
    public static int request_select_my_work_alt = 24;
    public static int request_settings = 25;
    public static int request_buy_or_video = 26;
    public static int request_import = 27;

    static String device_manufacturer = Build.MANUFACTURER;
    static String device_model = Build.MODEL;
    static int sdk_version = Build.VERSION.SDK_INT;
    static String release_version = Build.VERSION.RELEASE;
    /**
     * Built once when the class loads: manufacturer, the model in brackets, then the API level and
     * release string. For example, SDK 28 with release "9" ends in "] Api:28 9".
     */
    public static String device_info = device_manufacturer + "[" + device_model + "] Api:" + sdk_version + " " + release_version;

    public static int[] new_image_ids = {};
    /**
     * Current grid adapter. Its mode is the category number it was built for, and open_coloring
     * reads that mode when called with -1. refresh_category_list replaces it on every call.
     */
    private PhotoAdapter category_adapter = null;
    private RecyclerView my_recyclerView;
    Toolbar toolbar = null;
    BillingManager billing_helper = null;
    AnalyticsTracker tracker = null;
    AdManager videoAd = null;
    UnityAdManager unityAd = null;
    private Constants share_helper = null;


    boolean pendingFlag = false;
    public static boolean splash_finished = false;
    ProgressDialog requestDialog = null;

    /**
     * Lists behind the grid. category_my_works holds saved user works and imports.
     * category_0_works to category_6_works hold catalog drawables and are chosen by category_index
     * 1 to 7, one more than their suffix. category_best_works is reached with 777. Every list
     * except the best-works one stays null until recalculate_all_resources assigns a new list.
     */
    List<ImageStore.ImageItem> category_my_works = null;
    List<ImageStore.ImageItem> category_best_works = new ArrayList<ImageStore.ImageItem>();
    List<ImageStore.ImageItem> category_0_works = null;
    List<ImageStore.ImageItem> category_1_works = null;
    List<ImageStore.ImageItem> category_2_works = null;
    List<ImageStore.ImageItem> category_3_works = null;
    List<ImageStore.ImageItem> category_4_works = null;
    List<ImageStore.ImageItem> category_5_works = null;
    List<ImageStore.ImageItem> category_6_works = null;
    /**
     * Which list the grid shows: 0 is my works, 1 to 7 are the catalog lists, and 777 is best
     * works.
     */
    int category_index = 0;
    /**
     * Row position of the last tapped item in the list on screen. The click listener sets it
     * before any dialog or coloring screen starts, and the result handlers read it again when
     * results arrive.
     */
    int selected_index = 0;
    /**
     * Name of the item last tapped or imported. update_element_in_category reads this field, not
     * getSelectedResName. Several locals in onActivityResult have the same name but do not change
     * this field.
     */
    String res_name_selected = null;
    /**
     * True while the coloring result of a finished import is still expected. It sends
     * update_element_in_category into its import branch once, and that branch clears it.
     */
    boolean pendingImport = false;

    UpdateChecker checker = null;


    /**
     * Compares the store version with the installed one by removing dots and commas and reading
     * both strings as integers. For example, "2.1" becomes 21 and "2.0" becomes 20; 21 is greater
     * than 20, so the dialog opens. If either string does not parse, the stack trace is printed
     * and nothing is shown.
     */
    private void checkUpdateVersion(String version){
        try{
            String versionDownloadable = version;
            String versionInstalled = ImageStore.getAppVersion(currentActivity);
            versionDownloadable = versionDownloadable.replace(".", "").replace(",", "");
            versionInstalled = versionInstalled.replace(".", "").replace(",", "");
            int intV = 0;
            int intMy = 0;
            try {
                intV = Integer.parseInt(versionDownloadable);
                intMy = Integer.parseInt(versionInstalled);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            Logger.logInfo("intV:" + intV + "  intMy:" + intMy);
            // The dialog is shown only when the downloadable number is greater than the installed
            // one. Equal or smaller returns here.
            if (intV <= intMy) {
                Logger.logInfo("No req update!");
                return;
            }
            // The Update button opens the store page for this package. The dialog appears only if
            // an installed app can handle the market link; otherwise the method just writes a log
            // line.
            Intent playstoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            if(playstoreIntent.resolveActivity(getPackageManager()) != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
                builder.setMessage(getResources().getString(R.string.check_version_app));
                builder.setCancelable(true);
                builder.setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(playstoreIntent);
                                dialog.cancel();
                            }
                        });
                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            else{
                Logger.logInfo("GooglePlay app not found");
            }
        }
        catch (Exception e){
            Logger.logException(e);
        }

    }

    /**
     * Set in onCreate. Used by the static error toast and by the version lookups in the update
     * callbacks, which have no context of their own.
     */
    static Activity currentActivity;

    /**
     * Holds the onCreate start time until UI setup finishes. It is then overwritten with the
     * elapsed milliseconds for the timing report.
     */
    long startTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
         try{
            startTime = System.currentTimeMillis();
             setContentView(R.layout.activity_main);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            /////////////////////////////////// splash ///////////////////////////////////
            Intent intent = new Intent(this, SplashScreen.class);
            // With SINGLE_TOP, the second start further down, which carries the finish extra, goes
            // to this splash instance if it is still on top instead of creating another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            /////////////////////////////////// splash ///////////////////////////////////

            AnalyticsTracker.init(this, (AnalyticsApplication) this.getApplication());
            tracker = AnalyticsTracker.getInstance();
            // Billing and the Unity ad manager are singletons set up with this activity; the
            // fields keep the instances they return.
            BillingManager.init(this, this);
            billing_helper = BillingManager.getInstance();
            UnityAdManager.createInstance(this, this);
            unityAd = UnityAdManager.getInstance();
            currentActivity = this;
            // When isAdsEnabled reports true, every VIP flag is set. The same check later decides
            // whether AdManager is created and whether video items are gated behind a choice
            // screen.
            if(ImageStore.isAdsEnabled(this)) {
                isVip = isVipBrushes = isVipExtras = isVipPalettes = isVipTools = true;

                if(tracker != null) tracker.trackEvent("UI", "VIP User", "");
            }


            // Installs a VM policy built with no detections or penalties selected, replacing
            // whatever policy was in force before.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Logger.logInfo("MainActivity:onCreate");
        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }

        try{
            // Grid setup has its own try block, so a failure in the setup above still leaves the
            // list with a layout manager and animator.
            my_recyclerView = findViewById(R.id.my_recyclerView);
            // Two columns. setHasFixedSize tells RecyclerView that changes to the items do not
            // change the size of the list view itself.
            my_recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            my_recyclerView.setHasFixedSize(true);

            my_recyclerView.setItemAnimator(new DefaultItemAnimator());
             my_recyclerView.getItemAnimator().setAddDuration(800);
            my_recyclerView.getItemAnimator().setRemoveDuration(700);
            my_recyclerView.getItemAnimator().setMoveDuration(800);
            my_recyclerView.getItemAnimator().setChangeDuration(800);
        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }

        try{
            // Both update-found callbacks call checkUpdateVersion, so the store dialog depends
            // only on the numeric comparison there, even when the library reports the update as
            // already shown. The other callbacks only log.
            checker = new UpdateChecker(MainActivity.this, new UpdateCheckerResult() {

                @Override
                public void foundUpdateAndShowIt(String version) {
                    checkUpdateVersion(version);
                    Logger.logInfo("Update available:Version downloadable: " + version + " Version installed: " + ImageStore.getAppVersion(currentActivity));
                }

                @Override
                public void foundUpdateAndDontShowIt(String version) {
                    checkUpdateVersion(version);
                    Logger.logInfo("Already Shown:Version downloadable: " + version + " Version installed: " + ImageStore.getAppVersion(currentActivity));
                }

                @Override
                public void returnUpToDate(String version) {
                    Logger.logInfo("Updated:Version downloadable: " + version + " Version installed: " + ImageStore.getAppVersion(currentActivity));
                }

                @Override
                public void returnMultipleApksPublished() {
                    Logger.logInfo("returnMultipleApksPublished");
                }

                @Override
                public void returnNetworkError() {
                    Logger.logInfo("returnNetworkError");
                }

                @Override
                public void returnAppUnpublished() {
                    Logger.logInfo("returnAppUnpublished");
                }

                @Override
                public void returnStoreError() {
                    Logger.logInfo("returnStoreError");
                }
            });
        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }

        // Loading runs off the UI thread because recalculate_all_resources probes many drawable
        // names and loads every catalog bitmap. View work returns to the UI thread through
        // runOnUiThread once the lists exist.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Context context = getApplicationContext();
                    recalculate_all_resources(context);

                    // The update check starts only after the lists are built, and it starts from
                    // this background thread.
                    checker.start();

                    Intent ptServ = new Intent(context, mySound.class);
                    // The sound service receives TYPE 1 here, TYPE 2 in onResume and TYPE 3 in
                    // onPause, and is stopped in onDestroy.
                    ptServ.putExtra("TYPE", 1);
                    startService(ptServ);
                    tracker.trackScreen("Main Activity");
                } catch (Exception e) {
                    if(tracker != null)
                        tracker.trackException(e);
                    Logger.logException(e);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                        // AdManager is created only when isAdsEnabled reports false. Otherwise
                        // videoAd stays null, which is why every later use checks it first.
                        if(!ImageStore.isAdsEnabled(getApplicationContext())) {
                            AdManager.createInstance(getApplicationContext());
                            videoAd = AdManager.getInstance();
                        }

                        String last_res_name = getSharedPreferences("conf", MODE_PRIVATE).getString("last_res_name", "");
                        if (last_res_name != null && last_res_name.length() > 0) {
                        }

                        toolbar = findViewById(R.id.toolbar);
                        setSupportActionBar(toolbar);
                        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                            }
                        });


                        DrawerLayout drawer = findViewById(R.id.drawer_layout);
                        // The toggle ties the toolbar's navigation icon to the drawer; syncState
                        // draws the icon for the drawer's current state.
                        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                                MainActivity.this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close );
                        drawer.setDrawerListener(toggle);
                        toggle.syncState();

                        NavigationView navigationView = findViewById(R.id.nav_view);
                        navigationView.setNavigationItemSelectedListener(MainActivity.this);
                        navigationView.setItemIconTintList(null);

                        // Turns the start timestamp into elapsed time. This covers the background
                        // load plus the UI setup up to this point.
                        startTime = System.currentTimeMillis() - startTime;
                        if(tracker != null)
                            tracker.trackTiming("MainApp", "Loading Time", startTime);
                        Logger.logInfo("Loading MainActivity time:" + startTime);

                        // Opens on my works if the user has any saved or imported item. Otherwise
                        // it opens the first catalog list (index 1) and titles the toolbar with
                        // the app name. This reads category_my_works, which the background step
                        // has just assigned.
                        if( category_my_works.size() != 0 ) {
                            category_index = 0;
                            refresh_category_list();
                        }
                        else{
                            category_index = 1;
                            category_adapter = null;
                            refresh_category_list();
                            toolbar.setTitle(getString(R.string.app_name));
                        }



                        /////////////////////////////////// splash ///////////////////////////////////
                        Intent intent = new Intent(MainActivity.this, SplashScreen.class);
                        // Second start of the splash, with finish set to true. It is sent only
                        // after the first list is on screen, and splash_finished records that for
                        // other classes.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("finish", true);
                        startActivity(intent);
                        splash_finished = true;
                        // Asks for storage permissions. Android delivers the answer to
                        // onRequestPermissionsResult below.
                        ImageStore.requestStoragePermissions(MainActivity.this);

                        ////////////////////////////////RATE APP - DIALOG
                            show_rate_dialog();
                        } catch (Exception e) {
                        if(tracker != null)
                            tracker.trackException(e);
                        Logger.logException(e);
                    }
                    }

                });
            }
        };
        thread.start();
    }


    /**
     * Posts the text to errorHandler as message 1, so any thread can call this. The toast is then
     * shown on the handler's thread, using currentActivity as the context.
     */
    public static void showErrorMessage(String msg) {
        Message msg_c = new Message();
        msg_c.what = 1;
        msg_c.obj = msg;
        errorHandler.sendMessage(msg_c);
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that first initializes this class. Messages whose what is not 1 are ignored.
     */
    private static Handler errorHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String error = (String) msg.obj;
                Toast.makeText(MainActivity.currentActivity, "ERROR:" + error, Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Shows a one-button dialog in the app's dialog style. Any exception while building or showing
     * it is logged and not rethrown.
     */
    public static void showMessageDialog(Context context, String message) {
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Returns the spinner so the caller can later pass it to hideLoadingDialog. Returns null if
     * creating or showing it throws; hideLoadingDialog accepts null.
     */
    public static ProgressDialog showLoadingDialog(Context context) {
        try{
            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.show();
            Logger.logInfo("showLoadingDialog");
            return dialog;
        } catch (Exception e) {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * cancel notifies any cancel listener and closes the dialog, and dismiss follows. A null
     * dialog only produces the log line.
     */
    public static void hideLoadingDialog(ProgressDialog dialog) {
        try{
            Logger.logInfo("hideLoadingDialog");
            if(dialog != null) {
                dialog.cancel();
                dialog.dismiss();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    /**
     * Sets up the rating prompt to qualify after 5 days from install and 20 launches, with 2 days
     * between reminders. monitor records this launch. The prompt itself is attempted only when
     * AnalyticsTracker reports a network.
     */
    void show_rate_dialog(){

        Logger.logInfo("rate_app");
        try {

            AppRate.with(this)
                    .setStoreType(StoreType.GOOGLEPLAY)
                    .setInstallDays(5)
                    .setDebug(false)
                    .setLaunchTimes(20)
                    .setRemindInterval(2)
                    .setOnClickButtonListener(new OnClickButtonListener() {
                        @Override
                        public void onClickButton(int rate) {
                            // The rating callback reports the dialog button: positive for rated,
                            // neutral for later and negative for never ask again. Each is tracked
                            // only when a tracker exists.
                            if(rate == DialogInterface.BUTTON_POSITIVE && tracker != null) {
                                tracker.trackEvent("RateApp", "Rate OK!", "");
                            }
                            if(rate == DialogInterface.BUTTON_NEUTRAL && tracker != null) {
                                tracker.trackEvent("RateApp", "Rate later", "");
                            }
                            if(rate == DialogInterface.BUTTON_NEGATIVE && tracker != null) {
                                tracker.trackEvent("RateApp", "Rate no show again", "");
                            }
                            Logger.logInfo("Rate:" + rate);
                        }
                    })
                    .monitor();
            if(AnalyticsTracker.isNetworkAvailable(this))
                AppRate.showRateDialogIfMeetsConditions(this);
        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Maps category_index to its list and returns the id at selected_index: 0 is my works, 1 to 7
     * are catalog lists 0 to 6, 777 is best works. Returns null for any other index, or when the
     * lookup throws, for example with a position past the end of the list.
     */
    String getSelectedResName(){
        int index = selected_index;
        String res_name = null;
        try {


            switch (category_index){
                case 0:
                    res_name = category_my_works.get(index).id;
                    break;
                case 1:
                    res_name = category_0_works.get(index).id;
                    break;
                case 2:
                    res_name = category_1_works.get(index).id;
                    break;
                case 3:
                    res_name = category_2_works.get(index).id;
                    break;
                case 4:
                    res_name = category_3_works.get(index).id;
                    break;
                case 5:
                    res_name = category_4_works.get(index).id;
                    break;
                case 6:
                    res_name = category_5_works.get(index).id;
                    break;
                case 7:
                    res_name = category_6_works.get(index).id;
                    break;
                case 777:
                    res_name = category_best_works.get(index).id;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
        return res_name;
    }

    /**
     * Starts the coloring screen for row selected_index. The list comes from the adapter's mode
     * unless category_index_new is not -1, so -1 means the list now on screen. Only my-works items
     * pass a true imported flag. Best works look up their drawable by name. An unknown category
     * still starts Coloring, with an empty name and id -1.
     */
    void open_coloring(int category_index_new){
        int index = selected_index;
        try {



            int category_local = 0;
            if(category_adapter != null)
                category_local = category_adapter.mode;
            if(category_index_new != -1)
                category_local = category_index_new;
            int res_id = -1;
            boolean is_import = false;
            String res_name = "";
            switch (category_local){
                case 0:
                    res_name = category_my_works.get(index).id;
                    res_id = category_my_works.get(index).resourceId;
                    is_import = category_my_works.get(index).imported;
                    break;
                case 1:
                    res_name = category_0_works.get(index).id;
                    res_id = category_0_works.get(index).resourceId;
                    break;
                case 2:
                    res_name = category_1_works.get(index).id;
                    res_id = category_1_works.get(index).resourceId;
                    break;
                case 3:
                    res_name = category_2_works.get(index).id;
                    res_id = category_2_works.get(index).resourceId;
                    break;
                case 4:
                    res_name = category_3_works.get(index).id;
                    res_id = category_3_works.get(index).resourceId;
                    break;
                case 5:
                    res_name = category_4_works.get(index).id;
                    res_id = category_4_works.get(index).resourceId;
                    break;
                case 6:
                    res_name = category_5_works.get(index).id;
                    res_id = category_5_works.get(index).resourceId;
                    break;
                case 7:
                    res_name = category_6_works.get(index).id;
                    res_id = category_6_works.get(index).resourceId;
                    break;
                case 777:
                    res_name = category_best_works.get(index).id;
                    res_id = ImageStore.getCategoryDrawableId(this, res_name);
                    break;
                default:
                    break;
            }
            Intent intent = new Intent(getApplicationContext(), Coloring.class);
            intent.putExtra("res_name", res_name);
            intent.putExtra("res_name_id", res_id);
            intent.putExtra("isImportRes", is_import);
            // Started for request_coloring, so onActivityResult can refresh the tapped row when
            // the user comes back.
            startActivityForResult(intent, request_coloring);
            overridePendingTransition(R.anim.open_activity, R.anim.slide_out);
        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }


    /**
     * Every result first goes to the billing helper and is then matched against the request codes
     * below. Each branch tests its own code, so at most one group acts on a given call. An
     * exception anywhere in the chain is logged and tracked, not rethrown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try{

            Logger.logInfo("Main:onActivityResult:requestCode = " + requestCode + ", resultCode = " + resultCode);

            if (billing_helper != null) {
                // Pass on the activity result to the helper for handling
                billing_helper.onActivityResult(requestCode, resultCode, data);
            }


            // The settings screen returns result 1 to ask for the no-ads purchase. If launching
            // the purchase throws, the user sees the no-connection message.
            if (resultCode == Activity.RESULT_OK && data != null && requestCode == request_settings)
            {
                int billing_result = data.getIntExtra("result", 0);
                if(billing_result == 1)               {
                    try {
                        billing_helper.launchPurchaseFlow(this,
                                BillingManager.noAdsSku,
                                "inapp");
                    } catch (Exception e) {
                        MainActivity.showMessageDialog(this, getString(R.string.error_no_internet_connected));
                        e.printStackTrace();
                    }
                }
            }


            // Results of the my-work choice screen: 1 deletes the completed image and reopens
            // coloring; 2 deletes the user copy and restarts from the catalog image; 3 shares; 4
            // deletes and removes the grid row. selected_index still points at the tapped row
            // here.
            if (resultCode == Activity.RESULT_OK && data != null && (requestCode == request_select_my_work || requestCode == request_select_my_work_alt))
            {   Logger.logInfo("onActivityResult:ON_RESULT_CODE_REQ_SELECT_MY_WORK");
                int dialog_result = data.getIntExtra("result", 0);
                if(dialog_result == 1)
                {

                    // The delete runs before open_coloring, so the coloring screen starts without
                    // the completed file. An interstitial is requested only when an AdManager
                    // exists.
                    ImageStore.deleteCompletedImage(getSelectedResName(), isSelectedImported(), this);
                    open_coloring(-1);
                    if(videoAd != null) videoAd.showInterstitial();
                }
                if(dialog_result == 2)
                {
                    String res = getSelectedResName();
                    tracker.trackEvent("UI", "New image click", res);

                    ImageStore.deleteImage(res, isSelectedImported(), false, this);
                    // Turns the saved name back into a catalog position. If parseImageId returns 2
                    // and parseImageVariant returns 5, open_coloring(3) opens item 5 of
                    // category_2_works. selected_index is overwritten so the lookup uses the
                    // catalog position, not the my-works row.
                    int new_category = ImageStore.parseImageId(res) + 1;
                    selected_index  = ImageStore.parseImageVariant(res) ;
                    open_coloring(new_category);
                    if(videoAd != null) videoAd.showInterstitial();
                }
                if(dialog_result == 3)
                {
                    String res_name_selected = getSelectedResName();
                    tracker.trackEvent("UI", "Share image click", res_name_selected);
                    Logger.logInfo("res_name_selected:" + res_name_selected);
                    Bitmap bitmapUnit = null;
                    // Non-imported works use the completed image and fall back to the work in
                    // progress when there is none. Imported works load from the gallery store.
                    if(!isSelectedImported())
                    {
                        bitmapUnit = ImageStore.loadCompletedImage(res_name_selected, this);
                        if (bitmapUnit == null)
                            bitmapUnit = ImageStore.loadUserImage(res_name_selected, this);
                    }
                    else
                        bitmapUnit = ImageStore.loadGalleryImage(res_name_selected, true,this);
                    ImageStore.shareBitmap(bitmapUnit, this, data);
                }
                if(dialog_result == 4)
                {
                    tracker.trackEvent("UI", "Delete image click", getSelectedResName());
                    // Files are removed first, then the row. delete_element_in_category finds the
                    // name through selected_index, so it has to run while selected_index still
                    // points at this row.
                    ImageStore.deleteImage(getSelectedResName(), isSelectedImported(), true, this);
                    delete_element_in_category(selected_index, this);
                }
            }

            // Buy-or-video screen: result 1 asks to watch a rewarded video, and result 2 reports a
            // finished purchase.
            if (resultCode == Activity.RESULT_OK && data != null && requestCode == request_buy_or_video)
            {
                int dialog_result = data.getIntExtra("result", 0);
                Logger.logInfo("onActivityResult: buy or video:" + dialog_result);
                if(dialog_result == 1)
                {

                    String res_name_selected = getSelectedResName();

                    // The AdManager video is tried first and the Unity one second. Both report
                    // back through videoCallback, which opens coloring on success. If neither is
                    // ready, the user gets a message and nothing opens.
                    boolean isAdLoaded = false;
                    if(videoAd != null)
                        isAdLoaded = videoAd.isRewardedVideoReady();
                    boolean isUnityAdLoaded = unityAd != null ? unityAd.isReady() : false;
                    if (isAdLoaded)
                    {
                        if(videoAd != null)
                            videoAd.showRewardedVideo(videoCallback, res_name_selected);
                    }
                    else
                    if (isUnityAdLoaded) {
                        if(unityAd != null)
                            unityAd.showAd(videoCallback, res_name_selected, this);

                    }
                    else
                    {
                        tracker.trackEvent("UI", "Video is not Loaded", "");
                        MainActivity.showMessageDialog(this, getString(R.string.video_not_load));
                        Logger.logInfo("Video is not Loaded!!!");
                    }
                }
                // Result 2 is a finished purchase. The grid lets go of its list first, all resources
                // are rebuilt off the UI thread, then the adapter is rebuilt on the UI thread and the
                // spinner closed in that order, so the list never shows the discarded lists.
                if(dialog_result == 2) {
                    final ProgressDialog loading_dialog = MainActivity.showLoadingDialog(this);
                    if (my_recyclerView != null)
                        my_recyclerView.setAdapter(null);
                    new Thread(new Runnable() {
                        public void run() {
                            Logger.logInfo("if(responseCode == GoogleBilling.BILLING_RESPONSE_RESULT_OK)!!!!!!!");

                            recalculate_all_resources(MainActivity.this);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    refresh_category_list();
                                    MainActivity.hideLoadingDialog(loading_dialog);
                                }
                            });
                        }
                    }).start();



                    // Tracked at once on the UI thread, without waiting for the background rebuild
                    // to finish.
                    if(tracker != null) tracker.trackEvent("UI", "Buy: OK!! :)", "");
                }
            }





            // Handled for every result code, so leaving the coloring screen with Back still
            // refreshes the tapped row. If data is missing, all the flags stay false.
            if (requestCode == request_coloring) {
                String res_name = null;
                boolean isImportedResource = false;
                boolean isAppliedanyEffect = false;
                boolean isSavedOK = false;
                boolean isShareOK = false;

                if (data != null) {
                    res_name = data.getStringExtra("res_name");
                    isImportedResource = data.getBooleanExtra("isImportRes", false);
                    isSavedOK = data.getBooleanExtra("isSavedOK", false);
                    isShareOK = data.getBooleanExtra("isShareOK", false);
                    isAppliedanyEffect = data.getBooleanExtra("isApplyanyEffect", false);
                } else {
                    Logger.logInfo("data==null");
                }


                // Both flags stay false whenever data is null, so data is never null inside this
                // block. The newFile extra falls back to the selected name but is only logged; the
                // bitmap is loaded by the selected name.
                if (isSavedOK && isShareOK) {

                    String res_name_selected = getSelectedResName();
                    String new_filename = data.getStringExtra("newFile");
                    if(new_filename == null) new_filename = res_name_selected;
                    Logger.logInfo("new_filename:" + new_filename);

                    Logger.logInfo("res_name_selected:" + res_name_selected);

                    Bitmap bitmapUnit = null;
                    if(!isSelectedImported())
                    {
                        bitmapUnit = ImageStore.loadCompletedImage(res_name_selected, this);
                            if (bitmapUnit == null)
                                bitmapUnit = ImageStore.loadUserImage(res_name_selected, this);
                    }
                    else
                        bitmapUnit = ImageStore.loadGalleryImage(res_name_selected, true,this);

                    if(bitmapUnit == null) {
                        Logger.logError("bitmapUnit.load_my_image return null");
                    } else {
                        ImageStore.shareBitmap(bitmapUnit, this, data);
                    }
                }
                // Always refreshes the row for res_name_selected after coloring, whether or not
                // anything was saved.
                update_element_in_category(true, getApplicationContext());
                Logger.logInfo("onActivityResult:ON_RESULT_CODE_REQ_UPDATE_MY_IMAGE:" + isSavedOK + "  cat:" + category_index + "  img:" + selected_index);
            }

            // Only a finished import keeps pendingImport set for the coloring result that follows.
            if (requestCode == request_import)
                pendingImport = resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("isImportComplited", false);

            // A finished import switches to my works and goes straight to coloring the imported
            // file. That coloring result then reaches update_element_in_category with
            // pendingImport still set, which adds or updates the imported row.
            if (resultCode == Activity.RESULT_OK && data != null && requestCode == request_import)
            {


                String res_name = data.getStringExtra("res_name");
                boolean isImportComplited = data.getBooleanExtra("isImportComplited", false);

                if(isImportComplited)
                {

                    res_name_selected = res_name;
                    category_index = 0; ////// refresh category MY WORKS
                    refresh_category_list();

                    Intent intent = new Intent(this, Coloring.class);
                    intent.putExtra("res_name", res_name);
                    intent.putExtra("isImportRes", true);
                    startActivityForResult(intent, request_coloring);
                }


                Logger.logInfo("onActivityResult:ON_RESULT_CODE_REQ_IMPORT_IMAGE_PROCESS:" + res_name);
            }
        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }


    /**
     * Sends TYPE 2 to the sound service, resumes AdManager ads when they exist, and reports the
     * screen view.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("Main:onResume");
        try {

            Context context = getApplicationContext();
            Intent ptServ = new Intent(context, mySound.class);
            ptServ.putExtra("TYPE", 2);
            startService(ptServ);


            if(videoAd != null)
                videoAd.resume();
            tracker.trackScreen("Main Activity");
            System.gc();
        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Mirrors onResume: sends TYPE 3 to the sound service and pauses AdManager ads.
     */
    @Override
    public void onPause() {
        super.onPause();

        Logger.logInfo("Main:onPause");
        try {
            Context context = getApplicationContext();

            Intent ptServ = new Intent(context, mySound.class);
            ptServ.putExtra("TYPE", 3);
            startService(ptServ);


            if(videoAd != null)
                videoAd.pause();
            System.gc();
        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Stops the sound service, destroys the ads and unbinds billing before super.onDestroy. If one
     * step throws, the remaining steps are skipped, and the exception is logged.
     */
    @Override
    public void onDestroy() {

        try {
            Logger.logInfo("Main:onDestroy");
            stopService(new Intent(getApplicationContext(), mySound.class));

            if(videoAd != null)
                videoAd.destroy();

            if(billing_helper != null)
                billing_helper.unbindBillingService();

        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
        super.onDestroy();

    }

    /**
     * Back closes an open drawer first. Otherwise it asks for confirmation and finishes only on
     * yes. The toolbar navigation button calls this same method.
     */
    @Override
    public void onBackPressed() {
        try {
            Logger.logInfo("Main:onBackPressed");
            final DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
                builder.setMessage(getString(R.string.message_exit_confim));
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.message_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                finish();
                            }
                        });
                builder.setNegativeButton(getString(R.string.message_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();


            }
        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Only request code 3573 is handled, and its first result sets ImageStore.sharingEnabled. An
     * empty grantResults array throws at index 0 and lands in the catch below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            Logger.logInfo("Main:onRequestPermissionsResult:" + requestCode);
            // file access permission request
            if (requestCode == 3573) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    ImageStore.sharingEnabled = true;
                    Logger.logInfo("PERMISSION_GRANTED");

                }
                else
                {
                    ImageStore.sharingEnabled = false;
                    tracker.trackEvent("UI", "File permission DENIED", "");
                    Logger.logError("PERMISSION_DENIED");
                    MainActivity.showMessageDialog(this, getString(R.string.error_no_file_access));
                }
            }

        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }



    /**
     * Shared by both ad providers. On success it opens coloring for selected_index in the list of
     * the current adapter. On failure it does nothing.
     */
    private AdManager.AdCallback videoCallback = new AdManager.AdCallback() {
        @Override
        public void onResult(boolean success, String result) {
            try{
                if(success)
                {
                    open_coloring(-1);
                }
            } catch (Exception e) {
                if(tracker != null)
                    tracker.trackException(e);
                Logger.logException(e);
            }
        }
    };



    /**
     * Always returns true, which marks the menu item as handled. Exit finishes before the grid
     * check. Every other item needs my_recyclerView and closes the drawer at the end.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        try{

            // pendingImport is cleared on every menu choice and by an unfinished import, and set
            // again only by the import entry. This keeps a later coloring result from being
            // treated as an import.
            int id = item.getItemId();
            pendingImport = false;
            if (id == R.id.nav_exit) {
                tracker.trackEvent("UI", "Main menu exeit click", "");
                finish();
                return true;
            }

            if(my_recyclerView == null) {
                Logger.logError("my_recyclerView is null !!!!!!!!!!!");
                return true;
            }

            if (id == R.id.nav_setting) {
                Intent intent = new Intent(this, SettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, request_settings);
                overridePendingTransition(R.anim.open_activity, R.anim.slide_out);
            } else if (id == R.id.nav_rate_app) {
                // setAgreeShowDialog(false) turns off the automatic rating prompt before the store
                // page opens.
                try
                {
                    tracker.trackEvent("UI", "Main menu rate click", "");
                    AppRate.with(this)
                            .setAgreeShowDialog(false);
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(rateIntent);
                }
                catch (Exception e){
                    if(tracker != null)
                        tracker.trackException(e);
                    Logger.logException(e);
                }

                } else if (id == R.id.nav_share_app) {
                tracker.trackEvent("UI", "Main menu shareApp click", "");

                ImageStore.shareAppLink(this);

            } else if (id == R.id.nav_category_import) {
                tracker.trackEvent("UI", "Main menu import click", "");
                // Set before the import screen starts; the request_import result then keeps or
                // clears it.
                pendingImport = true;

                Intent importIntent = new Intent(this, ImportActivity.class);
                importIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivityForResult(importIntent, request_import);

                overridePendingTransition(R.anim.open_activity, R.anim.slide_out);
            } else if (id == R.id.nav_my_pictory) {
                // My works refreshes without clearing the adapter first, which makes no difference
                // because refresh_category_list replaces the adapter in every case.
                category_index = 0;
                refresh_category_list();
                tracker.trackEvent("UI", "Main menu my work click", "");
            } else if (id == R.id.nav_category0) {
                category_index = 1;
                category_adapter = null;
                refresh_category_list();
                tracker.trackEvent("UI", "Main menu cat:", "0");
            } else if (id == R.id.nav_category1) {
                category_index = 2;
                category_adapter = null;
                refresh_category_list();
                tracker.trackEvent("UI", "Main menu cat:", "1");
            } else if (id == R.id.nav_category2) {
                category_index = 3;
                category_adapter = null;
                refresh_category_list();
                tracker.trackEvent("UI", "Main menu cat:", "2");
            } else if (id == R.id.nav_category3) {
                category_index = 4;
                category_adapter = null;
                refresh_category_list();
                tracker.trackEvent("UI", "Main menu cat:", "3");
            } else if (id == R.id.nav_category4) {
                category_index = 5;
                category_adapter = null;
                refresh_category_list();
                tracker.trackEvent("UI", "Main menu cat:", "4");
            } else if (id == R.id.nav_category5) {
                category_index = 6;
                category_adapter = null;
                refresh_category_list();
                tracker.trackEvent("UI", "Main menu cat:", "5");
            } else if (id == R.id.nav_category6) {
                category_index = 7;
                category_adapter = null;
                refresh_category_list();
                tracker.trackEvent("UI", "Main menu cat:", "6");
            }

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);
        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
        return true;
    }


    /**
     * Only my-works rows can be imported, so any other category returns false. A selected_index at
     * or past the end of the list also returns false instead of throwing.
     */
    boolean isSelectedImported() {
        if (category_index != 0 || selected_index >= category_my_works.size())
            return false;
        return category_my_works.get(selected_index).imported;
    }


    /**
     * Grid tap handler. It stores the position first, then reads the item's name and flags from
     * the list of the tapped category, then picks a screen. Best works open a viewer. Items
     * without saved user work open coloring or the video gate. Items with saved work open the
     * choice screen.
     */
    PhotoAdapter.OnItemClickListener clickListener = new PhotoAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(int position, int category) {
            selected_index = position;
            try{
                String res_name = "";
                boolean isCompleted = false;
                boolean isVideoRequired = false;
                boolean isImportedResource = false;
                boolean isSelected;
                // Catalog rows carry hasVideo; only my-works rows carry completed and imported. A
                // category outside 0 to 7 leaves res_name empty.
                switch (category) {
                    case 0:
                        res_name = category_my_works.get(position).id;
                        isSelected = category_my_works.get(position).selected;
                        isCompleted = category_my_works.get(position).completed;
                        isImportedResource = category_my_works.get(position).imported;
                        break;
                    case 1:
                        res_name = category_0_works.get(position).id;
                        isSelected = category_0_works.get(position).selected;
                        isVideoRequired = category_0_works.get(position).hasVideo;
                        break;
                    case 2:
                        res_name = category_1_works.get(position).id;
                        isSelected = category_1_works.get(position).selected;
                        isVideoRequired = category_1_works.get(position).hasVideo;
                        break;
                    case 3:
                        res_name = category_2_works.get(position).id;
                        isSelected = category_2_works.get(position).selected;
                        isVideoRequired = category_2_works.get(position).hasVideo;
                        break;
                    case 4:
                        res_name = category_3_works.get(position).id;
                        isSelected = category_3_works.get(position).selected;
                        isVideoRequired = category_3_works.get(position).hasVideo;
                        break;
                    case 5:
                        res_name = category_4_works.get(position).id;
                        isSelected = category_4_works.get(position).selected;
                        isVideoRequired = category_4_works.get(position).hasVideo;
                        break;
                    case 6:
                        res_name = category_5_works.get(position).id;
                        isSelected = category_5_works.get(position).selected;
                        isVideoRequired = category_5_works.get(position).hasVideo;
                        break;
                    case 7:
                        res_name = category_6_works.get(position).id;
                        isSelected = category_6_works.get(position).selected;
                        isVideoRequired = category_6_works.get(position).hasVideo;
                        break;
                }

                // Best works skip the rest and open ShowBestWork by file path. The start uses
                // request code 0, while the extra carries request_select_my_work.
                if(category == 777)
                {
                    Intent new_intent = new Intent(getApplicationContext(), ShowBestWork.class);
                    new_intent.putExtra("file_name", category_best_works.get(position).path);
                    new_intent.putExtra("requestCode", request_select_my_work);
                    Logger.logInfo("category_best_works.get(position).file_name:" + category_best_works.get(position).path);
                    MainActivity.this.startActivityForResult(new_intent, 0);
                    return;
                }
                res_name_selected = res_name;
                boolean isUserImageExists = ImageStore.isUserImageExists(res_name, isImportedResource, getApplicationContext());
                boolean isDisabledAds = false;
                isDisabledAds = ImageStore.isAdsEnabled(getApplicationContext());
                Logger.logInfo("select:" + res_name + " isDisableAds:" + isDisabledAds + "  Video:" + isVideoRequired + "  my:" + isUserImageExists + "  complite:" + isCompleted);
                // Without saved work, exactly one of the two branches below runs. Coloring opens
                // directly when isAdsEnabled is true or the item needs no video; otherwise the
                // buy-or-video screen opens. For example, hasVideo true with isAdsEnabled false
                // takes the second branch.
                if(!isUserImageExists)
                {
                    Intent new_intent = new Intent(getApplicationContext(), SelectMyPaintActivity.class);

                    if(isDisabledAds || !isVideoRequired)  {
                        open_coloring(-1);
                    }

                    if(isVideoRequired && !isDisabledAds )
                    {
                        new_intent.putExtra("isImportImage", isImportedResource);
                        new_intent.putExtra("requestCode", request_buy_or_video);
                        MainActivity.this.startActivityForResult(new_intent, request_buy_or_video);
                        MainActivity.this.overridePendingTransition(0, R.anim.hide);
                    }
                }
                else
                {
                    // With saved work, the choice screen returns through request_select_my_work,
                    // and its result codes 1 to 4 are handled in onActivityResult.
                    Intent new_intent = new Intent(getApplicationContext(), SelectMyPaintActivity.class);
                    new_intent.putExtra("isImportImage", isImportedResource);
                    new_intent.putExtra("requestCode", request_select_my_work);
                    MainActivity.this.startActivityForResult(new_intent, request_select_my_work);
                    MainActivity.this.overridePendingTransition(0, R.anim.hide);
                }
            } catch (Exception e) {
                if(tracker != null)
                    tracker.trackException(e);
                Logger.logException(e);
            }
        }
    };


    /**
     * Builds a new adapter for category_index, whose mode is the same number, and sets the
     * matching toolbar title when the toolbar exists. It then attaches the adapter wrapped in
     * scale-in animation adapters.
     */
    void refresh_category_list() {

        try{
            category_adapter = null;
            switch (category_index) {
                case 0:
                    category_adapter = new PhotoAdapter(category_my_works, clickListener, 0);
                    break;
                case 1:
                    category_adapter = new PhotoAdapter(category_0_works, clickListener, 1);
                    break;
                case 2:
                    category_adapter = new PhotoAdapter(category_1_works, clickListener, 2);
                    break;
                case 3:
                    category_adapter = new PhotoAdapter(category_2_works, clickListener, 3);
                    break;
                case 4:
                    category_adapter = new PhotoAdapter(category_3_works, clickListener, 4);
                    break;
                case 5:
                    category_adapter = new PhotoAdapter(category_4_works, clickListener, 5);
                    break;
                case 6:
                    category_adapter = new PhotoAdapter(category_5_works, clickListener, 6);
                    break;
                case 7:
                    category_adapter = new PhotoAdapter(category_6_works, clickListener, 7);
                    break;
                case 777:
                    category_adapter = new PhotoAdapter(category_best_works, clickListener, 777);
                    break;
            }
            // toolbar stays null until the UI setup in onCreate runs, so no title is set before
            // then.
            if (toolbar != null) {
                switch (category_index) {
                    case 0:
                        toolbar.setTitle(getString(R.string.menu_my_work));
                        break;
                    case 1:
                        toolbar.setTitle(getString(R.string.menu_cat0));
                        break;
                    case 2:
                        toolbar.setTitle(getString(R.string.menu_cat1));
                        break;
                    case 3:
                        toolbar.setTitle(getString(R.string.menu_cat2));
                        break;
                    case 4:
                        toolbar.setTitle(getString(R.string.menu_cat3));
                        break;
                    case 5:
                        toolbar.setTitle(getString(R.string.menu_cat4));
                        break;
                    case 6:
                        toolbar.setTitle(getString(R.string.menu_cat5));
                        break;
                    case 7:
                        toolbar.setTitle(getString(R.string.menu_cat6));
                        break;
                    case 777:
                        toolbar.setTitle(getString(R.string.menu_best_works));
                        break;
                }

            }

            ScaleInAnimationAdapter animationAdapter = new ScaleInAnimationAdapter(category_adapter);
            animationAdapter.setDuration(500);
            animationAdapter.setInterpolator(new OvershootInterpolator());
            // With setFirstOnly, each row animates only the first time it appears, not each time
            // it scrolls back into view.
            animationAdapter.setFirstOnly(true);

            if (my_recyclerView != null) {
                // The configured animation adapter is wrapped once more before it is attached;
                // invalidate asks the list to redraw.
                my_recyclerView.setAdapter(new ScaleInAnimationAdapter(animationAdapter));
                my_recyclerView.invalidate();
            }
        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }



    /**
     * Updates the lists and the grid after the files of the selected item were deleted. The name
     * is read first because the row at index is removed below.
     */
    void delete_element_in_category(int index, Context context) {
        try{
            String res_name = getSelectedResName();
            // Imported works have no catalog image behind them, so removing the row and notifying
            // the adapter is all that is needed.
            if(category_index == 0 && isSelectedImported())
            {
                category_my_works.remove(index);
                category_adapter.notifyItemRemoved(index);
                category_adapter.notifyItemRangeChanged(index, category_my_works.size());
                return;
            }



            // For catalog-based names, parseImageId and parseImageVariant give the catalog list
            // and the position in it. The list is chosen by the id plus one, the same numbering as
            // category_index.
            int cat_id = ImageStore.parseImageId(res_name);
            int var_id = ImageStore.parseImageVariant(res_name);
            // In my works the row is removed, and the catalog item it came from reloads its
            // bitmap, so that catalog grid shows the reset picture next time.
            if (category_index == 0) {
                Logger.logInfo("DeleteMyImageElementInCategory:" + (cat_id + 1) + "  " + var_id);
                category_my_works.remove(index);
                switch (cat_id + 1) {
                    case 1:
                        category_0_works.get(var_id).bitmap = ImageStore.loadItemBitmap(category_0_works.get(var_id), category_0_works.get(var_id).imported, context);
                        break;
                    case 2:
                        category_1_works.get(var_id).bitmap = ImageStore.loadItemBitmap(category_1_works.get(var_id), category_1_works.get(var_id).imported, context);
                        break;
                    case 3:
                        category_2_works.get(var_id).bitmap = ImageStore.loadItemBitmap(category_2_works.get(var_id), category_2_works.get(var_id).imported, context);
                        break;
                    case 4:
                        category_3_works.get(var_id).bitmap = ImageStore.loadItemBitmap(category_3_works.get(var_id), category_3_works.get(var_id).imported, context);
                        break;
                    case 5:
                        category_4_works.get(var_id).bitmap = ImageStore.loadItemBitmap(category_4_works.get(var_id), category_4_works.get(var_id).imported, context);
                        break;
                    case 6:
                        category_5_works.get(var_id).bitmap = ImageStore.loadItemBitmap(category_5_works.get(var_id), category_5_works.get(var_id).imported, context);
                        break;
                    case 7:
                        category_6_works.get(var_id).bitmap = ImageStore.loadItemBitmap(category_6_works.get(var_id), category_6_works.get(var_id).imported, context);
                        break;
                }
            }
            // When a catalog list is on screen, the matching my-works row is dropped by name on a
            // separate thread. If no row matches, my works is rebuilt from the user-image count
            // alone.
            if (category_index != 0) {
                final String resName = res_name;


                // Final copies, because the anonymous Runnable can only capture effectively final
                // locals.
                final Context fcontext = context;
                new Thread(new Runnable() {
                    public void run() {
                        Logger.logInfo("Delete my work in othre thread");
                        boolean isFinded = false;
                        for (int i = 0; i < category_my_works.size(); i++) {
                            if (category_my_works.get(i).id.equals(resName)) {
                                category_my_works.remove(i);
                                Logger.logInfo("Delete my work var1:" + i);
                                isFinded = true;
                                break;
                            }
                        }
                        if (isFinded == false) {
                            category_my_works.clear();
                            int user_images_count = ImageStore.countUserImages(fcontext);
                            for (int i = 0; i < user_images_count; i++) {
                                category_my_works.add(ImageStore.getUserImage(fcontext, i));

                            }
                        }
                    }
                }).start();
            }

            // In a catalog view, index is the catalog position, so that item's bitmap is reloaded
            // in place.
            switch (category_index) {
                case 1:
                    category_0_works.get(index).bitmap = ImageStore.loadItemBitmap(category_0_works.get(index), category_0_works.get(index).imported, context);
                    break;
                case 2:
                    category_1_works.get(index).bitmap = ImageStore.loadItemBitmap(category_1_works.get(index), category_1_works.get(index).imported, context);
                    break;
                case 3:
                    category_2_works.get(index).bitmap = ImageStore.loadItemBitmap(category_2_works.get(index), category_2_works.get(index).imported, context);
                    break;
                case 4:
                    category_3_works.get(index).bitmap = ImageStore.loadItemBitmap(category_3_works.get(index), category_3_works.get(index).imported, context);
                    break;
                case 5:
                    category_4_works.get(index).bitmap = ImageStore.loadItemBitmap(category_4_works.get(index), category_4_works.get(index).imported, context);
                    break;
                case 6:
                    category_5_works.get(index).bitmap = ImageStore.loadItemBitmap(category_5_works.get(index), category_5_works.get(index).imported, context);
                    break;
                case 7:
                    category_6_works.get(index).bitmap = ImageStore.loadItemBitmap(category_6_works.get(index), category_6_works.get(index).imported, context);
                    break;
            }
            // Removing a my-works row needs notifyItemRemoved plus a range change, so later rows
            // rebind at their new positions. Catalog rows stay in place and only change.
            if (category_index == 0) {

                category_adapter.notifyItemRemoved(index);
                category_adapter.notifyItemRangeChanged(index, category_my_works.size());
            } else
                category_adapter.notifyItemChanged(index);
        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Brings the grid in line with the files on disk for the item named res_name_selected after
     * the coloring screen returns. Imports are decided by file checks, and catalog-based items by
     * whether a completed or work image exists. need_refresh controls the adapter notifications
     * only in the catalog-based path.
     */
    void update_element_in_category(boolean need_refresh, Context context) {
        try{
            String res_name = res_name_selected;

            Logger.logInfo("UpdateOneElementInCategory:" + res_name);

            // Taken for an imported selection or a just-finished import. It clears pendingImport
            // so the next coloring result takes the normal path.
            if(isSelectedImported() || pendingImport)
            {
                pendingImport = false;
                // Three files are checked under filesDir/import, each named with the prefix orig_,
                // user_ or user_complited_, then the item name and .png.
                boolean isOrigExists =ImageStore.fileExists(context.getFilesDir() + "/import/orig_" + res_name + ".png");
                boolean isWorkExists =ImageStore.fileExists(context.getFilesDir() + "/import/user_" + res_name + ".png");
                boolean isComplitedExist =ImageStore.fileExists(context.getFilesDir() + "/import/user_complited_" + res_name + ".png");

                // If none of the three files is left, the matching row is removed and the method
                // returns. If no row matches, execution continues to the add step below.
                if(!isOrigExists && !isWorkExists && !isComplitedExist)
                {
                    for(int i=0;i<category_my_works.size();i++) {
                        Logger.logInfo("compared:" + category_my_works.get(i).id + " vs " + res_name);
                        if (category_my_works.get(i).id.equals(res_name)) {
                            category_my_works.remove(i);
                            Logger.logInfo("delete my import image:"+ i);

                            category_adapter.notifyItemRemoved(i);
                            category_adapter.notifyItemRangeChanged(i, category_my_works.size());
                            return;
                        }
                    }
                }

                // If the orig_ file exists and a row matches, that row's bitmap is reloaded. In
                // every other case a new imported item is appended at the end and announced as
                // inserted.
                boolean isSkip = false;
                if(isOrigExists)
                for(int i=0;i<category_my_works.size();i++) {
                    Logger.logInfo("compared:" + category_my_works.get(i).id + " vs " + res_name);
                    if (category_my_works.get(i).id.equals(res_name)) {

                    category_my_works.get(i).bitmap = ImageStore.loadItemBitmap(category_my_works.get(i), true, context);
                    Logger.logInfo("change my import var:"+ i);
                    category_adapter.notifyItemChanged(i);
                    isSkip=true;
                    break;
                    }
                }
                if(!isSkip) {
                    category_my_works.add(ImageStore.createImageItem(context, true, res_name));
                    Logger.logInfo("category_my_works add IMPORT new:"+ res_name);

                    category_adapter.notifyItemInserted(category_my_works.size()-1);
                }

                return;
            }


            // Outside imports, a completed or work image on disk means the item stays in my works
            // (is_change_need 0). If neither exists, it leaves my works (is_change_need 1).
            boolean isSelectedComplited = ImageStore.isCompletedImageExists(res_name, isSelectedImported(), context);
            boolean isSelectedWorkImage = ImageStore.isUserImageExists(res_name, isSelectedImported(), context);

            int cat_id = ImageStore.parseImageId(res_name);
            int var_id = ImageStore.parseImageVariant(res_name);
            int is_change_need= 0;
            if(isSelectedComplited || isSelectedWorkImage)
                is_change_need = 0;
            else
                is_change_need = 1;

            Logger.logInfo("UpdateOneElementInCategory isComplited:" + isSelectedComplited+"  isWoringImg:"+isSelectedWorkImage);
            // The catalog thumbnail of the source item is reloaded in both cases, again picking
            // the list by id plus one.
            switch (cat_id + 1) {
                case 1:
                    category_0_works.get(var_id).bitmap = ImageStore.loadItemBitmap(category_0_works.get(var_id), category_0_works.get(var_id).imported, context);
                    break;
                case 2:
                    category_1_works.get(var_id).bitmap = ImageStore.loadItemBitmap(category_1_works.get(var_id), category_1_works.get(var_id).imported, context);
                    break;
                case 3:
                    category_2_works.get(var_id).bitmap = ImageStore.loadItemBitmap(category_2_works.get(var_id), category_2_works.get(var_id).imported, context);
                    break;
                case 4:
                    category_3_works.get(var_id).bitmap = ImageStore.loadItemBitmap(category_3_works.get(var_id), category_3_works.get(var_id).imported, context);
                    break;
                case 5:
                    category_4_works.get(var_id).bitmap = ImageStore.loadItemBitmap(category_4_works.get(var_id), category_4_works.get(var_id).imported, context);
                    break;
                case 6:
                    category_5_works.get(var_id).bitmap = ImageStore.loadItemBitmap(category_5_works.get(var_id), category_5_works.get(var_id).imported, context);
                    break;
                case 7:
                    category_6_works.get(var_id).bitmap = ImageStore.loadItemBitmap(category_6_works.get(var_id), category_6_works.get(var_id).imported, context);
                    break;
            }

            // remove_index ends as the my-works position that was removed or changed, or -1 if no
            // row matched.
            int remove_index=-1;
            if(is_change_need==1)
            for(int i=0;i<category_my_works.size();i++){

                Logger.logInfo("compared:" + category_my_works.get(i).id+" vs "+ res_name);
                if(category_my_works.get(i).id.equals(res_name)){
                    category_my_works.remove(i);
                    remove_index=i;
                    Logger.logInfo("delete my work var1:"+ i);
                    break;
                }
            }


            boolean change = false;
            if(is_change_need==0)
            for(int i=0;i<category_my_works.size();i++)
            {

                Logger.logInfo("compared:" + category_my_works.get(i).id+" vs "+ res_name);
                if(category_my_works.get(i).id.equals(res_name)) {
                    category_my_works.get(i).bitmap = ImageStore.loadItemBitmap(category_my_works.get(i), false, context);

                    Logger.logInfo("change my work var1:" + i);
                    remove_index = i;
                    change = true;
                    break;
                }
                }


            // Saved work for an item not yet in my works appends a row; the first save of a
            // catalog picture does this. remove_index stays -1 then, so the my-works grid gets no
            // notification here.
            if(is_change_need==0 && change==false)
            {
                category_my_works.add(ImageStore.createImageItem(context, isSelectedImported(), res_name));
                Logger.logInfo("category_my_works add new:"+ res_name);
            }

            // In my works, the removed or changed row is notified. In a catalog view, the row at
            // var_id changes, because catalog rows sit at their variant position.
            if (category_index == 0) {


                if(is_change_need==1) {
                    if(need_refresh)
                    if(remove_index!=-1) {
                        category_adapter.notifyItemRemoved(remove_index);
                        category_adapter.notifyItemRangeChanged(remove_index,category_my_works.size());

                    }
                }
                else
                {
                    if(need_refresh)
                    if(remove_index!=-1) {
                        category_adapter.notifyItemChanged(remove_index);
                    }
                }

            } else {
                if(need_refresh)
                    category_adapter.notifyItemChanged(var_id);
            }


        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Rebuilds every list. My works comes from user images plus imports, sorted newest first. Each
     * catalog list is filled by probing drawable names. It runs on a background thread, from
     * onCreate and after a purchase, and points every list field at a new list object.
     */
    void recalculate_all_resources(Context context) {

        Logger.logInfo("recalculate_all_resource");
        try {
            long start_time = System.currentTimeMillis();
            // The old lists are emptied only when the five tested lists are all non-null; after
            // that, every field gets a fresh ArrayList.
            if (category_0_works != null && category_1_works != null && category_2_works != null && category_3_works != null && category_4_works != null) {
                category_my_works.clear();
                category_0_works.clear();
                category_1_works.clear();
                category_2_works.clear();
                category_3_works.clear();
                category_4_works.clear();
                category_5_works.clear();
                category_6_works.clear();
            }


            category_my_works = null;
            category_0_works = null;
            category_1_works = null;
            category_2_works = null;
            category_3_works = null;
            category_4_works = null;
            category_5_works = null;
            category_6_works = null;


            category_my_works = new ArrayList<>();
            category_0_works = new ArrayList<>();
            category_1_works = new ArrayList<>();
            category_2_works = new ArrayList<>();
            category_3_works = new ArrayList<>();
            category_4_works = new ArrayList<>();
            category_5_works = new ArrayList<>();
            category_6_works = new ArrayList<>();


            int countMyWorksImages = ImageStore.countUserImages(context);
            int countImportsImages = ImageStore.countOriginalImages(context);
            // User works are added first, then imports; the sort below mixes them by date.
            for (int i = 0; i < countMyWorksImages; i++) {
                category_my_works.add(ImageStore.getUserImage(context, i));
            }
            for (int i = 0; i < countImportsImages; i++) {
                category_my_works.add(ImageStore.getImportedImage(context, i));
            }

            // Newest lastModified first. An item with lastModified 0 compares equal to every other
            // item, and Collections.sort is stable, so such pairs keep the order they were added
            // in.
            Collections.sort(category_my_works, new Comparator<ImageStore.ImageItem>() {
                @Override
                public int compare(ImageStore.ImageItem lhs, ImageStore.ImageItem rhs) {
                    if (lhs.lastModified != 0 && rhs.lastModified != 0)
                        return Long.compare(rhs.lastModified, lhs.lastModified);
                    return 0;
                }

            });

            Logger.logInfo("totalMyWork:" + countMyWorksImages);
            tracker.trackEvent("UI", "Total my work", countMyWorksImages + "");

            // scan drawables named cat_<category>_<index>, cat_<category>_<index>_b, cat_<category>_<index>_bv
            // category by category until no resource is found for the next index
            boolean next_category = false;
            // For index n, the plain name is tried first, then _b (sets is_black_white), then _bv
            // (sets is_black_white and hasVideo); the first one found is added to that catalog's
            // list. The first index with none of the three moves to the next prefix, so a gap ends
            // a category. With cat_0_0 and cat_0_1_b present and cat_0_2 missing, category_0_works
            // gets two items and the scan goes on at cat_1_0. next_category is never set to true,
            // so the method ends only through the return in the innermost loop.
            for (int var_index = 0; next_category == false; var_index++) {
                int res_id = 0;
                boolean is_black_white = false;
                boolean hasVideo = false;
                String res_name = "cat_0_" + var_index;
                res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                if (res_id == 0) {
                    res_name = "cat_0_" + var_index + "_b";
                    res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                    if (res_id != 0) is_black_white = true;
                }
                if (res_id == 0) {
                    res_name = "cat_0_" + var_index + "_bv";
                    res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                    if (res_id != 0) {is_black_white = true;  hasVideo = true;}
                }

                if (res_id == 0) {
                    for (int var_index_1 = 0; next_category == false; var_index_1++) {
                        res_id = 0;
                        is_black_white = false;
                        hasVideo = false;
                        res_name = "cat_1_" + var_index_1;
                        res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                        if (res_id == 0) {
                            res_name = "cat_1_" + var_index_1 + "_b";
                            res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                            if (res_id != 0) is_black_white = true;
                        }
                        if (res_id == 0) {
                            res_name = "cat_1_" + var_index_1 + "_bv";
                            res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                            if (res_id != 0) {is_black_white = true;  hasVideo = true;}
                        }
                        if (res_id == 0) {
                            for (int var_index_2 = 0; next_category == false; var_index_2++) {
                                res_id = 0;
                                is_black_white = false;
                                hasVideo = false;
                                res_name = "cat_2_" + var_index_2;
                                res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                                if (res_id == 0) {
                                    res_name = "cat_2_" + var_index_2 + "_b";
                                    res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                                    if (res_id != 0) is_black_white = true;
                                }
                                if (res_id == 0) {
                                    res_name = "cat_2_" + var_index_2 + "_bv";
                                    res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                                    if (res_id != 0) {is_black_white = true;  hasVideo = true;}
                                }
                                if (res_id == 0) {
                                    for (int var_index_3 = 0; next_category == false; var_index_3++) {
                                        res_id = 0;
                                        is_black_white = false;
                                        hasVideo = false;
                                        res_name = "cat_3_" + var_index_3;
                                        res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                                        if (res_id == 0) {
                                            res_name = "cat_3_" + var_index_3 + "_b";
                                            res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                                            if (res_id != 0) is_black_white = true;
                                        }
                                        if (res_id == 0) {
                                            res_name = "cat_3_" + var_index_3 + "_bv";
                                            res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                                            if (res_id != 0) {is_black_white = true;  hasVideo = true;}
                                        }
                                        if (res_id == 0) {
                                            for (int var_index_4 = 0; next_category == false; var_index_4++) {
                                                res_id = 0;
                                                is_black_white = false;
                                                hasVideo = false;
                                                res_name = "cat_4_" + var_index_4;
                                                res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                                                if (res_id == 0) {
                                                    res_name = "cat_4_" + var_index_4 + "_b";
                                                    res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                                                    if (res_id != 0) is_black_white = true;
                                                }
                                                if (res_id == 0) {
                                                    res_name = "cat_4_" + var_index_4 + "_bv";
                                                    res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                                                    if (res_id != 0) {is_black_white = true;  hasVideo = true;}
                                                }
                                                if (res_id == 0) {
                                                    for (int var_index_5 = 0; next_category == false; var_index_5++) {
                                                        res_id = 0;
                                                        is_black_white = false;
                                                        hasVideo = false;
                                                        res_name = "cat_5_" + var_index_5;
                                                        res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                                                        if (res_id == 0) {
                                                            res_name = "cat_5_" + var_index_5 + "_b";
                                                            res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                                                            if (res_id != 0) is_black_white = true;
                                                        }
                                                        if (res_id == 0) {
                                                            res_name = "cat_5_" + var_index_5 + "_bv";
                                                            res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                                                            if (res_id != 0) {is_black_white = true;  hasVideo = true;}
                                                        }
                                                        if (res_id == 0) {
                                                            for (int var_index_6 = 0; next_category == false; var_index_6++) {
                                                                res_id = 0;
                                                                is_black_white = false;
                                                                hasVideo = false;
                                                                res_name = "cat_6_" + var_index_6;
                                                                res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                                                                if (res_id == 0) {
                                                                    res_name = "cat_6_" + var_index_6 + "_b";
                                                                    res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                                                                    if (res_id != 0) is_black_white = true;
                                                                }
                                                                if (res_id == 0) {
                                                                    res_name = "cat_6_" + var_index_6 + "_bv";
                                                                    res_id = context.getResources().getIdentifier(res_name, "drawable", context.getPackageName());
                                                                    if (res_id != 0) {is_black_white = true;  hasVideo = true;}
                                                                }
                                                                if (res_id == 0) {
                                                                    // After the cat_6 prefix runs out, every catalog
                                                                    // bitmap is loaded with imported set to false, the
                                                                    // elapsed time is logged, and the method returns.
                                                                    // This is the only return apart from an exception.
                                                                    for (int i = 0; i < category_0_works.size(); i++) {
                                                                        category_0_works.get(i).bitmap = ImageStore.loadItemBitmap(category_0_works.get(i), false, context);

                                                                    }
                                                                    for (int i = 0; i < category_1_works.size(); i++) {
                                                                        category_1_works.get(i).bitmap = ImageStore.loadItemBitmap(category_1_works.get(i), false, context);

                                                                    }
                                                                    for (int i = 0; i < category_2_works.size(); i++) {
                                                                        category_2_works.get(i).bitmap = ImageStore.loadItemBitmap(category_2_works.get(i), false, context);

                                                                    }
                                                                    for (int i = 0; i < category_3_works.size(); i++) {
                                                                        category_3_works.get(i).bitmap = ImageStore.loadItemBitmap(category_3_works.get(i), false, context);

                                                                    }
                                                                    for (int i = 0; i < category_4_works.size(); i++) {
                                                                        category_4_works.get(i).bitmap = ImageStore.loadItemBitmap(category_4_works.get(i), false, context);

                                                                    }
                                                                    for (int i = 0; i < category_5_works.size(); i++) {
                                                                        category_5_works.get(i).bitmap = ImageStore.loadItemBitmap(category_5_works.get(i), false, context);

                                                                    }
                                                                    for (int i = 0; i < category_6_works.size(); i++) {
                                                                        category_6_works.get(i).bitmap = ImageStore.loadItemBitmap(category_6_works.get(i), false, context);
                                                                    }
                                                                    long finish_work = System.currentTimeMillis() - start_time;
                                                                    Logger.logInfo("recalc_time:" + finish_work);
                                                                    System.gc();
                                                                    return;
                                                                } else {
                                                                    // The last constructor argument is the
                                                                    // category_index of the target list, one more than
                                                                    // the cat_ prefix number.
                                                                    category_6_works.add(new ImageStore.ImageItem(res_name, res_id, is_black_white, hasVideo, 7));
                                                                }



                                                            }
                                                        } else {
                                                            category_5_works.add(new ImageStore.ImageItem(res_name, res_id, is_black_white, hasVideo, 6));
                                                        }

                                                    }
                                                } else {
                                                    category_4_works.add(new ImageStore.ImageItem(res_name, res_id, is_black_white, hasVideo, 5));
                                                }

                                            }
                                        } else {
                                            category_3_works.add(new ImageStore.ImageItem(res_name, res_id, is_black_white, hasVideo, 4));
                                        }

                                    }
                                } else
                                    category_2_works.add(new ImageStore.ImageItem(res_name, res_id, is_black_white, hasVideo, 3));
                            }
                        } else {
                            category_1_works.add(new ImageStore.ImageItem( res_name, res_id, is_black_white, hasVideo, 2));
                        }

                    }
                } else
                    category_0_works.add(new ImageStore.ImageItem(res_name, res_id, is_black_white, hasVideo, 1));
            }
        } catch (Exception e) {
            if(tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }




    /**
     * This and the two lifecycle overrides after it only log, after calling the framework method.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.logInfo("Main:onWindowFocusChanged:" + hasFocus);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.logInfo("Main:onRestart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.logInfo("Main:onStop");
    }
}
