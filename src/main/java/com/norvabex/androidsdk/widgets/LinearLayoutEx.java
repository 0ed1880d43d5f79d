/*
 * Adds nothing to LinearLayout; the three constructors only pass through, so the class can be
 * created from code or inflated from a layout with or without a default style.
 */
package com.norvabex.androidsdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The non-scrolling survey container that TakeSurvey fills with an editor's view.
 */
public class LinearLayoutEx extends LinearLayout {
	public LinearLayoutEx(Context context) {
		super(context);
	}

	public LinearLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearLayoutEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
