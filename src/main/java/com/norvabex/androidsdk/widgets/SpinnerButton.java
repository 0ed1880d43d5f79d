/*
 * A button that acts as a spinner. Clicking it opens a single-choice dialog over the given
 * adapter, with the current selection checked. Picking an item updates the button text and
 * selected position at once; 200 ms later a Handler calls the listener with the position and item
 * id and dismisses the dialog. setSelectedId preselects an item by matching adapter item ids.
 */
package com.norvabex.androidsdk.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;

import com.norvabex.androidsdk.R;
import com.norvabex.androidsdk.Utilities.ResourceFinder;

public class SpinnerButton extends Button implements View.OnClickListener {

	
	
	private ListAdapter adapter;
	private AdapterView.OnItemSelectedListener listner;
	/**
	 * -1 means nothing is selected; it is passed to the dialog as the checked item, so no row is
	 * checked.
	 */
	private int selectedPos = -1;
	
	public SpinnerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initSpinnerButton(context);
	}

	public SpinnerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSpinnerButton(context);
	}

	public SpinnerButton(Context context) {
		super(context);
		initSpinnerButton(context);
	}

	
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
	}

	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	private void initSpinnerButton(Context context) {
		// The starting label is the "choose_one" string resource.
		setText(ResourceFinder.getResourceId(context, R.string.class, "choose_one"));
		setOnClickListener(this);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}

	public void setOnItemSelectedListner(AdapterView.OnItemSelectedListener listner) {
		this.listner = listner;
	}

	public void setSelectedId(long id) {
	    int position=-1;
	    // Linear search in which the first matching id wins. Without a match, selectedPos becomes
	    // -1 but the button text stays as it was. An adapter must already be set.
	    for(int x=0;x<adapter.getCount();x++){
		long aid=adapter.getItemId(x);
		if (aid==id) {position=x;break;}
	    }
	    selectedPos=position;
	    if (selectedPos != -1) {
		Object item = adapter.getItem(selectedPos);
		setText(item.toString());
	    } 
	}
	

	@Override
	public void onClick(View w) {
		
		// A new Handler is created on each click; the chosen position travels in msg.what and the
		// dialog in msg.obj.
		final Handler handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				AlertDialog dialog = (AlertDialog) msg.obj;
				if (listner != null) {
					// The parent argument is always null, so listeners must not rely on it.
					listner.onItemSelected(null, SpinnerButton.this, msg.what, adapter.getItemId(msg.what));
				}
				dialog.dismiss();
				return true;
			}
		});
		
		
		// With no adapter set, clicks do nothing.
		if (adapter != null) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
				.setTitle("Choose one")
				.setSingleChoiceItems(adapter, selectedPos, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						Object item = adapter.getItem(position);
						setText(item.toString());
						selectedPos = position;
						Message message = handler.obtainMessage(position, dialog);
						// The delay keeps the checked row visible for 200 ms before dismissal;
						// each tap in that window queues its own message.
						handler.sendMessageDelayed(message, 200);
					}
				});
			
			AlertDialog dialog = builder.create();
			dialog.show();
			
		}
	}

	

}
