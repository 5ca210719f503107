/*
 * Checks ImageStore's static file helpers against a Robolectric context: how ids are parsed from
 * names, which slot an import takes, which files each delete removes, and which picture a
 * thumbnail comes from. Non-imported work sits in the files directory as user_<id>.png and
 * user_complited_<id>.png, imported work under import/ together with an orig_<id>.png.
 */
package com.telnevio.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageStoreTest {
    private final Context context = AppHost.app();

    @Test
    public void namesParseToCategoryVariantAndFileNumber() {
        // The second underscore-separated field is the category and the third the variant; a
        // trailing part such as _bv is ignored.
        assertEquals(3, ImageStore.parseImageId("cat_3_7"));
        assertEquals(7, ImageStore.parseImageVariant("cat_3_7"));
        assertEquals(2, ImageStore.parseImageVariant("cat_6_2_bv"));
        assertEquals(12, ImageStore.parseFileId("orig_12.png"));
        assertEquals(12, ImageStore.parseFileId("user_12.png"));
        assertEquals(5, ImageStore.parseFileId("user_complited_5.png"));

        // Every malformed name, whether a missing field, a non-number or an unknown prefix, parses
        // to 0 rather than throwing.
        assertEquals(0, ImageStore.parseImageId("cat"));
        assertEquals(0, ImageStore.parseImageVariant("cat_3"));
        assertEquals(0, ImageStore.parseImageId("cat_x_1"));
        assertEquals(0, ImageStore.parseFileId("photo_4.png"));
        assertEquals(0, ImageStore.parseFileId("user_cat.png"));
    }

    @Test
    public void importTakesTheFirstFreeSlotAndKeepsTheOriginal() {
        Bitmap photo = solid(10, Color.RED);
        // With no id given, the lowest unused number is chosen and returned as a string.
        assertEquals("0", ImageStore.saveImportedImage(photo, true, null, context));
        assertEquals("1", ImageStore.saveImportedImage(photo, true, null, context));
        assertTrue(file("import/orig_1.png").exists());
        assertTrue(file("import/user_1.png").delete());
        assertTrue(file("import/user_0.png").delete());

        // Slot 0 counts as free again once its user_ file is gone, even though orig_0.png is still
        // there.
        assertEquals("0", ImageStore.saveImportedImage(photo, true, null, context));
        assertTrue(file("import/user_0.png").exists());
        assertTrue(file("import/orig_0.png").exists());

        // A given id is used as it stands, with no search for a free slot.
        assertEquals("7", ImageStore.saveImportedImage(photo, true, "7", context)); // a given id keeps its own original
        assertTrue(file("import/orig_7.png").exists());
    }

    @Test
    public void deletesRemoveOnlyTheirOwnFiles() {
        Bitmap work = solid(10, Color.RED);
        ImageStore.saveUserImage(work, "cat_1_0", context);
        ImageStore.saveCompletedImage(work, "cat_1_0", context);
        // The boolean is the imported flag; false points at the files directory root rather than
        // import/.
        assertTrue(ImageStore.isCompletedImageExists("cat_1_0", false, context));
        assertTrue(ImageStore.deleteCompletedImage("cat_1_0", false, context));
        assertFalse(ImageStore.isCompletedImageExists("cat_1_0", false, context));
        assertTrue(ImageStore.isUserImageExists("cat_1_0", false, context));
        ImageStore.saveCompletedImage(work, "cat_1_0", context);
        // For a catalog work one call removes both the work file and its completed copy.
        assertTrue(ImageStore.deleteImage("cat_1_0", false, false, context));
        assertFalse(file("user_cat_1_0.png").exists() || file("user_complited_cat_1_0.png").exists());

        String id = ImageStore.saveImportedImage(work, true, null, context);
        ImageStore.saveImportedCompletedImage(work, id, context);
        assertTrue(ImageStore.isCompletedImageExists(id, true, context));
        assertTrue(ImageStore.deleteCompletedImage(id, true, context));
        assertFalse(ImageStore.isCompletedImageExists(id, true, context));
        ImageStore.saveImportedCompletedImage(work, id, context);
        // With the last flag false, the work and completed files go but orig_<id>.png stays; with
        // true it is removed as well.
        assertTrue(ImageStore.deleteImage(id, true, false, context));
        assertFalse(ImageStore.isUserImageExists(id, true, context));
        assertFalse(ImageStore.isCompletedImageExists(id, true, context));
        assertTrue(file("import/orig_" + id + ".png").exists());
        assertTrue(ImageStore.deleteImage(id, true, true, context));
        assertFalse(file("import/orig_" + id + ".png").exists());
    }

    @Test
    public void thumbnailPrefersCompletedThenWorkThenCatalogPicture() {
        ImageStore.ImageItem item = new ImageStore.ImageItem("cat_0_0", R.drawable.cat_0_0, false, false, 1);
        Bitmap catalog = ImageStore.loadItemBitmap(item, false, context);
        ImageStore.saveUserImage(solid(40, Color.RED), "cat_0_0", context);
        ImageStore.saveCompletedImage(solid(60, Color.BLUE), "cat_0_0", context);

        Bitmap completed = ImageStore.loadItemBitmap(item, false, context);
        // Loaded thumbnails are half the saved size: 60 gives 30 and 40 gives 20; the centre pixel
        // shows which file was read.
        assertEquals(30, completed.getWidth());
        assertEquals(Color.BLUE, completed.getPixel(15, 15));
        ImageStore.deleteCompletedImage("cat_0_0", false, context);
        Bitmap work = ImageStore.loadItemBitmap(item, false, context);
        assertEquals(20, work.getWidth());
        assertEquals(Color.RED, work.getPixel(10, 10));
        ImageStore.deleteImage("cat_0_0", false, false, context);
        Bitmap again = ImageStore.loadItemBitmap(item, false, context);
        // With both files gone the catalog drawable is used again, matching the bitmap loaded
        // before any save.
        assertTrue(again.sameAs(catalog));
    }

    private File file(String name) {
        return new File(context.getFilesDir(), name);
    }

    private static Bitmap solid(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
