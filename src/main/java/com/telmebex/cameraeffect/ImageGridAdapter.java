/*
 * Backs a grid with one cell per image path. getView reuses a recycled cell or builds a vertical
 * LinearLayout whose child 0 is a fixed-size square ImageView and child 1 a TextView, then binds a
 * downsampled thumbnail and the matching name. getCount follows imagePaths alone, so imageNames
 * must be at least as long. The setters swap the arrays without calling notifyDataSetChanged.
 */
package com.telmebex.cameraeffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One grid cell per image: its thumbnail above its name. imageNames and imagePaths are parallel.
 */
public class ImageGridAdapter extends BaseAdapter {
	private Context context;
	private String[] imageNames;
	private String[] imagePaths;
	private int thumbnailSize;

	public ImageGridAdapter(Context context, String[] imageNames, String[] imagePaths) {
		this.context = context;
		this.imageNames = imageNames;
		this.imagePaths = imagePaths;
		// 100 dp in pixels
		thumbnailSize = Math.round(100 * context.getResources().getDisplayMetrics().density);
	}

	public void setImageNames(String[] imageNames) {
		this.imageNames = imageNames;
	}

	public void setImagePaths(String[] imagePaths) {
		this.imagePaths = imagePaths;
	}

	@Override
	public int getCount() {
		// A null path array gives an empty grid instead of a NullPointerException.
		return imagePaths == null ? 0 : imagePaths.length;
	}

	@Override
	public Object getItem(int position) {
		return imagePaths[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast and the getChildAt indexes below hold only for cells this method built itself.
		LinearLayout cell = (LinearLayout) convertView;
		if (cell == null) {
			cell = new LinearLayout(context);
			cell.setOrientation(LinearLayout.VERTICAL);
			ImageView thumbnail = new ImageView(context);
			thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cell.addView(thumbnail, new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
			cell.addView(new TextView(context));
		}
		((ImageView) cell.getChildAt(0)).setImageBitmap(decodeThumbnail(imagePaths[position]));
		((TextView) cell.getChildAt(1)).setText(imageNames[position]);
		return cell;
	}

	/**
	 * Decodes the image at a power-of-two fraction of its size that still covers the thumbnail.
	 */
	private Bitmap decodeThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this decode only fills outWidth and outHeight.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// Doubles the sample size while one more halving still leaves both sides at least
		// thumbnailSize. A 300x200 image with a 100 px thumbnail stops at 2, giving 150x100, since
		// 4 would make it 75 wide.
		while (options.outWidth / (options.inSampleSize * 2) >= thumbnailSize
				&& options.outHeight / (options.inSampleSize * 2) >= thumbnailSize) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
