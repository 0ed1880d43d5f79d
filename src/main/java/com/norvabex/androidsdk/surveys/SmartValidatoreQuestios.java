/*
 * Renders the first question of a section as a table of numeric entry boxes, one per answer, and
 * writes the typed values back into that question's response. load builds or reuses the inflated
 * view, styles the question title from SectionSettings, and creates one TableRow per answer, using
 * the answer id as the row id. save later finds each row again by that id and reads its box. The
 * subtype decides the decorations: "A" puts a "$" before the box and "B" a "%" after it, and that
 * placement decides which child save reads. Entered values are kept as float ranks paired with
 * answer ids, and only filled boxes are stored.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.URLImageParser;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Answer;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.util.ArrayList;
import java.util.List;

public class SmartValidatoreQuestios implements ISurveyUI {

    @Override
    public String getValidationMessage() {
        return mValidationMsg;
    }

    /**
     * Holds the message set when save rejects the section for an empty box; it stays empty until
     * that happens.
     */
    private String mValidationMsg = "";

    private TableLayout mOptionContainer;
    private Context mContext;
    /**
     * The inflated root is kept across load calls, so the same view tree is refilled instead of
     * inflated again; save searches this tree for the answer rows.
     */
    private View view;

    @Override
    public View load(ViewGroup parentView, Context context, Survey survey, Section section) {
        mContext = context;

        // Only the first load inflates; later loads reuse the view, which is why the option table
        // is emptied below before rows are added.
        if (view == null) {
            LayoutInflater i = LayoutInflater.from(context);
            view = i.inflate(Utils.getResourseIdByName(mContext.getPackageName(), "layout", "survey_reference_validated_data"), parentView,
                    false);
        }

        TextView mQuestionTextView = (TextView) view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "star_ratting_surveyQuestion"));

        Utils.setQuestionText(mContext, section, mQuestionTextView);

        if (SectionSettings.getSectionTitleFont() != null) {
            mQuestionTextView.setTypeface(SectionSettings.getSectionTitleFont());
        }

        if (SectionSettings.getSectionTitleFont() != null) {
            mQuestionTextView.setTypeface(SectionSettings.getSectionTitleFont());
        }

        // A colour is applied only when some channel is non-zero, so an all-zero triple counts as
        // unset and the layout's own text colour stays.
        if (SectionSettings.getSectionTitleColor()[0] != 0 || SectionSettings.getSectionTitleColor()[1] != 0 || SectionSettings.getSectionTitleColor()[2] != 0) {
            mQuestionTextView.setTextColor(Color.rgb(SectionSettings.getSectionTitleColor()[0], SectionSettings.getSectionTitleColor()[1], SectionSettings.getSectionTitleColor()[2]));
        }

        // A frame drawable takes precedence; the frame colour is used only when no drawable is set
        // and its triple is not all zero.
        if (SectionSettings.getSectionTitleFrame() != null) {
            mQuestionTextView.setBackground(SectionSettings.getSectionTitleFrame());
        } else if (SectionSettings.getSectionTitleFrameColor()[0] != 0 || SectionSettings.getSectionTitleFrameColor()[1] != 0 || SectionSettings.getSectionTitleFrameColor()[2] != 0) {
            mQuestionTextView.setBackgroundColor(Color.rgb(SectionSettings.getSectionTitleFrameColor()[0], SectionSettings.getSectionTitleFrameColor()[1], SectionSettings.getSectionTitleFrameColor()[2]));
        }

        EditText editText = (EditText) view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "reference_edittext"));
        editText.setVisibility(View.GONE);

        mOptionContainer = (TableLayout) view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "smart_validator_tablelay"));
        // A reused view still holds the rows from the previous load, so without this clear every
        // load would append another full set.
        mOptionContainer.removeAllViews();
        mOptionContainer.refreshDrawableState();
        LinearLayout mainLinearLayout = (LinearLayout) view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "smart_validatore_linlay"));
        mainLinearLayout.setVisibility(View.VISIBLE);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 10;
        layoutParams.rightMargin = 25;

        // Only the first question of the section is read, and its answers define the rows and
        // their order.
        List<Answer> currentAnswers = section.getQuestions().get(0).getAnswers();

        // The fixed box size is converted from dp to pixels: at a density of 2.0 the 150 dp width
        // becomes 300 px and the 40 dp height becomes 80 px, and the cast truncates any fraction.
        int fixedViewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,150.0f, context.getResources()
                .getDisplayMetrics());
        int fixedViewsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40.0f, context.getResources()
                .getDisplayMetrics());

        // Saved ranks and their answer ids are parallel lists written by save, holding entries
        // only for answers whose box was filled.
        ArrayList<Float> answer = (ArrayList<Float>) ((Question) section.getQuestions().get(0)).getResponse().getRanks();
        List<Long> answeredIds = ((Question) section.getQuestions().get(0)).getResponse().getAnswerIds();

        for (int j = 0; j < currentAnswers.size(); j++) {
            Answer ans = currentAnswers.get(j);
            TableRow row = new TableRow(context);
            // save looks the row up by this id, so each answer id must stay distinct once cast to
            // int and must not clash with another id in the view.
            row.setId((int) ans.getId());

            TextView ansOption = new TextView(context);
            URLImageParser parser = new URLImageParser(ansOption, mContext, 2);

            SpannableString spantext = new SpannableString(
                    Html.fromHtml(ans.getText(), parser, null));

            ansOption.setText(spantext);
            ansOption.setTextColor(mContext.getResources().getColor(
                    Utils.getResourseIdByName(context.getPackageName(), "color",
                            "color_app_text_contrast")));
            row.addView(ansOption, layoutParams);
            // With subtype "A" the dollar sign becomes the second child and pushes the box to
            // index 2; any other subtype leaves the box at index 1.
            if (section.getSubtype().equalsIgnoreCase("A")) {
                TextView dolerSign = new TextView(context);
                dolerSign.setText("$");
                dolerSign.setTextColor(mContext.getResources().getColor(
                        Utils.getResourseIdByName(context.getPackageName(),
                                "color",
                                "color_app_text_contrast")));
                row.addView(dolerSign, TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT);

            }

            TableRow.LayoutParams param = new TableRow.LayoutParams(fixedViewWidth, fixedViewsHeight);
            param.leftMargin = 3;
            param.rightMargin = 3;
            param.topMargin = 5;
            param.bottomMargin = 5;
            EditText editbox = new EditText(context);
            // The keyboard offers digits and a decimal point, which is the text save hands to
            // Float.parseFloat.
            editbox.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            editbox.setTag(ans.getText());
            editbox.setTextColor(Color.BLACK);
            editbox.setBackgroundResource(Utils.getResourseIdByName(
                    context.getPackageName(), "drawable", "edit_text_bg"));

            try {
                // Stored ranks are read by answer id, since save skips empty boxes. No saved lists,
                // or an answer left empty, throws into the empty catch and leaves the box blank.
                if (!Utils.stringIsNullOrEmpty(answer.get(answeredIds.indexOf(ans.getId())).toString())) {
                    // Ranks are Floats, so a stored 40 shows as "40.0". For saved ids [7, 9] and
                    // ranks [3.5, 40], the row for answer 9 finds position 1 and shows "40.0".
                    editbox.setText(answer.get(answeredIds.indexOf(ans.getId())).toString());
                }
            } catch (Exception e) {
            }
            editbox.setTextSize(13);

            row.addView(editbox, param);

            // For subtype "B" the percent sign is added after the box, so the box keeps child
            // index 1.
            if (section.getSubtype().equalsIgnoreCase("B")) {
                TextView percentSign = new TextView(context);
                percentSign.setText("%");
                percentSign.setTextColor(mContext.getResources().getColor(
                        Utils.getResourseIdByName(context.getPackageName(),
                                "color",
                                "color_app_text_contrast")));
                row.addView(percentSign, TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT);

            }

            mOptionContainer.addView(row);
        }

        return view;
    }

    /**
     * Reads every box in answer order and replaces the question's ids and ranks only after the
     * whole pass succeeds. In a required section the first empty box returns false with the
     * fill-all message and leaves the response untouched.
     */
    @Override
    public boolean save(Section section) throws Exception {
        List<Answer> currentAnswers = section.getQuestions().get(0).getAnswers();

        List<Long> answerIds = new ArrayList<>();
        List<Float> ranks = new ArrayList<>();

        for (int j = 0; j < currentAnswers.size(); j++) {
            final int ROW_ID = (int) currentAnswers.get(j).getId();
            // Finding the row by answer id relies on the row ids set in load, so load must have
            // run on this view first.
            TableRow tr = (TableRow) view.findViewById(ROW_ID);

            // For subtype "A" the dollar sign sits between the label and the input
            EditText edittextView = null;
            if (section.getSubtype().equalsIgnoreCase("A")) {
                edittextView = (EditText) tr.getChildAt(2);
            } else {
                edittextView = (EditText) tr.getChildAt(1);
            }


            if (section.isRequired()
                    && Utils.stringIsNullOrEmpty(edittextView.getText().toString())) {
                mValidationMsg = mContext.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(),
                        "string", "please_fill_all_field"));
                return false;
            }
            // In a non-required section empty boxes are skipped. For boxes "5", "" and "2.5" over
            // answers 11, 12 and 13, the response gets ids [11, 13] and ranks [5.0, 2.5].
            if (!Utils.stringIsNullOrEmpty(edittextView.getText().toString())) {
                answerIds.add(currentAnswers.get(j).getId());
                // Text the parser rejects, such as a lone ".", raises NumberFormatException, which
                // leaves save through its throws clause before the response is changed.
                ranks.add(Float.parseFloat(edittextView.getText().toString()));
            }
        }

        // Both lists are replaced together so they stay parallel: position k of ranks belongs to
        // position k of ids, which is how load finds each box's value.
        section.getQuestions().get(0).getResponse().setAnswerIds(answerIds);
        section.getQuestions().get(0).getResponse().setRanks(ranks);

        return true;
    }

    @Override
    public boolean goingBack() {
        return true;
    }

    @Override
    public boolean requiresScroll() {
        return true;
    }
}
