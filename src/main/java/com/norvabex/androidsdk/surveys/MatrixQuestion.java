/*
 * Shows a section's questions as a list of sliders, one per question, with the first question's
 * lowest and highest answer labels at the two ends. load shuffles the section's question list when
 * the section is random and passes an array copy to MatrixAdapter. The adapter turns slider
 * progress into an answer index (progress divided by a per-row factor) and keeps it in its answers
 * array. Touching a slider records the question in questionsAnswered, and save uses that map to
 * require every row in a required section. save then replaces each question's response with the
 * answer the adapter holds.
 */
package com.norvabex.androidsdk.surveys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableString;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.androidsdk.ImagePreview;
import com.norvabex.androidsdk.Utilities.URLImageParser;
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
import java.util.Random;

public class MatrixQuestion implements ISurveyUI {
    private View view;
    private boolean answered = false;
    /**
     * Maps question id to row position. Entries are added when a slider is first touched, and save
     * checks them for required sections.
     */
    private HashMap<Long, Integer> questionsAnswered = new HashMap<Long, Integer>();

    private android.content.Context context;

    @Override
    public View load(ViewGroup parent, android.content.Context context,
                     Survey survey, Section section) {
        this.context = context;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater.from(context));

            view = inflater.inflate(Utils.getResourseIdByName(
                    context.getPackageName(), "layout", "survey_matrix"),
                    parent, false);
        }
        TextView question = (TextView) view.findViewById(Utils
                .getResourseIdByName(context.getPackageName(), "id",
                        "surveyQuestion"));
        Utils.setQuestionText(this.context, section, question);
        ListView listView = (ListView) view.findViewById(Utils
                .getResourseIdByName(context.getPackageName(), "id",
                        "answerListView"));

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ArrayList<Question> questions = section.getQuestions();
        if(section.isRandomSec())
        {

            long seed = System.nanoTime();
            // The section's own list is shuffled in place, so the model's question order changes
            // too. save walks that same list by index, so adapter positions stay in line with it
            // as long as the list is not reordered between load and save.
            Collections.shuffle(questions, new Random(seed));

        }
        Question[] questionsArray = new Question[questions.size()];
        questions.toArray(questionsArray);


        TextView textLeft = (TextView) view.findViewById(Utils
                .getResourseIdByName(context.getPackageName(), "id",
                        "leftText"));

        TextView textRight = (TextView) view.findViewById(Utils
                .getResourseIdByName(context.getPackageName(), "id",
                        "rightText"));
        // Both end labels come from the first question's first and last answers, which presumes
        // that every row uses the same scale.
        textLeft.setText(Html.fromHtml(section.getQuestions().get(0)
                .getAnswers().get(0).getDisplayText()));

        textRight
                .setText(Html.fromHtml(section
                        .getQuestions()
                        .get(0)
                        .getAnswers()
                        .get(section.getQuestions().get(0).getAnswers().size() - 1)
                        .getDisplayText()));

        MatrixAdapter adapter = new MatrixAdapter(context, section,
                questionsArray);
        listView.setAdapter(adapter);
        return view;


    }

    // Implementing Fisher-Yates shuffle
    // to shuffle array
    private void shuffleArray(Question[] questionsArray)
    {
        Random rnd = new Random();
        for (int i = questionsArray.length - 1; i >= 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            Question temp = questionsArray[index];
            questionsArray[index] = questionsArray[i];
            questionsArray[i] = temp;
        }
    }



    @Override
    public boolean save(Section section) {
        ListView lv = (ListView) view.findViewById(Utils.getResourseIdByName(
                context.getPackageName(), "id", "answerListView"));
        MatrixAdapter adapter = (MatrixAdapter) lv.getAdapter();
        List<Question> questions = section.getQuestions();

        // A row counts as answered only after its slider was touched. Preloaded or default answers
        // add no entry, so a required section fails until every slider is touched.
        if (section.isRequired()) {
            for (Question q : questions) {
                Long qId = new Long(q.getQuestionId());
                if (!questionsAnswered.containsKey(qId)) {
                    return false;
                }
            }
        }

        // begin the save
        for (int i = 0; i < questions.size(); i++) {
            Question q = (Question) questions.get(i);

            // Each response is cleared first, so a row without a selection is saved with an empty
            // response.
            q.getResponse().clear();

            // A default answer is shown on the slider but leaves answers[i] at -1, so it is not
            // saved unless the user touches the slider.
            Answer answer = adapter.getSelectedAnswerForQuestionAt(i);
            // A null answer means answers[i] is still -1 for this row.
            if (answer != null) {
                List<Long> answerIds = new ArrayList<Long>();

                answerIds.add(answer.getId());
                q.getResponse().setAnswerIds(answerIds);

            }
        }

        return true;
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

    private class MatrixAdapter extends ArrayAdapter<Question> {
        private Section section;
        private LayoutInflater inflater;
        private Toast toast;

        private class ViewHolder {
            TextView questionText;
            TextView surveyQuestion;
            SeekBar seekBar;
            ImageView imgRate;
            ImageView isChangeStateIndicatore;
            TextView progressText;
            TextView rattingStatus;
        }

        private SparseIntArray prevProgress = new SparseIntArray();
        /**
         * Progress steps per answer index. getView resets it for each row it draws.
         */
        private int factor = 10;
        /**
         * Selected answer index per row position, with -1 meaning no selection.
         */
        private int[] answers;

        protected MatrixAdapter(Context context, Section section,
                                Question[] questions) {
            super(
                    context,
                    Utils.getResourseIdByName(context.getPackageName(), "id",
                            "surveyQuestion"), questions);
            inflater = LayoutInflater.from(context);

            // Each row starts with -1 (no selection); loadCurrentAnswers then fills in saved
            // answers.
            answers = new int[questions.length];

            for (int i = 0; i < questions.length; i++) {
                answers[i] = -1;
            }

            this.section = section;
            loadCurrentAnswers();
        }

        /**
         * Returns the answer selected for the question at the given position.
         *
         * @param position
         *            index of the question in this adapter
         * @return the selected answer, or null if none is selected
         */
        private Answer getSelectedAnswerForQuestionAt(int position) {
            Answer ans = null;
            // The stored index is a position in the question's answer list, not an answer id.
            if (answers[position] != -1) {
                ans = ((Question) getItem(position)).getAnswers().get(
                        answers[position]);
            }
            return ans;
        }

        /**
         * Turns each question's first saved answer id into its index in the answer list. An id
         * with no matching answer leaves the row at -1.
         */
        private void loadCurrentAnswers() {
            for (int i = 0; i < getCount(); i++) {
                Question q = (Question) getItem(i);
                List<Long> ids = q.getResponse().getAnswerIds();
                if (ids != null && ids.size() > 0) {
                    Long id = ids.get(0);
                    for (int j = 0; j < q.getAnswers().size(); j++) {

                        if (id.longValue() == q.getAnswers().get(j).getId()) {

                            answers[i] = j;
                            break;

                        }
                    }
                } else
                    questionsAnswered = new HashMap<Long, Integer>();

            }
        }

        @SuppressLint("UseValueOf")
        public View getView(int position, View convertView, ViewGroup parent) {
            final Question q = ((Question) getItem(position));

            // Small scales get 20 steps per answer and larger ones 10, so the slider moves in
            // finer steps relative to each answer.
            if (q.getAnswers().size() <= 5)
                factor = 20;
            else
                factor = 10;
            // The row's listener keeps the row's own factor, since the field follows the last row
            // drawn.
            final int rowFactor = factor;

            boolean isNew = false;

            // A fresh row is inflated on every call and convertView is never reused, so isNew is
            // always true and every row gets its own listener.
            convertView = inflater.inflate(Utils.getResourseIdByName(context
                            .getPackageName(), "layout", "matrix_item"),
                    null);
            final ViewHolder holder = new ViewHolder();
            holder.questionText = (TextView) convertView.findViewById(Utils
                    .getResourseIdByName(context.getPackageName(), "id",
                            "question_text"));
            holder.imgRate = (ImageView) convertView.findViewById(Utils
                    .getResourseIdByName(context.getPackageName(), "id",
                            "imgRate"));
            holder.isChangeStateIndicatore = (ImageView) convertView.findViewById(Utils
                    .getResourseIdByName(context.getPackageName(), "id",
                            "isChangedIndicatore"));
            holder.surveyQuestion = (TextView) convertView.findViewById(Utils
                    .getResourseIdByName(context.getPackageName(), "id",
                            "surveyQuestion"));
            holder.seekBar = (SeekBar) convertView.findViewById(Utils
                    .getResourseIdByName(context.getPackageName(), "id",
                            "seekBar"));

            // Max is factor times the answer count, minus 2. With 5 answers and factor 20, max is
            // 98: progress 0 to 19 is index 0 and 80 to 98 is index 4, so 98 / 20 = 4 stays within
            // the answer list.
            holder.seekBar.setMax(factor * q.getAnswers().size() - 2);

            holder.progressText = (TextView) convertView.findViewById(Utils
                    .getResourseIdByName(context.getPackageName(), "id",
                            "progerss_text"));
            holder.progressText.setVisibility(View.GONE);
            holder.rattingStatus = (TextView) convertView.findViewById(Utils
                    .getResourseIdByName(context.getPackageName(), "id",
                            "rating_status_text"));
            convertView.setTag(holder);
            isNew = true;
            holder.surveyQuestion.setText(Html.fromHtml(q
                    .getDisplayQuestionText()));
            holder.questionText.setText(Html.fromHtml(q.getQuestionText()));
            // The position tag is how the slider listener finds its row's question and entry in
            // answers.
            holder.seekBar.setTag(new Integer(position));




            if(section.getSubtype().equalsIgnoreCase("A"))
            {
                holder.rattingStatus.setVisibility(View.VISIBLE);
                holder.progressText.setVisibility(View.GONE);
            }


            // Subtype E rows show the question's image, and tapping it opens a full preview with
            // the question text as the title.
            if ("E".equals(section.getSubtype())) {


                holder.imgRate.setVisibility(View.VISIBLE);
                holder.imgRate.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, ImagePreview.class);

                        i.putExtra("SurveySwipeActivity_EXTRA_IMAGE_URL", "http://labs.example" + q.getUrl());
                        i.putExtra("SurveySwipeActivity_EXTRA_TITLE", q.getDisplayQuestionText());
                        context.startActivity(i);
                    }
                });
                Utils.setImage("http://labs.example"+q.getUrl(), holder.imgRate, context);
            }

            // The slider listener is attached below, after the default progress is set, so showing
            // a default does not record anything in answers.
            if (answers[position] == -1)// Get default answer index if it exist
            {
                List<Answer> answers = q.getAnswers();
                for (int i = 0; i < answers.size(); i++) {
                    if (answers.get(i).getIsDefault()) {
                        URLImageParser parser = new URLImageParser(holder.rattingStatus,context, 2);
                        SpannableString spantext = new SpannableString(Html.fromHtml(q.getAnswers().get(i).getDisplayText(), parser, null));

                        holder.rattingStatus.setText(spantext);
                        // Progress is index times factor, so the thumb sits at the start of the
                        // default answer's range.
                        holder.seekBar.setProgress(i * factor);
                        holder.progressText.setText("" + holder.seekBar.getProgress());
                        break;
                    }
                }
            }
            else // set to previously saved values
            {
                URLImageParser parser = new URLImageParser(holder.rattingStatus,context, 2);
                SpannableString spantext = new SpannableString(Html.fromHtml(q.getAnswers().get(answers[position]).getDisplayText(), parser, null));

                holder.rattingStatus.setText(spantext);
                // A saved answer puts the thumb at the start of its range and shows the changed
                // indicator.
                holder.seekBar.setProgress(answers[position] * factor);
                holder.progressText.setText("" + holder.seekBar.getProgress());
                holder.isChangeStateIndicatore.setVisibility(View.VISIBLE);
            }






            if (isNew) {
                holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        int position = (Integer) seekBar.getTag();

                        Question q = (Question) getItem(position);
                        Long qId = new Long(q.getQuestionId());
                        // This entry is what lets a required section pass save, so the answer the
                        // slider shows is taken, even if it is then not moved.
                        questionsAnswered.put(qId, position);
                        // For example, factor 10 and progress 30 records index 3.
                        answers[position] = seekBar.getProgress() / rowFactor;

                        setAnswered(true);

                    }

                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        holder.isChangeStateIndicatore.setVisibility(View.VISIBLE);
                        // An untagged bar has no row to update, so the event is ignored.
                        if (seekBar != null && seekBar.getTag() == null)
                            return;
                        int position = (Integer) seekBar.getTag();

                        // A user drag that lands between steps is moved up by one, which triggers
                        // this method again with fromUser false. Factor 20 and progress 47 becomes
                        // 48, which records index 48 / 20 = 2. At the end of the bar there is no
                        // room to move, so it is recorded as it is.
                        if (progress % rowFactor != 0 && fromUser && progress < seekBar.getMax()) {

                            int incDec = (prevProgress.get(position) > progress) ? -1
                                    : 1;

                            seekBar.setProgress(progress  + 1);
                            return;
                        }

                        // Reached when progress lands on a step, when it changes without a user
                        // drag, or when it is at the bar's max.
                        holder.progressText.setText("" + progress);

                        // prevProgress keeps the last accepted progress for each row.
                        prevProgress.put(position, progress);

                        int ansIndex = progress / rowFactor;

                        answers[position] = ansIndex;

                        Question q = (Question) getItem(position);
                        // A single Toast is reused and cancelled before each update, so quick
                        // drags replace the text instead of queuing toasts.
                        if (toast == null)
                            toast = Toast.makeText(seekBar.getContext(), "", Toast.LENGTH_SHORT);

                        try {
                            toast.cancel();
                            toast.setText(q.getAnswers().get(ansIndex).getDisplayText());
                            toast.show();
                        } catch (Exception e) {
                            // A failure showing the toast is only logged, and the rating label
                            // below is still updated.
                            e.printStackTrace();
                        }
                        URLImageParser parser = new URLImageParser(holder.rattingStatus, context, 2);
                        SpannableString spantext = new SpannableString(Html.fromHtml(q.getAnswers().get(ansIndex).getDisplayText(), parser, null));


                        // The label shows the answer's display HTML, and URLImageParser loads any
                        // images it contains.
                        holder.rattingStatus.setText(spantext);

                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Sets the answered flag; slider touches set it to true.
     */
    public void setAnswered(boolean val) {
        answered = val;
    }

    @Override
    public String getValidationMessage() {
        // The same not-answered message is returned whatever the cause, since save fails only when
        // a required row's slider was never touched.
        return context.getString(Utils.getResourseIdByName(
                context.getPackageName(), "string",
                "error_section_not_answered"));
    }

}
