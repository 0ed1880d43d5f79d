/*
 * Renders a section's first question as a table of check boxes and turns the checked boxes back
 * into the question's response. load inflates the layout once, styles the question title from
 * SectionSettings and calls setMultipleChoiceList, which rebuilds three table rows per answer: the
 * check box, a hidden text box for extra text, and a separator. Each check box's listener keeps
 * exclusive answers apart and, for answers that take text, opens an AlertDialogBuilderLocal dialog
 * that fills the hidden text box. save walks the same rows in steps of three, collects the answer
 * ids and texts, and validates the count against the section's rules.
 */
package com.norvabex.androidsdk.surveys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.asynchTasks.Timer;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Answer;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.util.ArrayList;
import java.util.List;

//* Default Template for multiple select style question *//
public class SelectManyQuestion implements ISurveyUI {

    /**
     * Inflated only on the first load call; later calls reuse it and rebuild its table contents.
     */
    private View view;
    /**
     * The Context of this instance's most recent load call, which the inner dialog builder uses.
     */
    private Context context;
    /**
     * Set by save when validation fails and returned by getValidationMessage; save resets it to
     * empty first.
     */
    private String validationMsg = "";
    /**
     * Holds three rows per answer, in answer order, so save and the check box listeners find an
     * answer's rows at positions 3*index, 3*index+1 and 3*index+2.
     */
    private TableLayout mTableLayout;
    /**
     * Chosen in setMultipleChoiceList and read later by the check box listeners, so a listener
     * uses the drawables from the most recent rebuild.
     */
    private Drawable checkedDrawable = null;
    private Drawable unCheckedDrawable = null;

    /**
     * Must run before save, because save and the listeners read the table and context that this
     * call sets.
     */
    @Override
    public View load(ViewGroup parent, Context context, Survey survey, Section section) {
        this.context = context;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(Utils.getResourseIdByName(context.getPackageName(), "layout", "survey_selectmany"), parent, false);
        }

        TextView questionTextView = (TextView) view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "surveyQuestion"));
        Utils.setQuestionText(context, section, questionTextView);

        if (SectionSettings.getSectionTitleFont() != null) {
            questionTextView.setTypeface(SectionSettings.getSectionTitleFont());
        }
        // An RGB triple counts as set when any component is non-zero; with all three at zero the
        // text keeps its layout color.
        if (SectionSettings.getSectionTitleColor()[0] != 0 || SectionSettings.getSectionTitleColor()[1] != 0 || SectionSettings.getSectionTitleColor()[2] != 0) {
            questionTextView.setTextColor(Color.rgb(SectionSettings.getSectionTitleColor()[0], SectionSettings.getSectionTitleColor()[1], SectionSettings.getSectionTitleColor()[2]));
        }

        // A frame drawable takes precedence; the frame color is used only when no drawable is set.
        if (SectionSettings.getSectionTitleFrame() != null) {
            questionTextView.setBackground(SectionSettings.getSectionTitleFrame());
        } else if (SectionSettings.getSectionTitleFrameColor()[0] != 0 || SectionSettings.getSectionTitleFrameColor()[1] != 0 || SectionSettings.getSectionTitleFrameColor()[2] != 0) {
            questionTextView.setBackgroundColor(Color.rgb(SectionSettings.getSectionTitleFrameColor()[0], SectionSettings.getSectionTitleFrameColor()[1], SectionSettings.getSectionTitleFrameColor()[2]));
        }

        mTableLayout = (TableLayout) view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "multiple_choice_selectMay_tbl"));
        mTableLayout.setShrinkAllColumns(true);
        Question q = section.getQuestions().get(0);
        List<Answer> answers = q.getAnswers();
        Answer[] answersArray = new Answer[answers.size()];
        answers.toArray(answersArray);

        setMultipleChoiceList(section);
        return view;

    }

    /**
     * Builds each answer's rows, restores either the saved response or the default selection, and
     * attaches the listeners that keep the selection consistent.
     */
    private void setMultipleChoiceList(Section section) {

        // Drawables from SectionSettings override the packaged checkbox_selectes and
        // checkbox_unselected resources.
        if (SectionSettings.getCheckboxCheckedDrawable() != null) {
            checkedDrawable = SectionSettings.getCheckboxCheckedDrawable();
        } else {
            checkedDrawable = context
                    .getResources().getDrawable(Utils.getResourseIdByName(context.getPackageName(), "drawable", "checkbox_selectes"));
        }
        if (SectionSettings.getCheckboxUnCheckedDrawable() != null) {
            unCheckedDrawable = SectionSettings.getCheckboxUnCheckedDrawable();
        } else {
            unCheckedDrawable = context
                    .getResources().getDrawable(Utils.getResourseIdByName(context.getPackageName(), "drawable", "checkbox_unselected"));
        }

        List<Answer> answers = section.getQuestions().get(0).getAnswers();

        // A null list means no saved response, which selects Case 2 below and its default answers.
        final List<Long> responceAnswerId = section.getQuestions().get(0).getResponse().getAnswerIds();
        // Position in the saved answer text list. save writes one text per checked answer in table
        // order, so it advances once per matched answer and stays aligned with the ids.
        int answerTextIndex = 0;
        // Clears rows from an earlier call on the same view; otherwise rows would pile up and the
        // 3*index positions would point at the wrong answers.
        mTableLayout.removeAllViews();

        mTableLayout.setStretchAllColumns(true); // Stretch all cells
        for (int index = 0; index < answers.size(); index++) {
            final CheckBox checkBox;
            final Answer answer = answers.get(index);
            //Table Row
            TableRow mTableRow = new TableRow(context);
            TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            mTableRow.setLayoutParams(rowParams);
            // Table Row END

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            //CheckBox
            checkBox = new CheckBox(context);
            checkBox.setTextColor(Color.BLACK);
            checkBox.setText(answer.getDisplayText());
            // The tag carries the answer id that save reads back. The view id is the answer's
            // position, which the listener compares against the loop index j.
            checkBox.setTag(answer.getId());
            checkBox.setId(index);
            checkBox.setPadding(5, 20, 0, 20);
            checkBox.setButtonDrawable(unCheckedDrawable);
            checkBox.setBackground(context.getResources().getDrawable(Utils.getResourseIdByName(context.getPackageName(), "drawable", "list_item_selector")));
            LinearLayout.LayoutParams rbParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rbParams.setMargins(5, 0, 0, 0);
            linearLayout.addView(checkBox, rbParams);
            mTableRow.addView(linearLayout);
            mTableLayout.addView(mTableRow);
            //CheckBox END
            //EditText BOX
            final TableLayout.LayoutParams editParams = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, 35);
            editParams.setMargins(25, 0, 10, 10);

            final TableRow mDynamicExplodTextRow = new TableRow(context);
            // Hidden until a saved text is restored or the dialog supplies one.
            mDynamicExplodTextRow.setVisibility(View.GONE);

            final EditText mDynamicExploadText = new EditText(context);
            mDynamicExploadText.setId(Integer.parseInt(answer.getId() + ""));
            // Disabled, so the user cannot type here directly; text arrives only through the
            // dialog or a restored response.
            mDynamicExploadText.setEnabled(false);
            mDynamicExploadText.setBackgroundResource(Utils.getResourseIdByName(context.getPackageName(), "drawable", "edit_text_bg"));
            mDynamicExploadText.setTextColor(context.getResources().getColor(Utils.getResourseIdByName(context.getPackageName(), "color", "color_app_text_contrast")));
            // save reads this tag and copies the text of a box tagged 1 into the response's single
            // text field.
            if (answer.getOtherOption() == 1) {
                mDynamicExploadText.setTag(1);
            } else {
                mDynamicExploadText.setTag(0);
            }
            mDynamicExplodTextRow.addView(mDynamicExploadText);
            mTableLayout.addView(mDynamicExplodTextRow, editParams);
            //EditText BOX END

            //Separator Bar
            final TableLayout.LayoutParams dividerParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1);
            dividerParams.setMargins(0, 0, 0, 0);
            TableRow row2 = new TableRow(context);
            View imgV = new View(context);
            imgV.setBackgroundColor(Color.BLACK);
            row2.addView(imgV);
            mTableLayout.addView(row2, dividerParams);

            //Separator Bar END
            //Case 1: If existing response is availble
            if (responceAnswerId != null) {
                if (responceAnswerId.contains(answer.getId())) {
                    checkBox.setChecked(true);
                    checkBox.setButtonDrawable(checkedDrawable);
                    if (answer.getOtherOption() == 1 || answer.getDynamicExplode() == true) {
                        if (!Utils.stringIsNullOrEmpty(section.getQuestions().get(0).getResponse().getAnswerTextList().get(answerTextIndex))) {
                            mDynamicExplodTextRow.setVisibility(View.VISIBLE);
                            mDynamicExploadText.setText(section.getQuestions().get(0).getResponse().getAnswerTextList().get(answerTextIndex));
                        }

                    }
                    // Incremented for every matched answer, including ones without a text box,
                    // because save stored a text entry, possibly empty, for each checked answer.
                    answerTextIndex++;
                }

            }
        /*Case 2: Existing response is not availble but chooose default selected answer for first time entry*/
            else {
                // Case 2. Only answers flagged as default start checked.
                if (answer.getIsDefault() == true) {
                    checkBox.setChecked(true);
                    checkBox.setButtonDrawable(checkedDrawable);
                } else {
                    checkBox.setChecked(false);
                    checkBox.setButtonDrawable(unCheckedDrawable);
                }

            }
        /*Case 2 ENDS*/
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Registered only after the initial checked state is set, so restoring a response
                // or a default does not open dialogs or uncheck other answers.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking clears and hides the text row, so save gets an empty text for an
                    // answer that is checked again later.
                    if (isChecked == false) {
                        buttonView.setButtonDrawable(unCheckedDrawable);
                        if (answer.getOtherOption() == 1 || answer.getDynamicExplode() == true) {
                            mDynamicExploadText.setText("");
                            mDynamicExplodTextRow.setVisibility(View.GONE);
                        }
                    } else {
                        buttonView.setButtonDrawable(checkedDrawable);
                        // Each answer occupies three rows: checkbox, text box and separator
                        int temp = 0;
                        // An exclusive answer unchecks every other answer. With answers A
                        // (exclusive), B and C, checking A clears the rows at 3 and 6 for B and C.
                        // Each setChecked(false) that changes a box's state also runs that box's
                        // own listener.
                        if(answer.getExclusiveOption()==1){
                            for (int j = 0; j < answers.size(); j++) {
                                if (j != buttonView.getId()) {
                                    TableRow mTableRow = (TableRow) mTableLayout.getChildAt(temp);
                                    LinearLayout mLinearLayout = (LinearLayout) mTableRow.getChildAt(0);
                                    CheckBox checkBox = (CheckBox) mLinearLayout.getChildAt(0);
                                    checkBox.setButtonDrawable(unCheckedDrawable);
                                    checkBox.setChecked(false);

                                    TableRow textRow = (TableRow) mTableLayout.getChildAt(temp + 1);
                                    TextView dynamicExploadText = (TextView) textRow.getChildAt(0);
                                    dynamicExploadText.setText("");
                                    textRow.setVisibility(View.GONE);
                                }
                                // Advances for every j, skipped or not, so temp always equals 3*j
                                // at the top of the loop.
                                temp = temp + 3;
                            }
                        }
                        else {
                            for (int j = 0; j < answers.size(); j++) {
                             // A non-exclusive answer unchecks only the exclusive ones. With A
                             // exclusive and checked, checking B clears A at row 0 and leaves C as
                             // it is.
                             if(j !=buttonView.getId() && answers.get(j).getExclusiveOption()==1) {
                                TableRow mTableRow = (TableRow) mTableLayout.getChildAt(temp);
                                LinearLayout mLinearLayout = (LinearLayout) mTableRow.getChildAt(0);
                                CheckBox checkBox = (CheckBox) mLinearLayout.getChildAt(0);
                                checkBox.setButtonDrawable(unCheckedDrawable);
                                checkBox.setChecked(false);

                                TableRow textRow = (TableRow) mTableLayout.getChildAt(temp + 1);
                                TextView dynamicExploadText = (TextView) textRow.getChildAt(0);
                                dynamicExploadText.setText("");
                                textRow.setVisibility(View.GONE);
                                }
                                temp = temp + 3;
                            }

                        }

                        // The dialog receives this answer's text row and writes the entered text
                        // into that row's text box.
                        if (answer.getOtherOption() == 1 || answer.getDynamicExplode() == true) {
                            AlertDialogBuilderLocal alertDialogBuilder = new AlertDialogBuilderLocal(context, answer.getDynamicExplodLabel(), answer.getId(), mDynamicExploadText.getId(), mDynamicExplodTextRow);
                            alertDialogBuilder.createExampleDialog().show();
                        }
                    }
                }
            });


        }//end of for loop

    }

    /**
     * Rebuilds the response from the current check boxes. It returns true when the section is not
     * required, or when a required section's count passes validation.
     */
    @Override
    public boolean save(Section section) {
        Question question = section.getQuestions().get(0);
        // The response is cleared before validation, so a failed required save leaves the response
        // empty rather than holding the previous answers.
        question.getResponse().clear();
        validationMsg = "";

        List<Long> answerIds = new ArrayList<Long>();
        List<String> textList = new ArrayList<String>();

        TableRow mTableRow;
        LinearLayout mLinearLayout;
        TableRow textRow;
        // Steps over the three rows of each answer; the third row, the separator, is never read.
        for (int i = 0; i < mTableLayout.getChildCount(); i = i + 3) {
            mTableRow = (TableRow) mTableLayout.getChildAt(i);
            mLinearLayout = (LinearLayout) mTableRow.getChildAt(0);
            CheckBox checkBox = (CheckBox) mLinearLayout.getChildAt(0);

            textRow = (TableRow) mTableLayout.getChildAt(i + 1);
            EditText dynamicExploadText = (EditText) textRow.getChildAt(0);

            // Ids and texts are added together, so both lists stay parallel and
            // setMultipleChoiceList can read texts by position.
            if (checkBox.isChecked() == true) {
                answerIds.add((Long) checkBox.getTag());
                textList.add(dynamicExploadText.getText().toString());


            }

            // equals(1) compares against a boxed Integer. Every answer tagged 1 writes the
            // response text, checked or not, so the last one in table order wins.
            if (dynamicExploadText.getTag().equals(1)) {
                question.getResponse().setText(dynamicExploadText.getText().toString());
            }

        }
        // Lists are stored only when validation passes; on failure validationMsg gets a formatted
        // resource string.
        if (section.isRequired()) {
            if (section.isExactMinAnswers()) {
                // Exact mode. With a minimum of 2, exactly two checked answers pass; one or three
                // fail with the please_select_exactly_ans message.
                if (answerIds.size() == section.getMinAnswers()) {
                    question.getResponse().setAnswerIds(answerIds);
                    question.getResponse().setAnswerTextList(textList);
                    return true;
                } else {
                    validationMsg = String.format(
                            context.getResources()
                                    .getString(
                                            Utils.getResourseIdByName(context.getPackageName(), "string", "please_select_exactly_ans")),
                            section.getMinAnswers());
                }
            } else {
                // Outside exact mode getMinAnswers acts as an upper bound. With a value of 2, one
                // or two checked answers pass, none gives error_section_not_answered, and three
                // give please_select_at_most_ans.
                if (answerIds.size() > 0 && answerIds.size() <= section.getMinAnswers()) {
                    question.getResponse().setAnswerIds(answerIds);
                    question.getResponse().setAnswerTextList(textList);
                    Log.d("Riley", "Dynamic Expload: " + textList);
                    return true;
                } else if (answerIds.size() <= 0) {
                    validationMsg = context.getString(Utils.getResourseIdByName(context.getPackageName(), "string", "error_section_not_answered"));
                } else {
                    validationMsg = String.format(context.getResources()
                                    .getString(Utils.getResourseIdByName(context.getPackageName(), "string", "please_select_at_most_ans")),
                            section.getMinAnswers());
                }
            }
        } else if (answerIds.size() > 0) {
            // Optional sections store the lists only when something is checked; otherwise the
            // response stays cleared.
            question.getResponse().setAnswerIds(answerIds);
            question.getResponse().setAnswerTextList(textList);
        }


        // Reached only by optional sections and failed required ones, because a successful
        // required save returns earlier.
        Utils.hideSoftKeyboard(mTableLayout);
        // Evaluates to !isRequired(): true for optional sections, false for a required section
        // that failed validation.
        return false || !section.isRequired();
    }

    @Override
    public boolean requiresScroll() {
        // Delegates to the global SectionSettings flag, so every instance gives the same answer.
        return SectionSettings.isContainerRequiredScroll();

    }

    @Override
    public boolean goingBack() {
        // Always allows moving back, without running save first.
        return true;
    }

    public boolean needsScrollingContainer() {
        // Not an ISurveyUI override here; it always reports false, independent of requiresScroll.
        return false;
    }

    @Override
    public String getValidationMessage() {
        // Empty until a save fails, and reset to empty at the start of each save.
        return validationMsg;
    }


    /**
     * Builds the text entry dialog for one answer. On confirm it writes into the row's text box
     * and makes the row visible.
     */
    public class AlertDialogBuilderLocal extends View {
        TextView mTextView;
        Context mContext;
        long answerId;
        long viewId;
        TableRow mTableRow;
        String mLabel;


        /**
         * Keeps the row passed in so the positive button can show it; answerId and viewId are
         * stored but not read by the shown methods.
         */
        public AlertDialogBuilderLocal(Context context, String label, long anserId, int viewId, TableRow mDynamicExplodTextRow) {
            super(context);
            mContext = context;
            answerId = anserId;
            mLabel = label;
            this.viewId = viewId;
            mTableRow = mDynamicExplodTextRow;
            // The text box is the row's only child; a lookup by its answer-id view id could find
            // a check box, whose ids are answer positions.
            mTextView = (TextView) mDynamicExplodTextRow.getChildAt(0);
        }

        /**
         * Returns an unshown dialog; the caller calls show().
         */
        public Dialog createExampleDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // A null or empty label falls back to the enter_value string.
            if (Utils.stringIsNullOrEmpty(mLabel)) {
                // Uses the outer instance's context for the package name, which is the one from
                // its latest load call.
                builder.setTitle(mContext.getResources().getString(Utils.getResourseIdByName(context.getPackageName(), "string", "enter_value")));
            } else {
                builder.setTitle(mLabel);
            }

            // Set an EditText view to get user input
            final EditText input = new EditText(mContext);
            // The focus request is made before the dialog exists; the delayed callback below is
            // what asks for the soft keyboard.
            input.requestFocus();
            builder.setView(input);

            // Empty input leaves the row unchanged, so a newly checked answer keeps a hidden row
            // and save stores an empty text for it.
            builder.setPositiveButton(mContext.getResources().getString(Utils.getResourseIdByName(context.getPackageName(), "string", "ok")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (!Utils.stringIsNullOrEmpty(input.getText().toString())) {
                        mTableRow.setVisibility(View.VISIBLE);
                        mTextView.setText(input.getText().toString());
                    }
                }
            });
            // Cancel does nothing: the box stays checked and its text row keeps whatever it had.
            builder.setNegativeButton(mContext.getResources().getString(Utils.getResourseIdByName(context.getPackageName(), "string", "cancel")),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            // Starts a Timer with 100 whose callback asks for the soft keyboard on the input
            // field, after the builder returns rather than while the dialog is being built.
            Timer tmr = new Timer();
            tmr.start(100, new Timer.TimerElasped() {
                @Override
                public void elasped(Timer timer, long realElaspedTimeMili) {
                    Utils.showSoftKeyboard(input);
                }

            });
            // Created from the builder after the timer starts, so the callback may run before or
            // after the caller shows the dialog.
            return builder.create();
        }

    }
}
