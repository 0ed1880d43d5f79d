/*
 * Contract for objects that write themselves to a JSON string and fill themselves from a JSON
 * string or a parsed object.
 */
package com.norvabex.androidsdk.controller;

import org.json.JSONObject;

public interface JSONenabled {
    public String toJSON();

    public void fromJSON(String jsonStr, String javaObjectRef);

    public void fromJSONObj(JSONObject jObj, String javaObjectRef);
}
