/*
 * Builds a one-field text-entry dialog that remembers the last value entered for each answer id in
 * a static map, so reopening it for the same id shows that value. OK stores the text and passes it
 * to SingalSelectRadioButton: setOtherText when no title was given, setDinamicText otherwise.
 * Cancel stores an empty string. A timer started while building asks for the soft keyboard on the
 * input after 100 ms.
 */
package com.norvabex.androidsdk.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.asynchTasks.Timer;
import com.norvabex.androidsdk.surveys.SingalSelectRadioButton;

import java.util.HashMap;

public class AlertDialogBuilder extends View {
    Context mContext;
    String title;
    long answerId;
    
    /**
     * Shared by every instance for the life of the process; this code only overwrites entries and
     * never removes them.
     */
    public static HashMap<Long, String> returnValue = new HashMap<Long, String>();
    
    public AlertDialogBuilder(Context context, String titleString, long anserId) {
        super(context);
        mContext = context;
        title = titleString;
        answerId = anserId;
    }

    public Dialog createExampleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // A null or empty title falls back to the "enter_value" string resource, looked up by name
        // in the app's own package.
        if( Utils.stringIsNullOrEmpty(title)){
        	builder.setTitle(Utils.getResourseIdByName(mContext.getPackageName(), "string", "enter_value"));
        }
        else{
        	builder.setTitle(title);
        }
        final EditText input = new EditText(mContext);
        // Pre-fills the field with whatever was last stored for this answer id.
        input.setText(returnValue.get(answerId));
        input.requestFocus();

        builder.setView(input);

        builder.setPositiveButton(Utils.getResourseIdByName(mContext.getPackageName(), "string", "ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                returnValue.put(answerId, input.getText().toString());
                // Uses the same empty-title test as the title choice, so an untitled dialog always
                // feeds the "other" text.
                if(Utils.stringIsNullOrEmpty(title)){
                	SingalSelectRadioButton.setOtherText(input.getText().toString());
                }
                else{
                	SingalSelectRadioButton.setDinamicText(input.getText().toString());
                }

            }
        });
        builder.setNegativeButton(Utils.getResourseIdByName(mContext.getPackageName(), "string", "cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel clears the stored value rather than keeping the previous one, so the next
                // dialog for this id opens empty.
                returnValue.put(answerId, "");
            }
        });
        // The timer starts before create() returns, so the 100 ms delay runs from building the
        // dialog, not from showing it.
        Timer tmr = new Timer();
        tmr.start(100, new Timer.TimerElasped() {
            @Override
            public void elasped(Timer timer, long realElaspedTimeMili) {
                  Utils.showSoftKeyboard(input);
            }
        });
        return builder.create();
    }
    }
