/*
 * Shows a chain of dependent drop-downs, one per question of the section, where each level lists
 * only the answers whose parent option text matches the picks made above it. answerIds and
 * answerTexts hold one pick per level, in order, and are the state every method shares. load seeds
 * them from saved responses, onItemSelected edits them, and addSpinners rebuilds the rows from
 * them. Every edit rebuilds all rows from the top, down to the first unpicked level, and save
 * copies the picks into the questions' responses and clears the rest.
 */
package com.norvabex.androidsdk.surveys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Answer;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Response;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;
import com.norvabex.androidsdk.widgets.SpinnerButton;

import java.util.ArrayList;
import java.util.List;

public class DynamicLookUpTable implements ISurveyUI, AdapterView.OnItemSelectedListener {


	private LayoutInflater inflator;
	private Context context;
	private LinearLayout spinnerHolderLinlay;
	
	private ArrayList<Question> questions;
	/**
	 * Parallel lists that always grow, shrink and change together; addSpinners and save read entry
	 * i as the pick for level i.
	 */
	private ArrayList<Long> answerIds = new ArrayList<Long>();
	private ArrayList<String> answerTexts = new ArrayList<String>();
	

	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {
		this.context = context;
		// Kept in the field because addSpinners also runs later, from selection callbacks, after
		// load has returned.
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		questions = section.getQuestions();
		this.answerIds = new ArrayList<Long>();
		this.answerTexts = new ArrayList<String>();
		for (Question question : questions) {
			
			//check for already saved ids, if present add them all to answerIds and answerTexts
			Response resp = question.getResponse();
			// Only the first saved id is used, and only if it is still one of the question's
			// answers; otherwise nothing is added for this question.
			if(resp.getAnswerIds() != null && resp.getAnswerIds().size() > 0) {
				long curAnsId = resp.getAnswerIds().get(0);
				
				for (Answer answer : question.getAnswers()) {
					if(answer.getId() == curAnsId) {
						this.answerIds.add(curAnsId);
						this.answerTexts.add(answer.getText());
					}
				}
				
			}
		}
		
		LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflator.inflate(Utils.getResourseIdByName(context.getPackageName() , "layout", "survey_dynamic_lookup"), parent, false);
		
		final TextView txtQuestion = (TextView) rootView.findViewById(Utils.getResourseIdByName(context.getPackageName() , "id", "surveyQuestion"));
		
		spinnerHolderLinlay = (LinearLayout) rootView.findViewById(Utils.getResourseIdByName(context.getPackageName() , "id", "spinHolder"));
		
		Utils.setQuestionText(this.context, section, txtQuestion);
		
		if(SectionSettings.getSectionTitleFont() != null) {
			txtQuestion.setTypeface(SectionSettings.getSectionTitleFont());
		}
		
		if(SectionSettings.getSectionTitleFont() != null) {
			txtQuestion.setTypeface(SectionSettings.getSectionTitleFont());
		}
		
		// An all-zero colour counts as unset, so (0,0,0) leaves the layout's colour; a single
		// non-zero part, e.g. (0,0,10), is enough to apply it.
		if(SectionSettings.getSectionTitleColor()[0] != 0 || SectionSettings.getSectionTitleColor()[1] != 0 || SectionSettings.getSectionTitleColor()[2] != 0) { 
			txtQuestion.setTextColor(Color.rgb(SectionSettings.getSectionTitleColor()[0], SectionSettings.getSectionTitleColor()[1],  SectionSettings.getSectionTitleColor()[2])); 
		}
		
		if(SectionSettings.getSectionTitleFrame() != null) {
			txtQuestion.setBackground(SectionSettings.getSectionTitleFrame());
		} else if(SectionSettings.getSectionTitleFrameColor()[0] != 0 || SectionSettings.getSectionTitleFrameColor()[1] != 0 || SectionSettings.getSectionTitleFrameColor()[2] != 0) {
			txtQuestion.setBackgroundColor(Color.rgb(SectionSettings.getSectionTitleFrameColor()[0], SectionSettings.getSectionTitleFrameColor()[1],  SectionSettings.getSectionTitleFrameColor()[2])); 
		}
		
		// The recursion in addSpinners adds one row per restored pick, plus one empty row if
		// questions remain.
		addSpinners(0);
		
		return rootView;
	}
	
	@SuppressLint("InlinedApi")
	private void addSpinners(int index) {
		if(index == 0) { // remove everything, and create only 1st spinner
			spinnerHolderLinlay.removeAllViews();
		} else { // add line and spinner below
			View v = new View(context);
			v.setBackgroundColor(Color.GRAY);
			spinnerHolderLinlay.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		}
		
		 SpinnerButton customeSpinnerButton = (SpinnerButton)inflator.inflate(Utils.getResourseIdByName(context.getPackageName() , "layout", "survey_dynamic_lookup_spinner"), spinnerHolderLinlay
				, false);
		 
		 customeSpinnerButton.setOnItemSelectedListner(this);
		 
		 // The tag is the row's level; onItemSelected reads it back to know which pick changed.
		 customeSpinnerButton.setTag(index);
		
		
		List<Answer> answers = questions.get(index).getAnswers();
		
		// if in 2nd spinner or further, filter answers based on parent options(the previous selections in chain)
		if(index > 0){
			
			answers = new ArrayList<Answer>();
			StringBuilder tempAns = new StringBuilder();
			// Joins the picks above this level, each followed by a comma: picks "Red" and "Small"
			// give "Red,Small,".
			for(int i = 0; i < index; i++){
				tempAns.append(answerTexts.get(i) + ",");
			}
			
			for (Answer answer : questions.get(index).getAnswers()) {
				// With all commas stripped, a level-1 answer whose parent text is "Red" or "Red,"
				// matches "Red,"; deeper levels keep the trailing comma, so a level-2 answer needs
				// parent text exactly "Red,Small,".
				if(index == 1) {
					// in case of 1st parent, remove , if any
					if(answer.getParentOptionText().replace(",", "").trim().equals(tempAns.toString().replace(",", "").trim()))
						answers.add(answer);
				}
				else if(answer.getParentOptionText().trim().equals(tempAns.toString().trim()))
					answers.add(answer);
			}
			
		}
		
		 DynamicLookUpAdapter adapter = new DynamicLookUpAdapter(context, answers);
		 
		 customeSpinnerButton.setAdapter(adapter);
		 
		 spinnerHolderLinlay.addView(customeSpinnerButton);	
		 
		 // Restores this level's pick when one exists; rows past the last pick start with no
		 // selection.
		 if(answerIds.size() > index) {
			 
			 customeSpinnerButton.setSelectedId(answerIds.get(index));
		 } 

		
		// Rows shown = min(picks + 1, questions): with 3 questions and 1 pick, levels 0 and 1
		// appear.
		if(answerIds.size() > index && questions.size() > index + 1) { // means this is the last selected option and more questions are left, so add another row
			addSpinners(index + 1);
		}
		
	}
	
	@Override
	public boolean save(Section section) throws Exception {
		// A required section needs a pick at every level, so 2 picks for 3 questions fails.
		if(section.isRequired() && answerIds.size() < questions.size()) {
			
			return false;			
		}
		else {
			 
			// Questions up to the chosen depth get their pick; those below lose any earlier one,
			// which was filtered by picks that may have changed.
			for (int i = 0; i < answerIds.size(); i++) {
				Response resp = questions.get(i).getResponse();
				
				ArrayList<Long> ansIds = new ArrayList<Long>();
				ansIds.add(answerIds.get(i));
				resp.setAnswerIds(ansIds);
			}
			for (int i = answerIds.size(); i < questions.size(); i++)
				questions.get(i).getResponse().setAnswerIds(null);
			
			
			return true;
		}
		
	}
	@Override
	public boolean goingBack() {
		return true;
	}
	@Override
	public boolean requiresScroll() {
		return true;
	}
	@Override
	public String getValidationMessage() {
		// Uses the context stored by load, so load must run first.
		return context.getString(Utils.getResourseIdByName(context.getPackageName() , "string", "error_section_not_answered"));
	}



	/**
	 * Rows use the text_with_radio layout; item ids are Answer ids, not list positions.
	 */
	private static class DynamicLookUpAdapter extends ArrayAdapter<Answer> {

		

		public DynamicLookUpAdapter(Context context, List<Answer> objects) {
			super(context, Utils.getResourseIdByName(context.getPackageName() , "layout", "text_with_radio"), objects);
		}
		
		@Override
		public long getItemId(int position) {
			return getItem(position).getId();
		}
		
		
	}



	@Override
	public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
		// Reads the level from the tag addSpinners set on the row's view.
		SpinnerButton spin = (SpinnerButton) view;
		
		int index = (Integer)view.getTag();
		
		Answer curAnswer = (Answer)spin.getItem(position);
		
		if(answerIds.size() > index) { // answer already exists at that index
			
			// With picks [A,B,C] and a new pick D at level 1, the lists become [A,D] and every row
			// is rebuilt, so level 2 is offered again, filtered by A and D.
			if(curAnswer.getId() != answerIds.get(index)) { // new selection is different from previous
				// keep the selections above this one, drop the ones below
				
				answerIds.set(index, curAnswer.getId());
				answerTexts.set(index, curAnswer.getText());
				for(int i = answerIds.size() - 1; i > index; i--) {
					answerIds.remove(i);
					answerTexts.remove(i);
				}
				addSpinners(0);
			} // else, selection is the same, do nothing
			
				
		} else {
			
			// A pick on the empty row appends one entry; the rebuild then adds the next row if
			// more questions remain.
			answerIds.add(curAnswer.getId());
			answerTexts.add(curAnswer.getText());
			addSpinners(0);
		}
		
		
		
	}



	/**
	 * Clearing a selection leaves the stored picks unchanged.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}


}
