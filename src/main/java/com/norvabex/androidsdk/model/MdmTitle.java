/*
 * Models a titled heading with an order number and a list of sub-headings, read from and written
 * to org.json objects. fromJSONObj fills title, orderNum and subHeading from whichever keys are
 * present, while toJsonObj writes only title and orderNum.
 */
package com.norvabex.androidsdk.model;

import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.controller.JSONenabled;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MdmTitle implements JSONenabled, Serializable{

	private static final long serialVersionUID = 1L;

	String title;
	int orderNum;
    ArrayList<String> subHeading = new ArrayList<String>();


	public MdmTitle() {

	}

	public String toJSON() {
		return this.toJsonObj().toString();
	}

	public JSONObject toJsonObj() {
		JSONObject mdmTitle = new JSONObject();

		try {
			// A null title leaves the key out, because org.json put removes a key given a null
			// value.
			mdmTitle.put("title", this.title);
			mdmTitle.put("orderNum", this.orderNum);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mdmTitle;
	}


	public void fromJSON(String jsonString, String type) {

		JSONObject json;
		try {
			json = new JSONObject(jsonString);

			this.fromJSONObj(json, null);
		} catch (JSONException jse) {
			Utils.printLog("Datta", " Exception parsing " + jsonString, 'e');
		}

	}

	public void fromJSONObj(JSONObject jsonObj, String type) {
		try {
			// orderNum is read first, so a non-integer value throws here and title and subHeading
			// are not read.
			if (jsonObj.has("orderNum")) {
				this.orderNum = jsonObj.getInt("orderNum");
			}

			if (jsonObj.has("title")) {
				this.title = jsonObj.getString("title");
			}
            // The list is replaced only when the key exists; getJSONArray throws if the value is
            // not an array, and the catch prints the trace.
            if(jsonObj.has("subHeading")){
                this.subHeading = getSubHeading(jsonObj.getJSONArray("subHeading"));
            }
		} catch (JSONException jse) {
			jse.printStackTrace();
		}
	}

    /**
     * Copies the array's string values in order; an entry that getString rejects is printed and
     * skipped, so the result can be shorter than the array.
     */
    private ArrayList<String>   getSubHeading(JSONArray jsonArray){
        ArrayList<String> returnValue = new ArrayList<String>();
        for(int i=0; i<jsonArray.length();++i){
            try{
                returnValue.add(jsonArray.getString(i)) ;
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return returnValue;
    }


	public int getOrderNumber() {
		return orderNum;
	}

	public void setOrderNumber(int orderNumber) {
		this.orderNum = orderNumber;
	}

	public String getTitle() {
		return title;
	}


    public void setSubHeading(ArrayList<String> subHeading) {
        this.subHeading = subHeading;
    }

    public ArrayList<String> getSubHeading() {
        return subHeading;
    }

    public void setTitle(String title) {
		this.title = title;
	}

}
