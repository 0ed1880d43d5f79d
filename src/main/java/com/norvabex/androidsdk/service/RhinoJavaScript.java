package com.norvabex.androidsdk.service;

import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import org.json.JSONArray;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Rhino JavaScript is a wrapper over the Rhino JavaScript engine. It is basically used to run
 * logic.js of the survey and all the JavaScript methods used to determine question visibility and skip logic
 *
 */
public class RhinoJavaScript {

    // Represents the JavaScript engine
    private Context context = Context.enter();

    // Represents the JavaScript runtime
    private Scriptable globalScope;

    public RhinoJavaScript() {
        // Interpreted mode (level -1) is needed on Android, where Rhino cannot compile scripts to
        // JVM bytecode.
        context.setOptimizationLevel(-1);
        // Scripts are parsed as JavaScript 1.7.
        context.setLanguageVersion(Context.VERSION_1_7);
        globalScope = context.initStandardObjects();
    }

    /**
     * Exits the JavaScript context after all evaluations.
     */
    @Override
    protected void finalize() {
        Context.exit();
    }

    /**
     * Parses a JavaScript (basically the logic.js file)
     * @param surveyLogic a string representation of the contents of the file logic.js
     * @throws Exception
     */
    public void surveyInit(String surveyLogic) throws Exception {
        // generate logic by evaluating the logic JavaScript string
        context.evaluateString(globalScope, surveyLogic, "surveyLogic", 1, null);
    }

    /**
     * Gives the id of the section returned after evaluating sectionLogic.js
     * @param sectionLogic a string representation of the contents of the js file sectionLogic.js
     * @param functionType is either Logic or ShowHideLogic
     * @param currentSectionId
     * @param surveyString a JavaScript object representation of a surevy
     * @param responseString a string representation of the response
     * @return id of the section returned by the logic function
     * @throws Exception
     */
    public int sectionInit(String sectionLogic, RhinoJavaScript.Logic functionType, long currentSectionId, String surveyString, String responseString) throws Exception {

        Utils.printLog("Datta", "Exicute sectionInit logic...", 'd');
        // generate logic by evaluating the coded logic
        Scriptable sectLogObj = (Scriptable) context.evaluateString(globalScope, sectionLogic, "sectionLogic", 1, null);

        String logicFuncName = "";

        // if this function is for skip logic
        if (functionType == Logic.Logic) {
            // The logic script must define one function per section in the global scope, e.g.
            // section 12 gives "logic_12" or "showHide_logic_12".
            logicFuncName = "logic_" + currentSectionId;
        } else {
            logicFuncName = "showHide_logic_" + currentSectionId;
        }

        // convert the function call to a java script call
        BaseFunction objFunc = (BaseFunction) globalScope.get(logicFuncName, globalScope);

        // The survey text is wrapped in ('...') below, so each single quote is escaped to keep
        // that literal whole, e.g. it's becomes it\'s.
        surveyString = surveyString.replace("'", "\\'");
        // take all js arguments as strings just pass them in as they are
        String[] args = {"('" + surveyString + "')", responseString};

        // call the method with arguments
        ScriptableObject objResult = (ScriptableObject) objFunc.call(context,
                objFunc.getParentScope(), null, args);

        // The id is read as a Double, the type Rhino uses for JavaScript numbers; intValue drops
        // any fraction, so 3.0 returns 3.
        Double Res = (Double)objResult.get("id", objResult);

        Utils.printLog("Datta", "Section init result: " + Res.intValue(), 'd');

        return Res.intValue();
    }

    /**
     * Runs the preprocessor logic of the given section and returns its result.
     * @param preprocessor
     * @param survey
     * @param sec
     * @return the result of the preprocessor function, or an empty string if it returned nothing
     * @throws Exception
     */
    public String execPreprocessor(String preprocessor, Survey survey, Section sec) throws Exception {

        Utils.printLog("Datta", "Execute preprocessor logic... ", 'd');
        // The preprocessor source and the survey logic are evaluated as one script, so both are
        // defined before the function lookup below.
        context.evaluateString(globalScope, preprocessor + survey.getLogic(), "surveyLogic", 1, null);

        // For example, section 5 needs a global function named "preprocessor_logic_5".
        String logicFuncName = "preprocessor_logic_" + sec.getSectionID();

        BaseFunction objFunc = (BaseFunction) globalScope.get(logicFuncName, globalScope);
        // The survey is passed as JSON text inside a one-element array, not as a JavaScript
        // object.
        JSONArray surveys = new JSONArray();
        surveys.put(survey.toJSONObj());

        String[] args = {surveys.toString(), survey.getResponse().toString()};

        String objResult = (String) objFunc.call(context, objFunc.getParentScope(), null, args);
        // A null result from the script is returned as an empty string.
        if (objResult != null)
            return objResult;

        return "";

    }


    // for processing piping logic

    public String execPreprocessorForpiping(String preprocessor, Survey survey, Section sec) throws Exception {
        // Here the preprocessor string must itself evaluate to a function value, which is called
        // directly instead of being looked up by name.
        BaseFunction sectLogObj = (BaseFunction) context.evaluateString(globalScope, preprocessor, "sectionLogic", 1, null);
        JSONArray surveys = new JSONArray();
        surveys.put(survey.toJSONObj());

        String[] args = {surveys.toString(), survey.getResponse().toString()};

        String objResult = (String) sectLogObj.call(context, sectLogObj.getParentScope(), null, args);
        if (objResult != null)
            return objResult;

        return "";

    }

    // for execuating validation logics.

    public String execValidationLogic(String validationJs, Survey survey) {
        // The survey logic is evaluated again on every call so that executeValidationJS exists in
        // the global scope.
        Scriptable sectLogObj = (Scriptable) context.evaluateString(globalScope, survey.getLogic(), "surveyLogic", 1, null);
        JSONArray surveys = new JSONArray();
        surveys.put(survey.toJSONObj());

        // get the validtion function.
        BaseFunction objFunc = (BaseFunction) globalScope.get("executeValidationJS",globalScope);

        String[] args = {surveys.toString(), survey.getResponse().toString(), validationJs};

        Double  objResult =  (Double) objFunc.call(context,
                objFunc.getParentScope(), null, args);

        // The number comes back as a Double, so a result of 1 is returned as "1.0".
        return  objResult.toString();
    }

    // get the validation message.

    public String getValidationMsg(Survey survey) {
        // This takes no arguments and needs survey logic already evaluated in this scope, for
        // example by execValidationLogic.
        BaseFunction objFunc = (BaseFunction) globalScope.get("getValidationAlertMessage", globalScope);

        String[] args = {};

        String  objResult =  (String) objFunc.call(context,
                objFunc.getParentScope(), null, args);

        return objResult.toString();

    }

    /**
     * enumeration of different types of logics
     */
    public enum Logic {
        Logic, ShowHideLogic
    }

    /**
     * get updated custom variable value.
     * @return
     */
    public String getCustomVariables()  throws Exception{


        // This reads state held by the survey logic in the global scope, so the logic must have
        // been evaluated first.
        BaseFunction objFunc = (BaseFunction) globalScope.get("getCustomVariableResultJSON",globalScope);
        String[] args = {};

        String objResult =  (String) objFunc.call(context,
                objFunc.getParentScope(), null, args);

        return objResult.toString();


    }

    /**
     * gets the current score of the survey
     * @return
     */
    public String getScore()  throws Exception{


        BaseFunction objFunc = (BaseFunction) globalScope.get("getScore",globalScope);
        String[] args = {};

        Double objResult =  (Double) objFunc.call(context,
                objFunc.getParentScope(), null, args);

        // Double.toString formats a score of 5 as "5.0".
        return objResult.toString();
    }


    /**
     * update score at top level while paging back
     * @param score
     */
    public void updateScore(Double score)
    {

        BaseFunction objFunc = (BaseFunction) globalScope.get("updateScore",globalScope);
        // The score is negated before the call, so passing 4.0 sends -4.0 when paging back.
        Double[] args = {-score};


        objFunc.call(context, objFunc.getParentScope(), null, args);

    }
}
