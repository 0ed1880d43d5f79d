/*
 * Lets the user split a fixed budget of points among the answer choices of the section's first
 * question, with one slider per choice. The budget is the section's task count, or 100 when that
 * count is not positive. load inflates or reuses the view, resets the running state and calls
 * setSurveyUI, which builds the sliders, restores earlier points by answer id and attaches a
 * listener. The listener keeps the per-answer map answerPoints and the running total maxTotal in
 * step, and clamps a slider so the total cannot pass the budget. save reads the sliders built by
 * load, stores answer ids with their points as ranks, and accepts the total only under the rules
 * of the section.
 */
package com.norvabex.androidsdk.surveys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Answer;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Constant sum question type
 */
public class ConstantSumQuestion implements ISurveyUI {

    /**
     * Holds one slider row per answer, in the order built; save reads child i as the row for
     * answer i.
     */
    private LinearLayout mTableLayout;

    /**
     * Point budget that all sliders share; each slider's maximum is set to it as well.
     */
    private int totalSum = 100;

    private TextView pointsRemainigTxt;
    private TextView pointsAllocTxt;

    /**
     * Answer id to current points; the slider listener reads the old value from here to update
     * maxTotal by the difference.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Integer> answerPoints = new HashMap<Integer, Integer>();

    /**
     * Running sum of the points on all sliders; it is reset on each load and rebuilt from restored
     * values.
     */
    private int maxTotal = 0;

    private Context context;

    String validationMsg = "";

    /**
     * Inflated once and kept, so later loads reuse the same layout.
     */
    private View view;

    static {
        // Loads the native library named iconv once, when the class is initialized; if the library
        // cannot be found, the class fails to initialize.
        System.loadLibrary("iconv");
    }

    @Override
    public View load(ViewGroup parent, Context context, Survey survey, Section section) {
        this.context = context;
        // For example, a section with 10 tasks gives a budget of 10, so every slider runs from 0
        // to 10.
        if (section.getNumTasks() > 0) {
            totalSum = section.getNumTasks();
        } else {
            totalSum = 100;
        }

        // On a reload the existing view is kept and its answer list is scrolled back to the top.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(Utils.getResourseIdByName(context.getPackageName(), "layout", "survey_constantsum"), parent, false);
        } else {
            ScrollView mScrollView = (ScrollView) view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "answer_scroll"));
            mScrollView.scrollTo(0, 0);
        }

        TextView questionTextView = (TextView) view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "surveyQuestion"));
        Utils.setQuestionText(this.context, section, questionTextView);

        mTableLayout = (LinearLayout) view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "answerListView"));
        // Old rows, totals and point entries are cleared before rebuilding, so a reload does not
        // count points twice.
        mTableLayout.removeAllViews();
        maxTotal = 0;
        answerPoints.clear();

        pointsRemainigTxt = (TextView) view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "txtRunningTotal"));
        pointsAllocTxt = (TextView) view.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "tvPointsAllocated_val"));
        setSurveyUI(section);
        // The message is filled with the budget, for example 100, and save's caller reads it
        // through getValidationMessage.
        validationMsg = String.format(context.getString(Utils.getResourseIdByName(context.getPackageName(), "string", "error_constant_sum")),totalSum);
        return view;
    }


    /**
     * UDF - To add individual sliders for the answer choices
     * @param section
     */
    private void setSurveyUI(Section section) {
        Question q = section.getQuestions().get(0);
        //Set all the answer choices
        List<Answer> answersList = q.getAnswers();
        if(section.isRandom()) {
            // The seed comes from the clock, so each load can show a different order.
            long seed = System.nanoTime();
            Collections.shuffle(answersList, new Random(seed));
        }

        for (int i = 0; i < answersList.size(); i++) {
            final Answer answer = answersList.get(i);
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View v = mInflater.inflate(Utils.getResourseIdByName(context.getPackageName(), "layout", "custom_pointalloc"), null);
            final RelativeLayout sliderRelLayout = (RelativeLayout) v.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "point_layout"));

            long customID = answer.getId();
            // The row takes its index as id, while the slider takes the answer id, which the
            // listener uses as its key into answerPoints.
            sliderRelLayout.setId(i);

            View breakLine = v.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "line_break"));
            // The divider is hidden under the last row only.
            if (i == answersList.size() - 1) {
                breakLine.setVisibility(View.GONE);
            }
            // The row layout must keep the label as child 0 and the slider as child 1; save also
            // reads child 1.
            TextView answerLabel = (TextView) sliderRelLayout.getChildAt(0);
            answerLabel.setText(answer.getDisplayText());

            // Each answer starts at 0 so the listener's lookup always finds an entry before any
            // move.
            answerPoints.put((int) answer.getId(), 0);

            final SeekBar bar = (SeekBar) sliderRelLayout.getChildAt(1);
            bar.setMax(totalSum);
            bar.setTag(customID);
            bar.setId((int) answer.getId());

            // Earlier values are restored by answer id, since a random section shuffles the
            // answers again on each load; save writes the ids and ranks in step.
            if (q.getResponse().getAnswerIds() != null) {
                // The saved ids must contain this answer's id; otherwise indexOf gives -1 and get
                // throws.
                int progress = q.getResponse().getRanks().get(q.getResponse().getAnswerIds().indexOf(answer.getId())).intValue();
                bar.setProgress(progress);
                answerPoints.put((int) customID, progress);
                TextView counter = (TextView) v.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "counter"));
                counter.setText(String.valueOf(progress));
                maxTotal += progress;
            }

            // The variable reuses the name counter but holds the suffix label, which is shown only
            // when the answer has a suffix.
            TextView counter = (TextView) v.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "suffix"));
            if(!Utils.stringIsNullOrEmpty(answer.getsuffix())) {
                counter.setVisibility(View.VISIBLE);
                counter.setText(answer.getsuffix());
            }

            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    // Trace with a budget of 100: others hold 80 and this slider 10, so maxTotal
                    // is 90; dragging to 40 gives 120, maxRemain -20 and newPosition 20, so the
                    // slider is set back to 20 and maxTotal becomes 100.
                    int oldPoint = answerPoints.get(seekbar.getId());
                    int newPosition = progress;
                    maxTotal = maxTotal + (progress - oldPoint);

                    int maxRemain = totalSum - maxTotal;
                    if (maxRemain < 0) {
                        newPosition = progress + maxRemain;
                        maxTotal = totalSum;
                    }

                    if(progress > newPosition) {
                        answerPoints.put(seekbar.getId(), newPosition);
                        // setProgress fires this listener again, but answerPoints already holds
                        // the clamped value, so that call adds zero to maxTotal.
                        seekbar.setProgress(newPosition);
                    } else {
                        answerPoints.put(seekbar.getId(), progress);
                    }
                    TextView counter = (TextView) v.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "counter"));

                    // This reads the slider again rather than using progress, so the label shows
                    // the clamped value.
                    counter.setText(seekbar.getProgress() + "");
                    pointsAllocTxt.setText(String.valueOf(maxTotal));
                    if (maxTotal > totalSum) {
                        pointsAllocTxt.setTextColor(Color.RED);
                    } else {
                        pointsAllocTxt.setTextColor(Color.BLACK);
                    }

                    pointsRemainigTxt.setText(String.valueOf(totalSum - maxTotal));
                }
            });
            mTableLayout.addView(sliderRelLayout);
        }

        // These set the labels once after building, so restored points show before any slider
        // moves.
        pointsAllocTxt.setText(String.valueOf(maxTotal));
        pointsRemainigTxt.setText(String.valueOf(totalSum - maxTotal));
    }

    /**
     * UDF - To validate and save the response
     * @param section
     */
    @Override
    public boolean save(Section section) throws Exception {
        Question question = section.getQuestions().get(0);
        // The response is cleared first and then rebuilt from the current slider positions.
        question.getResponse().clear();
        List<Long> answerIds = new ArrayList<Long>();
        List<Float> ranks = new ArrayList<Float>();
        Integer sum = 0;
        List<Answer> answersList = question.getAnswers();
        int count = answersList.size();

        for (int i = 0; i < count; i++) {
            RelativeLayout relLay = (RelativeLayout) mTableLayout.getChildAt(i);
            final SeekBar seekBar = (SeekBar) relLay.getChildAt(1);
            String str = String.valueOf(seekBar.getProgress());
            answerIds.add(answersList.get(i).getId());
            // The string comes from an int, so the first branch is the one taken.
            if (str != null && !str.equals("")) {
                ranks.add(Float.parseFloat(str));
                sum += Short.parseShort(str);
            } else {
                ranks.add((float) 0);
            }
        }

        boolean deny = false;

        // With a budget of 100, a required section needs exactly 100; an optional one accepts 0 or
        // 100, and, for example, 60 is refused.
        if (section.isRequired() && sum != totalSum) {
            deny = true;
        } else if(sum > 0 && sum != totalSum) {
            deny = true;
        }
        // Ids and ranks are stored even when refused, so the next load restores the partial
        // values.
        question.getResponse().setAnswerIds(answerIds);
        question.getResponse().setRanks(ranks);
        return !deny;
    }

    @Override
    public boolean requiresScroll() {
        return false;
    }

    @Override
    public boolean goingBack() {
        return true;
    }

    public boolean needsScrollingContainer() {
        return false;
    }

    @Override
    public String getValidationMessage() {
        // This is the message built in load from the budget.
        return validationMsg;
    }
}
