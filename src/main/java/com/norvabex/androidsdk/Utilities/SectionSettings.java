/*
 * Holds section appearance and behaviour options in static fields, so a value set once by any
 * caller is seen by all later readers in the process. Each setter overwrites its field and each
 * getter reads it back, with nothing validated or derived. Until a setter runs, flags are false,
 * drawables and the font are null, and colour channels are 0. Colours are stored as separate red,
 * green and blue ints and returned as new arrays.
 */
package com.norvabex.androidsdk.Utilities;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class SectionSettings {

	// Boolean variables
	private static boolean isRequiredScroll = false;
	private static boolean isDisabledDeviceBackKey = false;
	
	// Section Title Container variables
	private static Typeface sectionTitleFont = null;
	/**
	 * Channels are stored exactly as passed, with no range check, so values outside 0 to 255 are
	 * kept as they are.
	 */
	private static int sectionTitleColorR = 0;
	private static int sectionTitleColorG = 0;
	private static int sectionTitleColorB = 0;

	/**
	 * The frame drawable and the frame RGB triple below are independent fields, so setting one
	 * leaves the other unchanged.
	 */
	private static Drawable sectionTitleFrame = null;
	private static int sectionTitleFrameColorR = 0;
	private static int sectionTitleFrameColorG = 0;
	private static int sectionTitleFrameColorB = 0;

	// Radio/Checkbox drawables
	private static Drawable radioButtonCheckedDrawable = null;
	private static Drawable radioButtonUnCheckedDrawable = null;

	private static Drawable checkboxCheckedDrawable = null;
	private static Drawable checkboxUnCheckedDrawable = null;
	
	// Boolean variables
	public static void setContainerRequiredScroll(boolean isRequiredScroll) {
		// Because the field is static, the value applies to every reader in the process until it
		// is set again.
		SectionSettings.isRequiredScroll = isRequiredScroll;
	}

	public static boolean isContainerRequiredScroll() {
		return isRequiredScroll;
	}

	/**
	 * The argument is stored unchanged, so passing true makes isDisabledDeviceBackKey() return
	 * true.
	 */
	public static void setDisabledDeviceBackKey(boolean isGoingBack) {
		SectionSettings.isDisabledDeviceBackKey = isGoingBack;
	}

	public static boolean isDisabledDeviceBackKey() {
		return SectionSettings.isDisabledDeviceBackKey;
	}
	
	// Section Title Container
	public static void setSectionTitleFont(Typeface sectionTitleFont) {
		SectionSettings.sectionTitleFont = sectionTitleFont;
	}

	/**
	 * Returns null until setSectionTitleFont has been called.
	 */
	public static Typeface getSectionTitleFont() {
		return sectionTitleFont;
	}

	public static void setSectionTitleColor(int r, int g, int b) {
		SectionSettings.sectionTitleColorR = r;
		SectionSettings.sectionTitleColorG = g;
		SectionSettings.sectionTitleColorB = b;
	}

	/**
	 * Builds a new three-element array on each call in red, green, blue order, so editing the
	 * result does not change the stored colour; after setSectionTitleColor(255, 128, 0) it returns
	 * {255, 128, 0}.
	 */
	public static int[] getSectionTitleColor() {
		int[] colousr = new int[3];
		colousr[0] = SectionSettings.sectionTitleColorR;
		colousr[1] = SectionSettings.sectionTitleColorG;
		colousr[2] = SectionSettings.sectionTitleColorB;

		return colousr;
	}

	public static void setSectionTitleFrame(Drawable sectionTitleFrame) {
		SectionSettings.sectionTitleFrame = sectionTitleFrame;
	}

	public static Drawable getSectionTitleFrame() {
		return SectionSettings.sectionTitleFrame ;
	}

	public static void setSectionTitleFrameColor(int r, int g, int b) {
		SectionSettings.sectionTitleFrameColorR = r;
		SectionSettings.sectionTitleFrameColorG = g;
		SectionSettings.sectionTitleFrameColorB = b;
	}

	/**
	 * Same layout as getSectionTitleColor, read from the frame colour fields.
	 */
	public static int[] getSectionTitleFrameColor() {
		int[] colousr = new int[3];
		colousr[0] = SectionSettings.sectionTitleFrameColorR;
		colousr[1] = SectionSettings.sectionTitleFrameColorG;
		colousr[2] = SectionSettings.sectionTitleFrameColorB;

		return colousr;
	}
	
	/**
	 * The stored reference itself is handed back by the getter, so every caller shares the same
	 * Drawable instance; it is null until set.
	 */
	public static void setRadioButtonCheckedDrawable(Drawable drawable) {
		SectionSettings.radioButtonCheckedDrawable = drawable;
	}

	public static Drawable getRadioButtonCheckedDrawable() {
		return SectionSettings.radioButtonCheckedDrawable;
	}

	public static void setRadioButtonUnCheckedDrawable(Drawable drawable) {
		SectionSettings.radioButtonUnCheckedDrawable = drawable;
	}

	public static Drawable getRadioButtonUnCheckedDrawable() {
		return SectionSettings.radioButtonUnCheckedDrawable;
	}
	
	public static void setCheckboxCheckedDrawable(Drawable checkboxDrawable) {
		SectionSettings.checkboxCheckedDrawable = checkboxDrawable;
	}

	public static Drawable getCheckboxCheckedDrawable() {
		return SectionSettings.checkboxCheckedDrawable;
	}

	public static void setCheckboxUnCheckedDrawable(Drawable checkboxUnCheckedDrawable) {
		SectionSettings.checkboxUnCheckedDrawable = checkboxUnCheckedDrawable;
	}

	public static Drawable getCheckboxUnCheckedDrawable() {
		return SectionSettings.checkboxUnCheckedDrawable;
	}
}
