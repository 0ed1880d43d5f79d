/*
 * Shows the first question's answers as a row of tappable smiley items and stores the picked one
 * as that question's single answer id. load refreshes the cached view, inflates one item per
 * answer, loads each item's image and label, and tags the item with its Answer. The item matching
 * the saved answer starts highlighted; when nothing is saved, a default item does instead. Taps go
 * through SmileyClicked, which moves the highlight and records the tapped view in selectedSmiley,
 * and save reads the Answer from that view's tag.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Answer;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Response;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.util.ArrayList;
import java.util.List;

public class SmileyMultiple implements ISurveyUI {

    /**
     * The highlighted item. save takes its Answer from the tag, and null means nothing has been
     * chosen.
     */
    private View selectedSmiley = null;
    /**
     * Holds one entry per inflated item in answer order, so index i matches answer i; the click
     * listener walks it to clear highlights.
     */
    private View[] smileyes = null;
    private Context context;
    private Section section;

    private View view;

    @Override
    public View load(ViewGroup parentView, Context context, Survey survey, Section section) {
        this.context = context;
        this.section = section;

        // The view is inflated once and reused, so the smiley container is emptied below before
        // new items go in.
        if (view == null) {
            LayoutInflater i = LayoutInflater.from(context);
            view = i.inflate(
                    Utils.getResourseIdByName(context.getPackageName(), "layout", "survey_smiley_multiple"),
                    parentView, false);
        }

        ViewGroup multiSmileys = (ViewGroup) view
                .findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "smileyMultiType"));
        multiSmileys.removeAllViews();

        SmileyClicked smileyClickedListner = new SmileyClicked();
        TextView questionTextView = (TextView) view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "smileyQuestion"));

        Utils.setQuestionText(context, section, questionTextView);

        if (SectionSettings.getSectionTitleFont() != null) {
            questionTextView.setTypeface(SectionSettings.getSectionTitleFont());
        }

        if (SectionSettings.getSectionTitleFont() != null) {
            questionTextView.setTypeface(SectionSettings.getSectionTitleFont());
        }

        if (SectionSettings.getSectionTitleColor()[0] != 0 || SectionSettings.getSectionTitleColor()[1] != 0 || SectionSettings.getSectionTitleColor()[2] != 0) {
            questionTextView.setTextColor(Color.rgb(SectionSettings.getSectionTitleColor()[0], SectionSettings.getSectionTitleColor()[1], SectionSettings.getSectionTitleColor()[2]));
        }

        if (SectionSettings.getSectionTitleFrame() != null) {
            questionTextView.setBackground(SectionSettings.getSectionTitleFrame());
        } else if (SectionSettings.getSectionTitleFrameColor()[0] != 0 || SectionSettings.getSectionTitleFrameColor()[1] != 0 || SectionSettings.getSectionTitleFrameColor()[2] != 0) {
            questionTextView.setBackgroundColor(Color.rgb(SectionSettings.getSectionTitleFrameColor()[0], SectionSettings.getSectionTitleFrameColor()[1], SectionSettings.getSectionTitleFrameColor()[2]));
        }

        // With no questions the title is still styled and shown, but no items are built.
        if (section.getQuestions() == null || section.getQuestions().size() <= 0) return view;

        LayoutInflater inflator = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        List<Answer> answers = section.getQuestions().get(0).getAnswers();
        int selectedIndex = loadCurrentResponse();

        // Inflating with the container as root attaches each new item to it, so after the loop the
        // container holds one child per answer.
        for (int i = 0; i < answers.size(); i++) {
            inflator.inflate(Utils.getResourseIdByName(context.getPackageName(), "layout",
                    "survey_smiley_item"), multiSmileys);
        }

        if (multiSmileys.getChildCount() > 0) {
            smileyes = new View[multiSmileys.getChildCount()];
        }

        for (int i = 0; i < multiSmileys.getChildCount(); i++) {
            smileyes[i] = multiSmileys.getChildAt(i);
            smileyes[i].setOnClickListener(smileyClickedListner);
            TextView smileyText = (TextView) smileyes[i]
                    .findViewById(Utils.getResourseIdByName(context.getPackageName(),
                            "id", "txtsmiley"));
            ImageView smileyImage = (ImageView) smileyes[i]
                    .findViewById(Utils.getResourseIdByName(context.getPackageName(),
                            "id", "imgSmiley"));
            // The image address is the answer's URL appended to a fixed host prefix.
            Utils.setImage("http://images.example" + answers.get(i).getUrl(), smileyImage,
                    context);

            // A smiley is highlighted if it matches the saved answer or, with none saved, is marked
            // default. When several defaults qualify, selectedSmiley ends on the last one.
            if (selectedIndex == i || (selectedIndex == -1 && answers.get(i).getIsDefault())) {
                selectedSmiley = smileyes[i];
                // This is the same highlight colour SmileyClicked applies; 0x00000000 is fully
                // transparent.
                smileyes[i].setBackgroundColor(Color.rgb(0, 129, 179));
            } else
                smileyes[i].setBackgroundColor(0x00000000);

            // The tag carries the Answer, so save can read the choice straight from the selected
            // view.
            smileyes[i].setTag(answers.get(i));

            smileyText.setText(answers.get(i).getDisplayText());
        }

        return view;
    }

    /**
     * Returns the position of the first answer whose id equals the first saved answer id, or -1
     * when no id list is saved or nothing matches. With answers 4, 5 and 6 and saved ids [5], it
     * returns 1.
     */
    private int loadCurrentResponse() {
        int selectedIndex = -1;
        // Find answer and set by ID
        Question q = section.getQuestions().get(0);
        Response response = q.getResponse();
        if (response.getAnswerIds() == null) return selectedIndex;
        long id = response.getAnswerIds().get(0);
        for (int i = 0; i < q.getAnswers().size(); i++) {
            Answer answer = q.getAnswers().get(i);
            if (id == answer.getId()) {
                selectedIndex = i;
                break;
            }
        }
        return selectedIndex;
    }

    @Override
    public boolean save(Section section) throws Exception {
        Question question = section.getQuestions().get(0);

        // Having nothing chosen passes only for an optional section, and then the stored response
        // is left as it was.
        if (selectedSmiley == null || selectedSmiley.getTag() == null) {
            if (section.isRequired())
                return false;
            return true;
        }

        Answer answer = (Answer) selectedSmiley.getTag();

        // The response is cleared before the new list is set, so only the single chosen id remains
        // in it.
        question.getResponse().clear();

        List<Long> answerIds = new ArrayList<>();

        answerIds.add(answer.getId());

        question.getResponse().setAnswerIds(answerIds);

        return true;
    }

    @Override
    public boolean requiresScroll() {
        return true;
    }

    @Override
    public boolean goingBack() {
        return true;
    }

    /**
     * Clearing every item first keeps at most one highlighted; the tapped view then becomes
     * selectedSmiley for save to read.
     */
    final class SmileyClicked implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            for (int i = 0; i < smileyes.length; i++) {
                smileyes[i].setBackgroundColor(0x00000000);
            }

            selectedSmiley = v;
            v.setBackgroundColor(Color.rgb(0, 129, 179));
        }
    }

    @Override
    public String getValidationMessage() {
        // The same not-answered string is returned whatever made save return false.
        return context.getString(Utils.getResourseIdByName(context.getPackageName(),
                "string", "error_section_not_answered"));
    }

}
