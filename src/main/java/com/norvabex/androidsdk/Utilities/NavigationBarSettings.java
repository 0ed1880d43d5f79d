/*
 * Static fields with a getter and setter for each setting; nothing here checks or applies the
 * values, and every screen that reads them sees the last value any caller set, for the rest of the
 * process.
 */
package com.norvabex.androidsdk.Utilities;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * The host's styling of the title bar and the next button, static and shared process-wide like
 * SurveyListSettings. Drawables default to null and colors to {0, 0, 0}, both meaning unset.
 */
public class NavigationBarSettings {

	/**
	 * The label of the next-section button until the host sets another.
	 */
	private static CharSequence nextSectionButtonText = "Next";
	private static Drawable nextSectionBtnDrawable = null;
	private static Drawable backButtonDrawable = null;
	private static Drawable homeButtonDrawable = null;
	/**
	 * Both buttons are shown unless the host turns them off.
	 */
	private static boolean showBackButton = true;
	private static boolean showHomeButton = true;

	private static Drawable navigationDrawable = null;
	/**
	 * The bar color is held as three separate ints, written together by setNavigationBarColor and
	 * read back as one array; nothing limits them to 0..255.
	 */
	private static int navigationBarColorR = 0;
	private static int navigationBarColorG = 0;
	private static int navigationBarColorB = 0;

	private static int navigationBarTextColorR = 0;
	private static int navigationBarTextColorG = 0;
	private static int navigationBarTextColorB = 0;
	/**
	 * 0 until set; the stored int is returned unchanged.
	 */
	private static int navigationBarTextSize = 0;
	private static Typeface navigationTextTypeface = null;

	public static void setNextSectionButtonText(CharSequence text) {
		NavigationBarSettings.nextSectionButtonText = text;
	}

	public static CharSequence getNextSectionButtonText() {
		return NavigationBarSettings.nextSectionButtonText;
	}

	/**
	 * Each drawable setter replaces the stored object, and its getter hands that same instance to
	 * every caller.
	 */
	public static void setNextSectionBtnDrawable(Drawable d) {
		NavigationBarSettings.nextSectionBtnDrawable = d;
	}

	public static Drawable getNextSectionBtnDrawable() {
		return NavigationBarSettings.nextSectionBtnDrawable;
	}

	public static void setBackButtonDrawable(Drawable d) {
		NavigationBarSettings.backButtonDrawable = d;
	}

	public static Drawable getBackButtonDrawable() {
		return NavigationBarSettings.backButtonDrawable;
	}

	public static void setHomeButtonDrawable(Drawable d) {
		NavigationBarSettings.homeButtonDrawable = d;
	}

	public static Drawable getHomeButtonDrawable() {
		return NavigationBarSettings.homeButtonDrawable;
	}

	public static void setShowBackButton(boolean show) {
		NavigationBarSettings.showBackButton = show;
	}

	public static boolean isShowBackButton() {
		return NavigationBarSettings.showBackButton;
	}

	public static void setShowHomeButton(boolean show) {
		NavigationBarSettings.showHomeButton = show;
	}

	public static boolean isShowHomeButton() {
		return NavigationBarSettings.showHomeButton;
	}

	public static void setNavigationDrawable(Drawable d) {
		NavigationBarSettings.navigationDrawable = d;
	}

	public static Drawable getNavigationDrawable() {
		return NavigationBarSettings.navigationDrawable;
	}

	/**
	 * Example: setNavigationBarColor(33, 150, 243) makes getNavigationBarColor return {33, 150,
	 * 243}. Because {0, 0, 0} is the unset default, pure black cannot be told apart from unset.
	 */
	public static void setNavigationBarColor(int r, int g, int b) {
		NavigationBarSettings.navigationBarColorR = r;
		NavigationBarSettings.navigationBarColorG = g;
		NavigationBarSettings.navigationBarColorB = b;
	}

	/**
	 * Returns a fresh array in R, G, B order.
	 */
	public static int[] getNavigationBarColor() {
		// Since each call builds a new array, a caller that changes it does not alter the stored
		// color.
		int[] colours = new int[3];
		colours[0] = NavigationBarSettings.navigationBarColorR;
		colours[1] = NavigationBarSettings.navigationBarColorG;
		colours[2] = NavigationBarSettings.navigationBarColorB;
		return colours;
	}

	/**
	 * Stored and returned the same way as the bar color, with the same {0, 0, 0} default.
	 */
	public static void setNavigationBarTextColor(int r, int g, int b) {
		NavigationBarSettings.navigationBarTextColorR = r;
		NavigationBarSettings.navigationBarTextColorG = g;
		NavigationBarSettings.navigationBarTextColorB = b;
	}

	public static int[] getNavigationBarTextColor() {
		int[] colours = new int[3];
		colours[0] = NavigationBarSettings.navigationBarTextColorR;
		colours[1] = NavigationBarSettings.navigationBarTextColorG;
		colours[2] = NavigationBarSettings.navigationBarTextColorB;
		return colours;
	}

	public static void setNavigationBarTextSize(int textSize) {
		NavigationBarSettings.navigationBarTextSize = textSize;
	}

	public static int getNavigationBarTextSize() {
		return NavigationBarSettings.navigationBarTextSize;
	}

	public static void setNavigationTextTypeface(Typeface typeface) {
		NavigationBarSettings.navigationTextTypeface = typeface;
	}

	public static Typeface getNavigationTextTypeface() {
		return NavigationBarSettings.navigationTextTypeface;
	}
}
