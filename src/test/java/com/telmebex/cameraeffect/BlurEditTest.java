/*
 * Robolectric tests that drive BlurEdit through real touch events, button clicks and menu items.
 * They judge the result by drawing its BlurView into a bitmap and reading pixels, or by reading
 * the view's path, mode and zoom fields. open runs before each test, runs AsyncTask work inline
 * and idles the main looper, so the first blur is finished before any stroke. Check points such as
 * (168, 72) sit in the middle of a 16 px square, so a sharp square reads near 0 or 255 red and a
 * blurred one near 128.
 */
package com.telmebex.cameraeffect;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** The editor on a 200x100 board of 10 px black and white squares, shown at 320x160 (16 px squares). */
@RunWith(RobolectricTestRunner.class)
public class BlurEditTest {
    private ActivityController<BlurEdit> controller;
    private BlurEdit edit;
    private BlurView view;

    @Before
    public void open() {
        // AsyncTask background work runs on the calling thread, so each blur finishes without a
        // worker thread and idle() is all a test needs to wait for it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bitmap board = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 100; y++)
                board.setPixel(x, y, (x / 10 + y / 10) % 2 == 0 ? Color.BLACK : Color.WHITE);
        // Set before the activity is built, the same way MainActivity hands over a picked photo.
        BlurEdit.sourceBitmap = board;
        controller = Robolectric.buildActivity(BlurEdit.class).setup().windowFocusChanged(true);
        idle();
        edit = controller.get();
        view = edit.findViewById(R.id.imagedraw);
        screen();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap screen() {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    /** Distance of a pixel's red from mid grey: small where blurred, large on the sharp board. */
    private static int contrast(Bitmap shot, int x, int y) {
        // Black gives 128, white 127 and an even black and white mix about 0, hence the thresholds
        // of 40 and 100 below.
        return Math.abs(Color.red(shot.getPixel(x, y)) - 128);
    }

    private static void touch(View target, long time, int action, float x, float y) {
        target.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    /** A horizontal finger stroke; the line drawn lies above it by cursorDist + 20 + brushSize / 2. */
    private void stroke(float fromX, float toX, float y) {
        touch(view, 0, ACTION_DOWN, fromX, y);
        touch(view, 10, ACTION_MOVE, (fromX + toX) / 2, y);
        touch(view, 20, ACTION_UP, toX, y);
        screen();
    }

    private void click(int id) {
        edit.findViewById(id).performClick();
    }

    private boolean enabled(int id) {
        return edit.findViewById(id).isEnabled();
    }

    @Test
    public void brushStrokeRevealsTheBlurAboveTheFinger() {
        stroke(40, 280, 140); // drawn at 140 - (15 + 20 + 30) = 75
        Bitmap shot = screen();
        // The line at y = 75 with a 60 px brush covers rows 45 to 105, so row 72 is blurred while
        // rows 136 and 8 keep the board's full contrast.
        assertTrue(contrast(shot, 168, 72) < 40);
        assertTrue(contrast(shot, 168, 136) > 100);
        assertTrue(contrast(shot, 168, 8) > 100);
        assertEquals(Collections.singletonList(0), view.pathModes);
    }

    @Test
    public void eraserStrokeBringsTheOriginalBack() {
        stroke(40, 280, 140);
        click(R.id.eraser);
        stroke(100, 220, 140);
        Bitmap shot = screen();
        // The eraser ran from x = 100 to 220 on the same row, so x = 168 is sharp again, while x =
        // 56, left of it, stays blurred; its path is recorded with mode 1.
        assertTrue(contrast(shot, 168, 72) > 100);
        assertTrue(contrast(shot, 56, 72) < 40);
        assertEquals(Arrays.asList(0, 1), view.pathModes);
    }

    /** Finger 0 rests at (0, 80); finger 1 goes through the given distances from it. */
    private void pinch(long time, float... spans) {
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].y = at[1].y = 80;
        touch(view, time, ACTION_DOWN, 0, 80);
        // Sends spans.length + 1 events: pointer-down of finger 1 at the first span, moves through
        // the rest, then pointer-up repeating the last. So 200, 400, 4000 gives down at 200, moves
        // to 400 and 4000, and up at 4000.
        for (int i = 0; i <= spans.length; i++) {
            at[1].x = spans[Math.min(i, spans.length - 1)];
            int action = i == 0 ? ACTION_POINTER_DOWN : i == spans.length ? ACTION_POINTER_UP : ACTION_MOVE;
            // Down and up carry pointer index 1 in the action so they refer to finger 1; events
            // are 10 ms apart and share the gesture's down time.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * (i + 1), action | (i == 0 || i == spans.length ? 1 << ACTION_POINTER_INDEX_SHIFT : 0),
                    2, new int[] {0, 1}, at, 0, 1, 1, 0, 0, 0, 0));
        }
        touch(view, time + 100, ACTION_UP, 0, 80);
    }

    @Test
    public void zoomPinchesPansAndDoubleTapsBackWithoutPainting() {
        click(R.id.zoom);
        pinch(0, 200, 400, 4000);
        // Spreading far beyond any usable factor still leaves zoom at 5, the ceiling this test
        // expects.
        assertEquals(5, view.zoom, 0);
        pinch(1000, 2000, 1000, 200);
        // Pinching in from 2000 to 200 would take zoom under 1; it stops at 1.
        assertEquals(1, view.zoom, 0);
        pinch(2000, 200, 400, 800);
        assertEquals(2, view.zoom, 0.01);
        touch(view, 3000, ACTION_DOWN, 100, 100);
        touch(view, 3010, ACTION_MOVE, 60, 70);
        touch(view, 3020, ACTION_UP, 60, 70);
        // At zoom 2, a drag from (100, 100) to (60, 70) shifts the picture by exactly the finger's
        // (-40, -30).
        assertEquals(-40, view.translateX, 0);
        assertEquals(-30, view.translateY, 0);
        touch(view, 4000, ACTION_DOWN, 100, 100);
        touch(view, 4010, ACTION_MOVE, -1000, -1000);
        // Dragging far past the corner clamps translation so the scaled picture's far edge meets
        // the view's: at width 320 and zoom 2 that is -320.
        assertEquals(-view.getWidth() * (view.zoom - 1), view.translateX, 0.1);
        assertEquals(-view.getHeight() * (view.zoom - 1), view.translateY, 0.1);
        touch(view, 4020, ACTION_UP, -1000, -1000);
        for (long t : new long[] {6000, 6200}) {
            touch(view, t, ACTION_DOWN, 50, 50);
            touch(view, t + 50, ACTION_UP, 50, 50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, view.zoom, 0);
        assertTrue(view.paths.isEmpty());
    }

    @Test
    public void undoAndRedoMoveStrokesInOrder() {
        stroke(40, 280, 100); // drawn over rows 5..65
        stroke(40, 280, 159); // drawn over rows 64..124
        Path first = view.paths.get(0), second = view.paths.get(1);
        click(R.id.undo);
        // Undo moves the latest path onto the redo list.
        assertEquals(Collections.singletonList(first), view.paths);
        assertEquals(Collections.singletonList(second), view.redoPaths);
        Bitmap shot = screen();
        // Row 24 lies only in the first band (5 to 65) and stays blurred; row 104 lies only in the
        // undone second band (64 to 124) and is sharp again.
        assertTrue(contrast(shot, 168, 24) < 40);
        assertTrue(contrast(shot, 168, 104) > 100);
        assertTrue(enabled(R.id.undo) && enabled(R.id.redo));
        // The second click meets an empty path list; the test expects it to change nothing and
        // leave undo disabled.
        click(R.id.undo);
        click(R.id.undo);
        assertTrue(view.paths.isEmpty());
        assertFalse(enabled(R.id.undo));
        assertTrue(enabled(R.id.redo));
        // Redo brings back the most recently undone path, here the first.
        click(R.id.redo);
        assertEquals(Collections.singletonList(first), view.paths);
        assertTrue(enabled(R.id.undo) && enabled(R.id.redo));
        click(R.id.redo);
        click(R.id.redo);
        assertEquals(Arrays.asList(first, second), view.paths);
        assertTrue(enabled(R.id.undo));
        assertFalse(enabled(R.id.redo));
        shot = screen();
        assertTrue(contrast(shot, 168, 24) < 40 && contrast(shot, 168, 104) < 40);
    }

    @Test
    public void releasingTheBlurBarReblursAtItsLevel() {
        click(R.id.blur);
        idle();
        View bar = edit.findViewById(R.id.blurlevel);
        touch(bar, 0, ACTION_DOWN, 0, 5);
        touch(bar, 10, ACTION_MOVE, 1, 5);
        controller.windowFocusChanged(false); // the progress dialog takes the focus
        // Releasing the bar starts the reblur, which runs inline because of the executor set in
        // open.
        touch(bar, 20, ACTION_UP, 1, 5);
        idle();
        assertEquals(1, ((android.widget.SeekBar) bar).getProgress());
        // The new blurred copy matches a fresh radius-1 blur of the original.
        assertTrue(edit.blurredBitmap.sameAs(BlurUtils.blur(edit, edit.originalBitmap, 1)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        controller.windowFocusChanged(true);
        idle();
        stroke(40, 280, 140);
        // A radius-1 box spans only 3 source pixels, and a 10 px square's centre is 5 px from its
        // edges, so under the stroke the square stays sharp.
        assertTrue(contrast(screen(), 168, 72) > 100);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void barsSetBrushWidthInDpAndDistanceAboveTheFinger() {
        View sizeBar = edit.findViewById(R.id.brush_size), distBar = edit.findViewById(R.id.cursor_dist);
        // Dragging the size bar to about a quarter of its width picks some brush size; the test
        // reads it back instead of assuming it.
        touch(sizeBar, 0, ACTION_DOWN, sizeBar.getWidth() / 4f, 5);
        touch(sizeBar, 10, ACTION_MOVE, sizeBar.getWidth() / 4f + 1, 5);
        int size = ((android.widget.SeekBar) sizeBar).getProgress();
        assertEquals(2f * size, view.brushSize, 0);
        int previewY = 200 - (15 + 20 + size);
        // While the size bar is held, a preview in this colour is drawn at previewY; releasing the
        // bar removes it.
        assertEquals(Color.parseColor("#710301"), screen().getPixel(200, previewY));
        touch(sizeBar, 20, ACTION_UP, sizeBar.getWidth() / 4f + 1, 5);
        assertNotEquals(Color.parseColor("#710301"), screen().getPixel(200, previewY));
        touch(distBar, 0, ACTION_DOWN, distBar.getWidth() / 2f, 5);
        touch(distBar, 20, ACTION_UP, distBar.getWidth() / 2f, 5);
        // The distance bar, released at its middle, sets cursorDist in raw pixels, unlike the
        // brush size, which is doubled at xhdpi.
        int dist = ((android.widget.SeekBar) distBar).getProgress();
        stroke(40, 280, 300);
        RectF bounds = new RectF();
        view.paths.get(0).computeBounds(bounds, true);
        // The path's top is the finger's row minus dist + 20 + half the brush width, which is size
        // pixels.
        assertEquals(300 - (dist + 20 + size), bounds.top, 0.5);
        assertEquals(Collections.singletonList(2 * size), view.brushSizes);
    }

    @Test
    public void saveWritesTheEditedViewAsJpegAndOpensIt() {
        stroke(40, 280, 140);
        idle();
        shadowOf(edit).clickMenuItem(R.id.save);
        idle();
        Intent preview = shadowOf(edit).getNextStartedActivity();
        assertEquals(PhotoView.class.getName(), preview.getComponent().getClassName());
        String path = preview.getStringExtra("imagepath");
        assertEquals(new File(Environment.getExternalStorageDirectory() + StoreLinks.folderName), new File(path).getParentFile());
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap saved = BitmapFactory.decodeFile(path, options);
        assertEquals("image/jpeg", options.outMimeType);
        // The file is the view as drawn, at view size rather than the 200 px source, so the band
        // shows at the same place as on screen.
        assertEquals(view.getWidth(), saved.getWidth());
        assertTrue(contrast(saved, 168, 72) < 40);
        assertTrue(contrast(saved, 168, 8) > 100);
        // The file is also registered in the media store, with its path as the _data column.
        ShadowContentResolver.InsertStatement entry = shadowOf(edit.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry.getUri());
        assertEquals(path, entry.getContentValues().getAsString("_data"));
    }

    @Test
    public void saveWhereTheFolderCannotBeMadeReportsAProblem() throws IOException {
        // A plain file in the folder's place means the folder cannot be made; save then passes
        // "problem" as the path and registers nothing.
        assertTrue(new File(Environment.getExternalStorageDirectory() + StoreLinks.folderName).createNewFile());
        shadowOf(edit).clickMenuItem(R.id.save);
        idle();
        assertEquals("problem", shadowOf(edit).getNextStartedActivity().getStringExtra("imagepath"));
        assertTrue(shadowOf(edit.getContentResolver()).getInsertStatements().isEmpty());
    }

    private AlertDialog exitPrompt() {
        // The latest dialog must be the visible exit prompt with the "Exit" title and the session
        // message.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Exit", ((TextView) prompt.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(edit.getString(R.string.session), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        return prompt;
    }

    @Test
    public void backAndHomeAskBeforeExit() {
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog prompt = exitPrompt();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prompt.isShowing());
        assertFalse(edit.isFinishing());
        // The toolbar's up button asks the same question; the positive answer finishes the editor.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        exitPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());
    }

    private void assertTools(int active, int shownBar) {
        // Every listed button but the active tool is enabled, and only the named bar is visible, 0
        // naming neither.
        for (int id : new int[] {R.id.brush, R.id.eraser, R.id.blur, R.id.zoom, R.id.undo, R.id.redo})
            assertEquals(id != active, enabled(id));
        assertEquals(shownBar == R.id.brushlevel, edit.findViewById(R.id.brushlevel).getVisibility() == View.VISIBLE);
        assertEquals(shownBar == R.id.blurlevel, edit.findViewById(R.id.blurlevel).getVisibility() == View.VISIBLE);
    }

    @Test
    public void toolButtonsMarkTheActiveToolAndShowItsBar() {
        assertFalse(enabled(R.id.brush));
        click(R.id.eraser);
        assertTools(R.id.eraser, R.id.brushlevel);
        click(R.id.blur);
        assertTools(R.id.blur, R.id.blurlevel);
        stroke(40, 280, 140);
        // The blur tool keeps the last paint mode, here the eraser's 1.
        assertEquals(Collections.singletonList(1), view.pathModes);
        click(R.id.zoom);
        assertTools(R.id.zoom, 0);
        click(R.id.brush);
        assertTools(R.id.brush, R.id.brushlevel);
    }
}
