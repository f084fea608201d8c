/*
 * Lets the user blur chosen parts of a photo: onCreate copies the static sourceBitmap, blurs the
 * copy at level 18 and hands both the unblurred and blurred bitmaps to the BlurView that fills the
 * screen. Each toolbar button switches the view's drawing mode and shows that tool's control
 * panel, and the button for the current tool stays disabled. The seek bars feed brush size, cursor
 * distance and blur level to the view, and a new blur level is applied by BlurTask on a worker
 * thread. Saving runs in the background, after any loaded interstitial ad is closed, and opens
 * PhotoView with the saved path. sourceBitmap must be set before this activity starts.
 */
package com.telmebex.cameraeffect;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class BlurEdit extends AppCompatActivity {
	private Button brushButton;
	private Button eraserButton;
	private Button blurButton;
	private Button zoomButton;
	private Button undoButton;
	private Button redoButton;
	private DiscreteSeekBar cursorDistBar;
	private DiscreteSeekBar blurLevelBar;
	private DiscreteSeekBar brushSizeBar;
	private ImageView imageView;
	/**
	 * On-screen size of the displayed image in pixels, computed in onWindowFocusChanged; both are
	 * 0 until the first focus change.
	 */
	int imageWidth = 0, imageHeight = 0;
	/**
	 * Mutable ARGB_8888 copy of sourceBitmap; it is the input of every blur, so blur levels never
	 * stack on each other.
	 */
	Bitmap originalBitmap;
	/**
	 * Replaced each time BlurTask finishes.
	 */
	Bitmap blurredBitmap;
	/**
	 * drawView and imageView are both looked up from R.id.imagedraw, so they are one view object
	 * reached through two types.
	 */
	private BlurView drawView;
	/**
	 * Holds the brush controls; it is visible only while the brush or eraser tool is selected.
	 */
	private LinearLayout brushLevelLayout = null;
	/**
	 * Static input that callers set before starting the activity. onCreate reads it without a null
	 * check and works on a copy, so the caller's bitmap is not edited.
	 */
	public static Bitmap sourceBitmap = null;
	private InterstitialAd interstitialAd = null;

	/**
	 * Used for both the back key and the home menu item. Yes finishes the activity without saving,
	 * and No only closes the dialog.
	 */
	private void showExitDialog() {
		new AlertDialog.Builder(this)
				.setTitle("Exit")
				.setMessage(getResources().getString(R.string.session))
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				})
				.create()
				.show();
	}

	/**
	 * Runs two switches: the first sets which buttons are enabled, the second performs the action.
	 * For the four tool buttons the clicked button is disabled and the other five are enabled.
	 */
	private View.OnClickListener toolClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.brush:
				brushButton.setEnabled(false);
				eraserButton.setEnabled(true);
				blurButton.setEnabled(true);
				zoomButton.setEnabled(true);
				undoButton.setEnabled(true);
				redoButton.setEnabled(true);
				break;
			case R.id.eraser:
				brushButton.setEnabled(true);
				eraserButton.setEnabled(false);
				blurButton.setEnabled(true);
				zoomButton.setEnabled(true);
				undoButton.setEnabled(true);
				redoButton.setEnabled(true);
				break;
			case R.id.blur:
				brushButton.setEnabled(true);
				eraserButton.setEnabled(true);
				blurButton.setEnabled(false);
				zoomButton.setEnabled(true);
				undoButton.setEnabled(true);
				redoButton.setEnabled(true);
				break;
			case R.id.zoom:
				brushButton.setEnabled(true);
				eraserButton.setEnabled(true);
				blurButton.setEnabled(true);
				zoomButton.setEnabled(false);
				undoButton.setEnabled(true);
				redoButton.setEnabled(true);
				break;
			// The undo stack size is read before the undo in the second switch runs. With one path
			// left, undo stays enabled; the next press finds 0 paths, disables undo and undoes
			// nothing.
			case R.id.undo:
				if (drawView.paths.size() > 0) {
					undoButton.setEnabled(true);
					redoButton.setEnabled(true);
				} else {
					undoButton.setEnabled(false);
					redoButton.setEnabled(true);
				}
				break;
			// Same timing as undo: the check sees the redo stack before redo() removes an entry
			// from it.
			case R.id.redo:
				if (drawView.redoPaths.size() > 0) {
					undoButton.setEnabled(true);
					redoButton.setEnabled(true);
				} else {
					undoButton.setEnabled(true);
					redoButton.setEnabled(false);
				}
				break;
			}
			// The undo and redo calls are guarded by the stack sizes, so pressing them with an
			// empty stack only hides the two control panels.
			switch (v.getId()) {
			case R.id.undo:
				if (drawView.paths.size() > 0) {
					drawView.undo();
				}
				brushLevelLayout.setVisibility(View.GONE);
				blurLevelBar.setVisibility(View.GONE);
				break;
			case R.id.redo:
				if (drawView.redoPaths.size() > 0) {
					drawView.redo();
				}
				brushLevelLayout.setVisibility(View.GONE);
				blurLevelBar.setVisibility(View.GONE);
				break;
			case R.id.brush:
				// Turning off both erase and zoom puts the view back into painting mode.
				drawView.setErase(false);
				drawView.setZoom(false);
				brushLevelLayout.setVisibility(View.VISIBLE);
				blurLevelBar.setVisibility(View.GONE);
				showAd();
				break;

			case R.id.eraser:
				drawView.setErase(true);
				drawView.setZoom(false);
				brushLevelLayout.setVisibility(View.VISIBLE);
				blurLevelBar.setVisibility(View.GONE);
				showAd();
				break;

			// The blur tool leaves the view's mode unchanged and only shows the level bar; the
			// actual re-blur starts when a touch on that bar ends.
			case R.id.blur:
				brushLevelLayout.setVisibility(View.GONE);
				blurLevelBar.setVisibility(View.VISIBLE);
				showAd();
				break;
			case R.id.zoom:
				drawView.setErase(false);
				drawView.setZoom(true);
				brushLevelLayout.setVisibility(View.GONE);
				blurLevelBar.setVisibility(View.GONE);
				showAd();
				break;
			}
		}
	};

	private DiscreteSeekBar.OnProgressChangeListener emptyProgressListener = new DiscreteSeekBar.OnProgressChangeListener() {
		@Override
		public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

			switch (seekBar.getId()) {

			}
		}

		@Override
		public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
		}
	};

	/**
	 * params[0] is the blur level. doInBackground assigns the blurredBitmap field on a worker
	 * thread, and onPostExecute shows the result on the main thread. The progress dialog is
	 * created in onPreExecute and dismissed in onPostExecute.
	 */
	private class BlurTask extends AsyncTask<Integer, Void, Void> {
		ProgressDialog progressDialog = null;

		protected Void doInBackground(Integer... params) {
			// Always blurs originalBitmap. Moving the bar to 5 and then to 10 gives a level-10
			// blur of the original, not a blur of the level-5 result.
			blurredBitmap = BlurUtils.blur(BlurEdit.this, originalBitmap, params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			imageView.setImageBitmap(blurredBitmap);
			// Points the view's source back at the unblurred copy.
			drawView.sourceBitmap = originalBitmap;
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(BlurEdit.this);
			progressDialog.setMessage("Please wait");
			progressDialog.show();
		}
	}

	/**
	 * When interstitialAd.isLoaded() is true, saving waits for the listener's onAdClosed() callback,
	 * which also sends a new request. Otherwise it saves at once.
	 */
	private void saveImage() {

		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
			// This replaces the listener set by showAd or onCreate. Whichever listener was set
			// last decides whether onAdClosed() saves.
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					AdRequest adRequest = new AdRequest.Builder().build();
					interstitialAd.loadAd(adRequest);
					saveAndOpenPreview();

				}
			});
		} else {
			saveAndOpenPreview();
		}
	}

	/**
	 * Does nothing until an ad has loaded. After an ad is closed, its listener requests the next
	 * ad so a later tool click can show one.
	 */
	private void showAd() {

		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					AdRequest adRequest = new AdRequest.Builder().build();
					interstitialAd.loadAd(adRequest);
				}
			});
		}
	}

	/**
	 * drawView.saveImage() runs off the main thread and returns a path. That path is passed to
	 * PhotoView as the "imagepath" extra once the work ends.
	 */
	private void saveAndOpenPreview() {

		new AsyncTask<Void, Void, Void>() {
			String imagePath = null;
			ProgressDialog progressDialog = null;

			protected Void doInBackground(Void... params) {
				imagePath = drawView.saveImage();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				Intent nextActivity = new Intent(BlurEdit.this, PhotoView.class);
				nextActivity.putExtra("imagepath", imagePath);
				startActivity(nextActivity);
				progressDialog.dismiss();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// This overload builds and displays an indeterminate dialog with an empty title.
				progressDialog = ProgressDialog.show(BlurEdit.this, "",
						"Please wait...", true);
				progressDialog.show();
			}
		}.execute();

	}

	public void onBackPressed() {
		showExitDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView, so this line comes before
		// the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_blur_edit);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		drawView = (BlurView) findViewById(R.id.imagedraw);
		imageView = (ImageView) findViewById(R.id.imagedraw);
		originalBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
		// The first blur runs synchronously on the main thread before the screen is shown; later
		// blurs go through BlurTask.
		blurredBitmap = BlurUtils.blur(this, originalBitmap, 18);
		imageView.setImageBitmap(blurredBitmap);
		drawView.sourceBitmap = originalBitmap;
		drawView.setErase(false);
		drawView.setZoom(false);
		// Both the current and the remembered brush size start at 60.
		drawView.setBrushSize(60);
		drawView.setLastBrushSize(60);
		brushButton = (Button) findViewById(R.id.brush);
		eraserButton = (Button) findViewById(R.id.eraser);
		blurButton = (Button) findViewById(R.id.blur);
		zoomButton = (Button) findViewById(R.id.zoom);
		undoButton = (Button) findViewById(R.id.undo);
		redoButton = (Button) findViewById(R.id.redo);
		brushLevelLayout = (LinearLayout) findViewById(R.id.brushlevel);
		brushButton.setOnClickListener(toolClickListener);
		eraserButton.setOnClickListener(toolClickListener);
		blurButton.setOnClickListener(toolClickListener);
		zoomButton.setOnClickListener(toolClickListener);
		undoButton.setOnClickListener(toolClickListener);
		redoButton.setOnClickListener(toolClickListener);
		// The brush starts as the current tool, which matches the erase and zoom flags set to
		// false above.
		brushButton.setEnabled(false);
		blurLevelBar = (DiscreteSeekBar) findViewById(R.id.blurlevel);
		cursorDistBar = (DiscreteSeekBar) findViewById(R.id.cursor_dist);
		brushSizeBar = (DiscreteSeekBar) findViewById(R.id.brush_size);
		blurLevelBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
			// Holds the latest value. BlurTask runs only from onStopTrackingTouch(), so a value change
			// alone never starts a blur.
			int progress = 0;

			@Override
			public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
				progress = value;
			}

			@Override
			public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
				new BlurTask().execute(progress);
			}
		});

		cursorDistBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
			@Override
			public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
				// Update stays on while the value changes; onStopTrackingTouch() turns it off.
				drawView.setCursorDist(value);
				drawView.setUpdate(true);
			}

			@Override
			public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
				drawView.setUpdate(false);
			}
		});

		brushSizeBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
			@Override
			public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
				drawView.setBrushSize(value);
				drawView.setUpdate(true);
			}

			@Override
			public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
				drawView.setUpdate(false);
			}
		});

		// The first ad request starts here. This listener only calls super; showAd and saveImage
		// replace it with listeners that request the next ad.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad));
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_blur_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Save goes through saveImage, so the preview may open only after an interstitial ad
		// closes; the home item asks before leaving.
		if (id == R.id.save) {
			saveImage();
			return true;
		} else if (id == android.R.id.home) {
			showExitDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs on every focus change, for example after a dialog closes, so the drawing view is
	 * resized and given the current bitmaps each time. It needs the drawable that onCreate sets on
	 * imageView.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// size the drawing view to the area the image actually occupies on screen
		RectF boundingBox = new RectF();
		boundingBox.right = imageView.getDrawable().getIntrinsicWidth();
		boundingBox.bottom = imageView.getDrawable().getIntrinsicHeight();
		Matrix m = imageView.getImageMatrix();
		// Example: a 1000x500 drawable shown at scale 0.5 maps to a 500x250 box, and the drawing
		// view becomes 500x250 centred in its parent.
		m.mapRect(boundingBox);
		imageWidth = Math.round(boundingBox.width());
		imageHeight = Math.round(boundingBox.height());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				imageWidth, imageHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		drawView.setLayoutParams(params);
		drawView.setBitmaps(originalBitmap, blurredBitmap, imageWidth,
				imageHeight);
	}
}
