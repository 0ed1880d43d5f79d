/*
 * Keeps survey list styling in static fields: a drawable and an RGB colour for each survey's
 * container and for the whole list, plus a font, text size and RGB colour for survey titles and
 * for subtitles. Each setter overwrites one field or one colour triple, and the matching getter
 * reads it back, so a value set anywhere holds for all later readers in the process. Until they
 * are set, drawables and fonts are null, and sizes and colour channels are 0.
 */
package com.norvabex.androidsdk.Utilities;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class SurveyListSettings {

	// Survey containers background variables
	private static Drawable surveyBackgroundDrawable = null;
	/**
	 * The container drawable and this colour are kept separately, and setting one does not clear
	 * the other.
	 */
	private static int surveyBackgroundColorR = 0;
	private static int surveyBackgroundColorG = 0;
	private static int surveyBackgroundColorB = 0;

	private static Drawable surveyListBackground = null;
	private static int surveyListBackgroundColorR = 0;
	private static int surveyListBackgroundColorG = 0;
	private static int surveyListBackgroundColorB = 0;
	
	// Survey Title variables
	private static Typeface surveyTitleFont = null;
	/**
	 * The size is stored with no unit or range check, and it stays 0 until setSurveyTitleTextSize
	 * is called.
	 */
	private static int surveyTitleTextSize = 0;
	private static int surveyTitleColorR = 0;
	private static int surveyTitleColorG = 0;
	private static int surveyTitleColorB = 0;

	// Survey Subtitle variables
	private static Typeface surveySubtitleFont = null;
	private static int surveySubTitleTextSize = 0;
	private static int surveySubtitleColorR = 0;
	private static int surveySubtitleColorG = 0;
	private static int surveySubtitleColorB = 0;

	
	// Survey containers background drawable
	public static void setSurveyBackgroubDrawable(Drawable d) {
		// Stores d as the per-survey container background, which getSurveyBackgroundDrawable
		// returns later.
		SurveyListSettings.surveyBackgroundDrawable = d;
	}

	public static Drawable getSurveyBackgroundDrawable() {
		return SurveyListSettings.surveyBackgroundDrawable;
	}

	public static void setSurveyBackgroundColor(int r, int g, int b) {
		SurveyListSettings.surveyBackgroundColorR = r;
		SurveyListSettings.surveyBackgroundColorG = g;
		SurveyListSettings.surveyBackgroundColorB = b;
	}

	/**
	 * Returns a new {r, g, b} array on each call; after setSurveyBackgroundColor(240, 240, 240) it
	 * gives {240, 240, 240}, and editing it leaves the fields unchanged.
	 */
	public static int[] getSurveyBackgroundColor() {
		int[] colousr = new int[3];
		colousr[0] = SurveyListSettings.surveyBackgroundColorR;
		colousr[1] = SurveyListSettings.surveyBackgroundColorG;
		colousr[2] = SurveyListSettings.surveyBackgroundColorB;

		return colousr;
	}

	// Survey list background 
	public static void setSurveyListBackground(Drawable sectionTitleFrame) {
		// The argument becomes the list-wide background returned by getSurveyListBackground,
		// separate from the per-survey container drawable.
		SurveyListSettings.surveyListBackground = sectionTitleFrame;
	}

	public static Drawable getSurveyListBackground() {
		return SurveyListSettings.surveyListBackground ;
	}

	public static void setSurveyListBackgroundColor(int r, int g, int b) {
		SurveyListSettings.surveyListBackgroundColorR = r;
		SurveyListSettings.surveyListBackgroundColorG = g;
		SurveyListSettings.surveyListBackgroundColorB = b;
	}

	/**
	 * Same fresh-array layout as getSurveyBackgroundColor, read from the list colour fields.
	 */
	public static int[] getSurveyListBackgroundColor() {
		int[] colousr = new int[3];
		colousr[0] = SurveyListSettings.surveyListBackgroundColorR;
		colousr[1] = SurveyListSettings.surveyListBackgroundColorG;
		colousr[2] = SurveyListSettings.surveyListBackgroundColorB;

		return colousr;
	}

	// Survey Title settings
	public static void setSurveyTitleTextSize(int textSize) {
		SurveyListSettings.surveyTitleTextSize = textSize;
	}

	public static int getSurveyTitleTextSize() {
		return SurveyListSettings.surveyTitleTextSize;
	}

	/**
	 * The title font is stored as given, including null, which getSurveyTitleFont then returns.
	 */
	public static void setSurveyTitleFont(Typeface sectionTitleFont) {
		SurveyListSettings.surveyTitleFont = sectionTitleFont;
	}

	public static Typeface getSurveyTitleFont() {
		return surveyTitleFont;
	}

	public static void setSurveyTitleColor(int r, int g, int b) {
		SurveyListSettings.surveyTitleColorR = r;
		SurveyListSettings.surveyTitleColorG = g;
		SurveyListSettings.surveyTitleColorB = b;
	}

	/**
	 * Red, green and blue of the title colour, copied into a new array on each call.
	 */
	public static int[] getSurveyTitleColor() {
		int[] colousr = new int[3];
		colousr[0] = SurveyListSettings.surveyTitleColorR;
		colousr[1] = SurveyListSettings.surveyTitleColorG;
		colousr[2] = SurveyListSettings.surveyTitleColorB;

		return colousr;
	}

	// Survey Subtitle settings
	public static void setSurveySubTitleFont(Typeface sectionTitleFont) {
		// The subtitle font is independent of the title font, so setting one does not affect the
		// other.
		SurveyListSettings.surveySubtitleFont = sectionTitleFont;
	}

	public static Typeface getSurveySubTitleFont() {
		return surveySubtitleFont;
	}

	public static void setSurveySubTitleTextSize(int textSize) {
		SurveyListSettings.surveySubTitleTextSize = textSize;
	}

	public static int getSurveySubTitleTextSize() {
		// Returns 0 until setSurveySubTitleTextSize has been called.
		return SurveyListSettings.surveySubTitleTextSize;
	}

	public static void setSurveySubTitleColor(int r, int g, int b) {
		SurveyListSettings.surveySubtitleColorR = r;
		SurveyListSettings.surveySubtitleColorG = g;
		SurveyListSettings.surveySubtitleColorB = b;
	}

	/**
	 * Subtitle colour as a new {r, g, b} array; it is {0, 0, 0} if setSurveySubTitleColor was
	 * never called.
	 */
	public static int[] getSurveySubTitleColor() {
		int[] colousr = new int[3];
		colousr[0] = SurveyListSettings.surveySubtitleColorR;
		colousr[1] = SurveyListSettings.surveySubtitleColorG;
		colousr[2] = SurveyListSettings.surveySubtitleColorB;

		return colousr;
	}
}
