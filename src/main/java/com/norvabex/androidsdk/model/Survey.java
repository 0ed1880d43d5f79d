/*
 * Survey holds one survey definition parsed from JSON. fromJSONObj copies the known keys into
 * fields, builds Section objects through loadSurveySections, keeps the whole input as
 * originalString and parses the completion timestamp into a Date. toJSONObj writes the same keys
 * back, and getResponse walks every section and question to collect the given answers into a JSON
 * array. The display title and subtitle are filled lazily from the plain ones and cleared when
 * those setters run. The static fromJSONArray helpers turn JSON into one Survey or a list of them.
 */
package com.norvabex.androidsdk.model;

import com.norvabex.androidsdk.R;
import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.controller.JSONenabled;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Survey A survey class to hold the survey data
 */
public class Survey implements JSONenabled, Serializable {

	private static final long serialVersionUID = 1L;

	public static String TAG = "Survey";

	/**
	 * Used both by setCompletedDate(String) for parsing and by getFormatedCompletedDate for
	 * output: two-digit month, day, four-digit year, then 24-hour time.
	 */
	private static final String COMPLETED_DATE_FORMAT = "MM/dd/yyyy HH:mm";

    protected long invitationID;
	protected long surveyID;
	protected long campaignBatchID;
	protected boolean isHistory = false;
	protected String logoURL;
	protected String reportURL;
	protected String logic = null;
	/**
	 * Stays null until fromJSONObj sees a "sections" key, so getSections can return null.
	 */
	List<Section> sections = null;
	/**
	 * Empty rather than null, so toJSONObj writes "" when no "surveyURL" key was read.
	 */
	private String surveyURL = "";
	/**
	 * Raw "completeTimestamp" text; after fromJSONObj it is "" rather than null when the key is
	 * missing, because optString is used.
	 */
	private String completeTimestamp = null;

	/**
	 * Parsed form of completeTimestamp; it becomes the epoch when the text does not match
	 * COMPLETED_DATE_FORMAT.
	 */
	private Date completedDate = null;

    protected String title;
    protected String subtitle;

    //////////
    // local fields for keeping the displayed strings
    protected String displayTitle = null;
    /**
     * Both display fields are cached copies filled on the first getDisplay call; setTitle and
     * setSubtitle reset them to null so the next read picks up the new text.
     */
    protected String displaySubtitle = null;

	protected long pointValue;

    protected String originalString; // original surveyDefinition as json String

    private boolean langRTL = false;

    /**
     * Cleared by setTitle and setSubtitle whenever the text changes.
     */
    private boolean langChecked = false;

    /**
     * Stays at 10 until setLanguageId is called; fromJSONObj never sets it.
     */
    private int languageId = 10;


	public long getCampaignBatchID() {
		return campaignBatchID;
	}

	public void setCampaignBatchID(long campaignBatchID) {
		this.campaignBatchID = campaignBatchID;
	}

	public long getSurveyID() {
		return surveyID;
	}

	public boolean isHistory() {
		return isHistory;
	}

	public String getLogoURL() {
		return logoURL;
	}

	public String getReportURL() {
		return reportURL;
	}

	public String getLogic() {
		return logic;
	}

	public void setLogoURL(String nLogo) {
		logoURL = nLogo;
	}

	public void setReportURL(String nReport) {
		reportURL = nReport;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}

	public void setSurveyID(long surveyID) {
		this.surveyID = surveyID;
	}

	public void setHistory(boolean isHistory) {
		this.isHistory = isHistory;
	}

	public List<Section> getSections() {
		return sections;
	}

    public long getInvitationID() {
        return invitationID;
    }

    public void setInvitationID(long inviteId) {
        this.invitationID = inviteId;
    }

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
        this.displayTitle = null; // will be reset
        this.langChecked = false;
	}

	public String getSubtitle() {
		return this.subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
        this.displaySubtitle = null; // will be reset
        this.langChecked = false;
	}



	public long getPointValue() {
		return pointValue;
	}

	public void setPointValue(long pointValue) {
		this.pointValue = pointValue;
	}

    public void setOriginalString(String originalString) {
        this.originalString = originalString;
    }

    public String getOriginalString() {
        return originalString;
    }

	public void setSurveyURL(String surveyURL) {
		this.surveyURL = surveyURL;
	}

	public String getSurveyURL() {
		return surveyURL;
	}
	
	/**
	 * Check if the survey contain logic
	 * @return true if contain logic, false otherwise
	 */
	public boolean hasLogic() {
		// fromJSONObj only creates the sections when the JSON has a "sections" key; without them
		// only the survey logic counts.
		if (logic != null && logic.length() > 0) {
			return true;
		} else {
			// A section counts when it has logic, show/hide logic or a non-empty preprocessor; the
			// null check lets a survey without sections fall through to false.
			for (int i = 0; sections != null && i < sections.size(); i++) {
				if (sections.get(i).hasLogic() || sections.get(i).hasShowHideLogic()
						|| !Utils.stringIsNullOrEmpty(sections.get(i).getPreprocessor())) {
						return true;
				}
			}
			return false;
		}
	}

	@Override
	public String toJSON() {
		return toJSONObj().toString();
	}

	/**
	 * Writes the same keys fromJSONObj reads, with surveyID under "id"; with org.json, putting a
	 * null value drops the key, so an unset logoURL or logic is left out. "sections" is always
	 * present and is an empty array when sections is null.
	 */
	public JSONObject toJSONObj() {
		JSONObject survey = new JSONObject();
		try {
			survey.put("id", surveyID);
			survey.put("invitationID", invitationID);
			survey.put("campaignBatchID", campaignBatchID);
			survey.put("logoURL", logoURL);
			survey.put("reportURL", reportURL);
			survey.put("logic", logic);
			survey.put("surveyURL", surveyURL);
            survey.put("title", title);
            survey.put("subtitle", subtitle);
			survey.put("qPointValue", pointValue);
			// The raw text is written, not completedDate, so an unparseable timestamp round-trips
			// unchanged.
			survey.put("completeTimestamp", completeTimestamp);
			JSONArray sects = new JSONArray();

			for (int i = 0; sections != null && i < sections.size(); i++) {
				Section section = sections.get(i);
				sects.put(section.toJSONObj());
			}
			survey.put("sections", sects);
		} catch (JSONException e) {
			// impossible
		}
		return survey;
	}

	@Override
	public String toString() {
        // Returns the JSON text captured by fromJSONObj, which is null for a survey built only
        // through setters.
        return originalString;
	}
	
	/**
	 * Builds one JSON entry per answer. Type "E" sections send the first answer ID plus the
	 * response text reformatted as a date, and type "T" sections send the text under several keys;
	 * in both, questions with empty text are skipped. Other sections send one entry per selected
	 * answer ID, so a multiple-select question with IDs 4 and 7 yields two entries. Returns null
	 * if any put fails.
	 */
	public JSONArray getResponse() {
		JSONArray jsonArray = new JSONArray();
		try {
			for (int si = 0; si < getSections().size(); si++) {
				// for all sections in the survey
				Section s = getSections().get(si);
				for (int qi = 0; qi < s.getQuestions().size(); qi++) {
					// for all questions in the survey
					Question q = s.getQuestions().get(qi);
					Response response = q.getResponse();
					// The section type, compared ignoring case, decides the entry format for each
					// of its questions.
					if (s.getType().equalsIgnoreCase("E")) {
						// send the first answer ID together with the date
						if (!Utils.stringIsNullOrEmpty(response.getText())) {
							JSONObject inner = new JSONObject();
							inner.put("questionID", q.getQuestionId());
							inner.put("answerID", q.getAnswers().get(0).getId());
							try{
								DateFormat formatForJS = new SimpleDateFormat(
										"yyyy/MM/dd HH:mm:ss");
								DateFormat f1 = new SimpleDateFormat(
										"yyyy-MM-dd'T'HH:mm:ssZ");
								// Both formatters use the device time zone, so a text ending in
								// +0000 is shifted into local time before being written with
								// slashes and no zone.
								Date date1 = f1.parse(response.getText());
								String ans = formatForJS.format(date1
										.getTime());// reformat the date, keep the raw text if it can't be parsed
								inner.put("date", ans);
							} catch (ParseException e) {
								// Text that does not match the expected pattern is sent unchanged.
								inner.put("date", response.getText());
								e.printStackTrace();
							}
							jsonArray.put(inner);
						}
					} else if (s.getType().equalsIgnoreCase("T")) {
						// For TopBoxStarter type question, we need to send the
						// custom value topcStarterVw and date
						if (!Utils.stringIsNullOrEmpty(response.getText())) {
							JSONObject inner = new JSONObject();
							inner.put("questionID", q.getQuestionId());
							// The same response text goes under three keys.
							inner.put("topcStarterVw", response.getText());
							inner.put("date", response.getText());
							inner.put("text", response.getText());
							inner.put("answerID", q.getAnswers().get(0).getId());
							jsonArray.put(inner);

						}
					} else {
						// Null answer IDs mean the question adds no entries.
						if (response.getAnswerIds() != null) {
							for (int ai = 0; ai < response.getAnswerIds().size(); ai++) {
								// for all answers to the question (so that
								// multiple select will work
								JSONObject inner = new JSONObject();
								inner.put("answerID", response.getAnswerIds()
										.get(ai));
								inner.put("questionID", q.getQuestionId());
								jsonArray.put(inner);
							}
						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return jsonArray;
	}

	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			// A malformed string leaves the survey untouched and is only logged.
			JSONObject json = new JSONObject(jsonString);
			fromJSONObj(json, type);
		} catch (JSONException jse) {
			Utils.printLog(TAG, "Eception parsing " + jsonString, 'e');
		}
	}

	public void loadSurveySections(JSONArray jsa) throws JSONException {
		int numSections = jsa.length();
		// Replaces any earlier list; each element is parsed with a null type.
		sections = new ArrayList<Section>();
		for (int i = 0; i < numSections; i++) {
			JSONObject nextSurveySection = jsa.getJSONObject(i);
			Section sec = new Section();
			sec.fromJSONObj(nextSurveySection, null);
			sections.add(sec);
		}
	}

	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		try {
			// Captured first, so toString returns the input even if a later key fails to parse.
			originalString = jsonObj.toString();

			// A missing key leaves its field unchanged, so a repeat call on the same object
			// overwrites only what the new JSON contains.
			if (jsonObj.has("title"))
				setTitle(jsonObj.getString("title"));

			if (jsonObj.has("logoURL")) {
				setLogoURL(jsonObj.getString("logoURL"));
			}

			if (jsonObj.has("reportURL")) {
				setReportURL(jsonObj.getString("reportURL"));
			}

            if (jsonObj.has("invitationID")) {
                setInvitationID(jsonObj.getLong("invitationID"));
            }


            if (jsonObj.has("campaignBatchID")) {
				setCampaignBatchID(jsonObj.getLong("campaignBatchID"));
			}

			if (jsonObj.has("qPointValue")) {
				setPointValue(jsonObj.getLong("qPointValue"));
			}

			if (jsonObj.has("id")) {
				setSurveyID(jsonObj.getLong("id"));
			}

			if (jsonObj.has("subtitle")) {
				setSubtitle(jsonObj.getString("subtitle"));
			}

			if (jsonObj.has("logic")) {
				setLogic(jsonObj.getString("logic"));
			}

			if (jsonObj.has("surveyURL")) {
				setSurveyURL(jsonObj.getString("surveyURL"));
			}

			if (jsonObj.has("sections")) {
				// If a section element fails to parse, the catch ends the method, so the timestamp
				// and history steps below are skipped and sections keeps only the elements read so
				// far.
				loadSurveySections(jsonObj.getJSONArray("sections"));
			}

			// optString gives "" for a missing key, which makes completeTimestamp empty and
			// completedDate the epoch.
			setCompleteTimestamp(jsonObj.optString("completeTimestamp"));
			setCompletedDate(jsonObj.optString("completeTimestamp"));

			// If from history, set is history.
			if ("history".equals(type)) {
				setHistory(true);
			} else {
				setHistory(false);
			}
		} catch (JSONException jse) {
			Utils.printLog(TAG, "Eception parsing " + jse, 'e');
		}
	}

	/**
	 * Parses a single survey object with the given type, despite the name.
	 */
	public static Survey fromJSONArray(JSONObject nextSurveyJO, String type) {
		Survey nextSurvey = new Survey();
		nextSurvey.fromJSONObj(nextSurveyJO, type);
		return nextSurvey;
	}

	// parse into an array for a given JSONArray of surveys
	public static List<Survey> fromJSONArray(JSONArray jarray, String type) {
		return fromJSONArray(jarray, type, false);
	}

	/**
	 * Elements that are not objects are logged and skipped, so the list can be shorter than the
	 * array, while the log line reports the array length.
	 */
	public static List<Survey> fromJSONArray(JSONArray jarray, String type,
			boolean removeDuplicate) {
		int numSurveys = jarray.length();
		List<Survey> surveys = new ArrayList<Survey>();
		for (int i = 0; i < numSurveys; i++) {
			try {
				JSONObject nextSurveyJO = jarray.getJSONObject(i);
				Survey nextSurvey = new Survey();
				nextSurvey.fromJSONObj(nextSurveyJO, type);
				surveys.add(nextSurvey);
			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
		Utils.printLog(TAG, numSurveys + " Surevy Loaded", 'i');
		return surveys;
	}

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }

    public int getLanguageId() { return this.languageId; }

    public int getListItemLayout(){ return R.layout.list_survey_item; }

    /**
     * Returns false only when curRootId equals the id of tvSurveyTitle, the one control checked.
     */
    public boolean needToChangeItemLayout(int curRootId) {
        int listItemId = -1;
        listItemId = R.id.tvSurveyTitle; // pick one control

        if (curRootId != listItemId)
            return true;
        else
            return false;
    }

    ////////////////////////////////////
    // Display fields fall back to the plain title and subtitle

    public String getDisplayTitle() {
        // A null title is not cached, so getTitle is asked again on the next call.
        if (this.displayTitle == null) {
            this.displayTitle = getTitle();
        }
        return this.displayTitle;
    }

    public String getDisplaySubtitle() {
        if (this.displaySubtitle == null) {
            this.displaySubtitle = getSubtitle();
        }
        return this.displaySubtitle;
    }

    /**
     * Linear search for the first section with that ID, returning its position or -1 when none
     * matches; sections must already be loaded.
     */
    public int findSectionIndex(long sectionId) {
        int sectionIndx = -1;

        for (int i = 0; i < this.sections.size(); i++) {
            Section curSec = this.sections.get(i);
            if (curSec.getSectionID() == sectionId) {
                sectionIndx = i;
                break;
            }
        }
        return sectionIndx;
    }

	/**
	 * Sets the response complete timestamp as original string
	 * 
	 * @param completeTimestamp
	 */
	public void setCompleteTimestamp(String completeTimestamp) {
		this.completeTimestamp = completeTimestamp;
	}

	public String getCompleteTimestamp() {
		return this.completeTimestamp;
	}

	/**
	 * Set the completed date
	 * @param completedDate
	 */
	public void setCompletedDate(Date completedDate) {
		this.completedDate = completedDate;
	}

	/**
	 * Set the completed date from String
	 * @param strDate
	 */
	public void setCompletedDate(String strDate) {
		SimpleDateFormat sf = new SimpleDateFormat(COMPLETED_DATE_FORMAT);
		// the string is read as GMT-8
		sf.setTimeZone(TimeZone.getTimeZone("GMT-8"));
		try {
			this.completedDate = sf.parse(strDate);
		} catch (ParseException e) {
			// fall back to the epoch if the date can't be parsed
			this.completedDate = new Date(0);
		}
	}

	/**
	 * Get the completed date in Date object
	 * @return the completed date
	 */
	public Date getCompletedDate() {
		return this.completedDate;
	}
	
	public String getFormatedCompletedDate(){
		// An empty or null raw timestamp, for which completedDate is the epoch, yields "". The
		// formatter here has no zone set, so it writes in the device time zone rather than GMT-8.
		if(!Utils.stringIsNullOrEmpty(completeTimestamp)){
			SimpleDateFormat sf = new SimpleDateFormat(COMPLETED_DATE_FORMAT);
			return sf.format(this.completedDate);
		}
		return "";
	}
}
