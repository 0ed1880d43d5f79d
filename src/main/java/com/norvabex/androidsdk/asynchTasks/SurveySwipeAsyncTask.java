/*
 * Base for background tasks that show an optional progress dialog, record an error message and
 * report completion to a listener. onPreExecute marks the task loading and shows the dialog only
 * while the task is active, and setIsActive later shows or hides it as that flag changes. When the
 * work ends, onPostExecute hides the dialog and toasts any error for an active task. It then
 * routes the result to handleSuccess or handleError by whether an error message was set, notifies
 * the listener and drops its context and listener. A subclass records errors through
 * setErrorMessage or checkNoErrors during its work.
 */
package com.norvabex.androidsdk.asynchTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.service.RestResult;
import com.norvabex.androidsdk.service.SwipeAsynchTaskStatus;

import junit.framework.Assert;

public abstract class SurveySwipeAsyncTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {
    protected Context context;
    private ProgressDialog progressDialog;
    private String errorMessage;
    private boolean showedError = false;
    private SwipeAsynchTaskStatus mStatus = SwipeAsynchTaskStatus.StateNotStarted;
    private ISurveySwipeAsyncTaskListener<Result> handler;
    private boolean active = false;
    private boolean showProgress = true;
    protected String appVersion;
    
    public SurveySwipeAsyncTask(Context context,
            ISurveySwipeAsyncTaskListener<Result> handler) {
        this.context = context;
        this.handler = handler;
        try {
            // Reads the version name of a fixed package; any failure, such as that package not
            // being installed, leaves "unknown".
            appVersion = context.getPackageManager().getPackageInfo("com.surveyswipe.saswipesdk", 0).versionName;  
        }
        catch (Exception ex)  {
            appVersion = "unknown";
        }
    }

    @Override
    protected void onPreExecute() {        
        super.onPreExecute();        
        mStatus = SwipeAsynchTaskStatus.StateLoading;
        showProgress();
    }

    @Override
    protected Result doInBackground(Params... params) {
        // The base body always fails an assertion, so a subclass has to override this to do any
        // work.
        Assert.assertEquals(true, false);
        return null;
    }
    
    @Override
    protected void onPostExecute(Result result) {
        showProgressDialog(false);

        // Only an active task toasts its error; an inactive one still goes through handleError
        // below.
        if (this.active && errorMessage != null)
            showErrorMessage();

        if (hasError() == false)
            handleSuccess(result);
        else
            handleError(result);

		// notify UI
        if (this.handler != null)
            this.handler.asyncTaskCompleted(this, result, hasError());
        
        // Cleared after notifying, so the finished task keeps no reference to the context or the
        // listener.
        context = null;
        handler = null;
    }
    
    private void showProgress() {
        boolean show = false;
        // Any other combination hides the dialog, so setIsActive(false) during loading dismisses
        // it.
        if (mStatus == SwipeAsynchTaskStatus.StateLoading && active) {
            show = true;
        }
        showProgressDialog(show);
    }
    
    private void showProgressDialog(boolean show){
        // With progress turned off this returns at once, for hide requests as well as show
        // requests.
        if (showProgress == false){ return;}
        try {            
            if (show) {
                // A dialog already showing is kept, so repeated show calls create only one.
                if (progressDialog == null) {
                    progressDialog = Utils.createProgressDialog(context,
                            getProgressTitleId(), getProgressMessageId());
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
            else if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                }
                progressDialog = null;
            }         
        }
        catch (Exception ex) {            
            // On a failed hide the dialog is dismissed once more and its reference dropped, so a
            // later show builds a new one.
            if (show == false && progressDialog != null){
                try {
                    progressDialog.dismiss();
                } catch (Exception ex2) {
                }
                progressDialog = null;
            }
        }
    }

    protected int getProgressTitleId()  {
        // Looks the title up by resource name in the app's own package.
        return Utils.getResourseIdByName(context.getPackageName(), "string", "progress_title");
    }
    
    protected abstract int getProgressMessageId();
    
    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String error) {
        this.errorMessage = error;
    }

    public SwipeAsynchTaskStatus getTaskStatus() {
        return mStatus;
    }

    public boolean hasError() {
        // Any non-null message counts as an error, even an empty one, and this choice decides
        // between handleSuccess and handleError.
        if (this.errorMessage != null)
            return true;
        return false;
    }

    public boolean getUserSawError() {
        return showedError;
    }

    protected abstract void handleSuccess(Result result);

    protected abstract void handleError(Result result);

    public void showErrorMessage() {
        Toast toast = Toast.makeText(this.context, this.errorMessage,
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0,
                0);
        toast.show();
        // Read back through getUserSawError.
        this.showedError = true;
    }

    public void setIsActive(boolean active) {
        this.active = active;
        showProgress();
    }

    public boolean getIsActive() {
        return this.active;
    }
        
    public boolean getShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }
    
    public void cancelTask() {
        // Cleared first so no listener callback follows the cancel; cancel(false) lets running
        // work finish without interrupting its thread.
        handler = null; // no notification upon task cancellation
        cancel(false);
        context = null;
        showProgressDialog(false);
    }

    protected boolean checkNoErrors(RestResult result) {
        // Copies the REST error text into this task, so hasError turns true and onPostExecute
        // later takes the error path.
        if (result.hasError()){
            setErrorMessage(result.getErrorText());
            return false;
        }
        return true;
    }

    public interface ISurveySwipeAsyncTaskListener<Result> {
        /**
         * sender is the task itself, and hasError equals the task's hasError() at completion.
         */
        void asyncTaskCompleted(Object sender, Result result, boolean hasError);
    }    
}
