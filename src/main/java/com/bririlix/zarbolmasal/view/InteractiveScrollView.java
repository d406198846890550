/*
 * A ScrollView that tells a registered listener when the user has scrolled to the very bottom of
 * its content. Each scroll change measures the last child against the visible window and calls the
 * listener on an exact match before passing the event on to ScrollView.
 */
package com.bririlix.zarbolmasal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class InteractiveScrollView extends ScrollView {

    /**
     * May be null; scroll changes are still handled, just without a notification.
     */
    OnBottomReachedListener onBottomReachedListener;

    public InteractiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnBottomReachedListener getOnBottomReachedListener() {
        return onBottomReachedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // grab the last child placed in the ScrollView, we need it to determinate the bottom position
        View view = getChildAt(getChildCount()-1);


        // Fires only on exact equality: with a child bottom of 2000, a view height of 800 and
        // scrollY 1200, 2000 - (800 + 1200) = 0, so the listener is called, and it is called again
        // on any later scroll change that ends at that position.
        if ((view.getBottom()-(getHeight()+getScrollY())) == 0) {
            if (onBottomReachedListener != null) {
                onBottomReachedListener.onBottomReached();
            }
        }
        // The base ScrollView handling runs after the listener, whether or not the bottom was
        // reached.
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnBottomReachedListener(
            OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    /**
     * Event listener.
     */
    public interface OnBottomReachedListener {

        /**
         * Triggered when the scroll view has reached the bottom.
         */
        public void onBottomReached();

    }
}
