/*
 * Paints blur onto a photo with finger strokes, or erases strokes back to the sharp image, inside
 * an ImageView that can also be pinch-zoomed and panned. setBitmaps must run before the first
 * draw, since onDraw scales sourceBitmap and strokes paint with the shaders it builds. A touch in
 * drawing mode also needs clipBounds, which onDraw sets. setZoom picks how touches are read: as
 * pan and pinch gestures, or as a Path drawn above the finger. On release, each Path is stored
 * with its width and mode in three parallel lists, which undo and redo move as a unit and onDraw
 * replays on every frame. saveImage captures the drawing cache as a JPEG and registers it with
 * MediaStore.
 */
package com.telmebex.cameraeffect;

import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class BlurView extends ImageView{
	Bitmap sourceBitmap;
	protected Bitmap blurBitmap;
	/**
	 * Built in setBitmaps from a copy scaled to the given width and height. Erase strokes paint
	 * with it.
	 */
	BitmapShader sourceShader;
	BitmapShader blurShader;
	/**
	 * When true, onDraw skips the full source image and draws only the strokes.
	 */
	boolean hideSource=false;
	private Paint brushPaint;
	/**
	 * Stroke width in pixels, converted from dp by setBrushSize.
	 */
	public float brushSize;
	/**
	 * Copied from brushSize in initPaint, where it is still 0. After that it changes only through
	 * setLastBrushSize.
	 */
	private float lastBrushSize;
	private Path currentPath;
	private Paint bitmapPaint;
	/**
	 * Sized to the view in onSizeChanged. Each finished stroke is also drawn into it on release.
	 */
	private Canvas cacheCanvas;
	private Bitmap cacheBitmap;
	/**
	 * Holds one of the MODE constants. Used only in zoom mode, to decide whether to redraw.
	 */
	private int mode;
	private static int MODE_NONE=0;
	private static int MODE_PAN=1;
	private static int MODE_ZOOM=2;
	/**
	 * Visible area in canvas coordinates, taken in onDraw after scaling and translating. Its left
	 * and top map touches into the canvas.
	 */
	private Rect clipBounds;
	private Canvas blurCanvas;
	private ScaleGestureDetector scaleDetector=new ScaleGestureDetector(getContext(), new ScaleListener());
	private boolean showCursor=false;
	private boolean erasing=false;
	private int brushColor=Color.WHITE;
	/**
	 * brushSizes, paths and pathModes are parallel lists: index i of each describes one stroke.
	 * Mode 0 means blur and 1 means erase.
	 */
	ArrayList<Integer>brushSizes=new ArrayList<Integer>();
	ArrayList<Path>paths=new ArrayList<Path>();
	ArrayList<Integer>pathModes=new ArrayList<Integer>();
	ArrayList<Integer>redoPathModes=new ArrayList<Integer>();
	/**
	 * Pan offset at the end of the last gesture, so the next drag continues from it instead of
	 * jumping.
	 */
	private float lastTranslateX=0;
	private float lastTranslateY=0;
	private static float MAX_SCALE=5;
	private static float MIN_SCALE=1;
	public float zoom=1;
	ArrayList<Integer>redoBrushSizes=new ArrayList<Integer>();
	private float touchStartX=0;
	private float touchStartY=0;
	/**
	 * Last finger position in canvas coordinates. The brush-tip preview is drawn above it.
	 */
	private float cursorX=200;
	private float cursorY=200;
	/**
	 * Pan offset in screen pixels. It is always kept between (1-zoom) times the view size and 0.
	 */
	public float translateX=0;
	public float translateY=0;
	int scaledWidth;
	int scaledHeight;
	ArrayList<Path>redoPaths=new ArrayList<Path>();
	private GestureDetector gestureDetector;
	private boolean zoomEnabled=false;
	/**
	 * Gap between the finger marker and the brush tip. It is used as given, with no dp conversion.
	 */
	private float cursorDist=15;
	private String text="";
	/**
	 * Centre of the ring drawn under the finger.
	 */
	private float circleX=200;
	private float circleY=200;
	private float cursorSize=40;
	/**
	 * When true, onDraw draws the cursor markers even without a touch, fully opaque.
	 */
	private boolean updating=false;
	
	public BlurView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector=new GestureDetector(context, new GestureListener());
		initPaint();
	}
	/**
	 * onDown returns true so the detector keeps receiving the gesture and can recognise a double
	 * tap.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onDown(MotionEvent e) {
		
			return true;
		}
		@Override
		public boolean onDoubleTap(MotionEvent e){
			// Animates zoom back to 1 over 400 ms and redraws each frame. As zoom nears 1,
			// onDraw's clamp pulls the pan offset to 0.
			ValueAnimator valueAnimator=ValueAnimator.ofFloat(zoom,1);
			valueAnimator.setDuration(400);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					zoom=(float)animation.getAnimatedValue();
					invalidate();
				}
			});
			valueAnimator.start();
			return true;
		}
	}
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	        // Multiplies zoom by the pinch factor, then clamps it to 1..5. For example, zoom 4
	        // with factor 1.5 gives 6, which is clamped to 5.
	        zoom *= detector.getScaleFactor();
	        zoom = Math.max(MIN_SCALE, Math.min(zoom, MAX_SCALE));
	        return true;
	    }
	}
	/**
	 * Sets up a round-capped stroke paint whose shader is assigned later by setBitmaps and onDraw.
	 * bitmapPaint dithers the source image.
	 */
	private void initPaint(){
		currentPath=new Path();
		brushPaint=new Paint();
		lastBrushSize=brushSize;
		brushPaint.setColor(brushColor);
		brushPaint.setAntiAlias(true);
		brushPaint.setStrokeWidth(brushSize);
		brushPaint.setStyle(Paint.Style.STROKE);
		brushPaint.setStrokeJoin(Paint.Join.ROUND);
		brushPaint.setStrokeCap(Paint.Cap.ROUND);
		bitmapPaint=new Paint(Paint.DITHER_FLAG);
	}
	public void undo(){
		// Moves the last entry of all three parallel lists to the redo lists together, so indices
		// stay aligned. Does nothing when no stroke exists.
		if(paths.size()>0){
			redoPathModes.add(pathModes.remove(pathModes.size()-1));
			redoBrushSizes.add(brushSizes.remove(brushSizes.size()-1));
			redoPaths.add(paths.remove(paths.size()-1));
			invalidate();
		}
	}
	public void setBitmaps(Bitmap source,Bitmap blurred,int width,int height){
		sourceBitmap=source;
		blurBitmap=blurred;
		// Canvas requires a mutable bitmap, so the blurred bitmap passed in must be mutable.
		blurCanvas=new Canvas(blurred);
		// REPEAT tiling means a stroke that reaches past width or height shows the image repeated.
		sourceShader=new BitmapShader(Bitmap.createScaledBitmap(sourceBitmap, width, height, true),Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
		blurShader=new BitmapShader(Bitmap.createScaledBitmap(blurBitmap, width, height, true),Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
		brushPaint.setShader(blurShader);
		scaledWidth=width;
		scaledHeight=height;
		invalidate();
	}
	public void redo(){
			// Reverse of undo: takes the most recently undone stroke back, so repeated redos
			// restore strokes in the reverse of their undo order.
			if(redoPaths.size()>0){
			pathModes.add(redoPathModes.remove(redoPathModes.size()-1));
			brushSizes.add(redoBrushSizes.remove(redoBrushSizes.size()-1));
			paths.add(redoPaths.remove(redoPaths.size()-1));
			invalidate();
		}
	}
	public String saveImage()
	{
		// Resets zoom so the captured cache shows the image unscaled.
		zoom=1;
		setDrawingCacheEnabled(true);
		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
		File path=new File(Environment.getExternalStorageDirectory()+StoreLinks.folderName);
		if(!path.exists()){
			// mkdir creates only the last folder level.
			path.mkdir();	
		}	
		// The cache is taken before the file is opened. It is freed only on the success path.
		Bitmap bitmap = getDrawingCache();
		String root =Environment.getExternalStorageDirectory().getAbsolutePath() + StoreLinks.folderName;
		// The file name is unique per millisecond, for example img_ followed by the current epoch
		// millis.
		String imgName="img_"+System.currentTimeMillis()+".jpg";
		File imageFile = new File(root, imgName);
		OutputStream finalSave = null;
		try {
			finalSave = new FileOutputStream(imageFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Returns "problem" before touching MediaStore if the file cannot be opened.
			return "problem";
		}
		ContentValues images= new ContentValues();
        images.put(MediaStore.Images.Media.TITLE, "BlurImage");
	    images.put(MediaStore.Images.Media.DESCRIPTION, "Blur Image created by Blur Image Background");
	    images.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
	    // The bucket id is the String hashCode of the lowercased folder path.
	    images.put(MediaStore.Images.ImageColumns.BUCKET_ID, imageFile.getParent().toLowerCase(Locale.US).hashCode());
	    images.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, imageFile.getParentFile().getName().toLowerCase(Locale.US));
	    images.put("_data", imageFile.getAbsolutePath());
	    // The MediaStore row points at the file through the _data column and is inserted before
	    // the JPEG bytes are written.
	    getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images);
	    // Writes a JPEG at quality 100. The path is returned on success, and "problem" is returned
	    // if the file cannot be opened, or flushing or closing fails.
	    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, finalSave);
		try{
			finalSave.flush();
			finalSave.close();
			destroyDrawingCache();
			return root+"/"+imgName;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
			return "problem";
	}
	public float getLastBrushSize(){
		return lastBrushSize;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.scale(zoom, zoom);
		// Keeps translateX within [(1-zoom)*width, 0]. For example, with width 1000 and zoom 2, an
		// offset of -1500 becomes -1000. The offset is divided by zoom because the canvas is
		// already scaled.
		if(translateX*-1<0) //left side
			translateX=0;
		else if(translateX*-1>(zoom-1)*canvas.getWidth())//left over
			translateX=(1-zoom)*canvas.getWidth();
		if(translateY*-1<0) //top
			translateY=0;
		else if(translateY*-1>(zoom-1)*canvas.getHeight())//bottom overflow
			translateY=(1-zoom)*canvas.getHeight();
		canvas.translate(translateX/zoom,translateY/zoom);
		clipBounds=canvas.getClipBounds();
		if(!hideSource){
			// The source is rescaled to the canvas size on every frame.
			canvas.drawBitmap(Bitmap.createScaledBitmap(sourceBitmap, canvas.getWidth(), canvas.getHeight(), true), 0, 0, bitmapPaint);
		}
		// Replays each stored stroke with its own width and shader: blur for mode 0, source for
		// mode 1.
		for(int i=0;i<paths.size();i++){
			brushPaint.setStrokeWidth(brushSizes.get(i));
			if(pathModes.get(i)==0){
				brushPaint.setShader(blurShader);
			}else{
				brushPaint.setShader(sourceShader);
			}
			canvas.drawPath(paths.get(i), brushPaint);
		}
		// The in-progress stroke follows the current erase setting. The shader and width set here
		// are still on brushPaint when ACTION_UP draws into the cache.
		if(erasing){
			brushPaint.setShader(sourceShader);
		}else{
			brushPaint.setShader(blurShader);
		}
		brushPaint.setStrokeWidth(brushSize);
		canvas.drawPath(currentPath, brushPaint);
		if(showCursor){
		Paint p = new Paint();
		p.setColor(Color.parseColor("#710301"));
		// The brush tip sits cursorDist + cursorSize/2 + brushSize/2 above the finger. For
		// example, 15 + 20 + 10 = 45 px when brushSize is 20. This is the same offset applied to
		// path points.
		canvas.drawCircle(cursorX, cursorY-(cursorDist+(cursorSize/2)+brushSize/2), brushSize/2, p);
		p=new Paint();
		p.setColor(Color.parseColor("#282830"));
		p.setAlpha(100);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(5);
		canvas.drawCircle(circleX, circleY, cursorSize/2, p);
		p=new Paint();
		p.setColor(Color.parseColor("#FF6766"));
		p.setAlpha(100);
		p.setStyle(Paint.Style.FILL);
		canvas.drawCircle(circleX, circleY, cursorSize/3,p );
		}
		// The same markers as during a drag, but without the alpha, shown while a setting is being
		// adjusted.
		if(updating){
			Paint p = new Paint();
			p.setColor(Color.parseColor("#710301"));
			canvas.drawCircle(cursorX, cursorY-(cursorDist+(cursorSize/2)+brushSize/2), brushSize/2, p);
			p=new Paint();
			p.setColor(Color.parseColor("#282830"));
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(5);
			canvas.drawCircle(circleX, circleY, cursorSize/2, p);
			p=new Paint();
			p.setColor(Color.parseColor("#FF6766"));
			p.setStyle(Paint.Style.FILL);
			canvas.drawCircle(circleX, circleY, cursorSize/3,p );
		}
		
		canvas.restore();
		}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new blank cache is made on each size change, and earlier cached strokes are dropped.
		cacheBitmap=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		cacheCanvas=new Canvas(cacheBitmap);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(zoomEnabled){
			boolean moved=false;
			// Every event also goes to the gesture detector so double taps reset the zoom.
			gestureDetector.onTouchEvent(event);
			switch (event.getAction()&MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mode=MODE_PAN;
				// Stores the finger position minus the last offset, so a move yields the last
				// offset plus the finger's travel. For example, offset -100 and a down at 300 give
				// 400; moving to 250 gives -150.
				touchStartX=event.getX()-lastTranslateX;
				touchStartY=event.getY()-lastTranslateY;
				break;
			case MotionEvent.ACTION_MOVE: //pan
				translateX=event.getX()-touchStartX;
				translateY=event.getY()-touchStartY;
				// Same range as onDraw's clamp: from width - width*zoom up to 0.
				if(translateX>0) //left side
					translateX=0;
				else if(translateX<(getWidth()*zoom*-1)+getWidth())//left over
					translateX=(getWidth()*zoom*-1)+getWidth();
				if(translateY>0) //top
					translateY=0;
				else if(translateY<(getHeight()*zoom*-1)+getHeight())//bottom overflow
					translateY=(getHeight()*zoom*-1)+getHeight();
				// touchStartX + lastTranslateX is the down point, so moved is true whenever the
				// finger has left it.
				double dist=Math.sqrt(Math.pow(event.getX()-(touchStartX+lastTranslateX), 2)+Math.pow(event.getY()-(touchStartY+lastTranslateY), 2));
				if(dist>0) moved=true; else moved=false;
				break;
			case MotionEvent.ACTION_UP:
				mode=MODE_NONE;
				lastTranslateX=translateX;
				lastTranslateY=translateY;
				break;
			case MotionEvent.ACTION_POINTER_DOWN://zoom
				mode=MODE_ZOOM;
				break;
			// Saves the offset when one finger of a pinch lifts, and returns to panning.
			case MotionEvent.ACTION_POINTER_UP:
				mode=MODE_PAN;
				lastTranslateX=translateX;
				lastTranslateY=translateY;
				break;
			}
			scaleDetector.onTouchEvent(event);
			// Redraws only when panning a zoomed view that moved, or while pinching.
			if((mode==MODE_PAN&&zoom!=1&&moved)||mode==MODE_ZOOM)
				invalidate();
		}else{
			// map the touch point from screen space into the zoomed and panned canvas
			float x=event.getX()/zoom+clipBounds.left;
			float y=event.getY()/zoom+clipBounds.top;
			// The finger ring tracks the raw touch point, while the stroke is drawn above it.
			circleX=event.getX()/zoom+clipBounds.left;
			circleY=event.getY()/zoom+clipBounds.top;
			// The action is not masked here, so pointer down and up events hit the default branch
			// and return false.
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				redoPaths.clear();
				currentPath.reset();
				// Starts the stroke at the brush tip, above the finger, matching the preview
				// circle.
				currentPath.moveTo(x, y-(cursorDist+(cursorSize/2)+brushSize/2));
				showCursor=true;
				break;		
			case MotionEvent.ACTION_MOVE:
				currentPath.lineTo(x, y-(cursorDist+(cursorSize/2)+brushSize/2));
				cursorX=x;
				cursorY=y;
				break;
			case MotionEvent.ACTION_UP:
				currentPath.lineTo(x, y-(cursorDist+(cursorSize/2)+brushSize/2));
				cacheCanvas.drawPath(currentPath, brushPaint);
				// Appends to all three parallel lists together. The width is truncated to int, and
				// the mode uses the same 0 and 1 codes onDraw checks.
				paths.add(currentPath);
				brushSizes.add((int)brushSize);
				if(erasing){
					pathModes.add(1);
				}else{
					pathModes.add(0);
				}
				// A fresh Path is used so the stored one is not cleared by the next ACTION_DOWN
				// reset.
				currentPath=new Path();
				showCursor=false;
				break;
			default:
				return false;
			}
			
		}
		invalidate();
		return true;
	}
	public void setBrushSize(float size){
		// Converts dp to pixels. For example, 10 dp at density 2 gives 20 px.
		brushSize=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
		brushPaint.setStrokeWidth(brushSize);
	}
	public void setCursorDist(float distance){
		cursorDist=distance;
		invalidate();
	}
	/**
	 * Affects the stroke in progress from the next draw, and all later strokes. Stored strokes
	 * keep their recorded mode.
	 */
	public void setErase(boolean erase){
		erasing=erase;
	}
	public void setLastBrushSize(float size){
		lastBrushSize=size;
	}
	public void setUpdate(boolean update){
		updating=update;
		invalidate();
	}
	public void setZoom(boolean zoom){
		// Switches touch handling between pan and zoom and painting strokes.
		zoomEnabled=zoom;
	}
}
