/*
 * Shows a small chooser whose layout and buttons depend on the requestCode extra of the launching
 * intent. It reports the pressed button back to the caller as an integer result and then finishes.
 * request_select_my_work shows four buttons and drops the second when isImportImage is set, and
 * request_select_my_work_alt removes the first two. request_buy_or_video shows a dialog-styled
 * offer to watch a video or start the noAdsSku purchase through BillingManager. Activity results
 * are passed to billing, and a RESPONSE_CODE of 0 for request 1234 returns result 2.
 */
package com.telnevio.coloring;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public class SelectMyPaintActivity extends Activity implements View.OnClickListener {
    /**
     * billing is null if BillingManager was never set up; each use below checks it first.
     */
    BillingManager billing =null;
    AdManager adManager =null;

    /**
     * Stays -1 only if reading the extras throws. When the key is simply absent, getInt overwrites
     * it with 0.
     */
    int requestCode = -1;
    AnalyticsTracker tracker;

    /**
     * When true, button 2 is removed from the my-work layout, and the flag is echoed back as
     * checkIsImport in every click result.
     */
    boolean importImage = false;

    /**
     * Removes the view from its parent instead of hiding it, so it no longer takes up space. An id
     * that is not found is ignored.
     */
    protected void removeViewById(int id) {
        try {
            View view = getWindow().getDecorView().findViewById(id);
            if (view != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                parent.removeView(view);
                parent.invalidate();
            }
        } catch (Exception e) {
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        tracker = AnalyticsTracker.getInstance();
        if (tracker != null)
            tracker.trackScreen("SelectMyPaintActivity");
        billing = BillingManager.getInstance();
        adManager = AdManager.getInstance();
        // Kept in fields so the anonymous listeners below can hand them to billing and to the
        // error dialog.
        activity = this;
        context = this;
        Intent intent = this.getIntent();
        if (intent == null) {
            if (tracker != null)
                tracker.trackEvent("Error", "SelectMyPaintActivity NULL Intent!", "");
            finish();
            return;
        }

        try {
            // getExtras() is null when the launcher passed no extras. The exception is caught
            // below, which leaves no content view set.
            requestCode = intent.getExtras().getInt("requestCode");
            importImage = intent.getExtras().getBoolean("isImportImage");
            Logger.logInfo("SelectMyPaintActivity requestCode:" + requestCode);
            // The three requestCode checks are separate ifs; a code that matches none of them
            // leaves the activity without a content view.
            if (requestCode == MainActivity.request_select_my_work) {
                setContentView(R.layout.activity_paint_select);
                Button button1 = findViewById(R.id.my_work_button1);
                Button button2 = findViewById(R.id.my_work_button2);
                Button button3 = findViewById(R.id.my_work_button3);
                Button button4 = findViewById(R.id.my_work_button4);
                button1.setOnClickListener(this);
                button2.setOnClickListener(this);
                button3.setOnClickListener(this);
                button4.setOnClickListener(this);
                // Removed after its listener was set, so in import mode button 2 can no longer
                // produce result 2.
                if (this.importImage) {
                    removeViewById(R.id.my_work_button2);
                }

            }
            if (requestCode == MainActivity.request_buy_or_video) {
                setTheme(R.style.DialogThemeActivity);
                setContentView(R.layout.show_video_orbuy);
                Button videoButton = findViewById(R.id.show_video_btn);
                Button removeAdsButton = findViewById(R.id.remove_ads);
                // The remove-ads button first gets this activity as its listener and is then
                // reassigned just below. Its click therefore starts the purchase flow rather than
                // returning result 2 through onClick.
                removeAdsButton.setOnClickListener(this);
                videoButton.setOnClickListener(this);

                removeAdsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (tracker != null)
                                tracker.trackEvent("UI", "remove_ads", "click");
                            if (billing != null)
                                billing.launchPurchaseFlow(activity, BillingManager.noAdsSku, "inapp");
                        } catch (Exception e) {
                            // Any failure to start the purchase is shown to the user as a
                            // missing-connection message.
                            MainActivity.showMessageDialog(context, getString(R.string.error_no_internet_connected));
                            e.printStackTrace();
                        }
                    }
                });

                ImageView imageViewExit = findViewById(R.id.imageView_exit);
                if (imageViewExit != null) {
                    imageViewExit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // No setResult is called on this path, so the caller receives
                            // RESULT_CANCELED.
                            finish();
                            overridePendingTransition(R.anim.zoom_out, R.anim.zoom_out);
                        }
                    });
                }
            }
            // Buttons 1 and 2 are made invisible and then removed from their parent, so only
            // buttons 3 and 4 remain and take clicks.
            if (requestCode == MainActivity.request_select_my_work_alt) {
                setContentView(R.layout.activity_paint_select);
                Button button1 = findViewById(R.id.my_work_button1);
                Button button2 = findViewById(R.id.my_work_button2);
                Button button3 = findViewById(R.id.my_work_button3);
                Button button4 = findViewById(R.id.my_work_button4);
                button1.setVisibility(View.INVISIBLE);
                button2.setVisibility(View.INVISIBLE);
                View view = null;
                ViewGroup parent = null;
                view = getWindow().getDecorView().findViewById(R.id.my_work_button1);
                if (view != null) {
                    parent = (ViewGroup) view.getParent();
                    parent.removeView(view);
                    parent.invalidate();
                }
                view = getWindow().getDecorView().findViewById(R.id.my_work_button2);
                if (view != null) {
                    parent = (ViewGroup) view.getParent();
                    parent.removeView(view);
                    parent.invalidate();
                }
                button3.setOnClickListener(this);
                button4.setOnClickListener(this);

            }
        } catch (Exception e) {
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Logger.logInfo("onActivityResult:requestCode = " + requestCode + ", resultCode = " + resultCode);
            if (billing!=null)
                billing.onActivityResult(requestCode, resultCode, data);
            // Only request 1234 is checked here. A RESPONSE_CODE of 0 in the returned data is
            // passed to the caller as result 2, the same value the remove_ads case uses, and a
            // missing code reads as -1 and is ignored.
            final int BUY_REQUEST_CODE = 1234;
            if (requestCode == BUY_REQUEST_CODE) {

                if (data != null) {
                    int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
                    if (responseCode == 0) {
                        Intent res = new Intent();
                        res.putExtra("result", 2);
                        setResult(RESULT_OK, res);
                        finish();
                    }
                }
            }
        } catch (Exception e) {
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Maps the pressed button to a result from 1 to 4 and always finishes, even when building the
     * result threw, in which case no result is set. For example, show_video_btn in the
     * video-or-buy layout returns result 1.
     */
    @Override
    public void onClick(View view) {
        try {
            Intent result = new Intent();
            // Added before the switch, so it goes back with every button.
            result.putExtra("checkIsImport", importImage);
            System.out.println("CHECK SELECT " + importImage);
            switch (view.getId()) {
                case R.id.my_work_button1:
                    result.putExtra("result", 1);
                    break;
                case R.id.my_work_button2:
                    result.putExtra("result", 2);
                    break;
                case R.id.my_work_button3:
                    result.putExtra("result", 3);
                    break;
                case R.id.my_work_button4:
                    result.putExtra("result", 4);
                    break;
                case R.id.remove_ads: {
                    result.putExtra("result", 2);
                    break;
                }
                case R.id.show_video_btn: {
                    result.putExtra("result", 1);
                    break;
                }
            }
            // An id that is not in the switch still returns RESULT_OK, carrying only
            // checkIsImport.
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Sends TYPE 6 to the mySound service each time this screen pauses; onResume sends
            // TYPE 7.
            Intent intent = new Intent(getApplicationContext(), mySound.class);
            intent.putExtra("TYPE", 6);
            startService(intent);
        } catch (Exception e) {
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Intent intent = new Intent(getApplicationContext(), mySound.class);
            intent.putExtra("TYPE", 7);
            startService(intent);
            if (tracker != null)
                tracker.trackScreen("SelectMyPaintActivity");
        } catch (Exception e) {
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Both fields are set to this in onCreate and are read by the inner listeners.
     */
    Activity activity;
    Context context;
}
