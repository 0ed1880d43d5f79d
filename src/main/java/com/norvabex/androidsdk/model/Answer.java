/*
 * Models one selectable answer option and converts it to and from org.json objects. fromJSONObj
 * fills the fields from a parsed object and reads any nested levels through
 * DescreteChoiceLevel.fromJsonArray. toJSONObj writes most fields back under the same keys; title
 * is written but never read, and levels are read but never written. The display text is cached
 * lazily from text and is cleared by setText. Parse failures are logged instead of thrown, so a
 * partly read object keeps whatever fields were set before the failing key.
 */
package com.norvabex.androidsdk.model;

import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.controller.JSONenabled;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Answer implements JSONenabled, Serializable
{
	/**
	 * Held fixed so answers stored through Java serialization stay readable after fields change;
	 * changing the value makes earlier serialized answers fail to load.
	 */
	private static final long serialVersionUID = -1484006775873183583L;
    public static String TAG = "Answer";

	protected long id;
	protected String text;
    protected String suffix;
	protected String title;
    private String url;
	private int excludeRandomize;
	/**
	 * Starts at 0, and fromJSONObj overwrites it through optInt, which also gives 0 when the key
	 * is missing.
	 */
	private int exclusiveOption = 0;
	private String parentOptionText;
	private boolean isDefault;
    private boolean isDynamicExplode = false;
    private String dynamicExplodeLabel = "";
    /**
     * Defaults to 2 and keeps that value when the otherOption key is absent; toJSONObj always
     * writes it, so a new answer serializes otherOption as 2.
     */
    private int otherOption = 2;
    private List<DescreteChoiceLevel> levels;

    /**
     * Cache for getDisplayText, where null means not yet derived.
     */
    protected String displayText = null;
    protected String displayTitle = null;
    private boolean langRTL  = false;
    private boolean langChecked = false;

    //Getters and Setters

    /**
     * 
     * @return
     *     The title
     */
    public String getTitle() {
        return title;
    }
   
    /**
     * 
     * @return
     *     The id
     */
    public long getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The text
     */
    public String getText() {
    	
        return text;
    }

    /**
     * 
     * @return
     *     The suffix
     */
    public String getsuffix() {
        return suffix;
    }

    /**
     *
     * @return
     *     Whether the answer is selected by default
     */
    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isChecked) {
        isDefault = isChecked;
    }

    public void setOtherOption(int otherOption) {
        this.otherOption = otherOption;
    }

    public int getOtherOption() {
        return otherOption;
    }

    public void setDynamicExplode(boolean isDynamicExplode) {
        this.isDynamicExplode = isDynamicExplode;
    }

    public boolean getDynamicExplode() {
        return isDynamicExplode;
    }

    public void setDynamicExplodLabel(String label) {
        this.dynamicExplodeLabel = label;
    }

    public String getDynamicExplodLabel() {
        return dynamicExplodeLabel;
    }

    /**
     * Returns the cached display text, so the result is null when text was never set.
     */
    public String toString()
    {
        return getDisplayText();
    }
  
    
    /**
     * 
     * @param text
     *     The text
     */
    public void setText(String text) {
        this.text = text;
        // Clearing the cache makes the next getDisplayText pick up the new text instead of the old
        // value.
        displayText = null;
        langChecked = false;
    }
    
    public void setSuffix(String sufix) {
        this.suffix = sufix;
    }
    
    
    public String toJSON()
    {    	return this.toJSONObj().toString();    }
    
    public void setUrl(String url)
    {    	this.url = url;    }
    
    public String getUrl()
    {    	return this.url;    }
    
    
    public JSONObject toJSONObj()
    {
        JSONObject answer = new JSONObject();

        try
        {
            answer.put("id", this.id);
            // A null text or suffix is written as an empty string. Title, url and parentOptionText
            // go to put unchanged, and org.json put with a null value removes the key, so those
            // keys are left out when null.
            answer.put("text", this.text == null ? "" : this.text);
            answer.put("suffix", this.suffix == null ? "" : this.suffix);
            answer.put("title", this.title);
            answer.put("url", this.url);
            answer.put("excludeRandomize",excludeRandomize);
            answer.put("exclusiveOption",exclusiveOption);
            answer.put("parentOptionText",parentOptionText);
            answer.put("isDefault", this.isDefault);
            answer.put("dynamicExplode", this.isDynamicExplode);
            answer.put("dynamicExplodeLabel", this.dynamicExplodeLabel);
            answer.put("otherOption", this.otherOption);
        }
        catch (JSONException jse)
        {
        }

        return answer;
    }


    /**
     * The type argument is ignored and the parsed object is passed on with a null type; malformed
     * JSON is logged and leaves the answer unchanged.
     */
    public void fromJSON(String jsonString, String type) {
        
    	JSONObject json;
        try 
        {
            json = new JSONObject(jsonString);
            this.fromJSONObj(json, null);
        }
        catch (JSONException jse)
        {
            Utils.printLog(TAG, "Exception parsing " + jsonString, 'e');
        }
    }

    public void fromJSONObj(JSONObject nextAnswer, String type)
    {
        try
        {
            // url is always overwritten, with an empty string when the key is missing.
            this.url = nextAnswer.optString("url", "");

            if (nextAnswer.has("id"))
            {
                // If id is not a number, getLong throws and the catch skips every later key, so
                // text, the flags, levels and the three optional fields at the end keep their
                // previous values.
                this.id = nextAnswer.getLong("id");
            }

            // topcStarterVw is read before text, so when both keys are present the text value
            // wins.
            if ( nextAnswer.has("topcStarterVw" ))
            {
                this.text = nextAnswer.getString("topcStarterVw");
            }
            if (nextAnswer.has("text"))
            {
                this.text = nextAnswer.getString("text");
            }
            if (nextAnswer.has("suffix"))
            {
                this.suffix = nextAnswer.getString("suffix");
            }
            if (nextAnswer.has("isDefault"))
            {
                this.isDefault = nextAnswer.getBoolean("isDefault");
            }
            if (nextAnswer.has("dynamicExplode"))
            {
                this.isDynamicExplode = nextAnswer.getBoolean("dynamicExplode");
            }
            if (nextAnswer.has("otherOption"))
            {
                this.otherOption = nextAnswer.getInt("otherOption");
            }
            if (nextAnswer.has("dynamicExplodeLabel"))
            {
                this.dynamicExplodeLabel = nextAnswer.getString("dynamicExplodeLabel");
            }
            // The levels list is replaced only when the key holds an array; otherwise the previous
            // list is kept, which is null for a new answer.
            JSONArray levels = nextAnswer.optJSONArray("levels");
            if (levels != null) {
                this.setLevels(DescreteChoiceLevel.fromJsonArray(levels));
            }
            if ("".equals(url))
            {
            }
            // The opt readers default to 0 and an empty string, so these three fields are
            // overwritten even when their keys are missing, provided no earlier getter threw.
            excludeRandomize = nextAnswer.optInt("excludeRandomize");
            exclusiveOption = nextAnswer.optInt("exclusiveOption");
            parentOptionText = nextAnswer.optString("parentOptionText");

        } catch (JSONException jse) {
            Utils.printLog(TAG, "Exception loading answer: " + jse.toString(), 'e');
        }
    }


    public void setLangRTL(boolean langRTL)
    {
        this.langRTL = langRTL;
    }

    /**
     * Fills the cache from getText on first use; if text is null the cache stays null and text is
     * read again on each call.
     */
    public String getDisplayText()
    {
        if (this.displayText == null)
            this.displayText = getText();

        return displayText;
    }

    public void setLevels(List<DescreteChoiceLevel> levels) {
        this.levels = levels;
    }

    public List<DescreteChoiceLevel> getLevels() {
        return levels;
    }

    public void setExcludeRandomize(int excludeRandomize) {
        this.excludeRandomize = excludeRandomize;
    }

    public int getExcludeRandomize() {
        return this.excludeRandomize;
    }

    public void setParentOptionText(String parentOptionText) {
        this.parentOptionText = parentOptionText;
    }

    public String getParentOptionText() {
        return this.parentOptionText;
    }
     public void setExclusiveOption(int exclusiveOption) {
        this.exclusiveOption = exclusiveOption;
    }

    public int getExclusiveOption() {
        return this.exclusiveOption;
    }
    public static class DescreteChoiceLevel implements JSONenabled, Serializable {
        
        private static final long serialVersionUID = 1L;
        private long levelID;
        private long featureID;
        private String featureText;
        private String levelText;

        public void setLevelID(long levelID) {
            this.levelID = levelID;
        }

        /**
         * Builds one level per array element. An element that is not an object is skipped after
         * its stack trace is printed, so the list can be shorter than the array. An object with
         * missing keys is still added. For example, an array holding one object with only levelID
         * 3, followed by a plain string, yields one level: levelID 3, featureID 0, both texts
         * null.
         */
        public static List<DescreteChoiceLevel> fromJsonArray(JSONArray levelsJson) {
            
            List<DescreteChoiceLevel> levels = new ArrayList<>();
            for (int i = 0; i < levelsJson.length(); i++) {
                try {
                    JSONObject levelJson = levelsJson.getJSONObject(i);
                    DescreteChoiceLevel level = new DescreteChoiceLevel();
                    level.fromJSONObj(levelJson, "");
                    levels.add(level);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return levels;
        }

        public long getLevelID() {
            return levelID;
        }

        public void setFeatureID(long featureID) {
            this.featureID = featureID;
        }

        public long getFeatureID() {
            return featureID;
        }

        public void setFeatureText(String featureText) {
            this.featureText = featureText;
        }

        public String getFeatureText() {
            return featureText;
        }

        public void setLevelText(String levelText) {
            this.levelText = levelText;
        }

        public String getLevelText() {
            return levelText;
        }

        @Override
        public String toJSON() {
            return null;
        }

        @Override
        public void fromJSON(String jsonString, String type) {
            // Malformed JSON prints a stack trace and leaves the level unchanged.
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(jsonString);
                fromJSONObj(jsonObj, type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void fromJSONObj(JSONObject jsonObj, String type) {
            // All four keys are required and are read in this order; the first missing or mistyped
            // key stops the rest, which keep their prior values.
            try {
                this.levelID = jsonObj.getLong("levelID");
                this.featureID = jsonObj.getLong("featureID");
                this.featureText = jsonObj.getString("featureText");
                this.levelText = jsonObj.getString("levelText");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
    }

}
