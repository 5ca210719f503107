/*
 * Settings screen with three actions: composing a support email, asking for ad removal, and
 * choosing background music. The ad-removal button buys nothing itself. It finishes with result 1
 * so that the activity which opened this screen handles the request, and it is disabled when
 * ImageStore.isAdsEnabled returns true. The music choice is saved as an index into musicNames
 * under the music_value key of the conf preferences. Pausing and resuming send TYPE 6 and TYPE 7
 * to the mySound service.
 */
package com.telnevio.coloring;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class SettingActivity extends AppCompatActivity {
    AnalyticsTracker tracker;

    /**
     * Order matters: the saved music_value is a position in this array, so 0 is Off and 5 is ALL.
     * Reordering the array changes what stored values mean.
     */
    String[] musicNames = {"Off", "Music 1", "Music 2", "Music 3", "Music 4", "ALL"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        try {
            // The catch blocks in this class fetch the tracker again instead of reading this
            // field, which also covers an exception thrown before the field is assigned.
            tracker = AnalyticsTracker.getInstance();
            if (tracker != null)
                tracker.trackScreen("SettingActivity");
            Toolbar toolbar = findViewById(R.id.toolsittings);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setTitle(getString(R.string.menu_setting));
            }
            //Email
            Button sendMailButt = findViewById(R.id.setting_btn_send_mail);
            sendMailButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEmail();
                }
            });

            //Disable ads
            Button adsButton = findViewById(R.id.setting_btn_disableads);
            if (ImageStore.isAdsEnabled(this)) {
                adsButton.setEnabled(false);
            }
            Logger.logInfo("bitmapUnit:" + ImageStore.isAdsEnabled(this));
            adsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logInfo("ADS click!!!");
                    tracker.trackEvent("UI", "Disable ads click", "");
                    Intent res = new Intent();
                    // Result 1 hands the ad-removal request back to the activity that started this
                    // one.
                    res.putExtra("result", 1);
                    setResult(RESULT_OK, res);
                    finish();
                }
            });
            // The enabled state is set a second time here with an explicit else, so the button
            // ends up enabled exactly when ImageStore.isAdsEnabled returns false.
            if (ImageStore.isAdsEnabled(this)) {
                adsButton.setEnabled(false);
            } else {
                adsButton.setEnabled(true);
            }
            //Music list
            Button changeMusicButton = findViewById(R.id.setting_btn_change_music);
            changeMusicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMusicDialog();
                }
            });
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }


    }

    /**
     * Preselects the saved index, or 0 (Off) when none is stored. Nothing is saved until the
     * positive button is pressed; tapping a row alone stores nothing, and the negative button
     * discards the choice.
     */
    public void showMusicDialog() {
        try {
            SharedPreferences settings = getSharedPreferences("conf", MODE_PRIVATE);
            int music_value = settings.getInt("music_value", 0);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);
            builder.setTitle("Music")
                    .setSingleChoiceItems(musicNames, music_value, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton(getString(R.string.message_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Reads the checked row from the dialog's list view, because the item
                            // click handler above keeps no state. For example, choosing Music 2
                            // stores 2.
                            int selectedPosition = ((android.support.v7.app.AlertDialog) dialog).getListView().getCheckedItemPosition();
                            SharedPreferences settings = getSharedPreferences("conf", MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("music_value", selectedPosition);
                            // commit writes synchronously, so the value is saved before this
                            // handler returns.
                            editor.commit();
                            tracker.trackEvent("UI", "Select music", "" + selectedPosition);
                        }
                    })
                    .setNegativeButton(getString(R.string.message_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Builds a mailto ACTION_SENDTO intent addressed to MainActivity.supportEmail with device_info
     * as the subject. A chooser opens only when a real app resolves the intent; otherwise an
     * explanatory dialog is shown.
     */
    private void sendEmail() {
        try {
            tracker.trackEvent("UI", "sendEmail", "");
            Intent intent = new Intent(Intent.ACTION_SENDTO)
                    .setData(new Uri.Builder().scheme("mailto").build())
                    .putExtra(Intent.EXTRA_EMAIL, new String[]{MainActivity.supportEmail})
                    .putExtra(Intent.EXTRA_SUBJECT, MainActivity.device_info)
                    .putExtra(Intent.EXTRA_TEXT, "");
            ComponentName emailApp = intent.resolveActivity(getPackageManager());
            // An intent that resolves to com.android.fallback/.Fallback counts as having no email
            // app, so the dialog is shown instead.
            ComponentName unsupportedAction =
                    ComponentName.unflattenFromString("com.android.fallback/.Fallback");
            if (emailApp != null && !emailApp.equals(unsupportedAction)) {
                try {
                    startActivity(Intent.createChooser(intent, "Send email with"));
                    return;
                } catch (ActivityNotFoundException e) {
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setMessage("Couldn't find an email app and account");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * The toolbar's up arrow finishes the screen, and the call still goes on to super's handling,
     * whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            switch (id) {
                case android.R.id.home:
                    finish();
            }
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Sends TYPE 6 to mySound on pause and TYPE 7 on resume, the same values
            // SelectMyPaintActivity sends.
            Intent intent = new Intent(getApplicationContext(), mySound.class);
            intent.putExtra("TYPE", 6);
            startService(intent);
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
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
            tracker.trackScreen("SettingActivity");
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }
}
