/*
 * Robolectric tests that drive MainActivity through what it shows and starts: the catalogue loaded
 * at startup, the navigation drawer, tile taps that open colouring or a choice screen, the rate
 * and share links, the update prompt, restored purchases, purchase results and the back button.
 * Each test binds the billing store through AppHost before starting the activity. It then checks
 * the outcome by reading started intents, the latest dialog, preferences and the grid's laid-out
 * tiles. Private helpers pick drawer items, press dialog buttons, find tiles and build purchase
 * JSON. That JSON takes its developer payload from BillingManager's private field, so a purchase
 * can match that payload or differ from it.
 */
package com.telnevio.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.ImageView;

import com.android.vending.billing.StandInBillingStore;
import com.rampo.updatechecker.UpdateChecker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startupLoadsTheCatalogAndShowsCategoryZero() {
        // The store is bound before launch because startup connects to billing straight away.
        AppHost.bindStore();
        MainActivity main = AppHost.startMain();

        assertEquals(3, main.category_0_works.size());
        assertEquals(3, main.category_6_works.size());
        assertFalse(main.category_0_works.get(0).hasVideo);
        assertTrue(main.category_0_works.get(1).selected);
        assertTrue(main.category_0_works.get(2).hasVideo);
        // category_index runs one ahead of the list names: My Works is index 0, as MyWorksTest
        // asserts, so category 0 is index 1.
        assertEquals(1, main.category_index);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.app_name), toolbar.getTitle());
        RecyclerView grid = main.findViewById(R.id.my_recyclerView);
        assertEquals(3, grid.getAdapter().getItemCount());

        // Started last first: the storage permission request, then the splash told to finish.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", AppHost.nextStarted(main).getAction());
        Intent finish = AppHost.nextStarted(main);
        assertEquals(SplashScreen.class.getName(), finish.getComponent().getClassName());
        assertTrue(finish.getBooleanExtra("finish", false));
    }

    @Test
    public void drawerShowsACategoryMyWorksAndExits() {
        // A saved work already exists before launch, so startup opens on My Works rather than
        // category 0, as the toolbar title then shows.
        ImageStore.saveUserImage(solid(64, Color.GREEN), "cat_1_0", AppHost.app());
        AppHost.bindStore();
        MainActivity main = AppHost.startMain();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.menu_my_work), toolbar.getTitle());

        pick(main, R.id.nav_category3);
        assertEquals(main.getString(R.string.menu_cat3), toolbar.getTitle());
        assertEquals(3, grid(main).getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            // assertSame checks that each tile shows the very bitmap object held in the list, not
            // a copy loaded again.
            assertSame(main.category_3_works.get(i).bitmap, tileBitmap(main, i));
        }

        pick(main, R.id.nav_my_pictory);
        assertEquals(main.getString(R.string.menu_my_work), toolbar.getTitle());
        assertEquals(1, grid(main).getAdapter().getItemCount());
        Bitmap work = tileBitmap(main, 0);
        // The 64-pixel saved image comes back as a 32-pixel tile, so My Works tiles are scaled
        // down from the stored file, and the centre pixel at 16,16 keeps the green.
        assertEquals(32, work.getWidth());
        assertEquals(Color.GREEN, work.getPixel(16, 16));

        pick(main, R.id.nav_exit);
        // Exit from the drawer finishes at once, unlike back, which asks first.
        assertTrue(main.isFinishing());
    }

    @Test
    public void tileOpensColoringOrTheChoiceItNeeds() {
        AppHost.bindStore();
        MainActivity main = AppHost.startMain();
        // Discarding the startup's permission and splash intents leaves nextStarted to return only
        // what the taps start.
        drainStarted(main);

        tapTile(main, 0); // cat_0_0: free
        Intent coloring = AppHost.nextStarted(main);
        assertEquals(Coloring.class.getName(), coloring.getComponent().getClassName());
        assertEquals("cat_0_0", coloring.getStringExtra("res_name"));
        // The intent carries both the drawable's name and its resource id, and they must agree.
        assertEquals(R.drawable.cat_0_0, coloring.getIntExtra("res_name_id", 0));

        tapTile(main, 2); // cat_0_2_bv: locked while ads are on
        SelectMyPaintActivity choice = AppHost.open(main, SelectMyPaintActivity.class).get();
        // The choice screen gets main's request code as an extra in its own intent, so main can
        // tell which choice comes back.
        assertEquals(MainActivity.request_buy_or_video, choice.getIntent().getIntExtra("requestCode", 0));
        assertNotNull(choice.findViewById(R.id.show_video_btn));

        // The tap reads is_ads afresh, so setting it in conf unlocks the tile without a restart.
        conf().edit().putBoolean("is_ads", true).commit(); // ads removed
        tapTile(main, 2);
        coloring = AppHost.nextStarted(main);
        assertEquals(Coloring.class.getName(), coloring.getComponent().getClassName());
        assertEquals("cat_0_2_bv", coloring.getStringExtra("res_name"));
        assertEquals(R.drawable.cat_0_2_bv, coloring.getIntExtra("res_name_id", 0));

        // Once a saved work exists under cat_0_1_b's name, tapping that tile asks whether to
        // continue it instead of opening colouring.
        ImageStore.saveUserImage(solid(8, Color.RED), "cat_0_1_b", main);
        tapTile(main, 1);
        choice = AppHost.open(main, SelectMyPaintActivity.class).get();
        assertEquals(MainActivity.request_select_my_work, choice.getIntent().getIntExtra("requestCode", 0));
        assertNotNull(choice.findViewById(R.id.my_work_button1));
    }

    @Test
    public void lockedPictureChoiceEndsInTheCodesOwnMessagesWithoutPlayServices() {
        AppHost.bindStore();
        MainActivity main = AppHost.startMain();
        drainStarted(main);

        tapTile(main, 2); // cat_0_2_bv, locked
        ActivityController<SelectMyPaintActivity> choice = AppHost.open(main, SelectMyPaintActivity.class);
        choice.get().findViewById(R.id.show_video_btn).performClick();
        // handBack passes the choice screen's result to main, which shows the video-not-loaded
        // message and starts nothing.
        AppHost.handBack(main, choice);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.video_not_load), shadowOf(dialog).getMessage());
        assertNull(shadowOf(main).getNextStartedActivity());

        tapTile(main, 2);
        choice = AppHost.open(main, SelectMyPaintActivity.class);
        choice.get().findViewById(R.id.remove_ads).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.error_no_internet_connected), shadowOf(dialog).getMessage());
        // The remove-ads failure shows its message over the choice screen, which stays open, and
        // ImageStore.isAdsEnabled stays false.
        assertFalse(choice.get().isFinishing());
        assertFalse(ImageStore.isAdsEnabled(main));
    }

    @Test
    public void disableAdsInSettingsStartsThePurchaseWhichTheStoreRefuses() {
        AppHost.bindStore();
        MainActivity main = AppHost.startMain();
        drainStarted(main);

        pick(main, R.id.nav_setting);
        ActivityController<SettingActivity> settings = AppHost.open(main, SettingActivity.class);
        settings.get().findViewById(R.id.setting_btn_disableads).performClick();
        // The settings screen's result makes main start the no-ads purchase; the store's refusal
        // surfaces as the no-connection message, and ads stay enabled.
        AppHost.handBack(main, settings);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(main.getString(R.string.error_no_internet_connected), shadowOf(dialog).getMessage());
        assertFalse(ImageStore.isAdsEnabled(main));
    }

    @Test
    public void rateOpensTheStoreAndShareSendsTheStoreLink() {
        AppHost.bindStore();
        MainActivity main = AppHost.startMain();
        drainStarted(main);

        pick(main, R.id.nav_rate_app);
        Intent rate = AppHost.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.telnevio.coloring", rate.getDataString());

        pick(main, R.id.nav_share_app);
        Intent chooser = AppHost.nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("https://play.google.com/store/apps/details?id=com.telnevio.coloring"));
    }

    @Test
    public void newerStoreVersionOffersTheUpdate() throws Exception {
        // Gives the package manager an activity that takes market links before the launches below.
        registerStore();
        AppHost.bindStore();
        try {
            // UpdateChecker.storeVersion is static and sets the version the checker sees: 1.0
            // raises no dialog and 1.1 does.
            UpdateChecker.storeVersion = "1.0";
            AppHost.startMain();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            UpdateChecker.storeVersion = "1.1";
            MainActivity main = AppHost.startMain();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog);
            assertEquals(main.getString(R.string.check_version_app), shadowOf(dialog).getMessage());
            // Draining first leaves only the intent that the positive button starts.
            drainStarted(main);
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            Intent store = AppHost.nextStarted(main);
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.telnevio.coloring", store.getDataString());
        } finally {
            // Reset in finally because the static field outlives this test and would change the
            // update check in later ones.
            UpdateChecker.storeVersion = null;
        }
    }

    @Test
    public void connectingRestoresTheOwnedAdRemovalButNotAForgedOne() throws Exception {
        StandInBillingStore store = AppHost.bindStore();
        AppHost.startMain();
        String payload = payload();
        // The in-app no-ads purchase carries a payload that does not match BillingManager's, while
        // the weekly subscription carries the matching one.
        store.addPurchase("inapp", purchase(BillingManager.noAdsSku, "forged"));
        store.addPurchase("subs", purchase(BillingManager.oneWeekSku, payload));

        AppHost.startMain(); // the next launch connects again
        // Subscriptions are restored after in-app items: this shows the in-app list was read.
        AppHost.idleUntil(() -> conf().getBoolean("is_subs_nedelia", false));
        assertFalse(ImageStore.isAdsEnabled(AppHost.app()));

        store.addPurchase("inapp", purchase(BillingManager.noAdsSku, payload));
        AppHost.startMain();
        // With a matching no-ads purchase now owned, the next launch restores ad removal;
        // idleUntil waits because the restore arrives later.
        AppHost.idleUntil(() -> ImageStore.isAdsEnabled(AppHost.app()));
    }

    @Test
    public void purchaseResultUnlocksOnlyForAGenuinePurchase() throws Exception {
        AppHost.bindStore();
        MainActivity main = AppHost.startMain();
        String payload = payload();

        // The store's result for request 1234, handed back as the host does: cancelled, then forged.
        main.onActivityResult(1234, Activity.RESULT_OK, purchaseResult(1, purchase(BillingManager.noAdsSku, payload)));
        main.onActivityResult(1234, Activity.RESULT_OK, purchaseResult(0, purchase(BillingManager.noAdsSku, "forged")));
        // Neither result sets any of the five static VIP flags: response code 1 fails despite the
        // right payload, and code 0 fails with a wrong one.
        assertFalse(MainActivity.isVip || MainActivity.isVipPalettes || MainActivity.isVipBrushes
                || MainActivity.isVipTools || MainActivity.isVipExtras);
        assertFalse(ImageStore.isAdsEnabled(main));

        // Only code 0 together with the matching payload sets every VIP flag and turns ad removal
        // on.
        main.onActivityResult(1234, Activity.RESULT_OK, purchaseResult(0, purchase(BillingManager.noAdsSku, payload)));
        assertTrue(MainActivity.isVip && MainActivity.isVipPalettes && MainActivity.isVipBrushes
                && MainActivity.isVipTools && MainActivity.isVipExtras);
        assertTrue(ImageStore.isAdsEnabled(main));

        // The picker then closes with result 2: the lists are rebuilt off the UI thread, which
        // waits here, and the grid's tiles must agree with its adapter meanwhile.
        tile(main, 2);
        List<ImageStore.ImageItem> shown = main.category_0_works;
        main.onActivityResult(MainActivity.request_buy_or_video, Activity.RESULT_OK, new Intent().putExtra("result", 2));
        // Polls up to 6000 times at 5 ms, about 30 seconds, until the list reference changes,
        // since the rebuild runs on another thread.
        for (int wait = 0; wait < 6000 && main.category_0_works == shown; wait++)
            Thread.sleep(5);
        assertNotSame(shown, main.category_0_works);
        RecyclerView.Adapter<?> adapter = grid(main).getAdapter();
        // During the rebuild the grid may have no adapter; its child count must then be 0, or else
        // equal the adapter's count.
        assertEquals(adapter == null ? 0 : adapter.getItemCount(), grid(main).getChildCount());
        AppHost.idleUntil(() -> grid(main).getAdapter() != null);
        // After the rebuild the tile must show the bitmap from the new list, not the old one.
        assertSame(main.category_0_works.get(2).bitmap, tileBitmap(main, 2));
    }

    @Test
    public void backClosesTheOpenDrawerElseAsksBeforeExiting() {
        AppHost.bindStore();
        MainActivity main = AppHost.startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open before the first back press.
        drawer.openDrawer(Gravity.START, false);

        main.onBackPressed();
        Canvas screen = new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888));
        // Each 16 ms step also draws the decor view into a drawer-sized bitmap; the loop ends once
        // the drawer reports closed, or after 100 frames.
        for (int frame = 0; frame < 100 && drawer.isDrawerOpen(Gravity.START); frame++) {
            AppHost.idleFor(16);
            main.getWindow().getDecorView().draw(screen); // the frames that run the slide
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The first back only closes the drawer and asks nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        main.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.message_exit_confim), shadowOf(ask).getMessage());
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    private static void pick(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction returns false when nothing handles the id, so a wrong menu id
        // fails here.
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
    }

    private static void press(AlertDialog dialog, int which) {
        assertTrue(dialog.getButton(which).performClick());
        AppHost.idleFor(0); // the dialog hands the click to its listener through the looper
    }

    private static RecyclerView grid(MainActivity main) {
        return main.findViewById(R.id.my_recyclerView);
    }

    private static RecyclerView.ViewHolder tile(MainActivity main, int position) {
        AppHost.idleFor(100); // lets the grid lay out its tiles
        RecyclerView.ViewHolder holder = grid(main).findViewHolderForAdapterPosition(position);
        // The message names the missing position, since a tile that is not laid out has no holder.
        assertNotNull("no tile " + position, holder);
        return holder;
    }

    private static void tapTile(MainActivity main, int position) {
        assertTrue(tile(main, position).itemView.performClick());
    }

    private static Bitmap tileBitmap(MainActivity main, int position) {
        ImageView image = tile(main, position).itemView.findViewById(R.id.person_photo);
        // The cast assumes the tile's image was set from a bitmap.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static void drainStarted(Activity activity) {
        // Each call removes one queued intent, so the loop needs no body and ends once the queue
        // is empty.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    private static SharedPreferences conf() {
        // Mode 0 is MODE_PRIVATE; conf is the file the app keeps its flags in.
        return AppHost.app().getSharedPreferences("conf", 0);
    }

    private static Bitmap solid(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The host's part: a store app that takes market:// links. */
    private static void registerStore() throws Exception {
        ComponentName market = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(market);
        // The activity must be added before a filter can be attached to it.
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(market, filter);
    }

    private static String payload() throws Exception {
        Field field = BillingManager.class.getDeclaredField("developerPayload");
        field.setAccessible(true);
        // Reads the private developerPayload from the BillingManager singleton by reflection, so
        // test purchases can carry the exact payload the code compares against.
        return (String) field.get(BillingManager.getInstance());
    }

    private static String purchase(String productId, String payload) throws Exception {
        // Order id, token and time are fixed; only the product id and payload change between
        // calls.
        return new JSONObject().put("orderId", "GPA.1").put("packageName", "com.telnevio.coloring")
                .put("productId", productId).put("purchaseTime", 1_500_000_000_000L)
                .put("purchaseState", 0).put("developerPayload", payload)
                .put("purchaseToken", "token").toString();
    }

    private static Intent purchaseResult(int responseCode, String purchaseData) {
        // These are the extras that an in-app billing v3 purchase result carries; here the
        // signature is empty.
        return new Intent().putExtra("RESPONSE_CODE", responseCode)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", "");
    }
}
