/*
 * Wraps a Google Analytics Tracker, taken from the AnalyticsApplication, in a process-wide
 * singleton and sends screen views, events, timings and exception hits through it. init must run
 * before getInstance returns anything but null. The constructor also installs an ExceptionReporter
 * that chains to whatever default uncaught-exception handler was already set. Every tracking
 * method returns quietly when no tracker was obtained, and prints any exception instead of
 * rethrowing it. Two static helpers let callers check network connectivity and Google Play
 * services availability.
 */
package com.telnevio.coloring;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class AnalyticsTracker {
	private static AnalyticsTracker instance;

	/**
	 * The constructor catches its own failures, so instance is normally replaced even when no
	 * tracker could be obtained; callers then get a non-null instance whose methods return early.
	 */
	public static void init(Context androidContext, AnalyticsApplication application){
		try {		
			instance = new AnalyticsTracker(androidContext, application);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static AnalyticsTracker getInstance() {
		return instance;
	}
	
	private Context context;
	
	private Tracker tracker = null;
	private AnalyticsApplication application = null;
	
	/**
	 * Gates only the immediate dispatch in trackEvent and trackTiming; nothing in this class sets
	 * it to false.
	 */
	boolean enabled = true;

	public AnalyticsTracker(Context androidContext, AnalyticsApplication application){
		try {
			this.context = androidContext;
			this.application = application;
			tracker = this.application.getTracker();
			tracker.enableExceptionReporting(true);
			
			// Queued hits go out every 15 seconds; exception, event and timing hits additionally
			// force an immediate dispatch below.
			GoogleAnalytics.getInstance(this.context).setLocalDispatchPeriod(15);
			
			
			// Wrapping the current default handler keeps it in the chain: the reporter sends the
			// crash hit and then passes the throwable on to the previous handler.
			Thread.setDefaultUncaughtExceptionHandler(
				  new ExceptionReporter(
				      tracker, Thread
				          .getDefaultUncaughtExceptionHandler(), this.context));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void trackScreen(String screen) {
		try {
			if (tracker == null)
				return;
			
			tracker.setScreenName(screen);

			// Send a screen view.
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}	

	
	public void trackException(Exception exception) {
		try {
			if (tracker == null)
				return;
			
			if(exception==null)
				return;
			
			HitBuilders.ExceptionBuilder exceptionBuilder = new HitBuilders.ExceptionBuilder();
			// The parser builds the description from the current thread's name and the exception;
			// null is passed as its extra package list.
			exceptionBuilder.setDescription(new StandardExceptionParser(context, null).getDescription(Thread.currentThread().getName(), exception));
			// Every exception reported here is marked fatal, including ones the caller caught and
			// survived.
			exceptionBuilder.setFatal(true);
			tracker.send(exceptionBuilder.build());
			
			// Dispatching now, rather than waiting out the 15-second period, gets the hit sent
			// even if the process ends soon after.
			GoogleAnalytics.getInstance(context).dispatchLocalHits();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void trackEvent(String category, String action, String label) {
		try {
			if (tracker == null)
				return;
			
			tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
			
			if(enabled){
				GoogleAnalytics.getInstance(context).dispatchLocalHits();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void trackTiming(String category, String name, long time) {
		try {
			if (tracker == null)
				return;

			
			tracker.send(new HitBuilders.TimingBuilder().setCategory(category).setValue(time).setVariable(name).build());
			
			if(enabled){
				GoogleAnalytics.getInstance(context).dispatchLocalHits();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when there is no active network or when any step throws, for example a missing
	 * connectivity service; the boxed result is never null.
	 */
	public static Boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
			if (activeNetworkInfo == null)
				return false;
			
			return activeNetworkInfo.isConnectedOrConnecting();
		} catch (Exception e) {
			
		}

		return false;
	}
	
	/**
	 * Only ConnectionResult.SUCCESS returns true; a user-resolvable error and an unsupported
	 * device both return false and differ only in what is logged.
	 */
	public static boolean checkPlayServices(Context context) {
		try {
			GoogleApiAvailability gappiAPI = GoogleApiAvailability.getInstance();
			int result = gappiAPI.isGooglePlayServicesAvailable(context);
			if (result == ConnectionResult.SUCCESS) {
				Logger.logMessage("checkPlayServices is OK");
				return true;
			} else if (gappiAPI.isUserResolvableError(result)) {
				Logger.logError(gappiAPI.getErrorString(result));
			} else {
				Logger.logMessage("This device is not supported.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
