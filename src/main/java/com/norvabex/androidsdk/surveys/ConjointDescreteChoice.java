/*
 * Shows a conjoint discrete-choice question as a grid of answer concepts split into pages, one
 * page per task of the section, where the user picks one concept per page. load splits the first
 * question's answers into equal pages, and setAdapter builds a DescreteChoiceAdapter over the
 * current page's slice. A check in that adapter unchecks the page's other buttons and reports the
 * answer id back through conceptSelected. The shared state is answerIds, keyed by page index: save
 * needs an entry for the current page, writes all entries into the response and moves forward,
 * while goingBack drops the current entry and moves back.
 */
package com.norvabex.androidsdk.surveys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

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

public class ConjointDescreteChoice implements ISurveyUI {

	/**
	 * Adapter over the window answers[startIndex, startIndex + length) that keeps its page's radio
	 * buttons mutually exclusive, since each sits in its own inflated cell.
	 */
	private class DescreteChoiceAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

		private List<Answer> answers;
		private LayoutInflater inflator;
		/**
		 * Caches each inflated cell by answer id so getView builds a cell only once; convertView
		 * is never reused, so every cell keeps its own radio button and checked state.
		 */
		private HashMap<Long, ViewGroup> gridItems;
		private Question curQuestion;

		private int startIndex, length;
		
		/**
		 * One button per cell inflated so far, in inflation order; onCheckedChanged walks this
		 * list to uncheck the siblings.
		 */
		private List<RadioButton> radioButtons = new ArrayList<RadioButton>();
		private ConjointDescreteChoice questionUi;
		
		private DescreteChoiceAdapter(Question question, int startIndex, int length, Context context, ConjointDescreteChoice questionUi) {
			
			gridItems = new HashMap<Long, ViewGroup>();
			inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.curQuestion = question;
			answers = question.getAnswers();
			
			this.startIndex = startIndex;
			this.length = length;
			this.questionUi = questionUi;
			
		}
		
		public int getCount() {
			return length;
		}

		public Answer getItem(int index) {
			// The index is relative to the page, e.g. startIndex 6 and index 1 read
			// answers.get(7).
			return answers.get(startIndex + index);
		}

		public long getItemId(int index) {
			return getItem(index).getId();
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			
			Answer answer = getItem(index);
			List<Long> answerIds = curQuestion.getResponse().getAnswerIds();
			List<Answer.DescreteChoiceLevel> levels = answer.getLevels();
			ViewGroup descreteChoiceBox = gridItems.get(answer.getId());
			boolean previouslyFetched = (descreteChoiceBox != null);
			// Only on the first request for this answer: inflate the box, add a row per level and
			// restore the saved choice.
			if(!previouslyFetched){
				
				descreteChoiceBox = (ViewGroup) inflator.inflate(Utils.getResourseIdByName(context.getPackageName(),"layout","survey_descrete_choice_box"), parent, false);
				ViewGroup lebelHolder = (ViewGroup) descreteChoiceBox.findViewById(Utils.getResourseIdByName(context.getPackageName(),"id","labelHolder"));
				
				RadioButton rdBtnDescreteChoice = (RadioButton) descreteChoiceBox.findViewById(Utils.getResourseIdByName(context.getPackageName(),"id","rdBtnDescreteChoice"));
				rdBtnDescreteChoice.setOnCheckedChangeListener(this);
				rdBtnDescreteChoice.setTag(answer);
				radioButtons.add(rdBtnDescreteChoice);
				
				descreteChoiceBox.setOnClickListener(this);
				ViewGroup levelItem;
				for (Answer.DescreteChoiceLevel level : levels) {
					
					levelItem = (ViewGroup) inflator.inflate(Utils.getResourseIdByName(context.getPackageName(),"layout","survey_descrete_choice_label"), descreteChoiceBox, false);
					TextView txtHeader = (TextView) levelItem.findViewById(Utils.getResourseIdByName(context.getPackageName(),"id","txtHeader"));
					TextView txtValue = (TextView) levelItem.findViewById(Utils.getResourseIdByName(context.getPackageName(),"id","txtValue"));
					// Each level becomes a "feature: level" row in the box's labelHolder.
					txtHeader.setText(level.getFeatureText() + ": ");
					txtValue.setText(level.getLevelText());
					
					lebelHolder.addView(levelItem);
				}
				
				Log.d("SurveyDebug", mSection.getDisplayTitle() + ": Answer IDs: " + mSection.getQuestions().get(0).getResponse().getAnswerIds());
				// The listener is attached before this, so restoring a saved id fires
				// onCheckedChanged, which highlights the box and records the id for the current
				// page through conceptSelected.
				if(answerIds != null){
					rdBtnDescreteChoice.setChecked(answerIds.contains(answer.getId()));
				}
				gridItems.put(answer.getId(), descreteChoiceBox);
			}
			return descreteChoiceBox;
		}

		@Override
		public void onClick(View v) {
			//onClick method is only to support checking of radiobuttons if clicked on container
			RadioButton rdBtnDescreteChoice = (RadioButton) v.findViewById(Utils.getResourseIdByName(context.getPackageName(),"id","rdBtnDescreteChoice"));
			// Only ever checks, so clicking an already selected box keeps it selected.
			if(!rdBtnDescreteChoice.isChecked()){
				rdBtnDescreteChoice.setChecked(true);
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			//Uncheck all siblings if checked/selected
			if(isChecked){
			
				RadioButton btn;
				ViewGroup csvRow;
				// Unchecking the other buttons fires this listener again with isChecked false,
				// which does nothing; the highlight is set on the button's parent, the box row.
				for(int i = 0; i < radioButtons.size(); i++){
					
					btn = radioButtons.get(i);
					csvRow = (ViewGroup) btn.getParent();
					if(btn != buttonView){
						btn.setChecked(false);
						csvRow.setBackgroundResource(0);
					}else{
						btn.setChecked(true);
						csvRow.setBackgroundResource(Utils.getResourseIdByName(context.getPackageName(),"drawable","rectangular_border_highlight"));
						//If any item is selected, notify change in UI back to container
						Answer ans = (Answer) btn.getTag();
						questionUi.conceptSelected(ans.getId());
					}
				}
			}
		}
		
	}
	
	private LayoutInflater inflator;
	private GridView grdDecreteChoice;
	private Context context;
	private TextView txtCurStep;
	/**
	 * Defaults before load; pageCount becomes the section's task count and conceptsPerPage the
	 * answer count divided by it.
	 */
	private int curPageIndex = 0, pageCount = 1, conceptsPerPage = 1;
	private DescreteChoiceAdapter adapter;
	private List<Answer> answers;
	
	private Question curQuestion;
	
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Long> answerIds = new HashMap<Integer, Long>();
	Section mSection;
	@SuppressLint("UseSparseArrays")
	@SuppressWarnings("deprecation")
	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {

		mSection = section;
		curQuestion = section.getQuestions().get(0);		
		answers = curQuestion.getAnswers();
		
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		View questionUi = inflator.inflate(Utils.getResourseIdByName(context.getPackageName(),"layout","survey_descrete_choice"), parent, false);
		TextView txtQuestion = (TextView) questionUi.findViewById(Utils.getResourseIdByName(context.getPackageName(),"id","txtQuestion"));
		
		final List<Long> answerId = curQuestion.getResponse().getAnswerIds();
		Utils.setQuestionText(this.context, section, txtQuestion);
		
		// With no saved response, the section starts at the first page with no picks.
		if(answerId == null){
			curPageIndex = 0;
			answerIds.clear();
		}else{
			// The last page of this section, whose saved choices, one per page in page order,
			// are taken back.
			curPageIndex = section.getNumTasks()-1;
			answerIds.clear();
			for (int i = 0; i < answerId.size(); i++)
				answerIds.put(i, answerId.get(i));
		}
		
		if(answers.size() > 0){
			
			grdDecreteChoice = (GridView) questionUi.findViewById(Utils.getResourseIdByName(context.getPackageName(),"id","grdDecreteChoice"));
			txtCurStep = (TextView) questionUi.findViewById(Utils.getResourseIdByName(context.getPackageName(),"id","txtCurStep"));		
			grdDecreteChoice.setVisibility(View.VISIBLE);
			txtCurStep.setVisibility(View.VISIBLE);

			pageCount = section.getNumTasks();
			// Integer division, e.g. 12 answers over 3 tasks gives 4 concepts per page, so page 1
			// shows answers 4 to 7.
			conceptsPerPage = answers.size()/pageCount;		
			setAdapter();
			
		}else{
			// With no answers, only the unsupported-design text is shown, and save then passes
			// straight through.
			TextView tv = (TextView) questionUi.findViewById(Utils.getResourseIdByName(context.getPackageName(),"id","unsupported_design_text"));
			tv.setVisibility(View.VISIBLE);
		}
		return questionUi;
	}

	/**
	 * grdDecreteChoice is only set when load found answers, so this relies on that.
	 */
	public void reLoad() {
		setAdapter();
	}
	
	private void conceptSelected(long answerId){
		// A later pick on the same page overwrites the earlier one.
		answerIds.put(curPageIndex,answerId);
	}

	@Override
	public boolean save(Section section) throws Exception {
		
		boolean saved = false,required;
		
		required = section.isRequired();
		if (answers.size() > 0){
			// A pick on the current page is required before moving on; without one a toast is
			// shown and false is returned.
			if(answerIds.get(curPageIndex) != null){
				Response response = section.getQuestions().get(0).getResponse();
				List<Long> answerIds = new ArrayList<Long>();
				// The picks of all pages so far are written to the response on every step, not
				// only on the last page.
				for(Long id : this.answerIds.values()){
					answerIds.add(id);
				}
				response.setAnswerIds(answerIds);
				
				// Only the last page reports the section as finished; earlier pages advance and
				// return false.
				if (curPageIndex == pageCount - 1) {
					saved = true;
				} else {
					curPageIndex++;
					setAdapter();
				}
				
			}else{
				Toast.makeText(context, context.getResources().getString(Utils.getResourseIdByName(context.getPackageName(),"string","generaliz_validation_msg")), Toast.LENGTH_SHORT).show();
			}	
		}else{
			saved = true;
		}
		return saved;
	}
	
	private void setAdapter(){
		
		// A fresh adapter each time, so the cell cache and button list start empty for the new
		// page, e.g. page 2 with 4 per page starts at answer 8.
		adapter = new DescreteChoiceAdapter(curQuestion, curPageIndex*conceptsPerPage, conceptsPerPage, context, this);
		grdDecreteChoice.setAdapter(adapter);
		// The page is shown 1-based, e.g. index 0 of 3 pages fills step_of with 1 and 3.
		txtCurStep.setText(String.format(context.getResources().getString(Utils.getResourseIdByName(context.getPackageName(),"string","step_of")), (curPageIndex+1),pageCount));
	}

	@Override
	public boolean requiresScroll() {
		return false;
	}

	@Override
	public boolean goingBack() {
		// Leaving a page backwards discards its pick, while the previous page's pick stays in the
		// map.
		answerIds.remove(curPageIndex);
		
		if (curPageIndex > 0) {
			curPageIndex--;
			setAdapter();
		} else {
			// From the first page every pick is dropped, the saved response is set to null and
			// true is returned; any other page returns false.
			answerIds.clear();
			curQuestion.getResponse().setAnswerIds(null);
			return true;
		}
		return false;
	}

	@Override
	public String getValidationMessage() {
		// A missing pick is reported by the toast in save instead.
		return "";
	}

}
