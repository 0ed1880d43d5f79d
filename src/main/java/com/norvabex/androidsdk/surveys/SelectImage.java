/*
 * Shows one survey question as a list of selectable images and turns the user's picks into answer
 * ids on the question's Response. load inflates the layout, styles the question text from
 * SectionSettings and attaches an ImageAdapter built from the first question's answers. The
 * adapter's check-change callback keeps its answerIds list current as boxes or radio buttons
 * toggle. save checks that list against the section's required and min-answer rules, then either
 * stores it on the Response or sets a message for getValidationMessage. load must run before save,
 * because save relies on the context, response and adapter that load sets.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norvabex.androidsdk.ImagePreview;
import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Answer;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Response;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectImage implements ISurveyUI {
    private Context context;
    /**
     * Boxed flag: save unboxes it with !multiSelect and load passes it to a primitive parameter,
     * so a null here throws.
     */
    private Boolean multiSelect;
    /**
     * Taken from the first question in load; getView reads it to pre-check earlier answers and
     * save writes the selection into it.
     */
    private Response response;
    private ListView lstImages;
    private ImageAdapter adapter;
    /**
     * Reset to an empty string at the start of every save, and null until the first save.
     */
    private String validationMsg;
  String[] tempImageUrls = { "http://www.vendor.example/images/visa.gif",
      "http://www.vendor.example/images/mastercard.gif",
      "http://www.vendor.example/images/amex.gif",
      "http://www.vendor.example/images/discover.gif" };

    /******
     * multiSelect chooses check boxes (multi select) over radio buttons
     * (single select) in the adapter
     ****/
    public SelectImage(Boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @Override
    public View load(ViewGroup layout, Context c, Survey survey, Section section) {
        context = c;
        LayoutInflater inflator = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflator.inflate(Utils.getResourseIdByName(c.getPackageName(), "layout", "survey_select_image"), layout);

        // Index 0 is the freshly inflated root only when layout had no children before the inflate
        // call.
        View surveyImage = ((ViewGroup) layout).getChildAt(0);
        TextView questionText = (TextView) surveyImage.findViewById(Utils.getResourseIdByName(c.getPackageName(), "id", "surveyQuestion"));
        lstImages = (ListView) surveyImage.findViewById(Utils.getResourseIdByName(c.getPackageName(), "id", "grdImages"));
        lstImages.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Only the first question of the section is rendered; an empty question list makes this
        // get throw.
        Question question = section.getQuestions().get(0);
        response = question.getResponse();
        List<Answer> answers = question.getAnswers();
        
    	Utils.setQuestionText(context, section, questionText);
    	
    	if (SectionSettings.getSectionTitleFont() != null)
    		questionText.setTypeface(SectionSettings.getSectionTitleFont());
        if (SectionSettings.getSectionTitleFont() != null)
    		questionText.setTypeface(SectionSettings.getSectionTitleFont());
    	// An all-zero colour triple counts as unset, so pure black is never applied. For example
    	// {0,0,0} is skipped, while {0,0,1} gives rgb(0,0,1).
    	if (SectionSettings.getSectionTitleColor()[0] != 0 || SectionSettings.getSectionTitleColor()[1] != 0 || SectionSettings.getSectionTitleColor()[2] != 0)
    	questionText.setTextColor(Color.rgb(SectionSettings.getSectionTitleColor()[0], SectionSettings.getSectionTitleColor()[1], SectionSettings.getSectionTitleColor()[2]));
    	// A frame drawable takes priority; the frame colour is used only when there is no
    	// drawable, and it follows the same all-zero rule.
    	if (SectionSettings.getSectionTitleFrame() != null)
    		questionText.setBackground(SectionSettings.getSectionTitleFrame());
    	else
    	    if (SectionSettings.getSectionTitleFrameColor()[0] != 0 || SectionSettings.getSectionTitleFrameColor()[1] != 0 || SectionSettings.getSectionTitleFrameColor()[2] != 0)
    	    questionText.setBackgroundColor(Color.rgb(SectionSettings.getSectionTitleFrameColor()[0], SectionSettings.getSectionTitleFrameColor()[1], SectionSettings.getSectionTitleFrameColor()[2]));
    	
        adapter = new ImageAdapter(c, answers, multiSelect);
        lstImages.setAdapter(adapter);

        return surveyImage;
    }

    @Override
    public boolean save(Section section) throws Exception {
        // This is the adapter's live list, filled by onCheckedChanged, so save reflects whatever
        // is checked at the moment of the call.
        List<Long> answerIds = adapter.answerIds;
        validationMsg = "";
        boolean returnVal = true;
        

        // Single select only rejects an empty choice on a required section; otherwise the list,
        // which holds at most one id, is stored.
        if (!multiSelect) { // singleSelect need to add extra checking using
                            // response object

            if (section.isRequired() && answerIds.size() == 0) {
                // request user to answer required section
                validationMsg = context.getString(Utils.getResourseIdByName(context.getPackageName(), "string", "error_section_not_answered"));
                returnVal = false;

            } else {
                response.setAnswerIds(adapter.answerIds);
            }

        } else if (section.isRequired()) {

            // Exact mode: with minAnswers 2, picking 3 images formats the message with 2 and
            // returns false, and only exactly 2 are stored.
            if (section.isExactMinAnswers()) { // user must select minAnswers
                                               // number of answers

                if (answerIds.size() != section.getMinAnswers()) {

                    validationMsg = String.format(context.getResources().getString(Utils.getResourseIdByName(context.getPackageName(), "string", "please_select_exactly_ans")), section.getMinAnswers());
                    returnVal = false;

                } else {// user has answered with exactly minAnswers number of
                        // options

                    response.setAnswerIds(answerIds);

                }
            } else if (answerIds.size() > 0 && answerIds.size() <= section.getMinAnswers()) {
                // user can select upto minAnswers number of answers
                response.setAnswerIds(answerIds);
            } else if (answerIds.size() <= 0) {
                // user has to answer this question immediately
                validationMsg = context.getString(Utils.getResourseIdByName(context.getPackageName(), "string", "error_section_not_answered"));
                returnVal = false;
            } else {

                // In non-exact required mode minAnswers acts as an upper bound. With minAnswers 3,
                // one to three picks are stored, 0 gives the not-answered message and 4 reaches
                // this branch. With minAnswers 0, any non-empty pick also ends here.
                validationMsg = String.format(context.getResources().getString(Utils.getResourseIdByName(context.getPackageName(), "string", "please_select_at_most_ans")), section.getMinAnswers());
                returnVal = false;
            }

        } else {
            
        	// question not required so either user can answer any number of options from  0 to maxNumber of options available
            response.setAnswerIds(adapter.answerIds);

        }

        // On false the Response keeps whatever ids it held before this call.
        return returnVal;
    }

    @Override
    public boolean requiresScroll() {
        // Scrolling is a global setting, not decided per question.
        return SectionSettings.isContainerRequiredScroll();
    }

    /*****
     * encapsulates the logic of an adapter based listview for Image select
     ****/
    public class ImageAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
        private Context mContext;
        private LayoutInflater inflator;
        private List<Answer> answers;
        /**
         * Rows are cached by answer id, so getView ignores convertView and returns the same view
         * each time. This keeps check state across scrolling. The exclusive-option loops only
         * reach rows that getView has already built, and two answers with the same id would share
         * one row.
         */
        private HashMap<Long, View> listItems = new HashMap<Long, View>();
        private boolean multiSelect;
        /**
         * Holds every radio created, so checking one can uncheck the rest without a RadioGroup.
         */
        private List<RadioButton> radioButtons = new ArrayList<RadioButton>();
        /**
         * Changed only by onCheckedChanged. Because the listeners are attached before the initial
         * setChecked(true) calls in getView, answers that were saved earlier or marked default are
         * added here as soon as their row is built.
         */
        private List<Long> answerIds = new ArrayList<Long>();

        public ImageAdapter(Context c, List<Answer> answers, boolean multiSelect) {
            mContext = c;
            this.answers = answers;
            inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.multiSelect = multiSelect;
        }

        public int getCount() {
            return answers.size();
        }

        public Answer getItem(int position) {
            return answers.get(position);
        }

        public long getItemId(int position) {
            return getItem(position).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final Answer answer = getItem(position);
            ViewGroup curItem;

            if (!listItems.containsKey(answer.getId())) {
                curItem = (ViewGroup) inflator.inflate(Utils.getResourseIdByName(context.getPackageName(), "layout", "survey_select_image_item"), null);
                listItems.put(answer.getId(), curItem);

                CheckBox chkSelectImage = (CheckBox) curItem.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "chkSelectImage"));
                chkSelectImage.setTag(answer);
                chkSelectImage.setOnCheckedChangeListener(this);

                RadioButton rdSelectImage = (RadioButton) curItem.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "rdSelectImage"));
                rdSelectImage.setTag(answer);
                rdSelectImage.setOnCheckedChangeListener(this);
                radioButtons.add(rdSelectImage);

                boolean alreadyAnswerd = response.getAnswerIds() != null && response.getAnswerIds().contains(answer.getId());
                if (multiSelect) {
                    chkSelectImage.setVisibility(View.VISIBLE);
                    rdSelectImage.setVisibility(View.GONE);
                    chkSelectImage.setText(answer.getText());

                    if (alreadyAnswerd || answer.getIsDefault()) {

                        chkSelectImage.setChecked(true);
                    }
                } else {
                    chkSelectImage.setVisibility(View.GONE);
                    rdSelectImage.setVisibility(View.VISIBLE);
                    // The drawable is swapped by hand to show the checked state, here and in
                    // onCheckedChanged.
                    rdSelectImage.setButtonDrawable(Utils.getResourseIdByName(context.getPackageName(), "drawable", "unchecked"));
                    rdSelectImage.setText(answer.getText());

                    if (alreadyAnswerd || answer.getIsDefault()) {

                        rdSelectImage.setChecked(true);
                        rdSelectImage.setButtonDrawable(Utils.getResourseIdByName(context.getPackageName(), "drawable", "checked"));

                    }
                }

                ImageView imgOption = (ImageView) curItem.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "imgOption"));
                // Tapping the image opens ImagePreview with the answer's path appended to a fixed
                // host and the answer text as the title.
                imgOption.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                      
                        Intent i = new Intent(context, ImagePreview.class);

                        i.putExtra("SurveySwipeActivity_EXTRA_IMAGE_URL", "http://labs.vendor.example" + answer.getUrl());
                        i.putExtra("SurveySwipeActivity_EXTRA_TITLE", answer.getText());
                        context.startActivity(i);

                    }
                });

                Utils.setImage("http://labs.vendor.example" +answer.getUrl(), imgOption, mContext);

            } else {
                curItem = (ViewGroup) listItems.get(answer.getId());
            }

            return curItem;
        }

        /**
         * Both kinds of button share this listener and are told apart by type. setChecked calls
         * inside the loops fire this method again for the other buttons, so those nested calls
         * also edit answerIds.
         */
        public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
            Answer answer = (Answer) btn.getTag();

            if (CheckBox.class.isInstance(btn)) {
                // An id already in the list is only removed on uncheck. A repeated check does
                // nothing, so ids stay unique.
                if (answerIds.contains(answer.getId())) {

                    if (!isChecked)
                        answerIds.remove(answer.getId());

                } else {
                    if (isChecked) {
                        // By the end of this branch, answerIds holds only this answer's id. The
                        // other boxes' uncheck callbacks and the clear both empty the list before
                        // the add below.
                        if (answer.getExclusiveOption() == 1) {
                            // an exclusive option unchecks every other option
                            for (View row : listItems.values()) {
                                // Assumes each row root is a LinearLayout whose first child is the
                                // check box; another item layout would make these casts fail.
                                LinearLayout linearLayout = (LinearLayout) row;
                                CheckBox checkBox = (CheckBox) linearLayout.getChildAt(0);
                                Answer curAnswer = (Answer) checkBox.getTag();
                                if (answer.getId() == curAnswer.getId())
                                    checkBox.setChecked(true);
                                else
                                    checkBox.setChecked(false);

                                answerIds.clear();
                            }

                        } else {
                            // a normal option unchecks any exclusive option
                            for (View row : listItems.values()) {
                                LinearLayout linearLayout = (LinearLayout) row;
                                CheckBox checkBox = (CheckBox) linearLayout.getChildAt(0);
                                Answer curAnswer = (Answer) checkBox.getTag();
                                // Unchecking an exclusive box also triggers its own removal
                                // through the nested callback, and the explicit remove handles the
                                // case where the id is already gone.
                                if (curAnswer.getExclusiveOption() == 1) {
                                    checkBox.setChecked(false);
                                    answerIds.remove(curAnswer.getId());
                                }
                            }
                        }
                        answerIds.add(answer.getId());
                    }
                }
            } else {
                // button is radio type
                if (isChecked) {
                    // Clearing before the add leaves exactly one id. The false callbacks fired for
                    // the other radios change nothing, because the radio branch acts only on
                    // isChecked.
                    answerIds.clear();
                    answerIds.add(answer.getId());

                    for (RadioButton rdBtn : radioButtons) {
                        if (!rdBtn.equals(btn)) {
                            rdBtn.setChecked(false);
                            rdBtn.setButtonDrawable(Utils.getResourseIdByName(context.getPackageName(), "drawable", "unchecked"));
                        } else {
                            rdBtn.setButtonDrawable(Utils.getResourseIdByName(context.getPackageName(), "drawable", "checked"));
                        }
                    }
                }
            }
        }
    }

	@Override
	public boolean goingBack() {
		// Going back is always allowed, with no validation.
		return true;
	}
	
	/**
	 * Meaningful only after save: it is empty after a successful save and null if save has not run
	 * yet.
	 */
	public String getValidationMessage() {
		return validationMsg;
	}
}
