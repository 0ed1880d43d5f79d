/*
 * Builds a matrix page with one dropdown per question, grouped into one table per MDM title, and
 * keeps the picks until save. load inflates the layout, copies the section's questions into
 * questionsArray and calls setMatrixUi. setMatrixUi places a question under a title when its
 * getNumTask equals that title's order number. Each spinner's CustomOnItemSelectedListener writes
 * the chosen answer id into resultMap under the question id, or removes it when the placeholder is
 * picked. save copies resultMap into the responses and checks completeness, and goingBack clears
 * every response. load must run first, because every other method reads state it sets.
 */
package com.norvabex.androidsdk.surveys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Answer;
import com.norvabex.androidsdk.model.MdmTitle;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SideBySideMatrixQuestion implements ISurveyUI
{
    private LayoutInflater inflator;
    private Section mSection;
    Question[] questionsArray;
    /**
     * Maps question id to selected answer id. An entry exists only while a real answer is picked,
     * so the map's size counts answered questions.
     */
    Map<Long,Long> resultMap=new HashMap<>();
    private View surveyUi;
    private Context context;
    private LinearLayout mContainerLinLay;
    @Override
    public View load(ViewGroup parent, Context context, Survey survey, Section section) {
        mSection=section;
        inflator=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context=context;
        surveyUi = inflator.inflate(
                Utils.getResourseIdByName(
                        context.getPackageName(), "layout", "survey_sidebyside_matrix_dropdwon"), parent, false);
        TextView questionText = (TextView) surveyUi.findViewById(Utils.getResourseIdByName(context.getPackageName(),"id","surveyQuestion"));
        // The surveyQuestion view is shown only for required sections and hidden otherwise.
        if (section.isRequired())
            questionText.setVisibility(View.VISIBLE);
        else
            questionText.setVisibility(View.GONE);
        mContainerLinLay=(LinearLayout) (surveyUi.findViewById(Utils.getResourseIdByName(context.getPackageName(),"id","sidebyside_dropdwon_container")));
        ArrayList<Question> questions=section.getQuestions();
        // Later steps index this array directly, so its order follows the section's question list.
        questionsArray=new Question[questions.size()];
        questions.toArray(questionsArray);
        setMatrixUi(section);
        return surveyUi;
    }

    @SuppressLint("NewApi")
    private void setMatrixUi(Section section) {

        // Restores every spinner from the first question's ids alone, which works because save
        // gives all responses one shared list. The section needs at least one question.
        List<Long> previousAnsIds=questionsArray[0].getResponse().getAnswerIds();

        ArrayList<MdmTitle> mdmTitles=section.getMdmTitle();

        for(int i=0;i<mdmTitles.size();i++){
            TableLayout mTableLayout=new TableLayout(context);
            // Converts 15dp to pixels for the screen density; at density 2.0 this is 30 px.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources()
                    .getDisplayMetrics());
            TableRow.LayoutParams layoutParams=new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margin, margin, margin, margin);
            TableRow mTitleRow=new TableRow(context);
            MdmTitle mdmTitle=mdmTitles.get(i);
            TextView mTitleTextView =new TextView(context);
            mTitleTextView.setTypeface(null, Typeface.BOLD);
            mTitleTextView.setTextSize(17);
            mTitleTextView.setText(mdmTitle.getTitle());
            mTitleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            mTitleTextView.setTextColor(Color.BLACK);
            mTitleRow.addView(mTitleTextView,layoutParams);
            mTableLayout.addView(mTitleRow);

            TableRow mDividerRow=new TableRow(context);
            View mDividerLine=new View(context);
            mDividerLine.setBackgroundColor(Color.GRAY);
            mDividerRow.addView(mDividerLine,TableRow.LayoutParams.WRAP_CONTENT,2);
            mTableLayout.addView(mDividerRow);

            // A question whose task number matches no title's order number appears in no table.
            ArrayList<Question> questionPerMdmTitle=getQuestionForMdm(mdmTitle.getOrderNumber());

            for (Question q : questionPerMdmTitle)
            {
                // The subheading list needs at least two entries: the first labels the first
                // answer and the second labels the last.
                String leftText=mdmTitle.getSubHeading().get(0);
                String rightText=mdmTitle.getSubHeading().get(1);

                TableRow.LayoutParams questionTextParams=new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                questionTextParams.setMargins(15, 20, 15, 20);
                TableRow mQuestionTextRow=new TableRow(context);
                TextView mQuestionTextview=new TextView(context);
                mQuestionTextview.setText(q.getQuestionText());
                mQuestionTextview.setTextSize(15);
                mQuestionTextview.setTextColor(Color.BLACK);
                mQuestionTextview.setTypeface(null, Typeface.BOLD);
                mQuestionTextview.setGravity(Gravity.CENTER_HORIZONTAL);
                mQuestionTextRow.addView(mQuestionTextview,questionTextParams);
                mTableLayout.addView(mQuestionTextRow, TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
                List<String> list = new ArrayList<String>();
                list.add("-- Select --");
                // Answers A, B, C with subheadings "Low" and "High" give "-- Select --", "A Low",
                // "B", "C High". With a single answer only the j==0 branch runs, so it gets the
                // left label only.
                for(int j=0;j<q.getAnswers().size();j++)
                {
                    if(j==0)
                        list.add(q.getAnswers().get(j).getText()+" "+leftText);
                    else
                        if(j==(q.getAnswers().size()-1))
                            list.add(q.getAnswers().get(j).getText()+" "+rightText);
                        else
                            list.add(q.getAnswers().get(j).getText());
                }
                // Create a layout for dropdown
                TableRow.LayoutParams paramsQuestion=new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                paramsQuestion.setMargins(10, 0, 10, 10);
                TableRow mQuestionTableRow=new TableRow(context);
                Spinner spinner = new Spinner(context);
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item, list);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(dataAdapter);

                if(previousAnsIds!=null)
                {
                    for (int j=0;j<q.getAnswers().size();j++)
                    {
                        if (previousAnsIds.contains(q.getAnswers().get(j).getId()))
                        {
                            // The placeholder shifts every answer down by one, so answer j sits at
                            // spinner position j+1. If several answers match, the last one wins.
                            spinner.setSelection(j+1);
                        }
                    }
                }

                // Copied in the same order as the list entries, so the listener can map spinner
                // position pos to currentAnswers[pos-1].
                Answer[] currentAnswers=new Answer[q.getAnswers().size()];
                q.getAnswers().toArray(currentAnswers);

                spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener(q, currentAnswers));

                // The gravity call runs only on SDK 14 and later; older devices keep the spinner's
                // default gravity.
                if(Build.VERSION.SDK_INT>=14)
                    spinner.setGravity(Gravity.CENTER_VERTICAL);
                mQuestionTableRow.addView(spinner,paramsQuestion);
                mTableLayout.addView(mQuestionTableRow, TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);

                TableRow mBottomDividerRow=new TableRow(context);
                View mBottomDividerLine=new View(context);
                mBottomDividerLine.setBackgroundColor(Color.GRAY);
                mBottomDividerRow.addView(mBottomDividerLine,TableRow.LayoutParams.WRAP_CONTENT,1);
                mTableLayout.addView(mBottomDividerRow);
            }
            mContainerLinLay.addView(mTableLayout,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Linear scan that keeps the section's question order and returns an empty list when nothing
     * matches.
     */
    private ArrayList<Question> getQuestionForMdm(int orderNumber) {
        ArrayList<Question>questions=new ArrayList<Question>();
        for(int i=0;i<questionsArray.length;i++)
        {
            Question q= questionsArray[i];
            if(q.getNumTask()==orderNumber)
                questions.add(q);
        }
        return questions;
    }

    @Override
    public boolean save(Section section) throws Exception {
        Question curQuestion = null;
        List<Long> answerIds = new ArrayList<Long>();
        // One list collects every question's pick in array order and is set on every response. A
        // question with no pick adds null, since HashMap.get returns null for a missing key.
        for (int i =0;i<questionsArray.length;i++)
        {
            curQuestion = questionsArray[i];
            answerIds.add(resultMap.get(curQuestion.getQuestionId()));
            curQuestion.getResponse().setAnswerIds(answerIds);
        }
        if(section.isRequired()){
            // Passes only when every question has a map entry; for example, 4 questions with 3
            // picks fail. Moving a spinner back to the placeholder makes its question count as
            // unanswered again.
            if (resultMap.size() == questionsArray.length)
                return true;
            else
                return false;
        }else{
            return true;
        }

    }

    @Override
    public boolean goingBack() {
        // Clears every question's stored response, so picks made on this page are not kept when
        // the user navigates back.
        for (int j = 0; j < mSection.getQuestions().size(); j++)
        {
            mSection.getQuestions().get(j).getResponse().clear();
        }
        return true;
    }

    @Override
    public boolean requiresScroll() {
        return true;
    }

    @Override
    public String getValidationMessage() {
        // The message is looked up by resource name at call time, using the context saved in load.
        return context.getResources().getString(Utils.getResourseIdByName(context.getPackageName(),"string","validation_msg_sidebyside"));
    }

    /**
     * An inner class, so each listener writes into the enclosing instance's resultMap.
     */
    public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        Question que;
        Answer[] currentAnswers;

        public CustomOnItemSelectedListener(Question q, Answer[] currentAnswers) {
            que=q;
            this.currentAnswers=currentAnswers;
        }


        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {

            if (pos>0) {// position 0 is the "-- Select --" placeholder

                Utils.printLog("Datta", "Add result in map:"+que.getQuestionId()+"    "+
                        currentAnswers[pos-1].getId()+ "  :Current answer id: "+ currentAnswers[pos-1].getText(), 'd');
                // Position 2, for example, stores currentAnswers[1], the second answer.
                resultMap.put(que.getQuestionId(),currentAnswers[pos-1].getId());
            }
            else
                if(pos==0)
                {
                    // Dropping the entry makes save's size check treat this question as
                    // unanswered.
                    if (resultMap.containsKey(que.getQuestionId()))
                        resultMap.remove(que.getQuestionId());

                }
        }


        /**
         * No action is taken, so resultMap keeps its last state.
         */
        public void onNothingSelected(AdapterView<?> arg0) {

        }

    }

}
