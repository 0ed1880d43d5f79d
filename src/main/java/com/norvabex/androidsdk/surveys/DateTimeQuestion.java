/*
 * Shows a survey question as a date picker, plus a time picker when the section's isRandom flag is
 * set, and turns the choice into the question's response text. load inflates or reuses the view,
 * styles the question title from SectionSettings, and seeds the pickers from any stored answer in
 * DATE_FORMAT, falling back to the current time. Picker listeners set valueChanged, which save
 * later reads to decide whether a required answer was given. save must follow load: it reads the
 * pickers, writes the formatted answer, then checks the year range and optional JavaScript
 * validation, leaving any failure text for getValidationMessage.
 */
package com.norvabex.androidsdk.surveys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;
import com.norvabex.androidsdk.service.RhinoJavaScript;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeQuestion implements ISurveyUI {
    private static final String TAG = "DateProfile";
    /**
     * Pattern used both to parse the stored answer in load and to write it in save; Z emits a
     * numeric zone offset such as +0100, so saved text parses back in load.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String RECEIVED_DATETIME_FORMAT = "yyyy-MM-dd HH:mm";
    public static final String RECEIVED_DATE_FORMAT = "yyyy-MM-dd";
    private View view;
    /**
     * Calendar that load seeds and save then mutates in place; save creates one only if load never
     * ran.
     */
    private Calendar selectedDate = null;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private Section section;
    /**
     * True shows the time picker and stores the picked hour and minute; false stores a fixed time
     * of day.
     */
    private boolean showTimeAlso = false;
    /**
     * Set when a stored answer parses or a picker fires its change listener; save treats it as
     * proof the question was answered.
     */
    private boolean valueChanged = false;
    private String validationMsg;
    private Context context;
    private Context mContext;
    private RhinoJavaScript jsEngine;
    private Survey mSurvey;

    @Override
    @SuppressLint("SimpleDateFormat")
    public View load(ViewGroup parent, Context context, Survey survey, Section section) {
        mContext = context;
        // The view is inflated once per instance and reused on later load calls, so the widgets
        // found below are the same each time.
        if (view == null) {
            LayoutInflater i = LayoutInflater.from(context);
            view = i.inflate(Utils.getResourseIdByName(mContext.getPackageName(), "layout", "survey_date_time"),
                    parent, false);
        }
        this.section = section;
        validationMsg = context.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(), "string", "generaliz_validation_msg"));
        this.context = context;
        this.mSurvey = survey;
        TextView question = (TextView) view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "profileQuestion"));
        datePicker = (DatePicker) view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "datePicker"));
        timePicker = (TimePicker) view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "timePicker"));
        // Whether the time picker is shown comes from the section's isRandom flag.
        showTimeAlso = this.section.isRandom();
        if (!showTimeAlso) {
            timePicker.setVisibility(View.GONE);
        } else {
            timePicker.setVisibility(View.VISIBLE);
        }
        Utils.setQuestionText(mContext, section, question);
        if (SectionSettings.getSectionTitleFont() != null) {
            question.setTypeface(SectionSettings.getSectionTitleFont());
        }
        if (SectionSettings.getSectionTitleFont() != null) {
            question.setTypeface(SectionSettings.getSectionTitleFont());
        }
        // An all-zero colour triple counts as unset and keeps the layout's own colour.
        if ((SectionSettings.getSectionTitleColor()[0] != 0) || (SectionSettings.getSectionTitleColor()[1] != 0) || (SectionSettings.getSectionTitleColor()[2] != 0)) {
            question.setTextColor(Color.rgb(SectionSettings.getSectionTitleColor()[0], SectionSettings.getSectionTitleColor()[1], SectionSettings.getSectionTitleColor()[2]));
        }
        // A frame drawable takes precedence over a frame colour.
        if (SectionSettings.getSectionTitleFrame() != null) {
            question.setBackground(SectionSettings.getSectionTitleFrame());
        } else {
            if ((SectionSettings.getSectionTitleFrameColor()[0] != 0) || (SectionSettings.getSectionTitleFrameColor()[1] != 0) || (SectionSettings.getSectionTitleFrameColor()[2] != 0)) {
                question.setBackgroundColor(Color.rgb(SectionSettings.getSectionTitleFrameColor()[0], SectionSettings.getSectionTitleFrameColor()[1], SectionSettings.getSectionTitleFrameColor()[2]));
            }
        }
        Date dateObj = null;
        Calendar c = Calendar.getInstance();
        String selectedAns = section.getQuestions().get(0).getResponse().getText();
        // A stored answer that fails to parse is logged and treated as absent, so the pickers
        // start at the current time.
        if (!Utils.stringIsNullOrEmpty(selectedAns)) {
            DateFormat f = new SimpleDateFormat(DateTimeQuestion.DATE_FORMAT);
            try {
                dateObj = f.parse(selectedAns);
            } catch (ParseException e) {
                dateObj = null;
                Utils.printLog(TAG, e.toString(), 'e');
            }
        }
        // Any exception while seeding the pickers or attaching listeners is swallowed and the view
        // is still returned.
        try {
            // valueChanged becomes true here only on a successful parse; a non-empty but
            // unparseable answer leaves it at whatever an earlier load or change set.
            if (dateObj != null) {
                c.setTime(dateObj);
                valueChanged = true;
            }
            selectedDate = c;
            // Calendar months are zero-based, as DatePicker.init expects, so no adjustment is
            // needed.
            datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Utils.printLog("DateTime", "Date changed", 'i');
                    dateTimeChanged();
                }
            });
            // Time is seeded and watched only when the time picker is visible; in date-only mode
            // time changes are not tracked.
            if (showTimeAlso) {
                timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        Utils.printLog("DateTime", "Time changed", 'i');
                        dateTimeChanged();
                    }
                });
            }
        } catch (Exception e) {
        }
        // An empty stored answer always leaves valueChanged false when load returns.
        if (Utils.stringIsNullOrEmpty(selectedAns)) {
            valueChanged = false;
        }
        return view;
    }

    private void dateTimeChanged() {
        valueChanged = true;
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public boolean save(Section section) {
        boolean hasValue = false;
        boolean inRange = false;
        String ans;
        if (selectedDate == null)
            selectedDate = Calendar.getInstance();
        // Date-only answers always get hour 0 and minute 15 in the device's time zone.
        if (showTimeAlso)
            selectedDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        else
            selectedDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 15);
        DateFormat f = new SimpleDateFormat(DateTimeQuestion.DATE_FORMAT);
        ans = f.format(selectedDate.getTime());
        // The answer is written to the response before any validation, so a failed save still
        // leaves the picked value stored.
        section.getQuestions().get(0).getResponse().setText(ans);
        if ((!section.isRequired() && (ans == null || ans.equals("")))) {
            hasValue = true;
        } else if (valueChanged) {
            hasValue = true;
        } else {
            validationMsg = context.getResources().getString(Utils.getResourseIdByName(this.mContext.getPackageName(), "string", "generaliz_validation_msg"));
        }
        // Min and max answers act as year bounds and 0 disables a bound; && binds before ||, so
        // with min 1990 and max 2010 a picked year of 2015 fails the max test and the year_range
        // message is formatted with 1990 and 2010.
        if (section.getMaxAnswers() != 0 && section.getMaxAnswers() < datePicker.getYear() || section.getMinAnswers() != 0 && section.getMinAnswers() > datePicker.getYear()) {
            validationMsg = String.format(this.mContext.getResources().getString(Utils.getResourseIdByName(this.mContext.getPackageName(), "string", "year_range")), section.getMinAnswers(), section.getMaxAnswers());
        } else
            inRange = true;

        // JavaScript validation runs even when the required or range checks already failed, and
        // its failure returns false at once.
        if (!Utils.stringIsNullOrEmpty(section.getJavascriptValidationLogic())) {
            try {
                jsEngine = new RhinoJavaScript();
                String validatJs = jsEngine.execValidationLogic(section.getJavascriptValidationLogic(), this.mSurvey);
                Utils.printLog("Datta", "JS validation result:" + validatJs, 'd');
                // A script result of the string 0.0 means invalid; the engine's own message is
                // used unless it is empty, in which case the invalide_date string is shown.
                if (validatJs.equals("0.0")) {
                    String validationMs = jsEngine.getValidationMsg(this.mSurvey);
                    if ("".equals(validationMs)) {
                        validationMsg = this.mContext.getResources().getString(Utils.getResourseIdByName(this.mContext.getPackageName(), "string", "invalide_date"));
                    } else {
                        validationMsg = validationMs;
                    }
                    return false;
                }
            } catch (Exception e1) {
                // On a script error save fails with whatever message the earlier checks left in
                // validationMsg.
                e1.printStackTrace();
                return false;
            }
        }
        // Fails when a required question has no value or the picked year is out of bounds.
        if ((section.isRequired() && !hasValue) || !inRange) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean requiresScroll() {
        // Returns true unconditionally, unlike the other question types here that defer to
        // SectionSettings.
        return true;
    }

    @Override
    public boolean goingBack() {
        return true;
    }

    @Override
    public String getValidationMessage() {
        // Returns the last message set by load or save, including one left from an earlier failed
        // save.
        return validationMsg;
    }

}
