/*
 * A started service that plays background music chosen by the integer music_value in the "conf"
 * preferences: 0 stops playback, 1 to 4 loop one fixed track, and 5 cycles through the four tracks
 * in order. Screens report whether they are visible by sending start intents with a TYPE extra,
 * which sets four volatile flags. Playback resumes while any flag is set and pauses once all are
 * clear, both after a 1.5-second recheck and through a watcher thread that polls every 3 seconds.
 * A preference listener reapplies the selection when music_value changes, and the cycle position
 * is saved to all_music_pos on destroy.
 */
package com.telnevio.coloring;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.IBinder;

public class mySound extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Binding is not supported; clients only start the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	Context context;
	SharedPreferences prefs;
	
	MediaPlayer player;
	
	int musicValue = 0;
	int musicPosition = 0;
	
	int trackCount = 4;
	
	/**
	 * Written on the main thread by onStartCommand and read by the watcher threads, hence
	 * volatile.
	 */
	private volatile int mainScreenShown = 0;
	private volatile int coloringScreenShown = 0;
	private volatile int otherScreenShown = 0;
	private volatile int completedScreenShown = 0;
	
	private volatile boolean running = false;

	/**
	 * Set only in the onPrepared callbacks and cleared by stopPlayback; pause, resume and stop
	 * touch the player only while it is true.
	 */
	boolean prepared = false;
	
	/**
	 * Failures here and in the other handlers are reported as an analytics exception hit and then
	 * passed to Logger.
	 */
	public void pausePlayback() {
		try {
			if(player!=null && prepared){
				if(player.isPlaying()){
					player.pause();
				}
			}
		} catch (Exception e) {
			AnalyticsTracker tracker = AnalyticsTracker.getInstance();

			if (tracker != null)
				tracker.trackException(e);
			Logger.logException(e);
		}	
	}

	public void resumePlayback() {
		try {
			if(player!=null && prepared){
				if(!player.isPlaying()){
					player.start();
				}
			}
		} catch (Exception e) {
			AnalyticsTracker tracker = AnalyticsTracker.getInstance();

			if (tracker != null)
				tracker.trackException(e);
			Logger.logException(e);
		}
	}

	@Override
	public void onCreate() {
		Logger.logInfo("Service onCreate");
		running = true;
		prepared = false;
		
		context = mySound.this;
    	
		try {
	    	prefs = context.getSharedPreferences("conf", Context.MODE_PRIVATE);
	    	// A default of 0 means no music until a choice is saved; all_music_pos restores where
	    	// the cycling mode left off.
	    	musicValue = prefs.getInt("music_value", 0);
			musicPosition = prefs.getInt("all_music_pos", 0);
			
			applyMusicSelection();
			
			// Runs until onDestroy clears running, and pauses the music if all screens have been
			// marked hidden, even when no later intent arrives.
			new Thread(new Runnable() {
				public void run() {
					while(running){
						try {
							Thread.sleep(3000L);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						
						if(coloringScreenShown==0 && mainScreenShown==0 && otherScreenShown==0 && completedScreenShown==0){
							pausePlayback();
						}
					}
				}
			}).start();
			
			prefs.registerOnSharedPreferenceChangeListener(mySound.this);
			
		} catch (Exception e) {
			AnalyticsTracker tracker = AnalyticsTracker.getInstance();

			if (tracker != null)
				tracker.trackException(e);
			Logger.logException(e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Intents without extras, including the null intent a sticky restart delivers, leave
			// the flags unchanged.
			if(intent!=null && intent.getExtras()!=null){
				int type = intent.getIntExtra("TYPE", 0);
				
				// Types 1 or 2 show the main screen and 3 hides it; 5 shows coloring and 4 hides
				// it; 7 and 9 show the other and completed screens, while 6 and 8 hide them. Any
				// other value changes nothing.
				if(type==1 || type==2){
					mainScreenShown = 1;
				}
				if(type==3){
					mainScreenShown = 0;
				}
				
				if(type==5){
					coloringScreenShown = 1;
				}
				if(type==4){
					coloringScreenShown = 0;
				}
				
				if(type==6){
					otherScreenShown = 0;
				}
				if(type==7){
					otherScreenShown = 1;
				}
				
				if(type==8){
					completedScreenShown = 0;
				}
				if(type==9){
					completedScreenShown = 1;
				}
				
				// Rechecking after 1.5 seconds means a hide that is followed in time by another
				// screen's show does not pause the music.
				if(coloringScreenShown==0 && mainScreenShown==0 && otherScreenShown==0 && completedScreenShown==0){
					new Thread(new Runnable() {
						public void run() {
							try {
								Thread.sleep(1500L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							if(coloringScreenShown==0 && mainScreenShown==0 && otherScreenShown==0 && completedScreenShown==0){
								pausePlayback();
							}
						}
					}).start();
				}
				
				if(coloringScreenShown!=0 || mainScreenShown!=0 || otherScreenShown!=0 || completedScreenShown!=0){
					resumePlayback();
				}
			}
			
		} catch (Exception e) {
			AnalyticsTracker tracker = AnalyticsTracker.getInstance();

			if (tracker != null)
				tracker.trackException(e);
			Logger.logException(e);
		}
		
		// START_STICKY asks the system to recreate the service after it is killed; onCreate then
		// reloads the selection and position.
		return START_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent intent) {
		try {
			if(prepared){
				if(player!=null && player.isPlaying()){
					player.stop();
				}
			}
			if(player!=null)
				player.release();
			player = null;
			
			stopSelf();
		} catch (Exception e) {
			AnalyticsTracker tracker = AnalyticsTracker.getInstance();

			if (tracker != null)
				tracker.trackException(e);
			Logger.logException(e);
		}
	}

	@Override
	public void onDestroy() {
		try {
			running = false;
			
			Logger.logInfo("Service onDestroy");
			
			Context context = mySound.this;
	    	
	    	SharedPreferences.Editor prefsEditor = context.getSharedPreferences("conf", Context.MODE_PRIVATE).edit();
			// musicPosition already points at the track after the current one, because
			// playNextTrack increments it after creating the player.
			prefsEditor.putInt("all_music_pos", musicPosition);
			prefsEditor.commit();
			
			stopPlayback();
			
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		} catch (Exception e) {
			AnalyticsTracker tracker = AnalyticsTracker.getInstance();

			if (tracker != null)
				tracker.trackException(e);
			Logger.logException(e);
		}
	}

	/**
	 * Always leaves player null and prepared false, even if stop or release throws.
	 */
	void stopPlayback(){
		try {
			if(prepared){
				if(player!=null && player.isPlaying()){
					player.stop();
				}
			}
			if(player!=null)
				player.release();
			player = null;
		} catch (Exception e) {
			AnalyticsTracker tracker = AnalyticsTracker.getInstance();

			if (tracker != null)
				tracker.trackException(e);
			Logger.logException(e);
		}
		prepared = false;
	}
	
	/**
	 * For example, position 3 creates bensound_cute3 and becomes 4; the next call resets 4 to 0
	 * and plays bensound_cute. The completion listener calls this method again, so the tracks
	 * cycle endlessly.
	 */
	void playNextTrack(){
		try {
			stopPlayback();
			
			if(musicPosition==trackCount){
				musicPosition = 0;
			}
			
			switch(musicPosition){
			case 0:{
				player = MediaPlayer.create(context, R.raw.bensound_cute);
				break;
			}
			case 1:{
				player = MediaPlayer.create(context, R.raw.bensound_cute1);
				break;
			}
			case 2:{
				player = MediaPlayer.create(context, R.raw.bensound_cute2);
				break;
			}
			case 3:{
				player = MediaPlayer.create(context, R.raw.bensound_cute3);
				break;
			}
			}
			musicPosition++;
			
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.setLooping(false); // the completion listener below moves on to the next track
					mp.start();
					
					prepared = true;
				}
			});
			
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					playNextTrack();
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
	 * Each branch stops the current player before creating a new one, so at most one player
	 * exists. A value outside 0 to 5 leaves the current playback running.
	 */
	void applyMusicSelection(){
		try {
			Logger.logInfo("music_change:"+musicValue);
			
			if(musicValue==0){
				stopPlayback();
			}
			if(musicValue==1){
				stopPlayback();
				
				try {
					player = MediaPlayer.create(context, R.raw.bensound_cute);
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							// A single fixed track repeats here, unlike the cycling mode 5.
							mp.setLooping(true);
							mp.start();
							
							prepared = true;
						}
					});
				} catch (Exception e) {
					AnalyticsTracker tracker = AnalyticsTracker.getInstance();

					if (tracker != null)
						tracker.trackException(e);
					Logger.logException(e);
				}
			}
			if(musicValue==2){
				stopPlayback();
				
				try {
					player = MediaPlayer.create(context, R.raw.bensound_cute1);
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.setLooping(true);
							mp.start();
							
							prepared = true;
						}
					});
				} catch (Exception e) {
					AnalyticsTracker tracker = AnalyticsTracker.getInstance();

					if (tracker != null)
						tracker.trackException(e);
					Logger.logException(e);
				}
			}
			if(musicValue==3){
				stopPlayback();
				
				try {
					player = MediaPlayer.create(context, R.raw.bensound_cute2);
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.setLooping(true);
							mp.start();
							
							prepared = true;
						}
					});
				} catch (Exception e) {
					AnalyticsTracker tracker = AnalyticsTracker.getInstance();

					if (tracker != null)
						tracker.trackException(e);
					Logger.logException(e);
				}
			}
			if(musicValue==4){
				stopPlayback();
				
				try {
					player = MediaPlayer.create(context, R.raw.bensound_cute3);
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.setLooping(true);
							mp.start();
							
							prepared = true;
						}
					});
				} catch (Exception e) {
					AnalyticsTracker tracker = AnalyticsTracker.getInstance();

					if (tracker != null)
						tracker.trackException(e);
					Logger.logException(e);
				}
			}
			if(musicValue==5){
				stopPlayback();
				
				playNextTrack();
			}
		} catch (Exception e) {
			AnalyticsTracker tracker = AnalyticsTracker.getInstance();

			if (tracker != null)
				tracker.trackException(e);
			Logger.logException(e);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		try {
			// Other keys are ignored, including all_music_pos, which onDestroy writes.
			if(key.equals("music_value")){
				Logger.logInfo("Test TODO");
				musicValue = prefs.getInt("music_value", 0);
				applyMusicSelection();
			}
		} catch (Exception e) {
			AnalyticsTracker tracker = AnalyticsTracker.getInstance();

			if (tracker != null)
				tracker.trackException(e);
			Logger.logException(e);
		}
	}
}
