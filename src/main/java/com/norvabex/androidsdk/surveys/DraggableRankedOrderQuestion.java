/*
 * Shows a ranked-order question as a list the user reorders by dragging, and stores the final
 * order as answer ids with ranks. load builds a fresh view each call, ensures the first question
 * has a Response, and binds an IconicAdapter over the question's answers; a drop moves an item and
 * sets orderChanged. save writes the ids and 1-based ranks only after a drag, otherwise empty
 * lists, and a required section fails until a drag happens. Subtype C shows answer images and
 * opens them in ImagePreview on tap.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvabex.androidsdk.ImagePreview;
import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Answer;
import com.norvabex.androidsdk.model.Response;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;
import com.norvabex.androidsdk.widgets.TouchListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DraggableRankedOrderQuestion implements ISurveyUI {
	private LayoutInflater inflator;
	private List<Answer> answers;
	private ImageView img;
	private Section section;
	private IconicAdapter adapter = null;
	private Context mContext;
	/**
	 * Set only by a drag; gates whether save records ranks and whether rows show their index.
	 */
	private boolean orderChanged = false;
	private Response response;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		mContext = context;
		this.section = section;
		answers = section.getQuestions().get(0).getAnswers();
		response = section.getQuestions().get(0).getResponse();
		// A missing response is created and attached so save can always write to it.
		if (response == null)
		{
			response = new Response();
			section.getQuestions().get(0).setResponse(response);
		}

		inflator = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent on every load, unlike the other question types that reuse a
		// cached view.
		View questionView = inflator.inflate(
				Utils.getResourseIdByName(mContext.getPackageName(), "layout", "survey_draggable_rankorder"),
				null);

		TextView questionTextView = (TextView) questionView
				.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "surveyQuestion"));
		Utils.setQuestionText(mContext, section, questionTextView);
		if (SectionSettings.getSectionTitleFont() != null) 
			questionTextView.setTypeface(SectionSettings.getSectionTitleFont());
		if (SectionSettings.getSectionTitleFont() != null) 
			questionTextView.setTypeface(SectionSettings.getSectionTitleFont());
		if (SectionSettings.getSectionTitleColor()[0]!= 0 || SectionSettings.getSectionTitleColor()[1]!=0 || SectionSettings.getSectionTitleColor()[2]!=0) 
			questionTextView.setTextColor(Color.rgb(SectionSettings.getSectionTitleColor()[0],SectionSettings.getSectionTitleColor()[1],SectionSettings.getSectionTitleColor()[2]));
		if (SectionSettings.getSectionTitleFrame() != null) 
			questionTextView.setBackground(SectionSettings.getSectionTitleFrame());
		else  if (SectionSettings.getSectionTitleFrameColor()[0]!= 0 || SectionSettings.getSectionTitleFrameColor()[1]!=0 || SectionSettings.getSectionTitleFrameColor()[2]!=0) 
			questionTextView.setBackgroundColor(Color.rgb(SectionSettings.getSectionTitleFrameColor()[0], SectionSettings.getSectionTitleFrameColor()[1], SectionSettings.getSectionTitleFrameColor()[2]));

		TouchListView touchListView = (TouchListView) questionView.findViewById(android.R.id.list);

		adapter = new IconicAdapter();
		// Each load starts unranked even if the section was ranked before, so the user must drag
		// again to answer.
		orderChanged = false;

		touchListView.setAdapter(adapter);
		touchListView.setDropListener(onDrop);
		touchListView.setRemoveListener(onRemove);

		// Only subtype C opens a tap preview, matching the rows that show images.
		if (section.getSubtype().equalsIgnoreCase("C")) {
			touchListView.setOnItemClickListener(onClick);
		}
		return questionView;
	}

	@Override
	public boolean save(Section section) throws Exception {
		ArrayList<Long> answerIds = new ArrayList<Long>();
		ArrayList<Float> ranks = new ArrayList<Float>();

		// Example: answers A, B, C dragged into the order B, C, A give ids [B, C, A] and ranks
		// [1.0, 2.0, 3.0].
		if (orderChanged) {
			for (int i = 0; i < adapter.getCount(); i++) {
				Answer ans = adapter.getItem(i);
				answerIds.add(ans.getId());
				ranks.add((float) (i + 1));
			}
		}

		// Both lists are always replaced, so an unchanged order stores empty lists over any
		// earlier ranks.
		response.setAnswerIds(answerIds);
		response.setRanks(ranks);

		// An optional section passes with empty ranks when nothing was dragged.
		if (!orderChanged && section.isRequired())
			return false;
		else
			return true;
	}

	@Override
	public boolean requiresScroll() {
		return SectionSettings.isContainerRequiredScroll();
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	@Override
	public String getValidationMessage() {
		// The same not-answered message is returned whatever made save fail.
		return mContext.getString(Utils.getResourseIdByName(mContext.getPackageName(), "string",
				"error_section_not_answered"));
	}

	/**
	 * Removing and then inserting at to places the item by positions after removal: from 0 to 2 in
	 * [A, B, C] gives [B, C] and then [B, C, A].
	 */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// ArrayAdapter edits the answers list it was built with, so the question's own answer
			// order changes along with the display.
			Answer item = adapter.getItem(from);

			adapter.remove(item);
			adapter.insert(item, to);
			orderChanged = true;
		}
	};

	/**
	 * Removal drops the answer from the list but does not set orderChanged.
	 */
	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
			adapter.remove(adapter.getItem(which));
		}
	};

	class IconicAdapter extends ArrayAdapter<Answer> {
		/**
		 * Keeps one row per answer id and ignores convertView, so each answer keeps its own view
		 * and loaded image across redraws.
		 */
		HashMap<Long, View> usedViews = new HashMap<Long, View>();

		IconicAdapter() {
			super(mContext, Utils.getResourseIdByName(mContext.getPackageName(), "layout",
					"survey_draggable_item"), answers);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			Answer ans = getItem(position);
			row = usedViews.get(ans.getId());
			if (row == null) {
				row = inflator.inflate(Utils.getResourseIdByName(mContext.getPackageName(), "layout",
						"survey_draggable_item"), parent, false);
				usedViews.put(ans.getId(), row);
			}

			img = (ImageView) row.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "icon"));
			if (section.getSubtype().equalsIgnoreCase("C")) {
				// The tag records the address already loaded into this row, so the image is
				// fetched again only when it differs.
				if (!("http://media.example" + ans.getUrl()).equals(img
						.getTag())) {
					img.setTag("http://media.example" + ans.getUrl());
					Utils.setImage("http://media.example" + ans.getUrl(), img, mContext);
				}
			} else
				img.setVisibility(View.GONE);

			TextView txtAnswer = (TextView) row.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "txtOption"));
			txtAnswer.setText(ans.getText());

			TextView txtIndex = (TextView) row.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "txtIndex"));
			// Index numbers appear only after a drag, so an untouched list shows none.
			if (orderChanged)
				txtIndex.setText(String.valueOf(position + 1));
			else
				txtIndex.setText("");

			return (row);
		}
	}

	private AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> l, View v, int pos, long id) {
			// Opens the tapped answer's image, with the media host prefix, under an empty title.
			Intent i = new Intent(mContext, ImagePreview.class);
			i.putExtra("SurveySwipeActivity_EXTRA_IMAGE_URL", "http://media.example"
					+ adapter.getItem(pos).getUrl());
			i.putExtra("SurveySwipeActivity_EXTRA_TITLE", "");
			mContext.startActivity(i);
		}
	};

}
