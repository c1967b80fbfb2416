/*
 * Full-screen, untitled and non-cancelable dialog with a transparent window that animates a
 * loading spinner by cycling twelve frames. A Timer thread fires every 100 ms and posts a message
 * to mHandler, which runs nextImage on the thread that created it in onCreate. onStop cancels the
 * timer and drops the handler, the frame list and the activity reference.
 */
package it.zenleza.aslmilano1;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class dlgGrayLoading extends Dialog{

    public Activity c;
    public Dialog d;
    public Button no;
    public Handler mHandler;
    protected boolean isTimerRunning;
    /**
     * Drawable ids of the animation frames, in display order; emptied by onStop.
     */
    protected List<Integer> images;
    protected int imageId;
    protected Timer timer;
    protected boolean loadingCanceled = false;

    public dlgGrayLoading(Activity a) {
        super(a);
        this.c = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_gray_loading);

        images = new ArrayList<Integer>();
        images.add(R.drawable.ajax_loader1);
        images.add(R.drawable.ajax_loader2);
        images.add(R.drawable.ajax_loader3);
        images.add(R.drawable.ajax_loader4);
        images.add(R.drawable.ajax_loader5);
        images.add(R.drawable.ajax_loader6);
        images.add(R.drawable.ajax_loader7);
        images.add(R.drawable.ajax_loader8);
        images.add(R.drawable.ajax_loader9);
        images.add(R.drawable.ajax_loader10);
        images.add(R.drawable.ajax_loader11);
        images.add(R.drawable.ajax_loader12);

        // Created in onCreate, so it binds to the UI thread's looper and nextImage touches the
        // ImageView only from that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                nextImage();
            }
        };

        // The frame list and handler must exist before startTimer, because its first tick fires
        // immediately.
        imageId = 0;
        timer = new Timer();
        startTimer();
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        // Back and outside touches can't close it, so the code that shows it has to dismiss it.
        setCancelable(false);
    }
    @Override
    protected void onStop() {
        // Cancel the timer before clearing the handler; a tick already running on the timer
        // thread reads the handler once and skips it when null.
        timer.cancel();
        timer = null;
        mHandler = null;
        c = null;
        images.clear();
        super.onStop();
    }
    /**
     * Advances imageId with wrap-around: from 11 it goes to 12 % 12 = 0, so the 12 frames repeat
     * every 1.2 s; the first tick shows frame 1.
     */
    protected void nextImage(){
        ImageView v = (ImageView)findViewById(R.id.imgLoader);
        if(v!=null){
            imageId++;
            // After onStop empties the list, a message still queued would otherwise hit modulo by
            // zero.
            if(images.size()!=0){
                imageId = imageId % images.size();
                v.setImageResource(images.get(imageId));
            }
        }
    }
    protected void startTimer() {
        isTimerRunning = true;
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                Handler handler = mHandler;
                if (handler != null)
                    handler.obtainMessage(1).sendToTarget();
            }
        }, 0, 100);
    }
}
