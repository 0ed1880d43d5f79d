/*
 * Shows a signature pad for the first question of a section and writes the drawn signature back to
 * that question's response. load inflates the layout, restores a stored signature path onto the
 * canvas, wires the Clear button and styles the question text from SectionSettings. save asks the
 * canvas for an image URI keyed by question id and stores both the URI and the canvas path when
 * one is returned. load must run before save or getValidationMessage, since both read fields that
 * load sets.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;
import com.norvabex.androidsdk.widgets.SignatureCanvas;

public class SignatureQuestion implements ISurveyUI
{

    private SignatureCanvas signatureCanvas;
    private View view;
    private Context context;
    private Question question;

    // region ISurveyUI

    @Override
    public View load(ViewGroup parent, Context context, Survey survey, Section section)
    {
        this.context = context;

        LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inflator.inflate(Utils.getResourseIdByName(this.context.getPackageName(), "layout", "survey_signature_question"), parent, false);

        // Only the first question of the section is read or written.
        question = section.getQuestions().get(0);

        TextView txtQuestion = (TextView) view.findViewById(Utils.getResourseIdByName(this.context.getPackageName(),"id","surveyQuestion"));
        Button btnClear = (Button) view.findViewById(Utils.getResourseIdByName(this.context.getPackageName(),"id","btnClear"));
        signatureCanvas = (SignatureCanvas) view.findViewById(Utils.getResourseIdByName(this.context.getPackageName(),"id","signatureCanvas"));
        // Restoring is gated on a stored content URI, but the canvas is rebuilt from the stored
        // path rather than from the image.
        if(!Utils.stringIsNullOrEmpty(question.getResponse().getContentUri()))
        {
            Log.d("Datta","set ");
            signatureCanvas.setPath(question.getResponse().getSignaturePath());
        }
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing drops the stored path and image. A required section then fails save
                // unless the canvas yields a new image URI.
                question.getResponse().setSignaturePath(null);
                question.getResponse().setContentUri(null);
                signatureCanvas.clear();
            }
        });


        Utils.setQuestionText(this.context, section, txtQuestion);
        //region apply section settings to ui elements
        if(SectionSettings.getSectionTitleFont()!=null)
        {
            txtQuestion.setTypeface(SectionSettings.getSectionTitleFont());
        }

        if(SectionSettings.getSectionTitleFont()!=null)
        {
            txtQuestion.setTypeface(SectionSettings.getSectionTitleFont());
        }

        // An all-zero colour triple is treated as unset, so (0,0,0) leaves the default text colour
        // while (0,0,1) is applied.
        if(!(SectionSettings.getSectionTitleColor()[0]==0&&SectionSettings.getSectionTitleColor()[1]==0&&SectionSettings.getSectionTitleColor()[2]==0))
        {
            txtQuestion.setTextColor(Color.rgb(SectionSettings.getSectionTitleColor()[0],
                    SectionSettings.getSectionTitleColor()[1],SectionSettings.getSectionTitleColor()[2]));
        }

        // A frame drawable takes precedence; the frame colour is used only when no drawable is
        // set, and it is again skipped when all three components are zero.
        if(SectionSettings.getSectionTitleFrame()!=null)
        {
            txtQuestion.setBackground(SectionSettings.getSectionTitleFrame());
        }
        else
        {
            if(!(SectionSettings.getSectionTitleFrameColor()[0]==0&&SectionSettings.getSectionTitleFrameColor()[1]==0&&SectionSettings.getSectionTitleFrameColor()[2]==0))
            {
                txtQuestion.setBackgroundColor(Color.rgb(SectionSettings.getSectionTitleFrameColor()[0],
                        SectionSettings.getSectionTitleFrameColor()[1],SectionSettings.getSectionTitleFrameColor()[2]));
            }
        }
        //endregion
        return view;
    }

    @Override
    public String getValidationMessage()
    {
        return context.getString(Utils.getResourseIdByName(context.getPackageName(),"string","error_section_not_answered"));

    }
    @Override
    public boolean requiresScroll()
    {
        return false;
    }
    @Override
    public boolean goingBack()
    {
       // Going back leaves the stored signature untouched, so it is still there when the page is
       // loaded again.
       return true;
    }
    public boolean needsScrollingContainer()
    {
        return false;
    }


    @Override
    public boolean save(Section section)
    {

        // When a URI comes back, the path is stored alongside it so that a later load can redraw
        // the signature.
        String signImageUri = signatureCanvas.getSignatureImageUri(question.getQuestionId());

        if(signImageUri != null)
        {
            question.getResponse().setContentUri(signImageUri);
            question.getResponse().setSignaturePath(signatureCanvas.getPath());
        }
        // Fails only when no new image was produced, the section is required and no earlier path
        // is stored. An untouched, previously saved signature therefore passes, while after Clear
        // a new drawing is needed.
        if(signImageUri == null && section.isRequired() && question.getResponse().getSignaturePath()==null)
            return false;

        return true;
    }

    // endregion
}
