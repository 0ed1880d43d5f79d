package com.norvabex.androidsdk.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norvabex.androidsdk.Utilities.SDCardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureCanvas extends View{

	private RectF rect;
	
	private Paint bgPaint;
	private Paint signPaint;
	private Paint bgWhitePaint;

	/**
	 * Set by the first move event; saving is skipped until then, so taps alone produce no file.
	 */
	private boolean hasSign = false;
	private Path signPath;
	/**
	 * Latest move position still waiting for its lineTo in onDraw; null between strokes.
	 */
	Point lastPoint = new Point();
	
	
	public SignatureCanvas(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVariables();
	}
	
	public SignatureCanvas(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SignatureCanvas(Context context) {
		this(context, null, 0);
	}
	
	public void clear(){
		signPath.reset();
		signPath.moveTo(0, 0);
		lastPoint = null;
		hasSign = false;
		invalidate();		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {

	    int x = (int) e.getX();
	    int y = (int) e.getY();
	    switch (e.getAction()) {
	      case MotionEvent.ACTION_DOWN:
	    	  // Starts a new contour at the touch-down point without drawing anything.
	    	  signPath.moveTo(x, y);
	    	  break;
	      case MotionEvent.ACTION_MOVE:
	    	  if (lastPoint == null)
	    	    lastPoint = new Point();
	    	  lastPoint.x = x;
	    	  lastPoint.y = y;
	    	  // Only the last point before the next draw is kept, so if several moves arrive
	    	  // between frames the earlier ones are joined by one straight segment.
	    	  invalidate();
			  hasSign = true;
	    	  break;
	      case MotionEvent.ACTION_UP:
	    	  // Once lastPoint is null, later redraws stop appending segments until the next move.
	    	  signPath.moveTo(0, 0);
	          lastPoint = null;
	          break;
	    }
	    // Returning true for every event keeps the gesture's later move and up events coming to
	    // this view.
	    return true;
	}
	
	private void initVariables(){

		rect = new RectF();
		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgPaint.setColor(0xFFFDFBBA);
		bgPaint.setStyle(Paint.Style.FILL);

		bgWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgWhitePaint.setColor(Color.WHITE);
		bgWhitePaint.setStyle(Paint.Style.FILL);

		signPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		signPaint.setColor(Color.BLACK);
		signPaint.setDither(true);
		signPaint.setStyle(Paint.Style.STROKE);
		signPaint.setStrokeJoin(Paint.Join.ROUND);
		signPaint.setStrokeCap(Paint.Cap.ROUND);
		signPaint.setStrokeWidth(2);
		signPath = new Path();
	}

	
	public String getSignatureImageUri(long appendId) {
		
		if(hasSign){
			
			String fileUri = null;
			
			Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			
			rect.set(0, 0, getWidth(), getHeight());
			canvas.drawRect(rect, bgWhitePaint);
			canvas.drawPath(signPath, signPaint);
			
			// The file name carries the id; for example, appendId 42 gives "Signature_42.jpg" in
			// the directory SDCardUtils resolves for "TEMP_JSON_DIR".
			File file = SDCardUtils.getFile(getContext(), "TEMP_JSON_DIR", String.format("Signature_%d.jpg", appendId));
			
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.JPEG, 70, stream);
				// Assigned only after compression, so a failure to open the file leaves the result
				// null.
				fileUri = "file://" + file.getAbsolutePath();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			finally{
				try {

					if(stream != null){
						stream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return fileUri;
			
		}
		
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// 1000 px is used when the parent does not constrain the size, and caps the size under an
		// AT_MOST limit.
		final int preferredWidth = 1000;
		final int preferredHeight = 1000;
		
		int width = getMeasurement(widthMeasureSpec, preferredWidth);
		int height = getMeasurement(heightMeasureSpec, preferredHeight);

		setMeasuredDimension(width, height);
	}

	/**
	 * For AT_MOST 600 with preferred 1000 this returns 600; for EXACTLY 600 it returns 600; for
	 * UNSPECIFIED it returns 1000.
	 */
	private int getMeasurement(int measureSpec, int preferred) {
		int specSize = MeasureSpec.getSize(measureSpec);
		int measurement = 0;

		switch (MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.EXACTLY:
			// This means the width of this view has been given.
			measurement = specSize;
			break;
		case MeasureSpec.AT_MOST:
			// Take the minimum of the preferred size and what
			// we were told to be.
			measurement = Math.min(preferred, specSize);
			break;
		default:
			measurement = preferred;
			break;
		}

		return measurement;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		// Background corners use a 15 px radius; the saved image instead uses a plain white
		// rectangle.
		canvas.drawRoundRect(rect, 15, 15, bgPaint);

		if (lastPoint!=null) {
			// Drawing changes the path itself, so the path passed to getPath or used when saving
			// includes every segment drawn so far.
			signPath.lineTo(lastPoint.x,lastPoint.y);
		}
		canvas.drawPath(signPath, signPaint);
	}

	public Path getPath(){
	    return signPath; 
	}
	    
	/**
	 * Swaps the path used for both drawing and saving; hasSign is left unchanged, so a path set
	 * here is only saved after a move has happened.
	 */
	public void setPath(Path signPath){
	    this.signPath=signPath;
	}
}
