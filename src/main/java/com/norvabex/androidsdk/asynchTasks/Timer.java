/*
 * Waits a given number of milliseconds on a background thread, then calls back on the main thread
 * with the time actually elapsed. start records start and end times and executes the task;
 * doInBackground polls the clock until the end passes; onPostExecute reports the difference from
 * start.
 */
package com.norvabex.androidsdk.asynchTasks;

import android.os.AsyncTask;

import java.util.Date;

public class Timer extends AsyncTask<Void, Integer, Void>{
	
	private TimerElasped callback;
	private long startAt;
	private long elaspeAt;
	
	
	public void start(int timeMili, TimerElasped callback){
		Date now = new Date();
        long mili = now.getTime();
        this.startAt = mili;
		this.elaspeAt = mili + timeMili;
		this.callback = callback;		
		this.execute();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		while(true){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			Date now = new Date();
	        long mili = now.getTime();
	        // Checking every 50 ms lets the wait overrun, e.g. start(1000, cb) may report 1000 to
	        // about 1050 ms or more.
	        if(mili >= this.elaspeAt){
	        	break;
	        }
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if(this.callback != null){
			Date now = new Date();
			long mili = now.getTime();
			this.callback.elasped(this, mili-this.startAt);
		}
		super.onPostExecute(result);
	}

	public interface TimerElasped{
		public void elasped(Timer sender, long elaspedTime);
	}

}
