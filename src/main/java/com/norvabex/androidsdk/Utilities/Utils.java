/*
 * Static helpers for the SDK's survey screens. They cover logging, string and e-mail checks,
 * network and device-identifier lookup, keyboard control, and rendering HTML question and answer
 * text. They also load remote and local images, give feedback with sound, animation and vibration,
 * and map section type and subtype codes to render ids or to names of unsupported question types.
 * The class keeps no instance state; the only state that persists is the identifier that loadUUID
 * caches in shared preferences. Several helpers find resources by name through
 * getResourseIdByName, which reads the host package's R class by reflection. The network and
 * identifier helpers take the application context from Constants, not from an argument.
 */
package com.norvabex.androidsdk.Utilities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.norvabex.androidsdk.asynchTasks.Timer;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * Serves as both the shared-preferences file name and the key inside that file that holds the
	 * cached identifier.
	 */
	private final static String SURVEYSWIPE_UUID = "SurveySwipe.UUID";
		
	/**
	 * print
	 * @param TAG (Tag name)
	 * @param text (Text to log)
	 * @param logCode (e, d, i, v or w)
	 */
	public static void printLog(String TAG, String text, char logCode){
			
		// Codes are case-sensitive, and any other character, such as 'E' or 'x', logs nothing.
		if (logCode == 'e')
			Log.e(TAG, text);
		else if (logCode == 'd')
			Log.d(TAG, text);
		else if (logCode == 'i')
			Log.i(TAG, text);
		else if (logCode == 'v')
			Log.v(TAG, text);
		else if (logCode == 'w')
			Log.w(TAG, text);
	}
	

	/*****************************************************************
	 * stringIsNullOrEmpty
	 * @param string (string to check)
	 *****************************************************************/
	public static boolean stringIsNullOrEmpty(String string){
		
		// The null check comes first, so length() is never called on null; a string of spaces
		// counts as non-empty.
		if (string == null || string.length() == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * create progress dialog and return it back
	 */
	public static ProgressDialog createProgressDialog(Context context, int titleResId, int textResId) {
		
		// Stays null and is returned as null if building the dialog throws, so callers must check
		// for null before showing it.
		ProgressDialog progressDialog = null;
		
		try{
				// The dialog theme is looked up by name in the host package; if no LoadingDialog
				// style is found, the id is 0.
				progressDialog = new ProgressDialog(new ContextThemeWrapper(context,
						getResourseIdByName(context.getPackageName(), "style", "LoadingDialog")));
				
				// The message string is parsed as HTML, so markup in the resource is rendered
				// rather than shown literally.
				progressDialog.setMessage(Html.fromHtml(context.getString(textResId)));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return progressDialog;
	}
	
	/*****************************************************************************
	 * Check the connections
	 *****************************************************************************/
	public static boolean isNetworkAvailable() {
	    // The system service is fetched from the application context held by Constants, so no
	    // caller context is needed.
	    final ConnectivityManager connectivity = (ConnectivityManager) Constants.getContextApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    if (connectivity != null) {
	    	final NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
	        
	    	// Only a network that the platform reports as available counts; a missing active
	    	// network or a missing service both give false.
	    	if (activeNetwork != null && activeNetwork.isAvailable()) return true;
	    }
		return false;
	}
	
	/*****************************************************************************
	 * Retrieve UUID
	 *****************************************************************************/
	public static String loadUUID() {
		
		// The result comes from the first source that yields a non-empty value: the cached
		// preference, then the device id, then the line number, then a random UUID.
		String uuid = null;
		
		// Mode 0 is private mode; the same constant names both the file and the key.
		final SharedPreferences pref = Constants.getContextApplication().getSharedPreferences(SURVEYSWIPE_UUID, 0);
				
		uuid = pref.getString(SURVEYSWIPE_UUID, null);
		
		// Once a value is stored, every later call returns it here, so the identifier stays the
		// same across launches.
		if (!stringIsNullOrEmpty(uuid)) return uuid;
		
		final TelephonyManager mgr = (TelephonyManager)Constants.getContextApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		uuid = mgr.getDeviceId();
		
		// An empty or null device id falls back to the phone number.
		if (stringIsNullOrEmpty(uuid)) uuid = mgr.getLine1Number();
		
		// The random UUID is the last fallback, so the method never returns an empty string.
		if (stringIsNullOrEmpty(uuid)) uuid = UUID.randomUUID().toString();
			
		final SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(SURVEYSWIPE_UUID, uuid);
		
		// commit writes synchronously, so the value is on disk before it is returned.
		editor.commit();
		
		return uuid;
	}
	
	/**
	 * Set the listview height so that all of its rows fit
	 * @param listView
	 */
	
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// With no adapter there are no rows to measure, and the height is left unchanged.
		ListAdapter listAdapter = listView.getAdapter(); 
	    
	    if (listAdapter == null) {
	        return;
	    }

	    // Rows are measured against the list's current width; before the list is laid out
	    // getWidth() is 0.
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), 
	                                                        View.MeasureSpec.AT_MOST);
	    int totalHeight = 0;
	    View view = null;
	    
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	        
	    	// Passing null as the convertView makes the adapter build a fresh view for each row,
	    	// so every position is measured on its own view.
	    	view = listAdapter.getView(i, null, listView);
	       
	        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	       
	        totalHeight += view.getMeasuredHeight();
	    }
	    
	    ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams) listView.getLayoutParams();
	    
	    // Dividers sit only between rows, so there are count - 1 of them, none without rows.
	    // Example: 3 rows of 50 px with a 2 px divider give 154 px.
	    layoutParams.height = totalHeight
	            + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
	    
	    // The new height applies only after the list is laid out again, which requestLayout
	    // schedules.
	    listView.setLayoutParams(layoutParams);
	    
	    listView.requestLayout();
	    
	}
	
	/**
	 * Opens the soft keyboard by toggling it; toggling also closes it if it is already shown.
	 */
	public static void showSoftKeyboard(View v) {
		  Context context = v.getContext();
		  context.getApplicationContext();
		  InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		  if (imm != null) imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	
	/**
	 * Closes the keyboard tied to the window that holds the given EditText.
	 */
	public static void hideKeyBoard(EditText editText, Context context) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Does the same as hideKeyBoard but takes the context from the view itself.
	 */
	public static void hideSoftKeyboard(View v) {
		Context context = v.getContext();
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * Chooses the heading text: type "N" uses its first question's text; other sections use the
	 * title, or the question text if there is no title. When both are empty, the TextView is left
	 * as it was.
	 */
	public static void setQuestionText(Context context, Section section, TextView reqtext) {

		if (section.getType().equals("N")) {

			// Assumes an "N" section has at least one question in its list.
			String qtext = ((Question) section.getQuestions().get(0)).getDisplayQuestionText();

			URLImageParser p = new URLImageParser(reqtext, context, 0);

			Spanned htmlSpan = null;

			SpannableString spantext;

			if (section.isRequired()) {

				// The asterisk is added before parsing so it ends up as the last character of the
				// parsed span, which the next lines color red.
				htmlSpan = Html.fromHtml(qtext + "*", p, null);

				spantext = new SpannableString(htmlSpan);

				// Colors only the final character, the asterisk; for example "Age*" parsed to 4
				// characters gets red on index 3 to 4.
				spantext.setSpan(new ForegroundColorSpan(Color.RED), spantext.length() - 1, spantext.length(), 0);

			} else {

				htmlSpan = Html.fromHtml(qtext, p, null);

				spantext = new SpannableString(htmlSpan);
			}

			reqtext.setText(spantext);

		} else {

			// A title takes priority over the question text whenever it is non-empty.
			if (Utils.stringIsNullOrEmpty(section.getDisplayTitle())) {

				if (!Utils.stringIsNullOrEmpty(section.getDisplayQuestionText())) {

					String qtext = section.getDisplayQuestionText();

					URLImageParser p = new URLImageParser(reqtext, context, 0);

					Spanned htmlSpan = null;

					SpannableString spantext;

					if (section.isRequired()) {

						htmlSpan = Html.fromHtml(qtext + "*", p, null);

						spantext = new SpannableString(htmlSpan);

						spantext.setSpan(new ForegroundColorSpan(Color.RED), spantext.length() - 1, spantext.length(), 0);
					} else {

						htmlSpan = Html.fromHtml(qtext, p, null);

						spantext = new SpannableString(htmlSpan);
					}

					reqtext.setText(spantext);
				}
			} else {

				// The title branch follows the same required-marker steps as the question-text
				// branches.
				URLImageParser p = new URLImageParser(reqtext, context, 0);
				Spanned htmlSpan = null;
				SpannableString spantext;

				if (section.isRequired()) {

					htmlSpan = Html.fromHtml(section.getDisplayTitle() + "*", p, null);

					spantext = new SpannableString(htmlSpan);

					spantext.setSpan(new ForegroundColorSpan(Color.RED), spantext.length() - 1, spantext.length(), 0);
				} else {
					htmlSpan = Html.fromHtml(section.getDisplayTitle(), p, null);
					spantext = new SpannableString(htmlSpan);
				}

				reqtext.setText(spantext);
			}
		}
	}
	
	/**
	 * Answer labels are parsed as HTML through the same image parser, with argument 2 instead of
	 * the 0 used for question text, and get no required marker.
	 */
	public static void setAnswerText(Context context, RadioButton reqtext, String text) {

		URLImageParser p = new URLImageParser(reqtext, context, 2);

		Spanned htmlSpan = Html.fromHtml(text, p, null);
		SpannableString spantext = new SpannableString(htmlSpan);

		reqtext.setText(spantext);
	}
	
	/**
	 * Loads a remote image into the view through the shared Universal Image Loader instance,
	 * showing placeholder drawables, looked up by name, while loading, for an empty URL and on
	 * failure.
	 */
	public static void setImage(String imageUrl, ImageView imageView, Context context) {
		
		ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		ImageLoader  imageLoader = ImageLoader.getInstance();
		// The singleton is given a default configuration built from the caller's context before it
		// displays anything.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));

		// Images are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes per
		// pixel instead of 4 for ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(getResourseIdByName(context.getPackageName(), "drawable", "ic_launcher"))
		.showImageForEmptyUri(getResourseIdByName(context.getPackageName(), "drawable", "ic_stub"))
		.showImageOnFail(getResourseIdByName(context.getPackageName(), "drawable", "ic_stub"))
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		imageLoader.displayImage(imageUrl, imageView, options, animateFirstListener);	
	}

	/*******************************************************************************
	 * Converts dp  to pixels
	 * @param dp (density-independent pixels)
	 * @param context (application context)
	 * @return float
	 *******************************************************************************/
	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is Android's baseline density, where 1 dp equals 1 px; for example 10 dp at 320
		// dpi gives 10 × 2 = 20 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
	
	/*******************************************************************************
	 * Converts pixels to dp
	 * @param px (pixels)
	 * @param context (application context)
	 * @return float
	 *******************************************************************************/
	public static float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// This inverts convertDpToPixel; for example 30 px at 240 dpi gives 30 / 1.5 = 20 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}
	

	/*******************************************************************************
	 * Validates an e-mail address
	 * @param email
	 *******************************************************************************/
	public static boolean isValidEmail(String email){
		boolean isValid = Pattern.matches("\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*", email);
		return isValid;
	}
		
		/**
		 *  Need to pass URI, required width and required height of image
		 */
	public static Bitmap decodeFile(Context cntx, Uri path, int reqWidth, int reqHight){
		// Decodes in two passes: the first reads only the dimensions, and the second decodes
		// pixels at a power-of-two downscale that keeps both sides at or above the requested size.
		try {

			// Decode image size only
			BitmapFactory.Options bfo = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the first decode fills outWidth and outHeight without
			// allocating pixels.
			bfo.inJustDecodeBounds = true;
			InputStream inputStream = cntx.getContentResolver().openInputStream(path);	
			BitmapFactory.decodeStream (inputStream, null, bfo);
			inputStream.close();
			
			int scale = 1;

			// Doubles the scale while halving again still meets both limits; for example 4000×3000
			// with a 1000×750 request goes 1 to 2 to 4 and stops, so the image decodes at
			// 1000×750.
			while (bfo.outWidth / scale / 2 >= reqWidth && bfo.outHeight / scale / 2 >= reqHight)
				scale *= 2;
			
			// Decode with inSampleSize
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inSampleSize = scale;
			o.inPurgeable = true;
			
			// A second stream is opened because the first was consumed and closed by the bounds
			// pass.
			inputStream = cntx.getContentResolver().openInputStream(path);	
			Bitmap retBitmap = BitmapFactory.decodeStream (inputStream, null, o);
			inputStream.close();
			if (retBitmap != null) return retBitmap;
		} 
		catch (FileNotFoundException fnfe) {fnfe.printStackTrace();} 
		catch (IOException ioe) {ioe.printStackTrace();}		
		
		// Returns null when the URI cannot be opened, reading fails, or the decoder yields no
		// bitmap.
		return null;
	}
	
	/**
	 * Signals a validation message with a notification sound, an animation, and a vibration. The
	 * view is shown when the animation starts and hidden once the Timer started after the
	 * animation ends reports that it has elapsed.
	 */
	public static void showValidationViewAnimation(Context context, final View validationView){

			playNotificationSound(context);
			
			// The animation resource is resolved by name in the host package.
			Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, Utils.getResourseIdByName(context.getPackageName(), "anim", "hyperspace_jump"));
			validationView.startAnimation(hyperspaceJumpAnimation);
			hyperspaceJumpAnimation.setAnimationListener(new Animation.AnimationListener() {
		        public void onAnimationStart(Animation animation) {
		        	validationView.setVisibility(View.VISIBLE);
		        }
		        public void onAnimationRepeat(Animation animation) {
		        	//Do Nothing
		        }
		        public void onAnimationEnd(Animation animation) {
		        	
		        	// A new Timer is created each time the animation ends, with 2000 passed as its
		        	// duration, and it hides the view from its callback.
		        	Timer tmr = new Timer();
		        	tmr.start(2000, new Timer.TimerElasped() {
		        		@Override
		        		public void elasped(Timer timer, long realElaspedTimeMili) {
		        			validationView.setVisibility(View.GONE);
		        		}
		        	});
		        }
		    });
			
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 500 milliseconds through the system vibrator service.
			v.vibrate(500);
		
	}
	
	public static void playNotificationSound(Context context) {
		// Without a default notification sound the URI can be null, and then nothing plays.
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		if (notification != null) {
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			if (r != null) {
				// Plays on the notification stream, so the notification volume applies.
				r.setStreamType(AudioManager.STREAM_NOTIFICATION);
				r.play();
			}
		}
	}
	
	public static String getFilePathFromContentUri(Uri selectedVideoUri, Context cntx) {
		String filePath;
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		ContentResolver contentResolver = cntx.getContentResolver();
		if ( "content".equals(selectedVideoUri.getScheme())) {
		        Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
		        // Reads the first row of the query result.
		        cursor.moveToFirst();
		        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		        filePath = cursor.getString(columnIndex);
		        cursor.close();
		}
		else filePath = selectedVideoUri.toString();
		File file = new File(filePath);
		return file.getName();
	}
	
	/**
	 * Finds a resource id at run time by reflection on packageName + ".R" and returns 0 when the
	 * class, the nested type or the field is not found.
	 */
	public static int getResourseIdByName(String packageName, String className, String name) {
		int id = 0;
		Class<?> r = null;
		try {
			r = Class.forName(packageName + ".R");
			
			Class<?>[] classes = r.getClasses();
			Class<?> desireClass = null;
			for (int i=0;i<classes.length;i++) {
				
				// Nested class names look like "com.app.R$style", so the part after '$' is
				// compared with the requested type such as "style" or "drawable".
				if (classes[i].getName().split("\\$")[1].equals(className)) {
					desireClass = classes[i];
					break;
				}
			}
			
			// Resource ids are static int fields, so getInt reads the value for the named entry,
			// for example R$style.LoadingDialog.
			if (desireClass != null) id = desireClass.getField(name).getInt(desireClass);
		
		} catch (ClassNotFoundException e) {e.printStackTrace();} 
		catch (IllegalArgumentException e) {e.printStackTrace();} 
		catch (SecurityException e) {e.printStackTrace();} 
		catch (IllegalAccessException e) {e.printStackTrace();} 
		catch (NoSuchFieldException e) {e.printStackTrace();} 
		
		return id;
	}
		
	/**
	 * Copies in 1 KB chunks until read returns -1; neither stream is closed or flushed here, so
	 * the caller owns both.
	 */
	public static void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size = 1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
              // read may return fewer bytes than the buffer holds, so only count bytes are written
              // on each pass.
              int count=is.read(bytes, 0, buffer_size);
              if(count==-1)
                  break;
              os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }
	
	
	/*****************************************************************
	 * Maps the section type and subtype to a render type id (500 = unknown)
	 * @param section (Section to render)
	 *****************************************************************/
	public static int renderSectionType(Section section){
		// Any type or subtype not matched below keeps this default.
		int type = 500;
		
		// Most type letters are compared without regard to case, so "u" with subtype "f" gives 22.
		// T subtypes and the types "4", K, P, J, H and D need an exact-case match.
		if(section.getType().equalsIgnoreCase("Q")){ type = 11; }
		else if(section.getType().equalsIgnoreCase("U")){
			
			if(section.getSubtype().equalsIgnoreCase("G")){ type = 21; }
			else if(section.getSubtype().equalsIgnoreCase("F")){type = 22; }
			else if(section.getSubtype().equalsIgnoreCase("C")){type = 23; }
			else if(section.getSubtype().equalsIgnoreCase("A")){type = 24; }
		
			else if(section.getSubtype().equalsIgnoreCase("B")){type = 25; }
			else {type = 500;}
		}
		else if(section.getType().equalsIgnoreCase("M")){
			
			// Any M subtype other than C, including an empty one, maps to 32.
			if(section.getSubtype().equalsIgnoreCase("C")) type = 31;
			else type = 32;
		}
		else if(section.getType().equalsIgnoreCase("T")){
			// T subtypes use exact case, so "s" gives 43 rather than 41.
			if(section.getSubtype().equals("S")){ type = 41; }
			else if(section.getSubtype().equals("F")){ type = 42; }
			else { type = 43; }
		}
		else if(section.getType().equalsIgnoreCase("B")){
			
			// Subtypes B, C, A and D all share render id 51; every other B subtype gives 52.
			if(section.getSubtype().equalsIgnoreCase("B") || section.getSubtype().equalsIgnoreCase("C") || section.getSubtype().equalsIgnoreCase("A") ||
					section.getSubtype().equalsIgnoreCase("D")){ type = 51; }
			else{ type = 52; }
		}
		else if(section.getType().equalsIgnoreCase("R")){
			
			if(section.getSubtype().equalsIgnoreCase("C")){
			 type = 61;
			}
			else{ type = 62; }
		}
		else if(section.getType().equalsIgnoreCase("S")){ type = 71; }
		else if(section.getType().equalsIgnoreCase("L")){
			if(section.getSubtype().equalsIgnoreCase("D")){type = 81; }
			else if(section.getSubtype().equalsIgnoreCase("C")){ type = 82; }
			else if(section.getSubtype().equalsIgnoreCase("E")){ type = 83; }
			else if(section.getSubtype().equalsIgnoreCase("B")){ type = 84; }
			else { type = 85; }
		}
		else if(section.getType().equalsIgnoreCase("N")){ type = 91; }
		else if(section.getType().equalsIgnoreCase("E")){ type = 101; }
		else if(section.getType().equalsIgnoreCase("Y")){ type = 111; }
		else if(section.getType().equalsIgnoreCase("C")){ type = 121; }
		else if(section.getType().equalsIgnoreCase("W")){ type = 131; }
		else if(section.getType().equalsIgnoreCase("O")){type = 141; }
		else if(section.getType().equals("4")){
			
			// Type "4" with any subtype other than "A" gives 0, which is distinct from the 500
			// default.
			if(section.getSubtype().equals("A")){ type = 151; }
			else{ type = 0; }
		}
		else if(section.getType().equals("K")){ type = 161; }
		else if(section.getType().equals("P")){ type = 171; }
		else if(section.getType().equals("J")){ type = 181; }
		else if(section.getType().equals("H")){ type = 191; }
		else if(section.getType().equals("D")){ type = 200; }
		else {type = 500;}
		
		// The tens part groups render ids by type letter and the last digit picks the subtype
		// variant, for example 21 to 25 for U.
		return type;
	}
	
	/*****************************************************************
	 * checkUnsupportedQuestion
	 * @param section (Section to check)
	 *****************************************************************/
	public static String checkUnsupportedQuestion(Section section){
		// An empty result means the section was not recognized as an unsupported type, whether its
		// type is not listed or its subtype is not matched.
		String unsuppQtype = "";
		
		// Logs every type and subtype checked, whatever the result.
		Log.d("Unsupported","Type:"+section.getType()+"  Subtype: "+section.getSubtype());
		// U with subtype E is named by its own branch below.
		if(section.getType().equals("U") && !section.getSubtype().equals("E")){
			if(section.getSubtype().equals("D")) unsuppQtype = "Multiple Choice-Map";
		}
		else if(section.getType().equals("D")){
			// All comparisons here are exact-case, unlike most in renderSectionType; only subtype
			// "A" of these types is named.
			if(section.getSubtype().equals("A")) unsuppQtype = "Side-By-Side Matrix";
		}
		else if(section.getType().equals("5")){
			if(section.getSubtype().equals("A")) unsuppQtype = "Van Westendrop-Price sensitivity";
		}
		else if(section.getType().equals("7")){
			if(section.getSubtype().equals("A")) unsuppQtype = "Budget scale";
		}
		else if(section.getType().equals("W")){
			// Type W subtype A is listed here even though renderSectionType maps every W section
			// to 131.
			if(section.getSubtype().equals("A")) unsuppQtype = "Conjoint (Discrete Choice)";
		}
		else if(section.getType().equals("1")){
			if(section.getSubtype().equals("A")) unsuppQtype = "Heatmap - Image ";
		}
		else if(section.getType().equals("U")){
			if(section.getSubtype().equals("E")) unsuppQtype = "QR Code-Like/Dislike";
		}
		else if(section.getType().equals("6")){
			if(section.getSubtype().equals("A")) unsuppQtype = "Store Locator";
		}
		else if(section.getType().equals("3")){
			if(section.getSubtype().equals("A")) unsuppQtype = "Facebook connect";
		}		
		
		// Callers get either one of the fixed names above or the empty string.
		return unsuppQtype;
	}	
}
