package it.zenleza.aslmilano1;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Tells the user there is no connection. Riprova sets retry and closes it, so the owner's dismiss
 * listener can check again and then call delegate; Chiudi (or back) closes it with retry false.
 */
public class dlgNoConnection extends Dialog implements android.view.View.OnClickListener {

    /**
     * The owner runs this after a successful retry. The dialog itself never calls it.
     */
    public interface connectionDelegate {
        void connectionCall();
    }

    public connectionDelegate delegate;
    /**
     * retry starts false and changes only in onClick.
     */
    public boolean retry = false;

    public dlgNoConnection(Activity a) {
        super(a);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because requesting a window feature afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_no_connection);
        Button yes = (Button) findViewById(R.id.btn_yes);
        yes.setOnClickListener(this);
        Button no = (Button) findViewById(R.id.btn_no);
        no.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                retry = true;
                break;
            // Any button other than btn_yes means no retry.
            default:
                retry = false;
                break;
        }
        dismiss();
    }
}
