/*
 * Robolectric tests of the settings screen, which openSettings reaches from MainActivity's drawer.
 * One test sends mail, first with no app for mailto links and then with one registered. The other
 * picks a music track, which is stored in conf and then played by the mySound service once the
 * recorded service calls are passed to it.
 */
package com.telnevio.coloring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Test
    public void sendMailSaysThereIsNoMailAppElseOpensAChooser() throws Exception {
        SettingActivity settings = openSettings();
        while (shadowOf(settings).getNextStartedActivity() != null) { // the startup's own
        }

        settings.findViewById(R.id.setting_btn_send_mail).performClick();
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        // With no activity for mailto links, a dialog says so and nothing is started.
        assertEquals("Couldn't find an email app and account", shadowOf(none).getMessage());
        assertNull(shadowOf(settings).getNextStartedActivity());

        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(mail);
        // Registers an activity with a mailto filter so the next click finds a mail app.
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(mail, mailto);

        settings.findViewById(R.id.setting_btn_send_mail).performClick();
        Intent chooser = AppHost.nextStarted(settings);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("mailto", send.getData().getScheme());
        // The support address goes in EXTRA_EMAIL, not in the mailto data.
        assertArrayEquals(new String[] {MainActivity.supportEmail}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void chosenMusicIsSavedAndTheServicePlaysThatTrack() {
        // Music 3 should load this track, so its media info is registered before the service plays
        // it.
        DataSource track = DataSource.toDataSource("android.resource://com.telnevio.coloring/" + R.raw.bensound_cute2);
        ShadowMediaPlayer.addMediaInfo(track, new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ServiceController<mySound> music = Robolectric.buildService(mySound.class).create();
        SettingActivity settings = openSettings();
        Intent started;
        // Robolectric records startService calls instead of running them, so each recorded intent
        // is passed to this service to keep its state in step with the screens.
        while ((started = shadowOf(AppHost.app()).getNextStartedService()) != null) {
            music.withIntent(started).startCommand(0, 1); // the host delivers the screens' calls
        }

        settings.findViewById(R.id.setting_btn_change_music).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, list.getItemIdAtPosition(3)); // "Music 3"
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // Idle time lets the positive button's listener run before the checks.
        AppHost.idleFor(0);

        // The choice is stored as 3, and the player's source is bensound_cute2, so music_value 3
        // plays that track.
        assertEquals(3, settings.getSharedPreferences("conf", 0).getInt("music_value", -1));
        MediaPlayer player = music.get().player;
        assertEquals(track, shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // Destroying the service ends its threads, as MySoundTest checks.
        music.destroy();
    }

    private static SettingActivity openSettings() {
        AppHost.bindStore();
        MainActivity main = AppHost.startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(R.id.nav_setting, 0));
        return AppHost.open(main, SettingActivity.class).get();
    }
}
