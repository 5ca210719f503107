/*
 * Displays the splash_screen layout and nothing else. A later intent delivered to this running
 * instance with the boolean extra finish set to true closes it.
 */
package com.telnevio.coloring;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logInfo("Create SplashScreen");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            Logger.logInfo("onNewIntent");
            // A missing extra defaults to false, so ordinary intents leave the screen open.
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


}
