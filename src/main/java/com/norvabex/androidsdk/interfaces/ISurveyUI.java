/*
 * Contract for a survey section's view: load builds it in a container, save writes its state to a
 * section, plus validation, scrolling and back-navigation queries.
 */
package com.norvabex.androidsdk.interfaces;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

public interface ISurveyUI {
    public boolean save(Section section) throws Exception;
    
    public boolean requiresScroll();
    
    public boolean goingBack();
    
    public View load(ViewGroup container, Context context, Survey survey, Section section);
    
    public String getValidationMessage();
}
