/*
 * A Robolectric test of the mySound music service. It registers media info so the shadow player
 * can load the track, enables music in conf and creates the service, which starts playing. It then
 * sends TYPE start commands in pairs, checking which types resume playback and which pause it
 * after a delay. Last, it checks that the service's nested-class threads end once the service is
 * destroyed.
 */
package com.telnevio.coloring;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MySoundTest {
    /**
     * Each screen that wants music sets its own reason; music pauses once no reason is left. The
     * service's threads end with it.
     */
    @Test
    public void eachStartTypeResumesAndItsCounterpartPauses() throws InterruptedException {
        DataSource track = DataSource.toDataSource("android.resource://com.telnevio.coloring/" + R.raw.bensound_cute);
        // Without media info for this source the shadow player cannot load it: 600000 ms long,
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(track, new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // With music_value 1 the player created by the service plays straight away, as asserted
        // below.
        AppHost.app().getSharedPreferences("conf", 0).edit().putInt("music_value", 1).commit();
        ServiceController<mySound> music = Robolectric.buildService(mySound.class).create();
        AppHost.idleFor(0);
        MediaPlayer player = music.get().player;
        assertTrue(player.isPlaying());

        // Each pair is {type that resumes, type that pauses}; 0 skips the resume, so the first
        // pair just pauses the music that began on create. For {5, 4}, type 5 must resume and type
        // 4 must pause.
        int[][] onOff = {{0, 3}, {1, 3}, {2, 3}, {5, 4}, {7, 6}, {9, 8}};
        for (int[] pair : onOff) {
            if (pair[0] != 0) {
                send(music, pair[0]);
                assertTrue("type " + pair[0] + " resumes", player.isPlaying());
            }
            send(music, pair[1]);
            AppHost.idleUntil(() -> !player.isPlaying()); // after the service's grace delay
        }
        // Picks live threads that have a frame from one of mySound's nested classes, found by the
        // $ after its name.
        List<Thread> threads = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> Arrays.stream(thread.getStackTrace())
                        .anyMatch(frame -> frame.getClassName().startsWith(mySound.class.getName() + "$")))
                .collect(Collectors.toList());
        assertFalse("no polling thread", threads.isEmpty());
        music.destroy();
        for (Thread thread : threads) {
            thread.interrupt(); // cuts its wait short
            // Waits up to 10 seconds for each thread before the assertion fails.
            thread.join(10_000);
            assertFalse("a thread outlives the service", thread.isAlive());
        }
    }

    private static void send(ServiceController<mySound> music, int type) {
        music.withIntent(new Intent(AppHost.app(), mySound.class).putExtra("TYPE", type)).startCommand(0, type);
    }
}
