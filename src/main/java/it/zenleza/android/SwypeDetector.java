package it.zenleza.android;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A frame that watches touches crossing its children for a horizontal swipe. A tap still reaches
 * the child; once the finger has moved sideways past the touch slop the frame takes the gesture
 * (the child gets a cancel) and on release calls onSwipeRight for a left-to-right swipe of at least
 * SWIPE_MIN_DP dp.
 */
public class SwypeDetector extends FrameLayout {

    private static final int SWIPE_MIN_DP = 60;

    public boolean enableSwipeDetection = true;

    private float startX;
    private float startY;
    private boolean swiping = false;
    private final int touchSlop;
    private final float minDistance;

    public SwypeDetector(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // This is 60 dp in pixels, e.g. 120 px at density 2.0.
        minDistance = SWIPE_MIN_DP * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Called on the release of a left-to-right swipe while detection is enabled.
     */
    public void onSwipeRight() {
    }

    private boolean isHorizontal(float dx, float dy) {
        // Horizontal means the sideways move is more than twice the vertical one: dx 100 with dy
        // 40 passes, dy 60 does not.
        return Math.abs(dx) > 2 * Math.abs(dy);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With detection off the frame never intercepts, so children get every touch.
        if (!enableSwipeDetection)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - startX;
                float dy = ev.getY() - startY;
                // Once true, swiping stays true until the next down. Returning true makes the
                // frame take the gesture, and the child gets a cancel.
                if (Math.abs(dx) > touchSlop && isHorizontal(dx, dy))
                    swiping = true;
                break;
        }
        return swiping;
    }

    /**
     * Reached after the frame took the gesture, or when no child wanted the touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                swiping = false;
                // The frame claims the touch only when detection is on, so later events of this
                // touch come here. Otherwise they are not delivered to this view.
                return enableSwipeDetection;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - startX;
                float dy = ev.getY() - startY;
                swiping = false;
                // Only rightward swipes count: dx must be positive and at least minDistance. The
                // start is the last down seen here or in onInterceptTouchEvent.
                if (enableSwipeDetection && dx >= minDistance && isHorizontal(dx, dy))
                    onSwipeRight();
                break;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                break;
        }
        return true;
    }
}
