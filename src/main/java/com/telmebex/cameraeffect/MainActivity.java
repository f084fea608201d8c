package com.telmebex.cameraeffect;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.telmebex.permission.PermissionCallback;
import com.telmebex.permission.PermissionManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Launcher screen. Both buttons first ask for storage: the editor saves to, and the gallery lists,
 * the app's folder on external storage.
 */
public class MainActivity extends PermissionManager {
	private static final int REQUEST_PICK_PHOTO = 1;
	private static final int REQUEST_STORAGE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.pick_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				withStorage(new Runnable() {
					@Override
					public void run() {
						Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(pick, REQUEST_PICK_PHOTO);
					}
				});
			}
		});
		findViewById(R.id.my_images).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				withStorage(new Runnable() {
					@Override
					public void run() {
						startActivity(new Intent(MainActivity.this, GalleryActivity.class));
					}
				});
			}
		});
	}

	/**
	 * Runs the action once storage is granted; a denial is told in a Toast.
	 */
	private void withStorage(final Runnable action) {
		setCallback(new PermissionCallback() {
			@Override
			public void onGranted() {
				action.run();
			}

			@Override
			public void onDenied() {
				Toast.makeText(MainActivity.this, R.string.need_storage, Toast.LENGTH_LONG).show();
			}
		}).setPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).setRequestCode(REQUEST_STORAGE);
	}

	/**
	 * The picked photo becomes BlurEdit's source. A cancelled picker starts nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK) {
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				BlurEdit.sourceBitmap = BitmapFactory.decodeStream(in);
				in.close();
				startActivity(new Intent(this, BlurEdit.class));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
