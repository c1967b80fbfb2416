/*
 * Shows the members of the activity's nucleoFamiliare list as tappable rows, keeps one of them
 * selected, and lets the user open their profile, open their bookings, add a member, or remove one
 * (or leave, for a non-admin). onCreateView builds one row per member with addUser and restores
 * the selection through setSelected. setSelected restyles the rows and calls getPrenotazioni,
 * which loads the selected member's bookings through the staged getPrenotiazioniFase chain and
 * keeps them per user_id. The buttons list and ma.nucleoFamiliare must stay index-aligned, because
 * setSelected and doRemove map a row to a member only by position.
 */
package it.zenleza.aslmilano1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.zenleza.android.serverComm;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.comms.datiUtente;
import it.zenleza.aslmilano1.comms.mammografia;
import it.zenleza.aslmilano1.comms.prenotazione;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class nucleoFamilare extends Fragment implements View.OnClickListener {
    /**
     * Container the member rows are added to; doRemove takes a row out of it on removal.
     */
    LinearLayout lstNucleo;
    private datiUtente selectedUser = null;
    /**
     * Row views in the same order as ma.nucleoFamiliare, so index i of one matches index i of the
     * other.
     */
    List<View> buttons;
    public datiUtente nuovoUtente = null; // Every time the view is created, check if a new user was added
    /**
     * Bookings already fetched, keyed by user_id; an empty list means the user has none, so the
     * calendar button stays off.
     */
    private Map<Integer,List<prenotazione>> all_prenotazioni;
    private Button btnAgenda;
    private Button btnDelete;
    /**
     * True only when the logged user is the first entry of the member list; it decides between the
     * add/remove controls and the single exit button.
     */
    private boolean adminMode;


    public static nucleoFamilare newInstance() {
        nucleoFamilare fragment = new nucleoFamilare();
        return fragment;
    }

    public nucleoFamilare() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs again each time this fragment comes back from the back stack, so rows are rebuilt from
     * ma.nucleoFamiliare, while selectedUser and nuovoUtente, held as fields, carry over.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int i;
        View cView = inflater.inflate(R.layout.fragment_nucleo_familare, container, false);
        lstNucleo=(LinearLayout)cView.findViewById(R.id.lstNucleo);
        MainActivity ma=(MainActivity)getActivity();
        // With an empty member list there is no first entry to compare, so adminMode is false.
        if (ma.nucleoFamiliare.size()>0) // Put in adminMode to see "+" if
                                        // the logged user is the one who in the first position of the family vector
            adminMode = (ma.nucleoFamiliare.get(0).user_id == ma.server.logged_user.user_id);
        else
            adminMode = false;
        if (adminMode)
        {
            Button btn=(Button)cView.findViewById(R.id.btnAdduser);
            utilities.SetButtonIcon(btn,getResources().getDrawable(R.drawable.add_user_icon));
            btn.setOnClickListener(this);
            btn=(Button)cView.findViewById(R.id.btnDelete);
            utilities.SetButtonIcon(btn,getResources().getDrawable(R.drawable.delete_icon));
            btn.setOnClickListener(this);
            btnDelete = btn;
        }
        else
        {
            // Non-admin: the add-user button's whole parent layout is hidden, and the delete
            // button is relabelled to act as an exit from the group.
            Button btn=(Button)cView.findViewById(R.id.btnAdduser);
            LinearLayout ll=(LinearLayout)btn.getParent();
            ll.setVisibility(View.GONE);

            btn=(Button)cView.findViewById(R.id.btnDelete);
            btn.setText("ESCI");
            utilities.SetButtonIcon(btn,getResources().getDrawable(R.drawable.delete_icon));
            btn.setOnClickListener(this);
            btnDelete = btn;
        }

        // Recreated with the view, so bookings are fetched again after returning from another
        // screen.
        all_prenotazioni = new HashMap<Integer,List<prenotazione>>();
        Button btn=(Button)cView.findViewById(R.id.btnProfile);
        utilities.SetButtonIcon(btn,getResources().getDrawable(R.drawable.profile_icon));
        btn.setOnClickListener(this);
        btn=(Button)cView.findViewById(R.id.btnPrenotazioni);
        utilities.SetButtonIcon(btn,getResources().getDrawable(R.drawable.calendar_icon));
        btn.setOnClickListener(this);
        btnAgenda = btn;
        buttons = new ArrayList<View>();
        if (nuovoUtente!=null) // Add the vector from a new added user
        {
            ma.nucleoFamiliare.add(nuovoUtente);
            nuovoUtente = null;
        }
        // Rows are appended in list order, which keeps buttons aligned with ma.nucleoFamiliare.
        for (i=0;i<ma.nucleoFamiliare.size();i++)
        {
            View item = addUser(lstNucleo,ma.nucleoFamiliare.get(i));
            buttons.add(item);
            if (selectedUser==null) // Nothing selected yet
            {
                if (ma.server.logged_user.user_id==ma.nucleoFamiliare.get(i).user_id)
                    this.setSelected(item); // Highlight the logged user
            }
            else // Restore the previously selected user
            {
                // Compared by reference, so only the same datiUtente object restores the
                // selection; an equal copy would not.
                if (selectedUser==ma.nucleoFamiliare.get(i))
                    this.setSelected(item);
            }
        }
        return cView;
    }

    /**
     * Inflates one row, fills name, codice fiscale and address, routes its clicks to onClick
     * (ending in the default case), and starts it unselected.
     */
    protected View addUser(LinearLayout container,datiUtente utente)
    {
        //Get your custom_view
        View mCustomView = getActivity().getLayoutInflater().inflate(R.layout.item_nucleo_familiare, null);
        TextView nome=(TextView)mCustomView.findViewById(R.id.txtCognomeNome);
        TextView cf=(TextView)mCustomView.findViewById(R.id.txtCF);
        TextView indirizzo=(TextView)mCustomView.findViewById(R.id.txtIndirizzo);
        nome.setText(utente.nome_e_cognome);
        cf.setText(utente.codice_fiscale);
        indirizzo.setText(utente.getFullAddress());
        mCustomView.setOnClickListener(this);
        container.addView(mCustomView);
        this.setSelectedStyle(mCustomView,false);
        return mCustomView;
    }

    /**
     * Returns the index of selectedUser in ma.nucleoFamiliare by reference comparison, or -1 when
     * nothing matches.
     */
    protected int getSelected()
    {
        int i;
        MainActivity ma=(MainActivity)getActivity();
        for ( i=0;i<ma.nucleoFamiliare.size();i++)
        {

            if (selectedUser==ma.nucleoFamiliare.get(i))
                return i;
        }

        return -1;
    }

    /**
     * Marks row v as selected and every other row as unselected; selectedUser changes only if v is
     * one of the rows in buttons.
     */
    protected void setSelected(View v)
    {
        int i;
        MainActivity ma=(MainActivity)getActivity();
        // Use VIEWs
        for ( i=0;i<buttons.size();i++)
        {
            View x = buttons.get(i);
            if (x==v)
            {
                selectedUser=ma.nucleoFamiliare.get(i);
            }
            setSelectedStyle(x,(v==x));
        }
        // An admin cannot remove the first member (themself), so delete is disabled while that
        // member is selected.
        if (adminMode)
            btnDelete.setEnabled(selectedUser.user_id != ma.nucleoFamiliare.get(0).user_id);

        // Every selection change refreshes the calendar button, from the cache or by starting a
        // load.
        this.getPrenotazioni();
    }

    /**
     * Selected rows get the button_color background with white text; others get a white background
     * with black text.
     */
    private void setSelectedStyle(View v,Boolean selected)
    {
        int textColor;
        if (selected)
        {
            textColor=Color.WHITE;
            v.setBackgroundColor(getActivity().getResources().getColor(R.color.button_color));
        }
        else
        {
            v.setBackgroundColor(Color.WHITE);
            textColor=Color.BLACK;
        }

        TextView nome=(TextView)v.findViewById(R.id.txtCognomeNome);
        nome.setTextColor(textColor);
        TextView cf=(TextView)v.findViewById(R.id.txtCF);
        cf.setTextColor(textColor);
        TextView indirizzo=(TextView)v.findViewById(R.id.txtIndirizzo);
        indirizzo.setTextColor(textColor);
    }


    /**
     * Reads a string resource as a plain String so it can be edited, as with the {UserName}
     * replacement.
     */
    protected String _getText(int ID)
    {
        return getResources().getText(ID).toString();
    }

    /**
     * Dispatches by view id: the four action buttons have their own cases, and any other view (a
     * member row) falls to the default case.
     */
    @Override
    public void onClick(View v) {
        final MainActivity ma=(MainActivity)getActivity();
        switch (v.getId())
        {
            case R.id.btnPrenotazioni:
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                // Bookings open for selectedUser's user_id; replace plus addToBackStack means back
                // returns here and rebuilds this view.
                Prenotazioni prenFragment = Prenotazioni.newInstance(selectedUser.user_id);
                transaction.replace(R.id.container, prenFragment);
                transaction.addToBackStack("");
                transaction.commit();
                ma.EnableBackButton(true);
                break;
            case R.id.btnAdduser:
                FragmentTransaction transaction_1 = getActivity().getSupportFragmentManager().beginTransaction();
                transaction_1.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                AddUserUI newAddUserFragment = AddUserUI.newInstance(false);
                // The new fragment gets a reference back to this one; nuovoUtente, once set, is
                // appended to the list on the next onCreateView.
                newAddUserFragment.caller=this;
                transaction_1.replace(R.id.container, newAddUserFragment);
                transaction_1.addToBackStack("");
                transaction_1.commit();
                ma.EnableBackButton(true);
                break;
            case R.id.btnDelete:
                if (adminMode)
                {
                    // Identity check against entry 0 keeps the admin from removing themself,
                    // matching the disabled state set in setSelected.
                    if (selectedUser != null && selectedUser != ma.nucleoFamiliare.get(0))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        String message=_getText(R.string.RimuoviDalNucleo);
                        // The {UserName} placeholder in the resource text is replaced with the
                        // selected member's name.
                        message = message.replace("{UserName}",selectedUser.nome_e_cognome);
                        builder.setMessage(message)
                                .setTitle((_getText(R.string.Attenzione)))
                                .setPositiveButton((_getText(R.string.OK)), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // selectedUser is read when OK is pressed, not when the
                                        // dialog was built.
                                        doRemove(selectedUser.user_id);
                                    }
                                })
                                .setNegativeButton((_getText(R.string.Cancel)), null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                else
                {
                    // Non-admin path: confirming removes the logged user, not the selected one.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(_getText(R.string.EsciDalNucleo))
                            .setTitle((_getText(R.string.Attenzione)))
                            .setPositiveButton((_getText(R.string.OK)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    doRemove(ma.server.logged_user.user_id);
                                }
                            })
                            .setNegativeButton((_getText(R.string.Cancel)), null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                break;
            case R.id.btnProfile:
                FragmentTransaction transaction_2 = getActivity().getSupportFragmentManager().beginTransaction();
                transaction_2.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                profiloUtente newCustomFragment = profiloUtente.newInstance("","");
                // The profile gets the member at the index getSelected finds for the current
                // selection.
                newCustomFragment.utente=ma.nucleoFamiliare.get(getSelected());
                transaction_2.replace(R.id.container, newCustomFragment);
                transaction_2.addToBackStack("");
                transaction_2.commit();
                ma.EnableBackButton(true);
                break;
            default: // Click On Family Nucleus Single User details
                setSelected(v); // Also send the selected View to become style
                break;
        }
    }

    /**
     * When there is no selection the calendar button is disabled; otherwise a cached list decides
     * it directly, and only an unseen user_id starts a server load.
     */
    public void getPrenotazioni()
    {
        if (selectedUser==null)
        {
            btnAgenda.setEnabled(false);
            return;
        }

        if (all_prenotazioni.containsKey(selectedUser.user_id))
            btnAgenda.setEnabled((all_prenotazioni.get(selectedUser.user_id).size()==0)?false:true);
        else
        {
            // The empty list goes into the map before loading starts, so the phases fill this same
            // list and a later selection of the user reads it without reloading.
            List<prenotazione> l_pren = new ArrayList<prenotazione>();
            all_prenotazioni.put(selectedUser.user_id,l_pren);
            new dlgGrayLoading(getActivity());
            getPrenotiazioniFase(0,new dlgGrayLoading(getActivity())); // Start loading from fase 0
        }

    }

    /**
     * Phase 0 fetches bookings, phase 1 adds mammografie for female users, and phase 2 closes the
     * wait dialog and sets the calendar button; each phase's success callback starts the next,
     * while any error closes the dialog, shows the message and stops the chain.
     */
    public void getPrenotiazioniFase(final int idFase,final dlgGrayLoading dlgWait)
    {
        final int nextFase = idFase+1; // Hence level 0 get prenotazioni, fase 1 get Mammografie, fase 2 Enabling the Calendar Button.

        final MainActivity ma=(MainActivity)getActivity();
        // Fetched from the map on each phase, using selectedUser as it is at that moment.
        final List<prenotazione> m_prenotazioni = all_prenotazioni.get(selectedUser.user_id);
        switch (idFase)
        {
            case 0: // Get Prenotazioni
                dlgWait.show();
                AppServerComm.serverCallback<List<prenotazione>> cu = new AppServerComm.serverCallback<List<prenotazione>>() {
                    @Override
                    public void onComplete(serverComm.serverStatus errorCode, List<prenotazione> data) {
                        if (errorCode.code != 0) {
                            dlgWait.dismiss();
                            utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.errore), AppServerComm.getErrorDescription(errorCode));
                        } else {
                            m_prenotazioni.addAll(data);
                            getPrenotiazioniFase(nextFase,dlgWait);
                        }
                    }
                };
                ma.server.getPrenotazioni(selectedUser.user_id,cu);
                break;
            case 1:
                // Compared case-insensitively; for any value other than F, phase 1 skips the
                // server call and drops into phase 2.
                if (selectedUser.sesso.equalsIgnoreCase("F"))
                {
                    AppServerComm.serverCallback<List<mammografia>> mam = new AppServerComm.serverCallback<List<mammografia>>() {
                        @Override
                        public void onComplete(serverComm.serverStatus status, List<mammografia> data) {
                            if (status.code != 0) {
                                dlgWait.dismiss();
                                utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.errore), AppServerComm.getErrorDescription(status));
                            } else {
                                for (int i = 0; i < data.size(); i++) {
                                    mammografia mm = data.get(i);
                                    // Each mammografia becomes a prenotazione with idServizio -1
                                    // and service name Mammografia, so the bookings list shows
                                    // both kinds; e.g. 2 bookings plus 1 mammografia give 3
                                    // entries and an enabled button.
                                    prenotazione pp = new prenotazione();
                                    pp.id_request = mm.id;
                                    pp.idRisorsa = mm.idApp;
                                    pp.StartDate = mm.data_app;
                                    pp.idServizio = -1;
                                    pp.servizio = new prenotazione.servizio_prenotazione();
                                    pp.servizio.nome = "Mammografia";
                                    pp.servizio.risorsa = new prenotazione.risorsa_prenotazione();
                                    pp.servizio.risorsa.nome = mm.loc_app;
                                    m_prenotazioni.add(pp);
                                }
                                getPrenotiazioniFase(nextFase,dlgWait);
                            }
                        }
                    };
                    ma.server.getMammografie(selectedUser.user_id, mam);
                    break;
                }
                // No mammografie to load: fall through to fase 2
            case 2: // Enable Calendar Button
                // Reached after phase 1 finishes or skips; with 0 collected entries the calendar
                // button stays disabled.
                dlgWait.dismiss();
                btnAgenda.setEnabled((m_prenotazioni.size()==0)?false:true);
                break;
        }
    }

    /**
     * Asks the server to remove user toRemove from the group, then updates the screen only after a
     * success.
     */
    public void doRemove(int toRemove)
    {
        final dlgGrayLoading dlgWait = new dlgGrayLoading(getActivity());
        final MainActivity ma=(MainActivity)getActivity();
        final int ID = toRemove;
        AppServerComm.serverCallback<Boolean> cu = new AppServerComm.serverCallback<Boolean>() {
            @Override
            public void onComplete(serverComm.serverStatus errorCode, Boolean data) {
                dlgWait.dismiss();
                if (errorCode.code != 0) {
                    utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.errore), AppServerComm.getErrorDescription(errorCode));
                } else {
                    // Admin: the entry, its row view and its buttons slot are removed at the same
                    // index so both lists stay aligned; non-admin leaves this screen via the
                    // activity's back handling.
                    if (adminMode)
                    {
                        for (int i=0;i<ma.nucleoFamiliare.size();i++)
                        {
                            if (ma.nucleoFamiliare.get(i).user_id == ID)
                            {
                                ma.nucleoFamiliare.remove(i);
                                lstNucleo.removeView(buttons.get(i));
                                buttons.remove(i);
                                break;
                            }
                        }
                        // After removal the first row (the admin) becomes selected, which also
                        // disables delete and refreshes the calendar button.
                        setSelected(buttons.get(0));
                    }
                    else
                        ma.onBackPressed();
                }
            }
        };
        ma.server.removeNucleoFamiliare(ID,cu);
    }
}
