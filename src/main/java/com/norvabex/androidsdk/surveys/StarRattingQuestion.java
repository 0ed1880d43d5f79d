/*
 * Shows every question of a section as one row with its text and a five-star bar, and turns each
 * rating into a rank and the id of the answer that rating falls on. load inflates a fresh view,
 * styles the title from SectionSettings and calls setView. setView adds one row per question in
 * list order and pre-fills each bar from the first question's saved ranks. save walks the table
 * rows in the same order, so row i must belong to question i, and appends one rank and one answer
 * id per row to two shared lists.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.URLImageParser;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Response;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.util.ArrayList;
import java.util.List;

public class StarRattingQuestion implements ISurveyUI {

    private String mValidationMsg = "";

    @Override
    public String getValidationMessage() {
        return mValidationMsg;
    }

    private Context context;
    private View view;
    /**
     * This is the first question's response; setView reads its ranks by row position.
     */
    private Response response;

    @Override
    public View load(ViewGroup parentView, Context context, Survey survey, Section section) {
        response = section.getQuestions().get(0).getResponse();

        this.context = context;
        // Each load inflates a fresh view, so the table starts empty and needs no clearing.
        LayoutInflater i = LayoutInflater.from(context);
        view = i.inflate(Utils.getResourseIdByName(context.getPackageName(), "layout", "survey_star_ratting"), parentView,
                false);

        TextView mQuestionTextView = (TextView) view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "star_ratting_surveyQuestion"));

        Utils.setQuestionText(this.context, section, mQuestionTextView);

        if (SectionSettings.getSectionTitleFont() != null) {
            mQuestionTextView.setTypeface(SectionSettings.getSectionTitleFont());
        }

        if (SectionSettings.getSectionTitleFont() != null) {
            mQuestionTextView.setTypeface(SectionSettings.getSectionTitleFont());
        }

        if (SectionSettings.getSectionTitleColor()[0] != 0 || SectionSettings.getSectionTitleColor()[1] != 0 || SectionSettings.getSectionTitleColor()[2] != 0) {
            mQuestionTextView.setTextColor(Color.rgb(SectionSettings.getSectionTitleColor()[0], SectionSettings.getSectionTitleColor()[1], SectionSettings.getSectionTitleColor()[2]));
        }

        if (SectionSettings.getSectionTitleFrame() != null) {
            mQuestionTextView.setBackground(SectionSettings.getSectionTitleFrame());
        } else if (SectionSettings.getSectionTitleFrameColor()[0] != 0 || SectionSettings.getSectionTitleFrameColor()[1] != 0 || SectionSettings.getSectionTitleFrameColor()[2] != 0) {
            mQuestionTextView.setBackgroundColor(Color.rgb(SectionSettings.getSectionTitleFrameColor()[0], SectionSettings.getSectionTitleFrameColor()[1], SectionSettings.getSectionTitleFrameColor()[2]));
        }

        setView(section);

        return view;
    }

    private void setView(Section section) {
        // Copying into an array fixes the row order; save builds the same array, so row i and
        // question i line up.
        Question[] questionsArray = new Question[section.getQuestions().size()];
        section.getQuestions().toArray(questionsArray);

        TableLayout table = (TableLayout) view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "star_rating_table"));
        table.setStretchAllColumns(true);
        for (int i = 0; i < questionsArray.length; i++) {
            TableRow row = new TableRow(context);
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = mInflater.inflate(Utils.getResourseIdByName(context.getPackageName(), "layout", "custom_star_rating"), null);
            // The divider is hidden only in the last row.
            if (i == questionsArray.length - 1) {
                v.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "line_break")).setVisibility(View.GONE);
            }
            RelativeLayout custom_star = (RelativeLayout) v.findViewById(Utils
                    .getResourseIdByName(context.getPackageName(), "id", "custom_star_layout"));
            int customID = (int) questionsArray[i].getQuestionId();
            // The row's layout takes the question id, cast to int.
            custom_star.setId(customID);

            TextView questionTextView = (TextView) v.findViewById(Utils
                    .getResourseIdByName(context.getPackageName(), "id", "answer_title"));
            URLImageParser parser = new URLImageParser(questionTextView, context, 2);

            SpannableString spantext = new SpannableString(Html.fromHtml(
                    questionsArray[i].getDisplayQuestionText(), parser, null));

            questionTextView.setText(spantext);
            RatingBar ratingBar = (RatingBar) v.findViewById(Utils.getResourseIdByName(
                    context.getPackageName(), "id", "startratingBar"));
            // Each bar has five stars, which is the scale save divides by when mapping a rating to
            // an answer.
            ratingBar.setNumStars(5);

            try {
                // Rank i is read as the saved rating of row i. An index past the end of the list
                // is printed and ignored, and the bar stays at zero.
                if (response.getRanks() != null && response.getRanks().size() > 0) {
                    ratingBar.setRating(response.getRanks().get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            row.addView(v);
            TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            table.addView(row, params);
        }
    }

    @Override
    public boolean save(Section section) throws Exception {
        Question[] questionsArray = new Question[section.getQuestions().size()];
        section.getQuestions().toArray(questionsArray);
        List<Long> answerIds = new ArrayList<>();
        List<Float> ranks = new ArrayList<>();
        boolean isValid = true;
        TableLayout table = (TableLayout) view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "star_rating_table"));
        for (int i = 0; i < table.getChildCount(); i++) {
            Question question = questionsArray[i];

            if (table.getChildAt(i) instanceof TableRow) {
                TableRow tableRow = (TableRow) table.getChildAt(i);
                // The inflated row root is read as a RelativeLayout whose second child is the
                // RatingBar, so the custom_star_rating layout must keep that order.
                RelativeLayout l = (RelativeLayout) tableRow.getChildAt(0);
                RatingBar bar = (RatingBar) l.getChildAt(1);
                // Progress 0 means no star is set. In a required section this returns false at
                // once, but the questions before this row already have the lists set on them.
                if (bar.getProgress() == 0 && section.isRequired()) {
                    mValidationMsg = context.getResources().getString(Utils.getResourseIdByName(context.getPackageName(),
                            "string", "generaliz_validation_msg"));
                    isValid = false;
                    return isValid;
                }
                float rank = bar.getRating();
                // The five stars share the answers evenly, a part-filled share counting whole:
                // with ten answers each half star maps to one, with five each star does.
                int answerIndex = (int) Math.ceil(rank * question.getAnswers().size() / 5) - 1;
                // For example, 2.5 stars gives index 4 of ten answers. 0 stars gives -1: the row
                // keeps its place in both lists with rank 0 and no answer id, since entry i of
                // each belongs to question i.
                if (answerIndex >= 0) {
                    ranks.add(rank);
                    // With three answers, 4 stars gives 4 × 3 / 5 = 2.4, which rounds up to 3, so
                    // index 2 is the last answer. A full 5 stars always maps to the last answer.
                    long id = question.getAnswers().get(answerIndex).getId();
                    answerIds.add(id);
                } else {
                    ranks.add(0f);
                    answerIds.add(null);
                }
            }
            // Each question is handed the lists as they stand after its own row, and the same two
            // list objects are passed every time.
            question.getResponse().setAnswerIds(answerIds);
            question.getResponse().setRanks(ranks);

        }
        return isValid;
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
