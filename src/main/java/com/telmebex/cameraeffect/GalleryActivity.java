/*
 * Lists the image files in the app's folder on external storage in a grid, and opens PhotoView
 * with a file's path when its cell is tapped. loadImages reads the folder into parallel path and
 * name arrays, builds a new adapter from them and sets the click listener. onCreate calls it, and
 * onResume calls it again before passing the same arrays to the adapter, so at launch the folder
 * is listed twice. A banner ad is also requested.
 */
package com.telmebex.cameraeffect;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * Displays the gallery of images created by the user 
 */
public class GalleryActivity extends AppCompatActivity {

	private GridView gridView;
	private File imageDir;
	private ImageGridAdapter adapter;
	private File [] imageFiles;
	/**
	 * image_path[i] and image_names[i] both come from imageFiles[i], in the order listFiles
	 * returns.
	 */
	private String[] image_path;
	private String[] image_names;
	private AdView adView;
	
	private void loadImages(){
		// mkdirs also creates any missing parent folders.
		imageDir = new File(Environment.getExternalStorageDirectory()+File.separator+StoreLinks.folderName);
		if(!imageDir.exists())
			imageDir.mkdirs();
		// The arrays are rebuilt only when the path is a directory. Otherwise they keep their
		// earlier values.
		if (imageDir.isDirectory()) {
			imageFiles = imageDir.listFiles();
			// listFiles returns null on an I/O error. That case becomes an empty grid.
			if (imageFiles == null)
				imageFiles = new File[0];
			
			image_path = new String[imageFiles.length];
			image_names = new String[imageFiles.length];
			for (int i = 0; i < imageFiles.length; i++) {
				image_path[i] = imageFiles[i].getAbsolutePath();
				image_names[i] = imageFiles[i].getName();
			}
		}
		
		// Set up the view
		gridView = (GridView) findViewById(R.id.gridView);
		
		adapter = new ImageGridAdapter(this, image_names, image_path);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Starts the PhotoView activity when a grid item is clicked
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent i = new Intent(GalleryActivity.this, PhotoView.class);
				// position indexes image_path because the adapter was built from the same arrays.
				i.putExtra("imagepath", image_path[position]);
				startActivity(i);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before content is set, or the window rejects the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gallery);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The up arrow is handled in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		loadImages();
		
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

	}

	/**
	 * Navigates up when the home item is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/* Reloads the images and refreshes the grid when the activity resumes */
	@Override
	protected void onResume() {
		super.onResume();
		loadImages();
		// loadImages has just replaced the adapter, so these calls act on the adapter it created.
		adapter.setImageNames(image_names);
		adapter.setImagePaths(image_path);
		adapter.notifyDataSetChanged();
		gridView.invalidate();
	}

}
