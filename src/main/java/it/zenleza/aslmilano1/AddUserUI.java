/*
 * Collects a fiscal code and card number, plus email and password when creating the main user,
 * checks them, and sends either a create-user or an add-family-member request through the server
 * object of the hosting MainActivity. newInstance stores the mode in the arguments, onCreate reads
 * it into isMainUser, and onCreateView hides the email and password fields when no main user is
 * being made. The save button runs DoSave, whose callback writes the result to the server's
 * m_username or to caller.nuovoUtente and then goes back.
 */
package it.zenleza.aslmilano1;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.zenleza.android.serverComm;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.comms.datiUtente;

public class AddUserUI extends Fragment implements Button.OnClickListener {

    protected EditText txtCF;
    protected EditText txtNumTessera;
    protected EditText txtEmail;
    protected EditText txtEmailConfirm;
    protected EditText txtPasswordConfirm;
    protected EditText txtPassword;

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";

    /**
     * Set only from the arguments written by newInstance; onCreateView and DoSave unbox it, so the
     * fragment must be built through newInstance before it is shown.
     */
    private Boolean isMainUser;

    /**
     * Read only in the family-member branch of DoSave, where it receives the added user, so it
     * must be assigned before saving in that mode.
     */
    public nucleoFamilare caller;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mainUser true to create the main user, false to add a member to the family unit.
     * @return A new instance of fragment AddUserUI.
     */
    public static AddUserUI newInstance(Boolean mainUser) {
        AddUserUI fragment = new AddUserUI();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, mainUser);
        fragment.setArguments(args);
        return fragment;
    }

    public AddUserUI() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isMainUser = getArguments().getBoolean(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View cView = inflater.inflate(R.layout.fragment_add_user_ui, container, false);

        Button btn = (Button)cView.findViewById(R.id.btnSave);
        utilities.SetButtonIcon(btn,getResources().getDrawable(R.drawable.save_icon));
        btn.setOnClickListener(this);

        txtCF = (EditText)cView.findViewById(R.id.loginCF);
        // The card number field is bound to the loginPWD view; its text becomes strNT in DoSave.
        txtNumTessera = (EditText)cView.findViewById(R.id.loginPWD);

        txtEmail = (EditText)cView.findViewById(R.id.loginEmail);
        txtEmailConfirm = (EditText)cView.findViewById(R.id.loginEmailCheck);
        txtPasswordConfirm = (EditText)cView.findViewById(R.id.txtPasswordCheck);
        txtPassword = (EditText)cView.findViewById(R.id.txtPassword);

        // With isMainUser false this is GONE for four fields and four labels, leaving only fiscal
        // code and card number on screen, which matches what DoSave reads in that mode.
        int visibility = isMainUser?View.VISIBLE:View.GONE;

        txtEmailConfirm.setVisibility(visibility);
        txtEmail.setVisibility(visibility);
        txtPassword.setVisibility(visibility);
        txtPasswordConfirm.setVisibility(visibility);

        cView.findViewById(R.id.lblNome).setVisibility(visibility);
        cView.findViewById(R.id.lblMail).setVisibility(visibility);
        cView.findViewById(R.id.lblPassword).setVisibility(visibility);
        cView.findViewById(R.id.lblConfermaPassword).setVisibility(visibility);

        if (!isMainUser)
            ((TextView) cView.findViewById(R.id.lblTitleText)).setText(_getText(R.string.AggiungiAlNucleo));
        return cView;
    }

    @Override
    public void onClick(View v) {
        // Only the save button registers this listener, so other ids fall through and do nothing.
        switch (v.getId()) {
            case R.id.btnSave:
                DoSave();
                break;
        }
    }

    /**
     * Converts the resource CharSequence to a String, as the dialog helper is called with Strings
     * here.
     */
    protected String _getText(int id) {
        return getResources().getText(id).toString();
    }

    protected void DoSave() {
        // Both stay null for a family member, since only the main-user branch reads and sends
        // them.
        String strEM = null, StrPWD = null;
        final String strCF = txtCF.getText().toString().trim();
        final String strNT = txtNumTessera.getText().toString().trim();

        // controllo che l codice fiscale ed il numero di tessera siano sempre indicati
        if (strCF.equals("")) {
            utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.errore), _getText(R.string.CodFicsNecessario));
            return;
        }
        if (strNT.equals("")) {
            utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.errore), _getText(R.string.NumTesseraNecessario));
            return;
        }
        // se devo creare un utente, credo, devo avere mail e password verificate
        if (isMainUser) {
            strEM = txtEmail.getText().toString().trim();
            String strEMC = txtEmailConfirm.getText().toString().trim();
            StrPWD = txtPassword.getText().toString().trim();
            final String StrPWDC = txtPasswordConfirm.getText().toString().trim();

            if (!strEM.equalsIgnoreCase(strEMC)) {
                utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.errore), _getText(R.string.EmailNonVerificato));
                return;
            }
            if (strEM.equals("")) {
                utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.errore), _getText(R.string.EmailNecessario));
                return;
            }
            if (!StrPWDC.equals(StrPWD)) {
                utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.errore), _getText(R.string.PasswordNonVerificata));
                return;
            }
            if (StrPWD.equals("")) {
                utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.errore), _getText(R.string.PasswordNecessaria));
                return;
            }
        }
        //ok, mostro il wait dialog
        final dlgGrayLoading dlgWait = new dlgGrayLoading(getActivity());
        // Captured here because the callback runs later, when the fragment may be detached and
        // getActivity may return null.
        final MainActivity ma = (MainActivity)getActivity();
        // creo il gestore del callback
        if (isMainUser) {
            // csallback del comando di creazione utente che chiude la finestra invocando indietro
            final AppServerComm.serverCallback<datiUtente> cu = new AppServerComm.serverCallback<datiUtente>() {
                @Override
                public void onComplete(serverComm.serverStatus errorCode, datiUtente newUser) {
                    dlgWait.dismiss();
                    // The user has left this form while the request ran: nothing is left to show.
                    if (getActivity() == null)
                        return;
                    // Any non-zero code is a failure, and its text comes from getErrorDescription,
                    // so the form stays open for another try.
                    if (errorCode.code != 0)
                        utilities.ShowSimpleOKDialog(getActivity(),_getText(R.string.UtenteNonCreato),AppServerComm.getErrorDescription(errorCode));
                    else {
                        // The returned user name is stored on the shared server object before
                        // going back, so the previous screen can read it.
                        ma.server.m_username = newUser.user_name;
                        ma.onBackPressed();
                    }
                }
            };
            // esegue l'operazione
            ma.server.CreateUser(strCF, strNT, strEM, StrPWD, cu);
        }
        else {
            // Mirrors the main-user callback, but the result goes to caller instead of the server
            // object.
            final AppServerComm.serverCallback<datiUtente> cu = new AppServerComm.serverCallback<datiUtente>() {
                @Override
                public void onComplete(serverComm.serverStatus errorCode, datiUtente newUser) {
                    dlgWait.dismiss();
                    if (getActivity() == null)
                        return;
                    if (errorCode.code != 0)
                        utilities.ShowSimpleOKDialog(getActivity(),_getText(R.string.UtenteNonAggiunto),AppServerComm.getErrorDescription(errorCode));
                    else {
                        // aggiungo i dati utente al nucleo chiamante
                        caller.nuovoUtente = newUser;
                        // passo indietro finestra
                        ma.onBackPressed();
                    }
                }
            };
            // Only fiscal code and card number are sent when adding a family member.
            ma.server.addNucleoFamiliare(strCF, strNT, cu);
        }
        // Shown after the call returns; the callback dismisses it when the response arrives.
        dlgWait.show();
    }

}
