package it.zenleza.aslmilano1;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.zenleza.aslmilano1.comms.datiUtente;

/**
 * Shows the personal data of a family-unit member. utente must be set before the view is created.
 */
public class profiloUtente extends Fragment {
    /**
     * The caller sets utente before the fragment is shown, and a null utente makes onCreateView
     * throw. The field is not saved, so a fragment the system recreates has it null.
     */
    public datiUtente utente;

    /**
     * Use this factory method to create a new instance of
     * this fragment; the parameters are not used.
     *
     * @return A new instance of fragment profiloUtente.
     */
    public static profiloUtente newInstance(String param1, String param2) {
        // The parameters are ignored, and utente must still be set on the result.
        return new profiloUtente();
    }

    public profiloUtente() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View cView = inflater.inflate(R.layout.fragment_profilo_utente, container, false);
        setText(cView, R.id.txtCognomeNome, utente.nome_e_cognome);
        setText(cView, R.id.txtCF, utente.codice_fiscale);
        setText(cView, R.id.txtSesso, utente.sesso);
        // The server may leave the birth date out.
        setText(cView, R.id.txtDataNascita, (utente.data_di_nascita != null) ? utente.data_di_nascita.toString("dd/MM/yyyy") : "");
        setText(cView, R.id.txtIndirizzo, utente.getFullAddress());
        setText(cView, R.id.txtCAP, utente.cap);
        setText(cView, R.id.txtEmail, utente.email);
        setText(cView, R.id.txtNumTessera, utente.numero_tessera);
        setText(cView, R.id.txtDistretto, utente.distretto);
        setText(cView, R.id.txtMedico, utente.medico_di_base);
        setText(cView, R.id.txtTelefonoMedico, utente.telefono_mdb);
        return cView;
    }

    /**
     * Each id must be a TextView in fragment_profilo_utente, or the lookup or cast fails. A null
     * text shows as empty.
     */
    private void setText(View v, int id, String text) {
        ((TextView) v.findViewById(id)).setText(text);
    }
}
