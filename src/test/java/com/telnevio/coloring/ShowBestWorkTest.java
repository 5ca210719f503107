/*
 * Saves a solid blue 40 by 30 bitmap through ImageStore, then opens ShowBestWork with the returned
 * path in the "file_name" extra. It checks that the preview shows a bitmap of that size and
 * colour, and that tapping the preview finishes the activity.
 */
package com.telnevio.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowBestWorkTest {
    @Test
    public void showsTheSavedPictureNamedInItsIntentAndClosesOnATap() {
        Bitmap work = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        work.eraseColor(Color.BLUE);
        String path = ImageStore.saveCompletedImage(work, "cat_2_0", AppHost.app());

        Intent intent = new Intent(AppHost.app(), ShowBestWork.class).putExtra("file_name", path);
        // setup() runs create, start and resume, so the preview has its drawable before it is
        // read.
        ShowBestWork best = Robolectric.buildActivity(ShowBestWork.class, intent).setup().get();
        ImageView preview = best.findViewById(R.id.best_image_preview);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        // (20, 15) is the centre pixel of the 40 by 30 image.
        assertEquals(Color.BLUE, shown.getPixel(20, 15));

        // performClick returns true only if the view has a click listener, so this also shows that
        // the tap is handled.
        assertTrue(preview.performClick());
        assertTrue(best.isFinishing());
    }
}
