/*
 * Extends WebView so that a listener is told whenever a touch starts or ends over the view. Each
 * constructor adds a transparent, full-size TouchableWrapper child, whose dispatchTouchEvent calls
 * the listener on down and up and then continues normal dispatch. setListener has to be called
 * before the first touch, since the listener is invoked without a null check.
 */
package it.zenleza.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class extWebView extends WebView {

    public interface OnTouchListener {
        public void onTouch();
    }
    
    private OnTouchListener mListener;
    
    private void _setupTouch() {

        TouchableWrapper frameLayout = new TouchableWrapper(getContext());

        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        addView(frameLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        
    }
    
    public void setListener(OnTouchListener listener){
        mListener = listener;
    }
    
    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // getAction() is not masked, so only the first finger's down and the last finger's up
            // match; secondary pointer actions carry other values and do not notify.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mListener.onTouch();
                    break;
                case MotionEvent.ACTION_UP:
                    mListener.onTouch();
                    break;
            }
            // The listener only observes; the event still goes through FrameLayout's normal
            // dispatch and that result is returned.
            return super.dispatchTouchEvent(ev);
        }
    }
    
    public extWebView(Context context) {
        super(context);
        _setupTouch();
    }

    public extWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _setupTouch();
    }

    public extWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _setupTouch();
    }

}
