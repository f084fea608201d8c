/*
 * Robolectric tests of MainActivity's two buttons and the storage permission step before each. A
 * test clicks a button, then answers the recorded permission prompt through answer or grants the
 * permission up front. It checks the latest Toast or what getNextStartedActivity returns, which
 * hands back each started intent once. The last test feeds a picked file back and builds the
 * editor from the intent it gets.
 */
package com.telmebex.cameraeffect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * A field initializer, so each test gets a new, resumed activity, since JUnit makes a new
     * instance per test.
     */
    private final MainActivity main = Robolectric.setupActivity(MainActivity.class);

    private Button button(int id) {
        return (Button) main.findViewById(id);
    }

    /** Answers the pending permission prompt the way Android delivers it. */
    private void answer(int... results) {
        Intent prompt = shadowOf(main).getNextStartedActivity();
        // No results means no names either, modelling a prompt dismissed without an answer.
        String[] names = results.length == 0 ? new String[0] : new String[] {STORAGE};
        shadowOf(main).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void launcherShowsItsTwoButtons() {
        assertEquals("Pick photo", button(R.id.pick_photo).getText().toString());
        assertEquals("My images", button(R.id.my_images).getText().toString());
    }

    @Test
    public void heldPermissionRunsTheActionWithoutAsking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        button(R.id.my_images).performClick();
        // With the permission already held, no request is recorded and the gallery starts at once.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantedPromptRunsTheAction() {
        button(R.id.my_images).performClick();
        assertArrayEquals(new String[] {STORAGE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // The grant is made before the reply so the app's state agrees with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedOrEmptyResultIsToldAndStartsNothing() {
        button(R.id.my_images).performClick();
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(main.getString(R.string.need_storage), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        button(R.id.pick_photo).performClick();
        // An empty reply counts as a denial, like an explicit one.
        answer();
        assertEquals(main.getString(R.string.need_storage), ShadowToast.getTextOfLatestToast());
        // Both prompts were consumed by answer, so null means neither action started anything.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void resultForAnotherRequestReachesNoCallback() {
        button(R.id.my_images).performClick();
        // Drops the prompt's own intent so only later starts are seen.
        shadowOf(main).getNextStartedActivity();
        // 99 differs from the code withStorage asks with, so neither a grant nor a denial may
        // reach its callback.
        main.onRequestPermissionsResult(99, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        main.onRequestPermissionsResult(99, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void pickedPhotoOpensTheEditorWithABlurredCopy() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Bitmap photo = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLACK);
        // Left half black, right half white, so the edge sits at x = 50.
        for (int x = 50; x < 100; x++) for (int y = 0; y < 60; y++) photo.setPixel(x, y, Color.WHITE);
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        button(R.id.pick_photo).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // A cancelled picker has no data; nothing may start.
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());

        button(R.id.pick_photo).performClick();
        picker = shadowOf(main).getNextStartedActivity();
        // A file URI stands for the picked item; the activity reads it through the content
        // resolver.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(BlurEdit.class.getName(), editor.getComponent().getClassName());
        // The editor is built from the started intent and takes the photo that onActivityResult
        // stored in BlurEdit.sourceBitmap.
        BlurEdit edit = Robolectric.buildActivity(BlurEdit.class, editor).setup().get();
        Bitmap shown = ((BitmapDrawable) ((BlurView) edit.findViewById(R.id.imagedraw)).getDrawable()).getBitmap();
        assertEquals(100, shown.getWidth());
        assertEquals(Color.BLACK, shown.getPixel(5, 30));
        // The first white column reads between pure black and pure white, showing the editor
        // blurred its copy; x = 5 is far enough from the edge to stay black.
        int edge = Color.red(shown.getPixel(50, 30));
        assertTrue("edge blurred: " + edge, edge > 60 && edge < 200);
        // The brush starts selected, so its button is disabled.
        assertFalse(edit.findViewById(R.id.brush).isEnabled());
    }
}
