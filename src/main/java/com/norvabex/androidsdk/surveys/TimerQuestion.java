/*
 * Shows a stopwatch for the first question of a survey section and stores its reading as "mm:ss"
 * text in that question's response. load inflates the layout, restores the saved reading into
 * milisPassed and the display, and wires one click listener to both buttons. The start button's
 * tag ("started", "stopped", or none at first) records the run state. SS_Timer ticks on a
 * background Timer and posts formatted times through a Handler to handleMessage, which updates the
 * display. save stops a running stopwatch, checks the displayed value against the section's
 * required flag and writes it back.
 */
package com.norvabex.androidsdk.surveys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norvabex.androidsdk.Utilities.Utils;
import com.norvabex.androidsdk.interfaces.ISurveyUI;
import com.norvabex.androidsdk.model.Question;
import com.norvabex.androidsdk.model.Section;
import com.norvabex.androidsdk.model.Survey;

import java.io.Closeable;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer question ui
 */
public class TimerQuestion implements ISurveyUI, Handler.Callback {

    private View view;
    private Context mContext;
    private TextView txtTimer;
    Section section;
    private Button btnStart, btnReset;
    private SS_Timer timer;
    /**
     * Elapsed time carried between runs: it is read back from the saved response in load, and each
     * new SS_Timer starts from it.
     */
    private long milisPassed = 0;

    @Override
    public View load(ViewGroup parent, Context context, Survey survey, Section section) {

        this.mContext = context;
        this.section = section;
        // The view is inflated only once per instance; later loads reuse it but still re-read the
        // saved answer and re-attach the listeners.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(Utils.getResourseIdByName(mContext.getPackageName(), "layout", "survey_timer"), parent, false);
        }


        TextView instruction = view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "surveyQuestion"));
        Utils.setQuestionText(mContext, section, instruction);

        txtTimer = view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "txtTimer"));

        btnStart = view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "btnStart"));
        btnStart.setBackgroundResource(Utils.getResourseIdByName(mContext.getPackageName(), "drawable", "start_timer_btn"));

        btnReset = view.findViewById(Utils.getResourseIdByName(mContext.getPackageName(), "id", "btnReset"));
        btnReset.setBackgroundResource(Utils.getResourseIdByName(mContext.getPackageName(), "drawable", "reset_timer_disable"));
        // This tag never changes, so the shared listener can tell the reset button apart from the
        // start button, whose tag holds the run state.
        btnReset.setTag("reset");
        String savedTime = section.getQuestions().get(0).getResponse().getText();

        if (Utils.stringIsNullOrEmpty(savedTime)) savedTime = "00:00";

        // A saved "02:30" gives min 2 and sec 30, so milisPassed becomes 150 * 1000 = 150000. Text
        // that fails to parse leaves milisPassed at its previous value while the raw text is still
        // shown.
        String[] timeParts = savedTime.split(":");
        try {
            int min = Integer.parseInt(timeParts[0]);
            int sec = Integer.parseInt(timeParts[1]);
            milisPassed = ((min * 60) + sec) * 1000;
            if (milisPassed > 0) btnReset.setEnabled(true);
        } catch (Exception e) {

        }

        txtTimer.setText(savedTime);

        View.OnClickListener btnListner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btn = (Button) v;
                // Stop and reset share this branch: stopping keeps the elapsed time, and reset
                // then also clears it and the display. The reset button is disabled while running,
                // so reset is reached only after a stop.
                if ("started".equals(btn.getTag()) || "reset".equals(btn.getTag())) {
                    if (timer != null)
                        milisPassed = timer.stop();
                    btnStart.setText(mContext.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(), "string", "start")));
                    btnStart.setBackgroundResource(Utils.getResourseIdByName(mContext.getPackageName(), "drawable", "start_timer_btn"));
                    btnReset.setBackgroundResource(Utils.getResourseIdByName(mContext.getPackageName(), "drawable", "reset_timer_btn"));
                    btnReset.setEnabled(true);
                    btnStart.setTag("stopped");
                    if ("reset".equals(btn.getTag())) {
                        txtTimer.setText("00:00");
                        milisPassed = 0;
                        btnReset.setEnabled(false);
                    }
                } else {
                    // Each start makes a fresh SS_Timer that begins from the elapsed time kept by
                    // the last stop, so start-stop-start continues the count instead of restarting
                    // at zero.
                    timer = new SS_Timer();
                    timer.start(0, TimerQuestion.this, milisPassed);
                    btnStart.setText(mContext.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(), "string", "stop")));
                    btnStart.setBackgroundResource(Utils.getResourseIdByName(mContext.getPackageName(), "drawable", "stop_timer_btn"));
                    btnReset.setBackgroundResource(Utils.getResourseIdByName(mContext.getPackageName(), "drawable", "reset_timer_disable"));
                    btnReset.setEnabled(false);
                    btnStart.setTag("started");
                }
            }
        };

        btnStart.setOnClickListener(btnListner);
        btnReset.setOnClickListener(btnListner);
        return view;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the UI thread, where the start click created the SS_Timer's Handler, so the
        // TextView is updated there rather than on the Timer's background thread.
        String timePassed = (String) msg.obj;
        txtTimer.setText(timePassed);
        return false;
    }

    @Override
    public boolean save(Section section) {
        if ("started".equals(btnStart.getTag())) {
            // The run is kept, so a later start goes on from it, and it can be reset.
            milisPassed = timer.stop();
            btnReset.setEnabled(true);

            btnStart.setText(mContext.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(), "string", "start")));
            btnStart.setTag("stopped");
        }
        // Only a required section rejects a zero reading; a run shorter than one second still
        // shows "00:00" and fails. On failure the stored response is left unchanged.
        boolean isValid = (!section.isRequired() || !"00:00".equals(txtTimer.getText().toString()));

        if (isValid)
            section.getQuestions().get(0).getResponse().setText(txtTimer.getText().toString());
        return isValid;
    }

    @Override
    public boolean requiresScroll() {
        return true;
    }

    @Override
    public boolean goingBack() {
        return true;
    }

    public boolean needsScrollingContainer() {
        return true;
    }

    @Override
    public String getValidationMessage() {
        return mContext.getResources().getString(Utils.getResourseIdByName(mContext.getPackageName(), "string", "start_time_to_give_ans"));
    }

    /**
     * Measures from a start instant, so its reading is a clock difference rather than a count of
     * ticks.
     */
    private static class SS_Timer implements Closeable {
        Timer timer = null;
        Handler handler = null;
        long startedAt;

        public void start(int interval, final Handler.Callback callback, long milisPassed) {

            timer = new Timer();
            handler = new Handler(callback);
            //If passed milis passed, we will start from that. else it will start from 0.
            //If milisPassedValue is 0, for sure, starttime will be current time
            startedAt = Calendar.getInstance().getTimeInMillis() - milisPassed;

            TimerTask t = new TimerTask() {
                @SuppressLint("DefaultLocale")
                public void run() {
                    long now = Calendar.getInstance().getTimeInMillis();
                    Message msg = handler.obtainMessage(0);
                    // With 75400 ms since startedAt, totalSecs is 75, shown as "01:15"; minutes
                    // are not wrapped at an hour.
                    int totalSecs = (int) (now - startedAt) / 1000;
                    int min = totalSecs / 60;
                    int secs = totalSecs % 60;
                    String fStr = String.format("%02d:%02d", min, secs);
                    msg.obj = fStr;
                    handler.sendMessage(msg);
                }
            };

            // The first tick fires at once and then every 250 ms, so a resumed value appears
            // immediately and each new second shows within about a quarter second.
            timer.schedule(t, 0, 250);
        }

        public long stop() {
            long now = Calendar.getInstance().getTimeInMillis();
            // Because startedAt was moved back by the carried-in time, this total already includes
            // earlier runs.
            long milisPassed = now - startedAt;
            // Dropping queued tick messages keeps a late update from changing the display after
            // the stop.
            if (handler != null) handler.removeMessages(0);
            close();
            return milisPassed;
        }

        @Override
        public void close() {
            if (timer != null) timer.cancel();
        }
    }

}
