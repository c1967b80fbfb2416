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
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public datiUtente utente;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment profiloUtente.
     */
    public static profiloUtente newInstance(String param1, String param2) {
        profiloUtente fragment = new profiloUtente();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public profiloUtente() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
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

    private void setText(View v, int id, String text) {
        ((TextView) v.findViewById(id)).setText(text);
    }
}
