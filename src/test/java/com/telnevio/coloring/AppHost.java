package com.telnevio.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests, as a phone does it: binds the billing store, starts the launcher
 * activity, builds each started activity from its intent and hands results back.
 */
final class AppHost {
    /**
     * Static helpers only.
     */
    private AppHost() {
    }

    /** Binds the store for BillingManager's intent, as the Play Store binds its service. */
    static StandInBillingStore bindStore() {
        StandInBillingStore store = new StandInBillingStore();
        // The action and package have to equal those of the intent the app binds with; the shadow
        // hands the store only to a matching intent.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", StandInBillingStore.class.getName()), store);
        return store;
    }

    /** Starts the launcher activity and lets the startup's background load and UI runnable run. */
    static MainActivity startMain() {
        // These statics outlive a test. They are cleared so each start waits for its own splash
        // and begins with nothing unlocked.
        MainActivity.splash_finished = false;
        MainActivity.isVip = MainActivity.isVipPalettes = MainActivity.isVipBrushes = false;
        MainActivity.isVipTools = MainActivity.isVipExtras = false;
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idleUntil(() -> MainActivity.splash_finished);
        return main;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idle runs what is posted to the main looper, and the sleep leaves the app's threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass runs work posted along with the change that ended the wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets delayed work on the main looper (animations, posted runnables) run. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The intent of the next activity that from started, which the host now takes. */
    static Intent nextStarted(Activity from) {
        // Each call takes the intent off the queue; a second call sees the next start or fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    /** Builds and shows the activity that from started last, from its intent. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent intent = nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Hands a finished activity's result back to the one that started it in a phone's order: the
     * result is the one set when finish() was called, and the finished activity pauses before
     * the caller gets it, then stops and is destroyed.
     */
    static void handBack(Activity from, ActivityController<? extends Activity> finished) {
        Activity activity = finished.get();
        assertTrue("not finishing", activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        int resultCode = shadow.getResultCode();
        Intent resultData = shadow.getResultIntent();
        // pause comes before the result is delivered, and stop and destroy come after, as on a
        // device.
        finished.pause();
        shadowOf(from).receiveResult(activity.getIntent(), resultCode, resultData);
        finished.stop().destroy();
    }
}
