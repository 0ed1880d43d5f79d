package com.norvabex.androidsdk.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import android.text.Html;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Html.ImageGetter that returns an empty placeholder at once. It fetches the image on an
 * AsyncTask, then sizes the placeholder and redraws the container view.
 */
public class URLImageParser implements Html.ImageGetter {
	Context c;
	View container;
	int imageScale;

	public URLImageParser(View t, Context c, int imageScale){
		this.c = c;
		this.container = t;
		this.imageScale = imageScale;
	}
	
	/**
	 * Each call starts its own task, even for a source that was requested before.
	 */
	public Drawable getDrawable(String source) {
		URLDrawable urlDrawable = new URLDrawable();
		ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask( urlDrawable);     
		asyncTask.execute(source);
		// return reference to URLDrawable which will asynchronously load the image specified in the src tag
		return urlDrawable;
	}
	public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
		URLDrawable urlDrawable;

		public ImageGetterAsyncTask(URLDrawable d) {
			this.urlDrawable = d;
		}

		@Override	
		protected Drawable doInBackground(String... params) {
			String source = params[0];
			return fetchDrawable(source);
		}

		@Override
		protected void onPostExecute(final Drawable result) {
			// Any failure yields null, which leaves the placeholder drawing nothing.
			if (result != null) {
				// set the correct bound according to the result from HTTP call
				if (imageScale == 0){
					urlDrawable.setBounds(0, 0, 0 + result.getIntrinsicWidth(), 0 + result.getIntrinsicHeight()); 	

				}
				else{
					// Bounds match the image's intrinsic size. For example, a 120x80 image gets
					// (0, 0, 120, 80).
					urlDrawable.setBounds(0 , 0, 0 + result.getIntrinsicWidth(), 0 + result.getIntrinsicHeight()); 	

				}

				// change the reference of the current drawable to the result from the HTTP call
				urlDrawable.drawable = result;

				// redraw the image by invalidating the container
				int currentHeight = container.getHeight();
				// The container only grows when it is shorter than the image. The change is posted
				// so it runs after the current pass. New minimum height = current height + image
				// height, e.g. 100 + 80 = 180.
				if (currentHeight < result.getIntrinsicHeight())
				{
					container.post(new Runnable(){
					    @Override
					    public void run() {
							container.setMinimumHeight(container.getHeight()+ result.getIntrinsicHeight());					    	
					    }
					});	
				}				
				// Forces a redraw so URLDrawable.draw paints the loaded image.
				container.invalidate();
			}
		}

		/***
		 * Get the Drawable from URL
		 * @param urlString
		 * @return
		 */
		public Drawable fetchDrawable(String urlString) {
			// Every exception becomes null, which onPostExecute skips.
			try{
				Bitmap b = fetch(urlString);
				Drawable md = new BitmapDrawable(b);
				md.setBounds(0 , 0, 0 + md.getIntrinsicWidth() , 0 + md.getIntrinsicHeight());
				return md;
			}
			catch (Exception e) {
				return null; 
			}
			}

		private Bitmap fetch(String urlString) throws MalformedURLException, IOException {
			// create the folder if it doesn't already exist
			File f = null;
			// Downloads go to an "ImageCache" folder under the app cache dir. Each file is named
			// after the URL's hashCode in decimal, so URLs with equal hashes share a file.
			File cacheDir = new File(c.getCacheDir(), "ImageCache");
		    boolean success = (cacheDir.exists()) ? true : cacheDir.mkdir();

    		try {	
    			if (urlString != null){
    				String filename = String.valueOf(urlString.hashCode());
        			f = new File(cacheDir, filename);
    			}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		    Bitmap b = null;
			    if (b != null)
			    	return (b);


			// With no active network, a toast is shown and the method falls through to return
			// null.
			ConnectivityManager conMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			//If no network
			if (conMgr.getActiveNetworkInfo() == null) {
				Toast.makeText(c.getApplicationContext(), getString(2131296273), Toast.LENGTH_LONG).show();
			}
			// If network is on
			else if(conMgr.getActiveNetworkInfo().getState() == (NetworkInfo.State.CONNECTED)||
					conMgr.getActiveNetworkInfo().getState() == (NetworkInfo.State.CONNECTING)||
					mWifi.isConnected())
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet request;
				// Full URLs on the first host are requested as given. Any other string is appended
				// to the second host, so it must be a path.
				if (urlString.contains("http://www.sdk-vendor.example"))
					request = new HttpGet(urlString);
				else
					request = new HttpGet("http://labs.sdk-vendor.example"+urlString);

					HttpResponse response = httpClient.execute(request);

					if (response != null) 
					{
						// The response body is written to the cache file and then decoded from
						// that file.
						InputStream is = response.getEntity().getContent();
						OutputStream os = new FileOutputStream(f);
						CopyStream(is, os);
						os.close();
						b = decodeFile(f);	
						return (b);					
					} 
					else
						return null; 
				}
				else {	
					return null;
				}

			return null;
		}
		/***
		 * private function for getting the correct message in case of any failure
		 * @param i
		 * @return
		 */
		private String getString(int i) {
			// Returns the number as decimal text. It does not look up a resource.
			return String.valueOf(i);
		}

	}	

	/***
	 * Class to create the mock Drawable, this drawable will be used as a placeholder
	 * drawable in the TextView before HTTP request returns.
	 */
	public class URLDrawable extends BitmapDrawable {    
		// the drawable that you need to set, you could set the initial drawing
		// with the loading image if you need to
		protected Drawable drawable;
		
		/**
		 * Draws nothing until the background task assigns drawable.
		 */
		@Override
		public void draw(Canvas canvas) {
			// override the draw to facilitate refresh function later
			if(drawable != null) {
				drawable.draw(canvas);
			}
		}
	}   	

	//	decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f){
         try {
             //Decode image size
             BitmapFactory.Options o = new BitmapFactory.Options();
             o.inJustDecodeBounds = true;
         	 o.inTempStorage = new byte[16 * 1024];
         	 o.inPurgeable = true;
         	 o.inInputShareable =true;
             BitmapFactory.decodeStream(new FileInputStream(f),null,o);
             //The new size we want to scale to
             final int REQUIRED_SIZE = 64;

             //Find the correct scale value
             int width_tmp=o.outWidth, height_tmp=o.outHeight;
             // Starts at imageScale and doubles it while both halved sides stay at least 64. For
             // example, 1000x600 with imageScale 1 goes 500x300, 250x150, 125x75, giving a scale
             // of 8.
             int scale=imageScale;
             while(true){
                 if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                     break;
                 width_tmp/=2;
                 height_tmp/=2;
                 scale*=2;
             }
 
             o.inJustDecodeBounds = false;
             o.inScaled=true;
             // The divisor depends on the pixel count. The 1000x600 example has 600000 pixels,
             // over 40000, so inSampleSize = 8/4 = 2. Integer division can give 0 or 1, and
             // BitmapFactory treats both as no subsampling.
             if (o.outWidth*o.outHeight > 40000)
            	 o.inSampleSize=scale/4;
             else if (o.outWidth*o.outHeight > 10000 && o.outWidth*o.outHeight <= 40000)
            	 o.inSampleSize=scale/3;
             else
            	 o.inSampleSize=scale/2;
   
             return BitmapFactory.decodeStream(new FileInputStream(f), null, o);  
         } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (Exception e){
        	e.printStackTrace();
        }
         return null;
    }
	
	/**
	 * Copies in 1 KB chunks until read returns -1. Any exception ends the copy silently, leaving
	 * partial output. Neither stream is closed here.
	 */
	public void CopyStream(InputStream is, OutputStream os)
	{
	    final int buffer_size=1024;
	    try
	    {
	        byte[] bytes=new byte[buffer_size];
	        for(;;)
	        {
	          int count=is.read(bytes, 0, buffer_size);
	          if(count==-1)
	              break;
	          os.write(bytes, 0, count);
	        }
	    }
	    catch(Exception ex){}
	}
}
