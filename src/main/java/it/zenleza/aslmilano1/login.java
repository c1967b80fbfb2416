/*
 * Shows the login form inside MainActivity and sends the two typed fields to the activity's server
 * object through its Login call. The call runs only after the activity's internet check succeeds.
 * On success it may save the credentials, then either runs the onLoggedIn callback or goes back.
 * The fragment also fills the username from the server object whenever it starts. Its enter
 * animation closes the screen again when a password is already held, and its buttons can open the
 * account creation screen.
 */
package it.zenleza.aslmilano1;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import it.zenleza.android.serverComm;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.comms.datiUtente;

public class login extends Fragment implements View.OnClickListener {

    /**
     * Hook run after a successful login instead of the default back navigation; while onLoggedIn
     * stays null the fragment goes back on its own.
     */
    public interface onComplete {
        void onComplete();
    }
    public onComplete onLoggedIn = null;

    public EditText txtLoginCF;
    public EditText txtLoginPWD;
    public CheckBox chkSaveCredentials;
    /**
     * Set to true in onCreateView and to false once the save-credentials info dialog has been
     * shown, so that dialog appears at most once per created view.
     */
    public Boolean firstTimeMessage;

    @Override
    public void onStart() {
        super.onStart();

        MainActivity ma;
        ma = (MainActivity) getActivity();
        // Refills the first field with the username the server object holds each time the fragment
        // starts, so a stored username is already typed in.
        txtLoginCF.setText(ma.server.m_username);
    }

    protected String _getText(int ID) {
        return getResources().getText(ID).toString();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {
        Animation anim = null;
        if (!enter) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        } else {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    onAnimationConcluded();
                }
            });
        }

        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(anim);

        return animSet;
    }

    public void onAnimationConcluded() {
        MainActivity ma;
        ma = (MainActivity)getActivity();
        // When the server object already holds a non-empty password, the screen is closed with a
        // back press as soon as its enter animation ends.
        if (!ma.server.m_password.equals("")) {
            ma.onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View cView;
        MainActivity activity;

        cView = inflater.inflate(R.layout.fragment_login, container, false);
        activity = (MainActivity) getActivity();
        
        txtLoginCF = (EditText) cView.findViewById(R.id.loginCF);
        txtLoginPWD = (EditText) cView.findViewById(R.id.loginPWD);

        Button btn = (Button) cView.findViewById(R.id.btnLogin);
        btn.setOnClickListener(this);
        utilities.SetButtonIcon(btn, getResources().getDrawable(R.drawable.tick_icon));

        Button createAccountBtn = (Button) cView.findViewById(R.id.btnCreateAccount);
        utilities.SetButtonIcon(createAccountBtn, getResources().getDrawable(R.drawable.add_user_icon));
        createAccountBtn.setOnClickListener(this);

        chkSaveCredentials = (CheckBox)cView.findViewById(R.id.cnkStoreCredentials);
        // Reset with every new view, so a recreated view shows the info dialog again on the first
        // check.
        firstTimeMessage = true;
        chkSaveCredentials.setOnClickListener(this);

        return cView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity ma;
        ma = (MainActivity)getActivity();
        // Whenever this view is torn down, by a back press or a replacement, the activity's login
        // button is enabled again.
        ma.EnableLoginButton(true);
    }

    @Override
    public void onClick(View v) {
        MainActivity ma;

        switch (v.getId()) {
            case R.id.btnLogin: {

                final dlgGrayLoading dgl = new dlgGrayLoading(getActivity());
                ma = (MainActivity)getActivity();
                // Kept so the nested anonymous classes can reach the fragment's fields, since
                // inside them this refers to the anonymous object.
                final login loginFragment = this;
                // The loading dialog is shown, and the login call made, only inside connectionCall,
                // so with no connection the no-connection dialog is not covered by it.
                ma.checkInternetAndCall(new dlgNoConnection.connectionDelegate() {
                    @Override
                    public void connectionCall() {
                        AppServerComm.serverCallback<datiUtente> callback = new AppServerComm.serverCallback<datiUtente>() {

                            @Override
                            public void onComplete(serverComm.serverStatus status, datiUtente utenteLoggato) {
                                // The user has left the login screen while the request ran.
                                if (getActivity() == null) {
                                    dgl.dismiss();
                                    return;
                                }
                                // Status code 0 counts as success. Any other code closes the
                                // loading dialog and shows the server's error description under
                                // the access-error title.
                                switch (status.code) {
                                    case 0: {
                                        dgl.dismiss();

                                        // Even with code 0, nothing else happens unless the server
                                        // object now reports a logged user.
                                        if (ma.server.LoggedUser() != null) {

                                            // The checkbox is read when the response arrives, not
                                            // when the button was pressed. The logged user's full
                                            // address is cached on the activity before
                                            // SaveCurrentCredentials runs.
                                            if (chkSaveCredentials.isChecked()) {
                                                ma.cached_user_address = ma.server.logged_user.getFullAddress();
                                                ma.SaveCurrentCredentials();
                                            }

                                            if (onLoggedIn == null) {
                                                getActivity().onBackPressed();
                                            } else {
                                                onLoggedIn.onComplete();
                                            }
                                        }

                                    } break;
                                    default: {
                                        dgl.dismiss();
                                        utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.ErrAccesso), AppServerComm.getErrorDescription(status));
                                        } break;

                                }

                                // A last dismissal covers every branch of the switch. Any
                                // exception it throws, such as from dismissing a dialog already
                                // closed above, is swallowed so the callback cannot crash here.
                                try { dgl.dismiss(); } catch (Exception e) {}
                            }
                        };
                        dgl.show();
                        // Both fields are read at the moment the request is sent, after the
                        // loading dialog is shown.
                        ma.server.Login(loginFragment.txtLoginCF.getText().toString(), loginFragment.txtLoginPWD.getText().toString(), callback);
                    }
                });
                } break;
            case R.id.cnkStoreCredentials: {
                // The info dialog appears only when the box becomes checked while the flag is
                // still true; unchecking it never shows anything.
                if(firstTimeMessage) {
                    if (chkSaveCredentials.isChecked()) {
                        firstTimeMessage = false;
                        utilities.ShowSimpleOKDialog(getActivity(), "Salvataggio credenziali", _getText(R.string.txtInfoSalvaCredenziali));
                    }
                }
            } break;
            case R.id.btnCreateAccount: {
                // Puts the account creation screen in place of this one inside R.id.container and
                // adds it to the back stack, so back returns to login. The four animations cover
                // the forward and the pop transitions.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                AddUserUI newCustomFragment = AddUserUI.newInstance(true);
                transaction.replace(R.id.container, newCustomFragment);
                transaction.addToBackStack("");
                transaction.commit();
            } break;
        }
    }
}
