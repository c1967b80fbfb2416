/*
 * Untitled loading dialog that animates a spinner by cycling twelve frames and offers a btn_no
 * button to abort. A Timer thread fires every 100 ms and posts to mHandler, which runs nextImage
 * on the UI thread. Pressing btn_no sets loadingCanceled and dismisses. onStop cancels the timer
 * and drops the handler, the frame list and the activity reference.
 */
package it.zenleza.aslmilano1;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class dlgLoading extends Dialog implements android.view.View.OnClickListener {

    public Activity c;
    public Dialog d;
    public Button no;
    public Handler mHandler;
    protected boolean isTimerRunning;
    protected List<Integer> images;
    protected int imageId;
    protected Timer timer;
    /**
     * Set to true only by btn_no, so after dismissal it tells whether the user aborted rather than
     * the dialog closing some other way.
     */
    protected boolean loadingCanceled = false;

    public dlgLoading(Activity a) {
        super(a);
        this.c = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_loading);
        no = (Button) findViewById(R.id.btn_no);
        no.setOnClickListener(this);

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

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                nextImage();
            }
        };

        imageId = 0;
        // Created just before startTimer, whose first tick runs with no delay.
        timer = new Timer();
        startTimer();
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
    protected void nextImage(){
        ImageView v = (ImageView)findViewById(R.id.imgLoader);
        // Both checks guard ticks that arrive after onStop: a missing view or an emptied list
        // skips the frame; otherwise imageId wraps, e.g. 11 becomes 12 % 12 = 0.
        if((v!=null) && (images.size()>0)){
            imageId++;
            imageId = imageId % images.size();
            v.setImageResource(images.get(imageId));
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
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_no:
                loadingCanceled = true;
                dismiss();
                break;
            default:
                break;
        }
        // Every click reaching this listener ends with the dialog dismissed, whichever view sent
        // it.
        dismiss();
    }
}
