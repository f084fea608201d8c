/*
 * Decodes the file named by the "imagepath" extra at full size and makes a bare ImageView holding
 * it the activity's whole content, with no layout resource.
 */
package com.telmebex.cameraeffect;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/**
 * Shows the image whose path comes in the "imagepath" extra.
 */
public class PhotoView extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("imagepath")));
		setContentView(imageView);
	}
}
