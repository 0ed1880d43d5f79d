/*
 * Shows a section's HTML text in a WebView and, for subtype D, an acceptance checkbox that must be
 * ticked before save succeeds. load inflates the view once and rebinds it on each call; save reads
 * only the checkbox state, and getValidationMessage returns the text set by the last failed save.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Answer;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.util.List;

public class DescriptionQuestion implements ISurveyUI {
    private View view;
    private CheckBox acceptanceCheck;
    private Context mContext;
    private String validationMsg;

    @Override
    public View load(ViewGroup parent, Context context, Survey survey, Section section) {
        mContext = context;
        if (view == null) {
            LayoutInflater i = LayoutInflater.from(context);
            view = i.inflate(Utils.getResourseIdByName(mContext.getPackageName(), "layout", "survey_description"),
                    parent, false);
        }

        WebView instruction = (WebView) view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "surveyInstruction"));
        acceptanceCheck = (CheckBox) view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "acceptance_checkBox"));

        // Subtype D labels the checkbox with the first answer of the first question, so that
        // answer must exist.
        if (section.getSubtype().equals("D")) {
            Question q = section.getQuestions().get(0);
            List<Answer> answers = q.getAnswers();
            acceptanceCheck.setVisibility(View.VISIBLE);
            acceptanceCheck.setText(answers.get(0).getText());
        } else {
            acceptanceCheck.setVisibility(View.GONE);
        }

        String htmlText = section.getDisplayQuestionText();
        // Prefixes every image src with the media host, turning image paths in the text into
        // absolute addresses; other tags are left as they are.
        htmlText = htmlText.replace("<img src=\"", "<img src=\"http://media.example");
        // Content is loaded as UTF-8 HTML with no history URL.
        instruction.loadDataWithBaseURL("http://null", htmlText, "text/html", "utf-8", null);

        return view;
    }

    @Override
    public boolean save(Section section) {
        // Other subtypes always pass, so they never set validationMsg.
        if (section.getSubtype().equals("D")) {
            if (acceptanceCheck.isChecked())
                return true;
            else {
                validationMsg = mContext.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(), "string", "generaliz_validation_msg"));
                return false;
            }

        } else
            return true;
    }

    @Override
    public boolean requiresScroll() {
        return SectionSettings.isContainerRequiredScroll();
    }

    @Override
    public boolean goingBack() {
        return true;
    }

    public boolean needsScrollingContainer() {
        return true;
    }

    @Override
    public String getValidationMessage() {
        // Null until a subtype D save has failed.
        return validationMsg;
    }

}
