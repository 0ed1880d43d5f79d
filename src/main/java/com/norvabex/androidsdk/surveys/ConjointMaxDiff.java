/*
 * Shows a section whose first two questions are answered from one list view: a header row with
 * both question texts, then one row per answer with a "most" and a "least" radio button and a
 * thumb image beside each. The two questions' answer lists are read index by index, so row p
 * stands for answer p - 1 in both lists. ConjointMatrixAdapter keeps each column's state in maps
 * keyed by the resource id of that column's radio button, so a button's own view id tells which
 * column it belongs to. load must run before the adapter is built, because the adapter reads the
 * static context and inflator that load sets. The chosen answer indexes stay in the adapter until
 * save turns them into answer ids on each question's response.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.SectionSettings;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Answer;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * load builds the view and save stores the picks; the other methods give fixed answers to
 * navigation or look up a validation message by resource name.
 */
public class ConjointMaxDiff implements ISurveyUI {

	/**
	 * Supplies count plus one rows: with 3 answers getCount is 4, position 0 is the header and
	 * position 2 shows answer index 1 in both lists, so the least question's answers are expected
	 * in the same order and number as the most question's.
	 */
	public static class ConjointMatrixAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
		private HashMap<Integer, Question> questions = new HashMap<Integer, Question>();
		private HashMap<Integer, List<Answer>> answers = new HashMap<Integer, List<Answer>>();
		/**
		 * Maps a column key to the selected answer index, not the view row; a missing key means
		 * nothing is chosen in that column.
		 */
		private HashMap<Integer, Integer> checkedPositions= new HashMap<Integer, Integer>();
		/**
		 * Holds the answer id from each question's saved response, or 0 when there was none; it is
		 * matched against answers only when a row is first inflated.
		 */
		private HashMap<Integer, Long> ansSelectedAtInit = new HashMap<Integer, Long>();
		/**
		 * These lists only grow; onCheckedChanged walks them to uncheck buttons in other rows and
		 * finds a button's index here to reach its row's thumbs.
		 */
		private HashMap<Integer, List<RadioButton>> radioButtons = new HashMap<Integer, List<RadioButton>>();

		private List<ImageView> thumbsLeft = new ArrayList<ImageView>();
		private List<ImageView> thumbsRight = new ArrayList<ImageView>();

		/**
		 * Every map is filled under the chkMost and chkLeast ids, so context must already be set
		 * by load; the radio button lists start empty and fill as getView inflates rows.
		 */
		public ConjointMatrixAdapter(Question questionMost, Question questionleast, long ansIdMostSelected, long ansIdLeastSelected) {
			questions.put(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost"), questionMost);
			questions.put(Utils.getResourseIdByName(context.getPackageName(), "id", "chkLeast"), questionleast);

			answers.put(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost"), questionMost.getAnswers());
			answers.put(Utils.getResourseIdByName(context.getPackageName(), "id", "chkLeast"), questionleast.getAnswers());

			ansSelectedAtInit.put(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost"), ansIdMostSelected);
			ansSelectedAtInit.put(Utils.getResourseIdByName(context.getPackageName(), "id", "chkLeast"), ansIdLeastSelected);

			radioButtons.put(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost"), new ArrayList<>());
			radioButtons.put(Utils.getResourseIdByName(context.getPackageName(), "id", "chkLeast"), new ArrayList<>());
		}

		@Override
		public int getCount() {
			// Counts one header row plus one row per answer of the most question.
			return answers.get(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost")).size() + 1;
		}

		@Override
		public Answer getItem(int position) {
            // The header gets a blank Answer, whose text getView never reads.
            if (position == 0)
                return new Answer();
			return answers.get(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost")).get(position -1);
		}

		@Override
		public long getItemId(int position) {
            // The header reports id 0; every other row reports its answer's id.
            if (position == 0)
                return 0;
			return answers.get(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost")).get(position - 1).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Answer ansMost = getItem(position);

            boolean isCorrectItem = false;
            if (convertView != null) {
                // A recycled view is reused only if its id matches the kind of row needed, so a
                // header view is never bound as an answer row or the other way round.
                if (position == 0 && convertView.getId() == Utils.getResourseIdByName(context.getPackageName(), "id", "conjoint_max_diff_header")) {
                    isCorrectItem = true;
                } else if (position != 0 && convertView.getId() == Utils.getResourseIdByName(context.getPackageName(), "id", "conjoint_max_diff_row")) {
                    isCorrectItem = true;
                }
            }

			ViewGroup itemView;
			if(isCorrectItem) {
				itemView = (ViewGroup) convertView;
			} else {
                if (position == 0) {
                    // Header texts are set only on inflation, since a reused header view still
                    // holds them.
                    itemView = (ViewGroup) inflator.inflate(Utils.getResourseIdByName(context.getPackageName(), "layout", "survey_conjoint_max_diff_header"), parent, false);
                    TextView txtMost = (TextView) itemView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "txtMost"));
                    TextView txtLeast = (TextView) itemView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "txtLeast"));
                    txtMost.setText(questions.get(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost")).getDisplayQuestionText());
                    txtLeast.setText(questions.get(Utils.getResourseIdByName(context.getPackageName(), "id", "chkLeast")).getDisplayQuestionText());
                } else {
                    itemView = (ViewGroup) inflator.inflate(Utils.getResourseIdByName(context.getPackageName(), "layout", "survey_conjoint_max_diff_row"), parent, false);
                    final RadioButton chkMost = (RadioButton) itemView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost"));
                    final RadioButton chkLeast = (RadioButton) itemView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "chkLeast"));
                    final ImageView thumbLeft = (ImageView) itemView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "imgThumbLeft"));
                    final ImageView thumbRight = (ImageView) itemView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "imgThumbRight"));

                    // Buttons and thumbs are registered once, when a row is inflated, in inflation
                    // order: a row's buttons and thumbs share one index, which is not its position,
                    // since the list reuses rows for other positions.
                    radioButtons.get(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost")).add(chkMost);
                    radioButtons.get(Utils.getResourseIdByName(context.getPackageName(), "id", "chkLeast")).add(chkLeast);

                    thumbsLeft.add(thumbLeft);
                    thumbsRight.add(thumbRight);

                    // The initial selection is entered in checkedPositions here, and the bind below
                    // shows it, before the listener is attached, so onCheckedChanged does not run.
                    if (ansSelectedAtInit.get(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost")) == answers.get(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost")).get(position - 1).getId()) {
                        checkedPositions.put(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost"), position - 1);
                    }

                    if (ansSelectedAtInit.get(Utils.getResourseIdByName(context.getPackageName(), "id", "chkLeast")) == answers.get(Utils.getResourseIdByName(context.getPackageName(), "id", "chkLeast")).get(position - 1).getId()) {
                        checkedPositions.put(Utils.getResourseIdByName(context.getPackageName(), "id", "chkLeast"), position - 1);
                    }
                }
			}

            if (position != 0) {
                RadioButton chkMost = (RadioButton) itemView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost"));
                RadioButton chkLeast = (RadioButton) itemView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "chkLeast"));
                ImageView thumbLeft = (ImageView) itemView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "imgThumbLeft"));
                ImageView thumbRight = (ImageView) itemView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "imgThumbRight"));

                // Tags carry the answer index that onCheckedChanged stores; they are set on every
                // bind because a recycled row can stand for another position.
                chkMost.setTag(position - 1);
                chkLeast.setTag(position - 1);

                // The row shows the checks and thumbs of the position it now stands for.
                chkMost.setOnCheckedChangeListener(null);
                chkLeast.setOnCheckedChangeListener(null);
                // A button is checked when its answer index is the stored one for its column: with
                // most stored as 2, only the chkMost on position 3 is checked.
                chkMost.setChecked(Integer.valueOf(position - 1).equals(checkedPositions.get(chkMost.getId())));
                chkLeast.setChecked(Integer.valueOf(position - 1).equals(checkedPositions.get(chkLeast.getId())));
                if (chkMost.isChecked())
                    thumbLeft.setImageResource(Utils.getResourseIdByName(context.getPackageName(), "drawable", "thumbs_up"));
                else
                    thumbLeft.setImageBitmap(null);
                if (chkLeast.isChecked())
                    thumbRight.setImageResource(Utils.getResourseIdByName(context.getPackageName(), "drawable", "thumbs_down"));
                else
                    thumbRight.setImageBitmap(null);

                // Listeners are attached only after the bind, so the setChecked calls above never
                // reach onCheckedChanged while later taps do.
                chkMost.setOnCheckedChangeListener(this);
                chkLeast.setOnCheckedChangeListener(this);

                TextView txtAnswer = (TextView) itemView.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "txtAnswer"));
                txtAnswer.setText(ansMost.getText());
            }

			return itemView;
		}

		@Override
		public void onCheckedChanged(CompoundButton btn, boolean checked) {
            // pos is the answer index from the tag set in getView, and the button's view id
            // selects the column.
            int pos = (Integer)btn.getTag();
            int id = btn.getId();
            // The index of the button's row among the inflated rows, which its thumbs share.
            int row = radioButtons.get(id).indexOf(btn);

			// Checking a button unchecks every other button in its column, and the opposite
			// column's button in the same row view, so one answer cannot be both most and least. Each
			// setChecked(false) re-enters this method with checked false, which clears that row's
			// thumbs and stored position.
			if (checked) {
				// Example: most is on answer 0 and least on answer 2, and the user checks most on
				// answer 2. The loop unchecks most on answer 0, which removes most 0, and least on
				// answer 2, which removes least 2. Then most is stored as 2 and that row shows the
				// thumbs up.
				for (int key : radioButtons.keySet())
				{
					for (int i=0; i< radioButtons.get(key).size(); i++) {
						RadioButton rdBtn = radioButtons.get(key).get(i);

						// Buttons that are already unchecked do not notify their listener, so only
						// the previously checked button in this column re-enters this method.
						if (rdBtn != btn && key == id)
							rdBtn.setChecked(false);
						// Only the opposite column's button whose parent is this button's row view
						// is unchecked, and only when it is checked.
						if (rdBtn.getParent() == btn.getParent() && key != id && rdBtn.isChecked()) {
							rdBtn.setChecked(false);
						}
					}
				}

				// save most/least selection position
				checkedPositions.put(id, pos);

				// The thumb is set after the loop because unchecking the same row's opposite
				// button has just cleared both thumbs of the row.
				if(id == Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost")) {
					// row is the inflation index found above, so the thumb changed is the one
					// inflated with this button.
					thumbsLeft.get(row).setImageResource(Utils.getResourseIdByName(context.getPackageName(), "drawable", "thumbs_up"));
					thumbsRight.get(row).setImageBitmap(null);
				} else {
					thumbsLeft.get(row).setImageBitmap(null);
					thumbsRight.get(row).setImageResource(Utils.getResourseIdByName(context.getPackageName(), "drawable", "thumbs_down"));
				}
			} else {
				// forget the selection when its button gets unchecked
				Integer checkedPos = checkedPositions.get(id);
				// The stored pick is removed only when it equals this button's index, so a
				// column's selection is cleared only by the button that holds it.
				if (checkedPos != null && checkedPos == pos)
					checkedPositions.remove(id);
				// Both thumbs of the row are cleared, whichever column this button belongs to.
				thumbsLeft.get(row).setImageBitmap(null);
				thumbsRight.get(row).setImageBitmap(null);
			}
		}

		/**
		 * Returns the answer id at the stored most index, or -1 when nothing is chosen in that
		 * column.
		 */
		public long getMostAnsId() {

			if(checkedPositions.containsKey(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost"))) {
				int pos = checkedPositions.get(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost"));
				return answers.get(Utils.getResourseIdByName(context.getPackageName(), "id", "chkMost")).get(pos).getId();
			}
			return -1;
		}

		/**
		 * Works like getMostAnsId but reads the least answer list; any exception while reading it
		 * is printed and gives -1, which save treats as no choice.
		 */
		public long getLeastAnsId() {

			if(checkedPositions.containsKey(Utils.getResourseIdByName(context.getPackageName(), "id", "chkLeast"))) {
				try {
					int pos = checkedPositions.get(Utils.getResourseIdByName(context.getPackageName(), "id", "chkLeast"));
					return answers.get(Utils.getResourseIdByName(context.getPackageName(), "id", "chkLeast")).get(pos).getId();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return -1;
		}
	}

    /**
     * Static, so shared by every instance and by the adapter; load sets both before it creates the
     * adapter.
     */
    private static LayoutInflater inflator;
    private static Context context;
    private Question questionMost;
    private Question questionLeast;
    private ConjointMatrixAdapter adapter;

    @Override
    public View load(ViewGroup parent, Context ctx, Survey survey, Section section) {
        View root;
        context = ctx;

        // The section needs at least two questions: index 0 is the most question and index 1 the
        // least question.
        questionMost = section.getQuestions().get(0);
        questionLeast = section.getQuestions().get(1);

		// 0 stands for no saved answer; otherwise the first saved answer id of each response
		// preselects that column.
		long ansIdMostSelected = 0;
		long ansIdLeastSelected = 0;
		
        if(questionMost.getResponse().getAnswerIds()!=null && questionMost.getResponse().getAnswerIds().size()>0)
			ansIdMostSelected = questionMost.getResponse().getAnswerIds().get(0);
        if(questionLeast.getResponse().getAnswerIds()!=null && questionLeast.getResponse().getAnswerIds().size()>0)
			ansIdLeastSelected = questionLeast.getResponse().getAnswerIds().get(0);

        inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflator.inflate(Utils.getResourseIdByName(context.getPackageName(),"layout","survey_conjoint_max_diff"), parent, false);

        final ListView view = (ListView) root.findViewById(Utils.getResourseIdByName(context.getPackageName(), "id", "conjointMainList"));
        TextView txtQuestion = (TextView)root.findViewById(Utils.getResourseIdByName(context.getPackageName(),"id","txtQuestion"));

        // Created only after context and inflator are set, since its constructor reads context.
        adapter = new ConjointMatrixAdapter(questionMost, questionLeast, ansIdMostSelected, ansIdLeastSelected);
        view.setAdapter(adapter);
		
        Utils.setQuestionText(context,section,txtQuestion);
        if(SectionSettings.getSectionTitleFont()!=null)
            txtQuestion.setTypeface(SectionSettings.getSectionTitleFont());
        if(SectionSettings.getSectionTitleFont()!=null)
            txtQuestion.setTypeface(SectionSettings.getSectionTitleFont());

        // An all-zero colour keeps the layout's own text colour: {0,0,0} skips the call, while
        // {0,0,1} sets rgb(0,0,1).
        if (SectionSettings.getSectionTitleColor()[0]!=0 ||
                SectionSettings.getSectionTitleColor()[1]!=0  ||
                SectionSettings.getSectionTitleColor()[2]!=0)
            txtQuestion.setTextColor(Color.rgb(SectionSettings.getSectionTitleColor()[0],  //  red
                            SectionSettings.getSectionTitleColor()[1],  // green
                            SectionSettings.getSectionTitleColor()[2]));  // blue

        // A frame drawable takes precedence over a frame colour, and the colour follows the same
        // all-zero rule as the text colour.
        if (SectionSettings.getSectionTitleFrame() != null)
            txtQuestion.setBackground(SectionSettings.getSectionTitleFrame());
        else if (SectionSettings.getSectionTitleFrameColor()[0]!=0 ||
                SectionSettings.getSectionTitleFrameColor()[1]!=0  ||
                SectionSettings.getSectionTitleFrameColor()[2]!=0)
            txtQuestion.setBackgroundColor(Color.rgb(SectionSettings.getSectionTitleFrameColor()[0],  //  red
                            SectionSettings.getSectionTitleFrameColor()[1],  // green
                            SectionSettings.getSectionTitleFrameColor()[2]));  // blue
        
        return root;
    }

    @Override
    public boolean save(Section section) throws Exception {
        boolean saved = false;
        boolean isRequired = true;
        // Since isRequired is true, answers are written only when both columns have a choice; each
        // is stored as a one-element answer id list.
        if(!isRequired || (adapter.getMostAnsId() != - 1 &&  adapter.getLeastAnsId() != -1)) {
            if(adapter.getMostAnsId() != -1){
                List<Long> ansIdsMost = new ArrayList<>();
                ansIdsMost.add(adapter.getMostAnsId());
                questionMost.getResponse().setAnswerIds(ansIdsMost);
            }
            if(adapter.getLeastAnsId() != -1){
                List<Long> ansIdsLeast = new ArrayList<>();
                ansIdsLeast.add(adapter.getLeastAnsId());
                questionLeast.getResponse().setAnswerIds(ansIdsLeast);
            }
            saved = true;
        }
        // When a choice is missing nothing is written, and only a required section blocks; an
        // optional one returns true and keeps its earlier responses.
        if (!saved && section.isRequired())
            return false;
        return true;
    }

    @Override
    public boolean goingBack() {
        // Allows going back without calling save, so unsaved picks are not written.
        return true;
    }

    @Override
    public boolean requiresScroll() {
        return true;
    }

    @Override
    public String getValidationMessage() {
        // Looks the message up by resource name against the static context set in load.
        return context.getString((Utils.getResourseIdByName(context.getPackageName(),"string","error_section_not_answered")));
    }
}
