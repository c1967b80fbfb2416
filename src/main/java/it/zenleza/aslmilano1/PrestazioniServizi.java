/*
 * Shows the names of prestazione_servizio entries read from an XML file, filtered by their tipo.
 * onCreateView loads the whole list once into listaPS and builds the first listing. Each of the
 * two buttons then restyles both buttons through setButtonMode and calls CompileList with its own
 * tipo, which clears and refills lstContainer. When loading fails, listaPS stays null and the list
 * is left empty.
 */
package it.zenleza.aslmilano1;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.zenleza.aslmilano1.comms.ufficio_asl;

import java.util.List;

public class PrestazioniServizi extends Fragment implements View.OnClickListener {

    /**
     * Sets no arguments; all state is built in onCreateView.
     */
    public static PrestazioniServizi newInstance() {
        PrestazioniServizi fragment = new PrestazioniServizi();
        return fragment;
    }
    public PrestazioniServizi() {
    }
    private Button btnPrestazioni;
    private Button btnServizi;

    private LinearLayout lstContainer;
    private ScrollView myScroll;

    /**
     * Loaded once per view creation and read by every CompileList call; null means the file could
     * not be loaded.
     */
    private List<ufficio_asl.prestazione_servizio> listaPS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView =  inflater.inflate(R.layout.fragment_prestazioni_servizi, container, false);
        btnServizi = (Button)mainView.findViewById(R.id.btnServizi);
        btnPrestazioni = (Button)mainView.findViewById(R.id.btnPrestazioni);
        lstContainer = (LinearLayout)mainView.findViewById(R.id.lstContent);
        myScroll = (ScrollView)mainView.findViewById(R.id.myScroll);
        btnServizi.setOnClickListener(this);
        btnPrestazioni.setOnClickListener(this);

        Class<ufficio_asl.prestazione_servizio> c = ufficio_asl.prestazione_servizio.class;
        // The host must be a MainActivity, since its data path locates the file; any other host
        // fails this cast.
        MainActivity ma = (MainActivity)getActivity();
        xmlLoader<ufficio_asl.prestazione_servizio> ldr = new xmlLoader<ufficio_asl.prestazione_servizio>(
                c,
                ma.getDataPath() + "/" + ufficio_asl.PRESTAZIONI_FILE,
                "ListaPrestazioniServizi");
        // Any exception from the loader is swallowed and leaves listaPS null, so CompileList then
        // does nothing.
        try {
            listaPS = ldr.load();
        } catch (Exception ex){
            listaPS = null;
        }

        // The first view always shows entries of tipo PRESTAZIONE, matching the btnPrestazioni
        // branch of onClick.
        CompileList(ufficio_asl.prestazione_servizio.PRESTAZIONE);
        return mainView;
    }

    /**
     * Rebuilds the list with only entries whose tipo equals mode; called with PRESTAZIONE or
     * SERVIZIO from this class.
     */
    public void CompileList(int mode){
        if(listaPS!=null){
            // Returns to the top so a switched list doesn't open at the old scroll offset.
            myScroll.scrollTo(0,0);
            // Clearing first keeps repeated switches from stacking one listing on top of another.
            lstContainer.removeAllViews();
            for(int i = 0; i<listaPS.size();i++){
                // Entries with any other tipo are skipped; if none match, the container stays
                // empty.
                if(listaPS.get(i).tipo == mode) {
                    TextView tv = new TextView(getActivity());
                    lstContainer.addView(tv);
                    tv.setText(listaPS.get(i).nome);
                    // Replaces the params the TextView got from addView: full width, height fitted
                    // to the text, weight 1.
                    ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1.0f
                    );
                    tv.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * tabMode true gives the flat_selector_tab background with button_tab_text colour, false gives
     * the flat_selector background with white_opaque text; onClick passes false for the pressed
     * button and true for the other.
     */
    private void setButtonMode(Button btn, Boolean tabMode){
        Drawable d;
        int tCol;
        if(tabMode) {
            d = getResources().getDrawable(R.drawable.flat_selector_tab);
            tCol = getResources().getColor(R.color.button_tab_text);
        }else {
            d = getResources().getDrawable(R.drawable.flat_selector);
            tCol = getResources().getColor(R.color.white_opaque);
        }
        // setBackground exists only from API 16 (JELLY_BEAN), so older devices take
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            btn.setBackground(d);
        }else{
            btn.setBackgroundDrawable(d);
        }
        btn.setTextColor(tCol);
    }

    public void onClick(View v){
        switch(v.getId())
        {
            case R.id.btnPrestazioni:
                setButtonMode(btnPrestazioni, false);
                setButtonMode(btnServizi, true);
                CompileList(ufficio_asl.prestazione_servizio.PRESTAZIONE);
                break;
            case R.id.btnServizi:
                setButtonMode(btnPrestazioni, true);
                setButtonMode(btnServizi, false);
                CompileList(ufficio_asl.prestazione_servizio.SERVIZIO);
                break;
        }
    }
}
