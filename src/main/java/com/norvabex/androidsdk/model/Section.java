/*
 * Holds one section: a type code, a list of Question objects, optional MdmTitle entries, and
 * settings for answer counts, randomization and logic, all read from and written to JSON.
 * fromJSONObj reads the section keys and hands the "questions" and "mdmTitle" arrays to
 * loadQuestions and loadMdmTitle, which build each element through its own fromJSONObj; toJSONObj
 * writes the same data back. copyResponseFrom moves responses from another section by question id,
 * using a lookup map built on first use and dropped whenever the question list is replaced.
 * getSectionToShow returns a separately stored randomized section when one has been set.
 */
package com.norvabex.androidsdk.model;

import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.controller.JSONenabled;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements JSONenabled through toJSON, fromJSON and fromJSONObj, and is Serializable with a
 * fixed serialVersionUID of 1L.
 */
public class Section implements JSONenabled, Serializable {

    private static final long serialVersionUID = 1L;

    // question types
    public static final String SECTION_TYPE_DESCRIPTION = "Q";
    /**
     * Type codes are single characters compared against type with equalsIgnoreCase in isSupported,
     * so a lower-case "r" counts as RANKED_ORDER.
     */
    public static final String SECTION_TYPE_RANKED_ORDER = "R";
    public static final String SECTION_TYPE_CONSTANT_SUM = "S";
    public static final String SECTION_TYPE_UNISELECT = "U";
    public static final String SECTION_TYPE_MULTISELECT = "M";
    public static final String SECTION_TYPE_FREE_FORM = "T";
    public static final String SECTION_TYPE_GRID = "B";
    /**
     * isSupported does not accept TUBEPULSE, so it returns false for type "P".
     */
    public static final String SECTION_TYPE_TUBEPULSE = "P";
    public static final String SECTION_TYPE_ETHNOGRAPHY = "L";
    public static final String SECTION_TYPE_NPS = "N";
    public static final String SECTION_TYPE_DATETIME = "E";
    public static final String SECTION_TYPE_CONJOINT_MAX_DIFF = "Y";

    public static final String SECTION_TYPE_CONTACT_INFO = "C";

    public static final String SECTION_TYPE_DESCRET_CHOICE = "W";

    public static final String SECTION_TYPE_DYNAMIC_LOOKUP = "O";

    /**
     * None of the types from STAR_RATTING down to SIDE_BY_SIDE is accepted by isSupported.
     */
    public static final String SECTION_TYPE_STAR_RATTING = "4";
    public static final String SECTION_TYPE_MICROPANEL_RECRUITMENT = "K";
    public static final String SECTION_TYPE_REFERENCE_VALIDATE_DATA = "J";
    public static final String SECTION_TYPE_SMART_VALIDATE_DATA = "H";
    public static final String SECTION_TYPE_SIDE_BY_SIDE = "D";

    // subtypes for question types
    public static final String SUBTYPE_RADIO_BUTTON_MATRIX = "A";
    public static final String SECTION_SUBTYPE_ETHNOGRAPHY_PHOTO = "B";
    public static final String SUBTYPE_UNISELECT_SMILEY = "G";
    public static final String SUBTYPE_UNISELECT_SMILEY_BOOL = "F";

    /**
     * Subtype codes are not unique: "C" is used by five constants, "E" by three and "D" by two, so
     * a subtype only has meaning together with the section type.
     */
    public static final String SUBTYPE_UPLOAD_AUDIO = "D";
    public static final String SUBTYPE_UPLOAD_VIDEO = "C";
    public static final String SUBTYPE_SIGNATURE = "E";

    public static final String SUBTYPE_DRAGGABLE_RANK = "C";
    public static final String SUBTYPE_UNISELECT_IMAGE = "C";
    public static final String SUBTYPE_MULTISELECT_IMAGE = "C";
    public static final String SUBTYPE_TEXT_INPUT = "C";
    public static final String SUBTYPE_INPUT_EMAIL = "E";
    public static final String SUBTYPE_INPUT_NUMERIC = "D";
    public static final String SUBTYPE_INPUT_TIMER = "S";
    public static final String SUBTYPE_IMAGE_RATING = "E";

    protected long sectionID;

    protected String title;
    /**
     * Cache for getDisplayTitle; null means it is filled from title on the next call, and setTitle
     * resets it to null.
     */
    protected String displayTitle = null;

    protected String type;
    protected String subtype;
    protected int addressType;
    /**
     * Set only by fromJSONObj from the "logic" key; hasLogic reports whether it is non-empty.
     */
    protected String logic = null;

    /**
     * Null until setQuestions or loadQuestions runs; toJSONObj writes a null list as an empty
     * array.
     */
    protected ArrayList<Question> questions;
    protected ArrayList<MdmTitle> mdmTitle;

    protected boolean required = false;
    /**
     * Defaults match those used by fromJSONObj when a key is missing: 0 for minAnswers and 1 for
     * numTasks.
     */
    private int minAnswers = 0;
    private boolean exactMinAnswers = false;
    private boolean random = false;
    private boolean randomSection = false;
    private String preprocessor;
    private String rightAnchor;
    private String leftAnchor;
    private int numTasks = 1;
    private String javascriptValidationLogic;

    private String dynamicExplodeText;

    /**
     * When set, getSectionToShow returns this section instead of the current one.
     */
    private Section randomizedSection = null;

    // lazily built lookup of this section's questions by question id
    private HashMap<Long, Question> questionsMap = null;

    private boolean langRTL = false;
    /**
     * setTitle sets this back to false along with clearing displayTitle.
     */
    private boolean langChecked = false;
    private boolean answerLangRTL = false;

    private String showHideLogic;

    /**
     * Defaults to 0, and fromJSONObj also sets it to 0 when "maxAnswers" is absent.
     */
    private int maxAnswers;


    public String getTitle() {
        return title;
    }

    /**
     * Clears the cached displayTitle so that the next getDisplayTitle call picks up the new title.
     */
    public void setTitle(String title) {
        this.title = title;

        displayTitle = null;
        langChecked = false;
    }

    /**
     * Accepts fourteen type codes, ignoring case; for example "m" gives true and "P" gives false.
     * A null type throws NullPointerException at the first comparison.
     */
    public boolean isSupported() {
        boolean supported = false;
        if (getType().equalsIgnoreCase(SECTION_TYPE_DESCRIPTION)) {
            supported = true;
        } else if (getType().equalsIgnoreCase(SECTION_TYPE_UNISELECT)) {
            supported = true;
        } else if (getType().equalsIgnoreCase(SECTION_TYPE_MULTISELECT)) {
            supported = true;
        } else if (getType().equalsIgnoreCase(SECTION_TYPE_FREE_FORM)) {
            supported = true;
        } else if (getType().equalsIgnoreCase(SECTION_TYPE_GRID)) {
            supported = true;
        } else if (getType().equalsIgnoreCase(SECTION_TYPE_RANKED_ORDER)) {
            supported = true;
        } else if (getType().equalsIgnoreCase(SECTION_TYPE_CONSTANT_SUM)) {
            supported = true;
        } else if (getType().equalsIgnoreCase(SECTION_TYPE_ETHNOGRAPHY)) {
            supported = true;
        } else if (getType().equalsIgnoreCase(SECTION_TYPE_NPS)) {
            supported = true;
        } else if (getType().equalsIgnoreCase(SECTION_TYPE_DATETIME)) {
            supported = true;
        } else if (getType().equalsIgnoreCase(SECTION_TYPE_CONJOINT_MAX_DIFF)) {
            supported = true;
        } else if (getType().equalsIgnoreCase(SECTION_TYPE_CONTACT_INFO)) {
            supported = true;
        } else if (getType().equalsIgnoreCase(SECTION_TYPE_DESCRET_CHOICE)) {
            supported = true;
        } else if (getType().equalsIgnoreCase(SECTION_TYPE_DYNAMIC_LOOKUP)) {
            supported = true;
        }
        else supported = false;
        return supported;
    }

    /**
     * If two questions share an id, the later one replaces the earlier in the map, so only the
     * later one receives copied responses. Requires questions to be non-null.
     */
    private void initResponses() {
        questionsMap = new HashMap<Long, Question>();
        for (int i = 0; i < questions.size(); i++) {
            Question curQuestion = questions.get(i);
            questionsMap.put(curQuestion.getQuestionId(), curQuestion);
        }
    }

    /**
     * Copies responses by question id. For example, if this section holds ids 5 and 7 and the
     * source holds 7 and 9, only question 7 gets the source response. Question 9 is ignored, and
     * question 5 keeps its own response. Since Section does not override equals here, the early
     * return applies only when the source is this same object.
     */
    public void copyResponseFrom(Section section) {
        if (equals(section)) {
            return;
        }
        // The id map is built from the question list present at the first call after
        // setQuestions or loadQuestions, which drop the earlier map.
        if (questionsMap == null) {
            initResponses();
        }
        // The source must have a non-null question list, or this loop throws.
        for (int i = 0; i < section.getQuestions().size(); i++) {
            Question sourceQuestion = section.getQuestions().get(i);
            long questionId = sourceQuestion.getQuestionId();
            Response response = sourceQuestion.getResponse();
            if (questionsMap.containsKey(questionId)) {
                Question curQuestion = questionsMap.get(questionId);
                curQuestion.setResponse(response);
            }
        }
    }

    /**
     * Replaces the whole question list and drops the id map, so copyResponseFrom rebuilds it from
     * the new list. If an element is not an object, JSONException propagates and the list is left
     * holding only the questions parsed before it.
     */
    public void loadQuestions(JSONArray jsa) throws JSONException {
        int numQs = jsa.length();
        questions = new ArrayList<Question>();
        questionsMap = null;
        for (int i = 0; i < numQs; i++) {
            JSONObject nextQuestion = jsa.getJSONObject(i);
            Question quest = new Question();
            quest.fromJSONObj(nextQuestion, null);
            questions.add(quest);
        }
    }

    /**
     * Replaces mdmTitle with a new list built in array order; an empty array leaves an empty list.
     */
    public void loadMdmTitle(JSONArray jsa) throws JSONException {
        int numTitles = jsa.length();
        mdmTitle = new ArrayList<>();
        for (int i = 0; i < numTitles; i++) {
            JSONObject nextTitle = jsa.getJSONObject(i);
            MdmTitle quest = new MdmTitle();
            quest.fromJSONObj(nextTitle, null);
            mdmTitle.add(quest);
        }
    }

    /**
     * Log tag passed to Utils.printLog by the parse methods.
     */
    public static String TAG = "Section";

    @Override
    public String toJSON() {
        return toJSONObj().toString();
    }


    /**
     * A null title is written as "", but other null strings such as rightAnchor are handed to
     * org.json put, which leaves that key out instead of writing null. Neither logic nor
     * preprocessor is written. On JSONException the stack trace is printed and the object built so
     * far is returned.
     */
    public JSONObject toJSONObj() {

        JSONObject section = new JSONObject();

        try {
            section.put("sectionID", sectionID);
            section.put("type", type);
            section.put("subtype", subtype);
            section.put("addressType", addressType);
            section.put("title", title == null ? "" : title);
            section.put("required", required);
            section.put("rightAnchor", rightAnchor);
            section.put("random", random);
            section.put("randomSection", randomSection);
            section.put("leftAnchor", leftAnchor);
            section.put("minAnswers", minAnswers);
            section.put("maxAnswers", maxAnswers);
            section.put("exactMinAnswers", exactMinAnswers);
            section.put("numTasks", numTasks);
            section.put("javascriptValidationLogic", javascriptValidationLogic);
            section.put("showHideLogic", showHideLogic);
            section.put("dynamicExplodeText", dynamicExplodeText);

            JSONArray questions = new JSONArray();
            if (this.questions != null) {
                for (int i = 0; i < this.questions.size(); i++) {
                    Question question = this.questions.get(i);
                    questions.put(question.toJsonObj());
                }
            }
            section.put("questions", questions);

            JSONArray mdmTitle = new JSONArray();
            if (this.mdmTitle != null) {
                for (int i = 0; i < this.mdmTitle.size(); i++) {
                    MdmTitle mdmTitles = this.mdmTitle.get(i);
                    mdmTitle.put(mdmTitles.toJsonObj());
                }
            }
            section.put("mdmTitle", mdmTitle);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return section;
    }

    @Override
    public void fromJSON(String jsonString, String type) {
        try {
            JSONObject json = new JSONObject(jsonString);
            fromJSONObj(json, null);
        } catch (JSONException jse) {
            Utils.printLog(TAG, "Exception parsing " + jsonString, 'e');
        }
    }

    /**
     * Keys up to dynamicExplodeText overwrite a field only when present. A JSONException, such as
     * a "questions" value that is not an array, stops parsing there, so later keys like "required"
     * are not read.
     */
    @Override
    public void fromJSONObj(JSONObject jsonObj, String type) {
        try {
            if (jsonObj.has("logic")) {
                logic = jsonObj.getString("logic");
            }
            if (jsonObj.has("sectionID")) {
                sectionID = jsonObj.getLong("sectionID");
            }
            if (jsonObj.has("subtype")) {
                subtype = jsonObj.getString("subtype");
            }
            if (jsonObj.has("addressType")) {
                addressType = jsonObj.getInt("addressType");
            }
            if (jsonObj.has("type")) {
                this.type = jsonObj.getString("type");
            }
            if (jsonObj.has("title")) {
                // Newlines in the title become HTML breaks, so "a\nb" is stored as "a<br>b".
                title = jsonObj.getString("title").replaceAll("\n", "<br>");
            }
            if (jsonObj.has("mdmTitle")) {
                loadMdmTitle(jsonObj.getJSONArray("mdmTitle"));
            }
            if (jsonObj.has("questions")) {
                loadQuestions(jsonObj.getJSONArray("questions"));
            }
            if (jsonObj.has("required")) {
                required = jsonObj.getBoolean("required");
            }
            if (jsonObj.has("javascriptValidationLogic")) {
                javascriptValidationLogic = jsonObj.getString("javascriptValidationLogic");
            }
            if (jsonObj.has("dynamicExplodeText")) {
                dynamicExplodeText = jsonObj.getString("dynamicExplodeText");
            }
            // Unlike randomSection, random is always assigned, so an absent "random" key resets it
            // to false.
            random = jsonObj.optBoolean("random");
            if (jsonObj.has("randomSection")) {
                randomSection = jsonObj.optBoolean("randomSection");
            }
            // optString returns "" for a missing key, so an absent preprocessor or anchor becomes
            // "" rather than staying null.
            preprocessor = jsonObj.optString("preprocessor");
            leftAnchor = jsonObj.optString("leftAnchor");
            rightAnchor = jsonObj.optString("rightAnchor");
            minAnswers = jsonObj.optInt("minAnswers", 0);
            maxAnswers = jsonObj.optInt("maxAnswers", 0);
            exactMinAnswers = jsonObj.optBoolean("exactMinAnswers", false);
            numTasks = jsonObj.optInt("numTasks", 1);
            // A missing key stores "", which makes hasShowHideLogic return false.
            setShowHideLogic(jsonObj.optString("showHideLogic", ""));
        } catch (JSONException jse) {
            Utils.printLog(TAG, "Exception parsing " + jse.toString(), 'e');
        }
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getJavascriptValidationLogic() {
        return javascriptValidationLogic;
    }

    public void setJavascriptValidationLogic(String javascriptValidationLogic) {
        this.javascriptValidationLogic = javascriptValidationLogic;
    }

    public String getLogic() {
        return logic;
    }

    public long getSectionID() {
        return sectionID;
    }

    public void setSectionID(long sectionID) {
        this.sectionID = sectionID;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getDynamicExplodeText() {
        return dynamicExplodeText;
    }

    public void setDynamicExplodeText(String dynamicExplodeText) {
        this.dynamicExplodeText = dynamicExplodeText;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getAddressType() {
        return addressType;
    }

    public void setAddressType(int addressType) {
        this.addressType = addressType;
    }

    public ArrayList<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(ArrayList<Question> questions) {
        this.questions = questions;
        this.questionsMap = null;
    }

    public ArrayList<MdmTitle> getMdmTitle() {
        return mdmTitle;
    }

    public void setMdmTitle(ArrayList<MdmTitle> mdmTitle) {
        this.mdmTitle = mdmTitle;
    }

    /**
     * Returns false for both null and "".
     */
    public boolean hasLogic() {
        if (logic != null && logic.length() > 0) {
            return true;
        }
        return false;
    }

    public boolean hasShowHideLogic() {
        return !Utils.stringIsNullOrEmpty(showHideLogic);
    }

    public void setRandom(boolean random) {
        this.random = random;
    }

    public boolean isRandom() {
        return this.random;
    }

    /**
     * Writes randomSection, which is serialized under the "randomSection" key, separately from
     * random.
     */
    public void setRandomSec(boolean random) {
        this.randomSection = random;
    }

    public boolean isRandomSec() {
        return this.randomSection;
    }

    public void setPreprocessor(String preprocessor) {
        this.preprocessor = preprocessor;
    }

    public String getPreprocessor() {
        return this.preprocessor;
    }

    public void setRandomizedSection(Section randomizedSection) {
        this.randomizedSection = randomizedSection;
    }

    public Section getRandomizedSection() {
        return this.randomizedSection;
    }

    /**
     * Gives randomizedSection when one is set, otherwise this section.
     */
    public Section getSectionToShow() {
        if (this.randomizedSection != null) {
            return this.randomizedSection;
        }
        return this;
    }

    public void setRightAnchor(String rightAnchor) {
        this.rightAnchor = rightAnchor;
    }

    public String getRightAnchor() {
        return rightAnchor;
    }

    public void setLeftAnchor(String leftAnchor) {
        this.leftAnchor = leftAnchor;
    }


    public String getLeftAnchor() {
        return leftAnchor;
    }

    public void setLangRTL(boolean langRTL) {
        this.langRTL = langRTL;
    }

    /**
     * Caches title on the first call. While title is null the cache stays null, so each call reads
     * title again.
     */
    public String getDisplayTitle() {
        if(displayTitle == null){
            displayTitle = getTitle();
        }
        return displayTitle;
    }

    public String getDisplayQuestionText() {
        return getDisplayQuestionText(0);
    }

    /**
     * Returns "" when there are no questions or index is not below the size; for example, with two
     * questions, index 2 gives "". A negative index passes the check and throws from get.
     */
    public String getDisplayQuestionText(int index) {
        if (getQuestions() != null && getQuestions().size() > index) {
            return getQuestions().get(index).getDisplayQuestionText();
        }
        return "";
    }



    public void setAnswerLangRTL(boolean answerLangRTL) {
        this.answerLangRTL = answerLangRTL;
    }

    public void setMinAnswers(int minAnswers) {
        this.minAnswers = minAnswers;
    }

    public int getMinAnswers() {
        return minAnswers;
    }

    public void setMaxAnswers(int maxAnswers) {
        this.maxAnswers = maxAnswers;
    }

    public int getMaxAnswers() {
        return maxAnswers;
    }

    public void setExactMinAnswers(boolean exactMinAnswers) {
        this.exactMinAnswers = exactMinAnswers;
    }

    public boolean isExactMinAnswers() {
        return exactMinAnswers;
    }

    public void setNumTasks(int numTasks) {
        this.numTasks = numTasks;
    }

    public int getNumTasks() {
        return numTasks;
    }

    /**
     * Any non-empty value makes hasShowHideLogic return true.
     */
    public void setShowHideLogic(String showHideLogic) {
        this.showHideLogic = showHideLogic;
    }

    public String getShowHideLogic() {
        return showHideLogic;
    }
}
