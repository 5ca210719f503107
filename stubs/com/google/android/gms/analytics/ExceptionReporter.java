// Stand-in for the Google Analytics service's ExceptionReporter: an uncaught-exception handler
// that records a fatal exception hit on its tracker, dispatches it, and then hands the exception
// on to the handler it wraps.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ExceptionReporter";

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler wrapped;
    private final Context context;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler wrapped,
            Context context) {
        this.tracker = tracker;
        this.wrapped = wrapped;
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            String description = new StandardExceptionParser(context, null)
                    .getDescription(thread.getName(), throwable);
            tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(true).build());
            if (context != null) {
                GoogleAnalytics.getInstance(context).dispatchLocalHits();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "could not record the uncaught exception", e);
        }
        if (wrapped != null) {
            wrapped.uncaughtException(thread, throwable);
        } else {
            Log.e(TAG, "uncaught exception in thread " + thread.getName(), throwable);
        }
    }
}
