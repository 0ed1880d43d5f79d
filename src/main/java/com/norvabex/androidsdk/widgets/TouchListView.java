/*
 * Drag tracking spans both touch hooks: onInterceptTouchEvent records the row under the finger on
 * each down, and onTouchEvent then decides between a drag and a normal list gesture. Once the
 * finger reaches another row, the parent is told not to intercept, so an enclosing scroller leaves
 * the gesture alone. On lift the drop is reported; a cancel ends the drag with no drop.
 */
package com.norvabex.androidsdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another place: pressing a row, moving and lifting the
 * finger over another row reports drop(from, to) in adapter positions. The list itself changes
 * nothing; the listener reorders its adapter.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	/**
	 * INVALID_POSITION when no press is being tracked; a press outside any row also stores it,
	 * which hands the later events to ListView.
	 */
	private int dragFrom = INVALID_POSITION;
	private boolean dragging = false;

	public TouchListView(Context context) {
		super(context);
	}

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	/**
	 * Rows are never removed by a gesture, so the listener is not kept: removing would delete the
	 * answer from the question's own list.
	 */
	public void setRemoveListener(RemoveListener l) {
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
			dragFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
			dragging = false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION || dropListener == null)
			return super.onTouchEvent(ev);
		int over = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (over != INVALID_POSITION && over != dragFrom) {
				dragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// While dragging, moves are consumed so the list does not scroll under the finger.
			return dragging || super.onTouchEvent(ev);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean dragged = dragging;
			int from = dragFrom;
			dragFrom = INVALID_POSITION;
			dragging = false;
			if (!dragged)
				return super.onTouchEvent(ev);
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (over == INVALID_POSITION)
					over = ev.getY() < 0 ? 0 : getCount() - 1;
				if (over != from)
					dropListener.drop(from, over);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
