/*
 * Shows one text box for each contact question in a section, such as name, address, phone or
 * email, and saves what the user types into each question's response. The text of each question's
 * first answer is the field key; load uses it to choose the keyboard type, fills the box from an
 * earlier response, and attaches a CustomTextWatcher that writes every edit into userAnswers under
 * the question id. save walks the same questions, checks that required fields are filled and that
 * email fields are valid, and writes the answer id, the key and value pair, and the text to each
 * response. save relies on questions and userAnswers as load and the watchers left them.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import java.util.HashMap;
import java.util.List;

public class ContactInfoQuestion implements ISurveyUI {

    /**
     * Question id to the latest value; an entry exists only for a question that was prefilled or
     * typed into.
     */
    private HashMap<Long, UserResponse> userAnswers = new HashMap<Long, UserResponse>();

    private String validationMessage;
    /**
     * Reassigned for each row, so after load it is the last row's box; save uses it to hide the
     * keyboard.
     */
    private EditText editTxtAnswer;
    private Context mContext;
    private ArrayList<Question> questions;
    /**
     * Parallel to inputTypes by index; for example, index 7, PHONE, pairs with TYPE_CLASS_PHONE.
     */
    private static String[] fieldTypes = { "FIRST_NAME", "LAST_NAME",
            "ADDRESS", "ADDRESS2", "CITY", "STATE", "ZIP", "PHONE", "EMAIL" };

    private static int[] inputTypes = { InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, InputType.TYPE_CLASS_PHONE,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS };

    /**
     * Static and shared by all instances; each load refills it with the same pairs.
     */
    private static HashMap<String, Integer> inputTypeMap = new HashMap<String, Integer>();

    // Maps question id to the question text displayed to the user.
    private HashMap<Long, String> questionFields = new HashMap<Long, String>();

    /**
     * UDF- To create the layout for the contact info question type
     * 
     * @param parent
     * @param context
     * @param survey
     * @param section
     */
    @Override
    public View load(ViewGroup parent, Context context, Survey survey,
            Section section) {
        mContext = context;

        LayoutInflater inflator = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View questionUi = inflator.inflate(Utils.getResourseIdByName(
                mContext.getPackageName(), "layout",
                "survey_contact_info"), parent, false);
        ViewGroup holder = (ViewGroup) questionUi
                .findViewById(Utils.getResourseIdByName(
                        mContext.getPackageName(), "id", "contactInfoHolder"));

        TextView txtQuestion = (TextView) questionUi
                .findViewById(Utils.getResourseIdByName(
                        mContext.getPackageName(), "id", "txtQuestion"));
        Utils.setQuestionText(mContext, section, txtQuestion);
        // A title font or frame from SectionSettings takes effect only when it is set.
        if (SectionSettings.getSectionTitleFont() != null) {
            txtQuestion.setTypeface(SectionSettings.getSectionTitleFont());
        }
        // A color is applied only when at least one RGB part is nonzero; all zeros keep the
        // layout's color.
        if (SectionSettings.getSectionTitleColor()[0] != 0
                || SectionSettings.getSectionTitleColor()[1] != 0
                || SectionSettings.getSectionTitleColor()[2] != 0) {
            txtQuestion.setTextColor(Color.rgb(
                    SectionSettings.getSectionTitleColor()[0],
                    SectionSettings.getSectionTitleColor()[1],
                    SectionSettings.getSectionTitleColor()[2]));
        }

        // A frame drawable takes precedence over a frame color.
        if (SectionSettings.getSectionTitleFrame() != null) {
            txtQuestion.setBackground(SectionSettings.getSectionTitleFrame());
        } else {
            if (SectionSettings.getSectionTitleFrameColor()[0] != 0
                    || SectionSettings.getSectionTitleFrameColor()[1] != 0
                    || SectionSettings.getSectionTitleFrameColor()[2] != 0) {
                txtQuestion.setBackgroundColor(Color.rgb(
                        SectionSettings.getSectionTitleFrameColor()[0],
                        SectionSettings.getSectionTitleFrameColor()[1],
                        SectionSettings.getSectionTitleFrameColor()[2]));
            }
        }

        for (int i = 0; i < fieldTypes.length; i++) {
            inputTypeMap.put(fieldTypes[i], inputTypes[i]);
        }

        questions = section.getQuestions();

        for (Question question : questions) {
            ViewGroup contactItem = (ViewGroup) inflator.inflate(
                    Utils.getResourseIdByName(mContext.getPackageName(),
                            "layout",
                            "survey_contact_info_item"),
                    holder, false);

            Response resp = question.getResponse();
            // The first answer carries the field key in its text, and its id is the one saved.
            Answer curAnswer = question.getAnswers().get(0);

            questionFields.put(question.getQuestionId(),
                    question.getQuestionText());

            editTxtAnswer = (EditText) contactItem
                    .findViewById(Utils.getResourseIdByName(
                            mContext.getPackageName(), "id", "txtAnswer"));

            // Pre populate textbox
            if (resp.getText() != null) {
                // This runs before the watcher is added, so the prefilled value is entered in
                // userAnswers here, as an edit would.
                editTxtAnswer.setText(resp.getText());
                userAnswers.put(question.getQuestionId(), new UserResponse(question.getQuestionId(),
                        curAnswer.getId(), curAnswer.getText(), resp.getText()));
            }

            // Answers whose text is not a known key keep the input type from the layout.
            if (inputTypeMap.containsKey(curAnswer.getText())) {

                int inputType = inputTypeMap.get(curAnswer.getText());
                // For ZIP, address type 0 gives a plain number keyboard; other address types use
                // the postal address text type from the map.
                if (curAnswer.getText().equals("ZIP") && section.getAddressType() == 0) {
                    editTxtAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    editTxtAnswer.setInputType(inputType);
                }
            }
            // The question is stored as the tag so the watcher can find the question and answer of
            // the box that changed.
            editTxtAnswer.setTag(question);
            editTxtAnswer.addTextChangedListener(new CustomTextWatcher(
                    editTxtAnswer));
            // Required questions get an asterisk after the hint text.
            if (question.getIsRequired()) {
                editTxtAnswer.setHint(question.getDisplayQuestionText() + "*");
            } else {
                editTxtAnswer.setHint(question.getDisplayQuestionText());
            }
            holder.addView(contactItem);
        }

        return questionUi;
    }

    /**
     * UDF- To validate and save the response
     * @param section
     */
    @Override
    public boolean save(Section section) throws Exception {
        Utils.hideKeyBoard(editTxtAnswer, mContext);

        // This default message stays in place when a required question has no entry at all.
        validationMessage = mContext
                .getResources()
                .getString(
                        Utils.getResourseIdByName(
                                mContext.getPackageName(), "string",
                                "please_fill_all_field"));

        // isRequired is never changed, so the method returns allAnswred.
        boolean allAnswred = true;
        boolean isRequired = true;
        UserResponse userResponse;
        for (Question question : questions) {
            userResponse = userAnswers.get(question.getQuestionId());

            if(question.getIsRequired()) {
                if (userResponse != null) {
                    // An empty required value returns at once with that field's name in the
                    // message, so later questions are not saved in this call.
                    if (Utils.stringIsNullOrEmpty(userResponse.value)) {
                        allAnswred = false;
                        validationMessage = String
                                .format(mContext
                                                .getResources()
                                                .getString(
                                                        Utils.getResourseIdByName(
                                                                mContext.getPackageName(),
                                                                "string",
                                                                "custome_required_field_msg")),
                                        questionFields
                                                .get(question.getQuestionId()));
                        return false;
                    }

                    // An invalid required email sets the message but does not stop the loop, so
                    // later responses are still written.
                    if (userResponse.key.equals("EMAIL")) {
                        if (!Utils.isValidEmail(userResponse.value)) {
                            allAnswred = false;
                            validationMessage = mContext
                                    .getResources()
                                    .getString(
                                            Utils.getResourseIdByName(
                                                    mContext.getPackageName(),
                                                    "string",
                                                    "register_validEmail"));
                        }
                    }
                } else {
                    allAnswred = false;
                }
            } else {
                // For an optional question with no entry, userResponse is null and reading key
                // throws; the catch prints it and the loop goes on.
                try {
                    if (userResponse.key.equals("EMAIL")) {
                        if (!Utils.isValidEmail(userResponse.value)) {
                            allAnswred = false;
                            validationMessage = mContext
                                    .getResources()
                                    .getString(
                                            Utils.getResourseIdByName(
                                                    mContext.getPackageName(),
                                                    "string",
                                                    "register_validEmail"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only questions with an entry get their response written; others keep whatever
            // response they already had.
            if (userResponse != null) {
                List<Long> ansIds = new ArrayList<Long>();
                ansIds.add(userResponse.answerId);
                HashMap<String, String> values = new HashMap<String, String>();
                values.put(userResponse.key, userResponse.value);
                Response resp = question.getResponse();
                resp.setAnswerIds(ansIds);
                resp.setCustomValues(values);
                resp.setText(userResponse.value);
            }
        }

        return (allAnswred || !isRequired);
    }

    @Override
    public boolean requiresScroll() {
        // Whether the container scrolls depends on the global section setting.
        return SectionSettings.isContainerRequiredScroll();
    }

    @Override
    public boolean goingBack() {
        return true;
    }

    @Override
    public String getValidationMessage() {
        return validationMessage;
    }

    private class CustomTextWatcher implements TextWatcher {
        private EditText mEditText;

        public CustomTextWatcher(EditText editText) {
            mEditText = editText;
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        /**
         * Each edit replaces the question's entry, so deleting all text leaves an empty value,
         * which save refuses for a required field.
         */
        public void afterTextChanged(Editable s) {
            Question curQuestion = (Question) mEditText.getTag();
            Answer curAnswer = curQuestion.getAnswers().get(0);

            UserResponse userRes = new UserResponse(curQuestion
                    .getQuestionId(), curAnswer.getId(), curAnswer.getText(), s
                    .toString());
            userAnswers.put(curQuestion.getQuestionId(), userRes);
        }
    }

    /**
     * Holds the answer id, the field key taken from the answer text, and the typed value for one
     * question.
     */
    private static class UserResponse {
        private long answerId;
        private String key;
        private String value;

        public UserResponse(long questionId, long answerId, String key,
                String value) {
            this.answerId = answerId;
            this.key = key;
            this.value = value;
        }
    }
}
