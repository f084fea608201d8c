/*
 * Robolectric tests of GalleryActivity, whose grid shows the files in the app folder under
 * external storage, and of PhotoView, which it opens. Each test writes its own files with
 * savePhoto. It then checks the grid adapter, the intents started on a click or on up, and the
 * grid when the folder is missing or blocked by a plain file. The tests rely on each one starting
 * with no folder, as missingFolderIsCreated checks first.
 */
package com.telmebex.cameraeffect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private final File folder = new File(Environment.getExternalStorageDirectory() + StoreLinks.folderName);

    /**
     * Writes a 300x200 solid-colour PNG into the folder, which must already exist, and returns its
     * absolute path, the form the gallery hands to PhotoView.
     */
    private String savePhoto(String name, int color) throws IOException {
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static Bitmap shown(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    @Test
    public void gridShowsEachImageOpensItAndReloadsOnReturn() throws IOException {
        folder.mkdirs();
        String red = savePhoto("red.png", Color.RED);
        savePhoto("blue.png", Color.BLUE);
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        GridView grid = controller.get().findViewById(R.id.gridView);
        ListAdapter cells = grid.getAdapter();
        assertEquals(2, cells.getCount());
        // The test does not assume a listing order, so the red image's position is found from its
        // path.
        int at = red.equals(cells.getItem(0)) ? 0 : 1;
        ViewGroup cell = (ViewGroup) cells.getView(at, null, grid);
        assertEquals("red.png", ((TextView) cell.getChildAt(1)).getText().toString());
        // At the default density 100 dp is 100 px; halving 300x200 once leaves 150x100, and
        // halving again would drop the width below 100.
        Bitmap thumbnail = shown(cell.getChildAt(0));
        assertEquals(150, thumbnail.getWidth()); // decoded at half size, still covering 100 dp
        assertEquals(Color.RED, thumbnail.getPixel(10, 10));

        // Goes through the grid's item click listener, as a tap would.
        grid.performItemClick(cell, at, at);
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PhotoView.class.getName(), open.getComponent().getClassName());
        assertEquals(red, open.getStringExtra("imagepath"));

        savePhoto("green.png", Color.GREEN);
        // A pause and resume must list the folder again, picking up the third file.
        controller.pause().resume();
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void missingFolderIsCreatedAndUpReturnsToTheLauncher() {
        assertFalse(folder.exists());
        GalleryActivity gallery = Robolectric.setupActivity(GalleryActivity.class);
        assertTrue(folder.isDirectory());
        assertEquals(0, ((GridView) gallery.findViewById(R.id.gridView)).getAdapter().getCount());
        // Robolectric leaves navigation up to the system: stand in for it to see where up leads
        Intent[] upTo = new Intent[1];
        // The proxy records the intent passed to navigateUpTo and answers boolean calls with
        // whether it has one; the real controller is kept to be put back.
        IActivityClientController system = ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class}, (proxy, method, args) -> {
                    if (method.getName().equals("navigateUpTo")) upTo[0] = (Intent) args[1];
                    return method.getReturnType() == boolean.class ? upTo[0] != null : null;
                }));
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        ActivityClient.setActivityClientController(system);
        assertEquals(MainActivity.class.getName(), upTo[0].getComponent().getClassName());
    }

    @Test
    public void aFileWhereTheFolderShouldBeLeavesTheGridEmpty() throws IOException {
        // A plain file stands where the folder goes, so the folder can't be made, yet the activity
        // still starts with an empty grid.
        assertTrue(folder.createNewFile());
        GalleryActivity gallery = Robolectric.setupActivity(GalleryActivity.class);
        assertEquals(0, ((GridView) gallery.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    @Test
    public void photoViewShowsTheImageAtItsPath() throws IOException {
        folder.mkdirs();
        String path = savePhoto("photo.png", Color.RED);
        PhotoView photo = Robolectric.buildActivity(PhotoView.class, new Intent().putExtra("imagepath", path)).setup().get();
        // PhotoView's content is the ImageView itself, decoded at the full 300 px width.
        Bitmap image = shown(((ViewGroup) photo.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(300, image.getWidth());
        assertEquals(Color.RED, image.getPixel(150, 100));
    }
}
