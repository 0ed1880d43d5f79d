/*
 * A ScrollView whose touch handling can be switched off and whose layout pass works with an
 * activity held in a static field. Each layout compares the visible height with the full content
 * height. When all content fits, the activity's last shown view is moved back into the emptied
 * scrolling container. On the first layout after a reset, the first nested ListView is resized to
 * fit its children. The visible height also decides whether the activity is told the soft keyboard
 * is showing, except on the first layout after a rotation.
 */
package com.norvabex.androidsdk.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import com.norvabex.androidsdk.SwipeSdkBaseActivity;
import com.norvabex.androidsdk.Utilities.Utils;

public class ScrollViewEx extends ScrollView {
    /**
     * Must be assigned before the first layout, because onLayout uses it without a null check.
     */
    public static SwipeSdkBaseActivity dynamicScroller;
    /**
     * True until the ListView resize has been scheduled. It is set back to true after the
     * containers are rebuilt or through resetNeedSurgery.
     */
    private boolean needSurgery = true;
    private boolean scrollEnabled = true;
    public ScrollViewEx(Context context) {
        super(context);
    }

    public ScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // While scrolling is disabled, returning false here and in onInterceptTouchEvent makes the
        // view neither consume touches nor take them from its children.
        if (scrollEnabled) {
            return super.onTouchEvent(ev);
        }
        else{
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        else{
            return false;
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // h1 is the visible height and h3 the full content height; equal values mean there is
        // nothing to scroll.
        int h1 = computeVerticalScrollExtent();
        int h3 = computeVerticalScrollRange();
        if (dynamicScroller.getNonscrollingContainer() != null && dynamicScroller.getScrollingContainer() != null) {
            if (needSurgery == true) {
                final ListView lv = lookForListView(this);
                if (lv != null) {
                    // Posted so the height change runs after this layout pass has finished, not
                    // inside it.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.setListViewHeightBasedOnChildren(lv);
                        }
                    });
                }

                needSurgery = false;
            }
            // With extent 800 and range 800 the content fits, so both containers are cleared and
            // the last shown view is re-added to the scrolling one before the parent is laid out
            // again.
            if (h1 == h3) {
                dynamicScroller.getNonscrollingContainer().removeAllViews();
                dynamicScroller.getScrollingContainer().removeAllViews();
                dynamicScroller.getScrollingContainer().addView(dynamicScroller.getLastShownView());
                dynamicScroller.getNonscrollingContainer().getParent().requestLayout();
                // Re-arms the ListView resize for the layout that the rebuild triggers.
                needSurgery = true;
            }
        }
        // With a display height of 1920 the threshold is 960: an extent of 700 reports the
        // keyboard on, and 1200 reports it off.
        int displayHeight = dynamicScroller.getWindowManager().getDefaultDisplay().getHeight();
        if (dynamicScroller.isOrientationJustChanged() == false) {
            // if the scroll area is less then half of the screen we assume that the keyboard is on
            if(h1 < displayHeight / 2){
                dynamicScroller.onSoftKeyboard(true);
            }
            else{
                dynamicScroller.onSoftKeyboard(false);
            }

        } else {
            // Skips exactly one keyboard check after a rotation and clears the flag, so the next
            // layout checks again.
            dynamicScroller.setOrientationJustChanged(false);
        }
    }

    /**
     * Depth-first search that returns the first ListView in child order, searching inside a group
     * before its later siblings; returns null if there is none.
     */
    protected ListView lookForListView(ViewGroup current) {
        View v;
        ListView ret = null;
        for (int i = 0; i < current.getChildCount(); i++) {
            v = current.getChildAt(i);
            if (v instanceof ListView) {
                ret = (ListView) v;
                break;
            }
            if (v instanceof ViewGroup) {
                ret = lookForListView((ViewGroup) v);
                if (ret != null) {
                    break;
                }
            }
        }

        return ret;
    }

    public void resetNeedSurgery(){
        needSurgery = true;
    }

    public void enableScrolling(boolean b) {
        scrollEnabled = b;
    }
}
