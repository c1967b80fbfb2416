/*
 * Shows the details of one booking and opens the slot-picking screen to move it. onCreateView
 * finds the text views and enables the move button only when pre.idServizio is not negative.
 * onStart fills in the texts from pre, and the move button opens FragmentOrariDisponibili with
 * this booking and a limit two months after its start. pre must be set before the view is created.
 */
package it.zenleza.aslmilano1;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.comms.prenotazione;

import org.joda.time.LocalDate;

public class InfoPrenotazione extends Fragment implements View.OnClickListener {


    /**
     * Booking shown; onCreateView and onStart read it directly.
     */
    public prenotazione pre;

    public TextView txtCognomeNome;
    public TextView txtPrestazione;
    public TextView txtData;
    public TextView txtStruttura;
    public TextView txtIndirizzo;
    public TextView txtNotePrestazione;
    public TextView txtNoteStruttura;
    private Button btnSposta;


    public InfoPrenotazione() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info_prenotazione, container, false);
        txtCognomeNome = (TextView)rootView.findViewById(R.id.txtCognomeNome);
        txtPrestazione = (TextView)rootView.findViewById(R.id.txtPrestazione);
        txtData = (TextView)rootView.findViewById(R.id.txtData);
        txtStruttura = (TextView)rootView.findViewById(R.id.txtStruttura);
        txtIndirizzo = (TextView)rootView.findViewById(R.id.txtIndirizzo);
        txtNotePrestazione = (TextView)rootView.findViewById(R.id.txtNotePrestazione);
        txtNoteStruttura = (TextView)rootView.findViewById(R.id.txtNoteStruttura);
        btnSposta = (Button)rootView.findViewById(R.id.btnSposta);
        utilities.SetButtonIcon(btnSposta,getResources().getDrawable(R.drawable.move_icon));
        btnSposta.setOnClickListener(this);

        // A negative idServizio marks a booking that cannot be moved, so the move button stays
        // disabled.
        if (pre.idServizio<0) {
            btnSposta.setEnabled(false);
        }else{
            btnSposta.setEnabled(true);
        }

        return rootView;
    }

    @Override
    public void onStart(){
        // Texts are filled in each time the fragment starts, after onCreateView has found the
        // views.
        super.onStart();
        txtCognomeNome.setText(pre.nome);
        txtStruttura.setText(pre.servizio.risorsa.nome);
        txtPrestazione.setText(pre.servizio.nome);
        txtData.setText(pre.StartDate.toString("dd/MM/yyyy HH:mm"));
        // Address and both notes are always shown as "-".
        txtIndirizzo.setText("-");
        txtNoteStruttura.setText("-");
        txtNotePrestazione.setText("-");
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnSposta:
                DoSposta();
                break;
        }
    }

    public void DoSposta(){
        MainActivity ma = (MainActivity)getActivity();
        FragmentOrariDisponibili orari = new FragmentOrariDisponibili();
        orari.pp = pre;
        // The last selectable day is the booking's start day two months later; for a booking on
        // the 10th it is the 10th two months on, with the time dropped.
        orari.dataMassima = new LocalDate(pre.StartDate).plusMonths(2);
        // The fields of orari are set before it is shown, because its onCreateView reads pp and
        // dataMassima.
        ma.ShowFragment(orari);
    }
}
