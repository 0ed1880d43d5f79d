/*
 * Renders a single-choice survey question and writes the user's pick back into that question's
 * response. The section subtype picks the layout: "A" builds a column of custom radio-button rows,
 * and "B" builds a spinner. Both layouts first restore a saved or default answer, then open an
 * AlertDialogBuilder dialog when the chosen answer is an "other" or dynamic-explode option. The
 * label and text fields for that extra input are static, so the static setters act on whichever
 * instance last ran load; load must run before save or either setter.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Answer;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;
import com.norvabex.androidsdk.widgets.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class SingalSelectRadioButton implements ISurveyUI
{
    /**
     * Root view, inflated on the first load only; later loads reuse it, which is why load empties
     * the answer containers each time.
     */
    private View view;
    private Context context;
    private LinearLayout ansLinearLayout;
    private RelativeLayout ansRelativLayout;

    /**
     * Static, so it is shared by every instance and rebound by each load; setOtherText, the
     * spinner listener and save all read it.
     */
    private static EditText mEditText;
    ArrayList<Question> questionsArray;
    /**
     * Answer id chosen in the spinner, written by CustomOnItemSelectedListener; 0 means nothing
     * chosen, and save records it only when it is above 0.
     */
    private long dropDownAnsId = 0;
    /**
     * Stays empty until save fails on a required section; a later successful save does not reset
     * it.
     */
    private String mValidationMsg = "";

    /**
     * Label and read-only field for dynamic-explode text, static like mEditText and filled through
     * setDinamicText.
     */
    private static TextView dynamicText;
    private static EditText dynamicTextEditText;

    /**
     * Resolved in setQuestionView and reused by every row's click handler to swap the button
     * image.
     */
    private Drawable checkedDrawable = null;
    private Drawable unCheckedDrawable = null;


    /**
     * Resets shared state first: it clears the dialog value map, hides the extra-input views and
     * empties both answer containers. It then builds rows for subtype "A" or a spinner for "B";
     * any other subtype returns the view with both containers empty.
     */
    @Override
    public View load(ViewGroup parent, Context context, Survey survey, Section section)
    {

        this.context = context;
        // Inflated with attachToRoot false, so the caller decides where the returned view is
        // added.
        if (this.view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            this.view = inflater.inflate(Utils.getResourseIdByName(this.context.getPackageName(), "layout", "singal_select_radiobutton"), parent, false);
        }

        TextView questionTextView = (TextView) this.view.findViewById(Utils.getResourseIdByName(this.context.getPackageName(), "id", "surveyQuestion"));
        Utils.setQuestionText(context, section, questionTextView);

        //set question text font style
        if (SectionSettings.getSectionTitleFont() != null)
        {
            questionTextView.setTypeface(SectionSettings.getSectionTitleFont());
        }
        if (SectionSettings.getSectionTitleFont() != null)
        {
            questionTextView.setTypeface(SectionSettings.getSectionTitleFont());
        }
        //set question text color
        if (SectionSettings.getSectionTitleColor()[0] != 0 || SectionSettings.getSectionTitleColor()[1] != 0 || SectionSettings.getSectionTitleColor()[2] != 0)
        {
            // An all-zero colour triple counts as unset, so {0,0,0} is skipped while {0,0,1} is
            // applied as a near-black colour.
            questionTextView.setTextColor(Color.rgb(SectionSettings.getSectionTitleColor()[0], SectionSettings.getSectionTitleColor()[1], SectionSettings.getSectionTitleColor()[2]));
        }

        //set question text frame
        if (SectionSettings.getSectionTitleFrame() != null)
        {
            // A frame drawable takes precedence; the frame colour is used only when no drawable is
            // set, with the same all-zero rule as the text colour.
            questionTextView.setBackground(SectionSettings.getSectionTitleFrame());
        }
        //set question text frame color
        else if (SectionSettings.getSectionTitleFrameColor()[0] != 0 || SectionSettings.getSectionTitleFrameColor()[1] != 0 || SectionSettings.getSectionTitleFrameColor()[2] != 0)
        {
            questionTextView.setBackgroundColor(Color.rgb(SectionSettings.getSectionTitleFrameColor()[0], SectionSettings.getSectionTitleFrameColor()[1], SectionSettings.getSectionTitleFrameColor()[2]));
        }

        // Emptied so that answer-id entries put in while showing a previous section do not carry
        // over to this one.
        AlertDialogBuilder.returnValue.clear();
        dynamicText = ((TextView) this.view.findViewById(Utils.getResourseIdByName(this.context.getPackageName(), "id", "dinamic_text")));
        dynamicTextEditText = ((EditText) this.view.findViewById(Utils.getResourseIdByName(this.context.getPackageName(), "id", "dinamic_text_edittext")));

        // Hidden until a dynamic-explode answer is chosen or setDinamicText receives non-empty
        // text.
        dynamicText.setVisibility(View.GONE);
        dynamicTextEditText.setVisibility(View.GONE);

        ansLinearLayout = (LinearLayout) this.view.findViewById(Utils.getResourseIdByName(this.context.getPackageName(), "id", "answerLinearLayout"));
        // Needed because the view is reused; without it, rows from the previous load would stay
        // and be counted again by save.
        ansLinearLayout.removeAllViews();
        ansLinearLayout.refreshDrawableState();

        ansRelativLayout = (RelativeLayout) this.view.findViewById(Utils.getResourseIdByName(this.context.getPackageName(), "id", "spinner_rel_lay"));
        // The spinner container is emptied for the same reason, so a second spinner is never
        // stacked on the first.
        ansRelativLayout.removeAllViews();

        // Reset so that a spinner choice from an earlier section is not saved against this one.
        dropDownAnsId = 0;
        // Only the first question of the section is used, so the section must hold at least one
        // question or get(0) throws.
        Question q = section.getQuestions().get(0);
        List<Answer> lst = q.getAnswers();
        Answer[] answersArray = new Answer[lst.size()];
        lst.toArray(answersArray);

        mEditText = (EditText) this.view.findViewById(Utils.getResourseIdByName(this.context.getPackageName(), "id", "other_edittext"));
        mEditText.setBackgroundResource(Utils.getResourseIdByName(this.context.getPackageName(), "drawable", "edit_text_bg"));
        mEditText.setTextColor(context.getResources().getColor(Utils.getResourseIdByName(this.context.getPackageName(), "color", "color_app_text_contrast")));
        // Kept hidden until setOtherText receives non-empty text.
        mEditText.setVisibility(View.GONE);
        if (section.getSubtype().equals("A"))//Radiobutton view for question
            setQuestionView(section);
        else if (section.getSubtype().equals("B"))//DropDown view for question
            setDropDownQuestionView(section);
        return view;
    }

    //Set the drop-down view for question
    private void setDropDownQuestionView(Section section)
    {
        ansLinearLayout.setVisibility(View.GONE);
        ansRelativLayout.setVisibility(View.VISIBLE);
        // Kept in a field, although each build reads only element 0.
        this.questionsArray = section.getQuestions();

        List<Answer> currentAnswers = questionsArray.get(0).getAnswers();

        List<String> list = new ArrayList<String>();
        // The placeholder sits at position 0, so answer i appears at spinner position i+1; the
        // listener and both selection loops rely on this offset.
        list.add("Select");


        for (int j = 0; j < currentAnswers.size(); j++)
        {
            list.add(currentAnswers.get(j).getText());
        }

        // Creating adapter for spinner
        Spinner spinner = new Spinner(context);
        spinner.setPrompt("Options");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, Utils.getResourseIdByName(context.getPackageName(), "layout", "simple_spinner_item"), list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Attaching data adapter to spinner
        spinner.setAdapter(adapter);
        spinner.setBackgroundColor(Color.TRANSPARENT);
        spinner.setGravity(Gravity.CENTER_VERTICAL);
        // The listener is built around the first question and its answer list, and turns a spinner
        // position back into an answer by subtracting 1.
        spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener(questionsArray.get(0), currentAnswers));

        //select the default answer
        for (int i = 0; i < currentAnswers.size(); i++)
        {
            try
            {
                if (currentAnswers.get(i).getIsDefault())
                {
                    // Example: a default answer at index 2 selects position 3. If several answers
                    // are marked default, the last one wins, and the saved-answer loop below can
                    // still override it.
                    spinner.setSelection(i + 1);
                    if (currentAnswers.get(i).getDisplayText().equals("Other"))
                    {
                        // For the "Other" answer, the saved response text is stored under that
                        // answer's id; a missing response throws here and is caught, leaving the
                        // selection in place.
                        AlertDialogBuilder.returnValue.put(currentAnswers.get(i).getId(), questionsArray.get(0).getResponse().getText());
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        //select the previously saved answer
        for (int i = 0; i < currentAnswers.size(); i++)
        {
            try
            {
                // Runs after the default loop, so a saved answer wins over the default. An empty
                // answer-id list makes get(0) throw, and the empty catch swallows it so the
                // default stays selected.
                if (currentAnswers.get(i).getId() == questionsArray.get(0).getResponse().getAnswerIds().get(0))
                {
                    spinner.setSelection(i + 1);
                    if (currentAnswers.get(i).getDisplayText().equals("Other"))
                    {
                        AlertDialogBuilder.returnValue.put(currentAnswers.get(i).getId(), questionsArray.get(0).getResponse().getText());
                    }
                }
            }
            catch (Exception e)
            {

            }
        }
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The margins are raw pixels, not density-scaled values.
        param.setMargins(10, 10, 10, 10);
        ansRelativLayout.addView(spinner, param);

        // The arrow is added after the spinner with its own right-aligned, vertically centred
        // rules, so it is drawn over the spinner's right edge.
        ImageView arrowImg = new ImageView(context);
        arrowImg.setBackgroundResource(Utils.getResourseIdByName(context.getPackageName(), "drawable", "arrow_right"));
        RelativeLayout.LayoutParams paramArrow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramArrow.addRule(RelativeLayout.CENTER_VERTICAL);
        paramArrow.rightMargin = 10;
        ansRelativLayout.addView(arrowImg, paramArrow);

    }

    //Set the radio button view for question
    private void setQuestionView(Section section)
    {
        // Drawables from SectionSettings take precedence; otherwise the packaged "checked" and
        // "unchecked" drawables are looked up by name.
        if (SectionSettings.getRadioButtonCheckedDrawable() != null)
        {
            checkedDrawable = SectionSettings.getRadioButtonCheckedDrawable();
        }
        else
        {
            checkedDrawable = context.getResources().getDrawable(Utils.getResourseIdByName(context.getPackageName(), "drawable", "checked"));
        }
        if (SectionSettings.getRadioButtonUnCheckedDrawable() != null)
        {
            unCheckedDrawable = SectionSettings.getRadioButtonUnCheckedDrawable();
        }
        else
        {
            unCheckedDrawable = context.getResources().getDrawable(Utils.getResourseIdByName(context.getPackageName(), "drawable", "unchecked"));
        }
        ansLinearLayout.setVisibility(View.VISIBLE);
        ansRelativLayout.setVisibility(View.GONE);
        this.questionsArray = section.getQuestions();

        List<Answer> currentAnswers = this.questionsArray.get(0).getAnswers();

             
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        // One inflated row per answer, added in answer order, so row index x in the click handler
        // matches answer index x.
        for (int i = 0; i < currentAnswers.size(); i++)
        {
            View mOptionsView = mInflater.inflate(Utils.getResourseIdByName(context.getPackageName(), "layout", "singal_select_radio_button_item"), ansLinearLayout, false);

            LinearLayout.LayoutParams layoutParameter = (LinearLayout.LayoutParams) mOptionsView.getLayoutParams();
            mOptionsView.setLayoutParams(layoutParameter);

            RadioButton radioButton = (RadioButton) mOptionsView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "rbMatrixOption"));
            ImageView dividerLine = (ImageView) mOptionsView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "divider_line"));

            // Only the last row hides its divider line, so no divider sits below the final option.
            if (i == currentAnswers.size() - 1)
            {
                dividerLine.setVisibility(View.GONE);
            }

            Utils.setAnswerText(context, radioButton, currentAnswers.get(i).getDisplayText());
            radioButton.setButtonDrawable(unCheckedDrawable);         
            radioButton.setChecked(false);

            // The answer id is narrowed to int and stored as the tag; save parses the tag's string
            // back into a Long, so an id of 42 comes back as 42L.
            Integer rbID = (int) currentAnswers.get(i).getId();

            radioButton.setTag(rbID);
            radioButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Each button lives in its own row layout rather than a RadioGroup, so single
                    // selection is enforced by hand: first uncheck every row, then check the
                    // tapped one.
                    for (int x = 0; x < ansLinearLayout.getChildCount(); x++)
                    {
                        // Each child is cast to LinearLayout, so the row layout's root must be a
                        // LinearLayout or this cast throws.
                        LinearLayout llOption = (LinearLayout) ansLinearLayout.getChildAt(x);

                        RadioButton rb = (RadioButton) llOption.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "rbMatrixOption"));
                        rb.setChecked(false);
                        rb.setButtonDrawable(unCheckedDrawable);
                    }

                    ((RadioButton) v).setChecked(true);
                    ((RadioButton) v).setButtonDrawable(checkedDrawable);

                    // A second pass finds the checked row and opens the matching dialog; it runs
                    // after the first pass so that only the tapped button reads as checked.
                    for (int x = 0; x < ansLinearLayout.getChildCount(); x++)
                    {
                        LinearLayout llOption = (LinearLayout) ansLinearLayout.getChildAt(x);
                        RadioButton rb = (RadioButton) llOption.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "rbMatrixOption"));

                        if (rb.isChecked() && currentAnswers.get(x).getDynamicExplode())
                        {
                            dynamicText.setVisibility(View.VISIBLE);
                            dynamicTextEditText.setVisibility(View.VISIBLE);
                            dynamicText.setText(currentAnswers.get(x).getDynamicExplodLabel());
                            // The dialog gets the explode label and the answer id, the same id
                            // used as the key in AlertDialogBuilder.returnValue.
                            AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context, currentAnswers.get(x).getDynamicExplodLabel(), currentAnswers.get(x).getId());
                            alertDialogBuilder.createExampleDialog().show();
                        }
                        else
                        {
                            dynamicText.setVisibility(View.GONE);
                            dynamicTextEditText.setVisibility(View.GONE);
                            dynamicTextEditText.setText("");
                        }

                        // An other-option value of 1 opens a dialog with an empty label; rows that
                        // do not match hide and empty mEditText, so stale other text is not saved.
                        if (rb.isChecked() && currentAnswers.get(x).getOtherOption() == 1)
                        {
                            AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context, "", currentAnswers.get(x).getId());
                            alertDialogBuilder.createExampleDialog().show();
                        }
                        else
                        {
                            mEditText.setVisibility(View.GONE);
                            mEditText.setText("");
                        }
                    }
                }
            });

            // To set the value.
            try
            {
                {
                    // A saved answer is restored only when the first saved id is above 0. A
                    // missing response or empty id list throws and drops into the catch, which
                    // applies the default instead.
                    if (questionsArray.get(0).getResponse().getAnswerIds().get(0) > 0)
                    {
                        if (currentAnswers.get(i).getId() == questionsArray.get(0).getResponse().getAnswerIds().get(0))
                        {
                            radioButton.setChecked(true);
                            radioButton.setButtonDrawable(checkedDrawable);

                            Log.d("SurveyLog", currentAnswers.get(i).getDynamicExplodLabel() + ": Dynamic Explode: " + currentAnswers.get(i).getDynamicExplode());
                            //if answer has dynamic text show dialog
                            if (currentAnswers.get(i).getDynamicExplode())
                            {
                                // The saved dynamic-explode text is stored under the answer id
                                // before the dialog opens, presumably so the dialog can show it.
                                AlertDialogBuilder.returnValue.put(currentAnswers.get(i).getId(), questionsArray.get(0).getResponse().getDynamicExplodeText());

                                AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context, currentAnswers.get(i).getDynamicExplodLabel(), currentAnswers.get(i).getId());
                                alertDialogBuilder.createExampleDialog().show();
                            }

                            //if answer is the other option show dialog
                            if (currentAnswers.get(i).getOtherOption() == 1)
                            {
                                AlertDialogBuilder.returnValue.put(currentAnswers.get(i).getId(), questionsArray.get(0).getResponse().getText());
                                AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context, "", currentAnswers.get(i).getId());
                                alertDialogBuilder.createExampleDialog().show();

                            }
                        }
                        else
                        {
                            // Any row that does not hold the saved id is explicitly shown as
                            // unchecked.
                            radioButton.setChecked(false);
                            radioButton.setButtonDrawable(unCheckedDrawable);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // The default is applied only when the restore threw. A saved id of 0 throws
                // nothing and matches no branch, so with answerIds [0] every button stays
                // unchecked.
                if (currentAnswers.get(i).getIsDefault())
                {
                    radioButton.setChecked(true);
                    radioButton.setButtonDrawable(checkedDrawable);
                    //if other option or dynamic text then show dialog
                    if (currentAnswers.get(i).getOtherOption() == 1 || currentAnswers.get(i).getDynamicExplode())
                    {
                        AlertDialogBuilder.returnValue.put(currentAnswers.get(i).getId(), questionsArray.get(0).getResponse().getText());
                        // For a default "other" or explode answer, the dialog label comes from the
                        // section's explode text, while the stored value is the response's plain
                        // text.
                        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context, section.getDynamicExplodeText(), currentAnswers.get(i).getId());
                        alertDialogBuilder.createExampleDialog().show();                       
                    }
                }
            }
            // The row is added last, after its listener and checked state are set, which keeps row
            // order equal to answer order.
            ansLinearLayout.addView(mOptionsView);
        }
    }

    /**
     * Non-empty text is shown read-only (disabled and not focusable); null or empty text hides
     * both the label and the field. Relies on load having bound the static views first.
     */
    public static void setDinamicText(String value)
    {
        if (!Utils.stringIsNullOrEmpty(value))
        {
            dynamicText.setVisibility(View.VISIBLE);
            dynamicTextEditText.setVisibility(View.VISIBLE);
            dynamicTextEditText.setText(value);
            dynamicTextEditText.setEnabled(false);
            dynamicTextEditText.setFocusable(false);
        }
        else
        {
            dynamicText.setVisibility(View.GONE);
            dynamicTextEditText.setVisibility(View.GONE);
            dynamicTextEditText.setText(value);
        }
    }
    /**
     * Non-empty text is shown read-only, and null or empty text hides the field. The text set here
     * is what save later stores as the response text.
     */
    public static void setOtherText(String value)
    {
        if (!Utils.stringIsNullOrEmpty(value))
        {
            mEditText.setVisibility(View.VISIBLE);
            mEditText.setText(value);
            mEditText.setEnabled(false);
            mEditText.setFocusable(false);
        }
        else
        {
            mEditText.setVisibility(View.GONE);
            mEditText.setText(value);
        }
    }
    /**
     * A non-static inner class, so it writes the outer dropDownAnsId and uses the outer context
     * and mEditText directly.
     */
    public class CustomOnItemSelectedListener implements android.widget.AdapterView.OnItemSelectedListener
    {
        Question que;
        List<Answer> currentAnswers;

        public CustomOnItemSelectedListener(Question q, List<Answer> answers)
        {
            que = q;
            currentAnswers = answers;
        }

        /**
         * Position 0 is the placeholder and changes nothing, so an earlier pick stays in
         * dropDownAnsId. Example: position 3 maps to answer index 2, whose id becomes
         * dropDownAnsId.
         */
        public void onItemSelected(AdapterView<?> adapter, View selectedItemView, int position, long id)
        {
            // position 0 is the "Select" placeholder
            if (position > 0)
            {
                dropDownAnsId = currentAnswers.get(position - 1).getId();

                // Choosing a non-other answer clears the other text, so text typed for a previous
                // other choice is not saved by save.
                if ((currentAnswers.get(position - 1).getOtherOption() == 1))
                {
                    AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context, "", currentAnswers.get(position - 1).getId());
                    alertDialogBuilder.createExampleDialog().show();
                }
                else
                {
                    mEditText.setVisibility(View.GONE);
                    mEditText.setText("");
                }
            }
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
            // Do nothing.
        }

    }

    /**
     * Copies the on-screen choice into the first question's response, then applies the required
     * check. It returns true when an answer is chosen or the section is optional; otherwise it
     * sets the validation message and returns false.
     */
    @Override
    public boolean save(Section section) throws Exception
    {
        boolean returnVal = false;

        // The keyboard is hidden through the shared other-text field before anything is read.
        Utils.hideSoftKeyboard(mEditText);

        Question question = section.getQuestions().get(0);

        if (section.getSubtype().equals("A"))
        {
            for (int i = 0; i < ansLinearLayout.getChildCount(); i++)
            {
                LinearLayout llOption = (LinearLayout) ansLinearLayout.getChildAt(i);

                RadioButton rb = (RadioButton) llOption.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "rbMatrixOption"));

                // The response is replaced only for a checked row, so if no row is checked the
                // earlier response is left untouched.
                if (rb.isChecked())
                {
                    returnVal = true;

                    Long answerId = Long.parseLong(rb.getTag().toString());
                    question.getResponse().clear();
                    List<Long> answerIds = new ArrayList<Long>();
                    answerIds.add(answerId);
                    question.getResponse().setAnswerIds(answerIds);

                    //Set dynamic text answer
                    if (!Utils.stringIsNullOrEmpty(dynamicTextEditText.getText().toString()))
                    {
                        question.getResponse().setDynamicExplodeText(dynamicTextEditText.getText().toString());
                    }
                }
            }

            // Checked after the loop, so non-empty other text is stored whatever answer is
            // selected.
            if (!Utils.stringIsNullOrEmpty(mEditText.getText().toString()))
            {
                question.getResponse().setText(mEditText.getText().toString());
            }
        }
        else if (section.getSubtype().equals("B"))
        {
            // Unlike subtype "A", the answer ids are always replaced here, with an empty list when
            // dropDownAnsId is 0; the response is not cleared first.
            List<Long> answerIds = new ArrayList<Long>();

            if (dropDownAnsId > 0)
            {
                answerIds.add(dropDownAnsId);
                returnVal = true;
            }
            question.getResponse().setAnswerIds(answerIds);

            if (!Utils.stringIsNullOrEmpty(mEditText.getText().toString()))
            {
                question.getResponse().setText(mEditText.getText().toString());
            }
        }

        // Required with a choice gives true. Required without one stores the message and falls
        // through to false. Optional always gives true.
        if (section.isRequired())
        {
            if (returnVal)
            {
                return true;
            }
            else
            {
                mValidationMsg = "Singal select validation message";
            }
        }
        else
        {
            if (!section.isRequired())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Moving back is never blocked by this question type.
     */
    @Override
    public boolean goingBack()
    {
        return true;
    }

    @Override
    public boolean requiresScroll()
    {
        // Delegates to the section-wide scroll setting, so every question of this type answers the
        // same way.
        return SectionSettings.isContainerRequiredScroll();
    }

    @Override
    public String getValidationMessage()
    {
        return mValidationMsg;
    }
 
}
