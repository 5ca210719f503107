/*
 * Shows one saved best-work image, loaded by ImageStore.loadBestWorkImage from the file_name
 * extra. The screen closes when the image is tapped, when the up arrow is pressed, or when a new
 * intent with finish set to true reaches the running instance.
 */
package com.telnevio.coloring;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

public class ShowBestWork extends AppCompatActivity {
    AnalyticsTracker tracker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logInfo("Create ShowBestWork");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_best_work);
        Intent intent = getIntent();
        try {
            tracker = AnalyticsTracker.getInstance();
            if (tracker != null)
                tracker.trackScreen("ShowBestWork");
            Toolbar toolbar = findViewById(R.id.toolbestwork);
            setSupportActionBar(toolbar);
            String fileName = "";
            // The title is set on the toolbar and again through the action bar, because after
            // setSupportActionBar(toolbar) the action bar controls the title shown.
            toolbar.setTitle("TODO: Napishi !!!!!!");
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setTitle("TODO: Napishi !!!!!!");
            }
            // Throws when the intent has no extras. The catch below then leaves the image view
            // empty, and the tap-to-close listener is not attached.
            fileName = intent.getExtras().getString("file_name");
            final ImageView imageView = findViewById(R.id.best_image_preview);
            imageView.setImageBitmap(ImageStore.loadBestWorkImage(fileName, this));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception e) {
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            Logger.logInfo("onNewIntent");
            // A missing extra reads as false, so only an intent that sets finish closes the
            // screen. getIntent still returns the original intent, because setIntent is not
            // called.
            boolean isFinish = intent.getBooleanExtra("finish", false);
            if (isFinish) {
                finish();
            }
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null)
                tracker.trackException(e);
            Logger.logException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            // Any other menu item goes straight to the super handler.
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
}
