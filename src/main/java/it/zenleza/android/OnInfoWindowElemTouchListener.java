package it.zenleza.android;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a button inside a map info window, which gets touches handed on by
 * scrollMapFragment rather than clicks: a press shows the view pressed, and a release inside the
 * view calls onClickConfirmed.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

    private final View view;
    private boolean pressed = false;

    public OnInfoWindowElemTouchListener(View view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The event's coordinates are compared with view's own size, edges included, so they must
        // be local to view.
        boolean inside = event.getX() >= 0 && event.getX() <= view.getWidth()
                && event.getY() >= 0 && event.getY() <= view.getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (inside)
                    setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Sliding out drops the press for good. Sliding back in does not restore it, so
                // that release will not click.
                if (!inside)
                    setPressed(false);
                break;
            case MotionEvent.ACTION_UP:
                if (pressed && inside) {
                    setPressed(false);
                    onClickConfirmed(view);
                    return true;
                }
                setPressed(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
        }
        // Returning pressed keeps the gesture only while a press is live. A down outside the view
        // returns false.
        return pressed;
    }

    private void setPressed(boolean p) {
        pressed = p;
        view.setPressed(p);
    }

    /**
     * Called when a press is released inside the view.
     */
    protected abstract void onClickConfirmed(View v);
}
