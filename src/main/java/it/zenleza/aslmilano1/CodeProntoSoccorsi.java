/*
 * Shows a list of ProntoSoccorso records, filtered by category and ordered by distance, with queue
 * data fetched from the server attached to each record. onCreateView builds one item view per
 * record already held by the main activity's m_ProntoSoccorsi loader. It then calls AggiornaStato,
 * which requests the queue data and, on reply, calls AggiornaVisualizzazione to rebuild the
 * container. The field mode picks which records' tipo is shown. The three category buttons change
 * mode, restyle themselves through setButtonsMode and redraw without a new request. The refresh
 * button repeats the server request, and tapping an entry opens its DetailFarmacia fragment.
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
import android.widget.TextView;

import it.zenleza.android.serverComm;
import it.zenleza.android.sortHelper;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.CustomViews.psItem;
import it.zenleza.aslmilano1.CustomViews.psItemFull;
import it.zenleza.aslmilano1.comms.ProntoSoccorso;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CodeProntoSoccorsi  extends Fragment implements View.OnClickListener {

    View rootView;
    LinearLayout _container;
    /**
     * Holds the views for all records of every tipo. AggiornaVisualizzazione sorts this list in
     * place and adds to _container only the items that match mode.
     */
    List<psItem> ps;
    private Button btnGenerico;
    private Button btnPediatrico;
    private Button btnOstetrico;

    Button btnRefresh;
    TextView txtLastCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_code_pronto_soccorsi,
                container, false);

        _container = (LinearLayout) rootView.findViewById(R.id.container);

        ps = new ArrayList<psItem>();

        btnRefresh = (Button) rootView.findViewById(R.id.btnRefresh);
        txtLastCode = (TextView) rootView.findViewById(R.id.txtLastCode);

        utilities.SetButtonIcon(btnRefresh, getResources().getDrawable(R.drawable.move_icon));
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AggiornaStato();
            }
        });


        // The cast requires the host activity to be MainActivity; its m_ProntoSoccorsi loader
        // supplies the records and its server field supplies the queue data.
        MainActivity ma = (MainActivity) getActivity();

        LinearLayout.LayoutParams lp;
        lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, utilities.convertDpToPixel(5, getActivity()), 0, 0);


        btnGenerico = (Button) rootView.findViewById(R.id.btnGenerale);
        btnPediatrico = (Button) rootView.findViewById(R.id.btnPediatrico);
        btnOstetrico = (Button) rootView.findViewById(R.id.btnOstetrico);

        setButtonsMode();

        btnGenerico.setOnClickListener(this);
        btnPediatrico.setOnClickListener(this);
        btnOstetrico.setOnClickListener(this);

        // I pronto soccorsi sono caricati dal fragment principale
        // quindi li uso al refresh

        if (ma.m_ProntoSoccorsi.loader.data != null) {
            // Each loader entry is cast to ProntoSoccorso and wrapped in an item view. If the
            // loader data is null, ps stays empty and only the last-update label changes on
            // refresh.
            for (int i = 0; i < ma.m_ProntoSoccorsi.loader.data.size(); i++) {
                psItem newItem = createPS((ProntoSoccorso) ma.m_ProntoSoccorsi.loader.data
                        .get(i));
                if (newItem != null)
                    ps.add(newItem);
            }
        }

        // se c'e' una localizzazione corrente ne tengo conto
        AggiornaStato();
        return rootView;
    }

    /**
     * Records with id above 0 get the fuller psItemFull view, and records with id 0 or below get
     * the plain psItem. The parameter shadows the field ps, so here ps is a single record. Taps on
     * the item are routed to this fragment's onClick.
     */
    protected psItem createPS(ProntoSoccorso ps) {
        psItem newItem;
        if (ps.id > 0)
            newItem = new psItemFull(getActivity());
        else
            newItem = new psItem(getActivity());
        newItem.setProntoSoccorso(ps);

        newItem.setOnClickListener(this);
        return newItem;
    }

    /**
     * Category shown: 1 (generale), 2 (ostetrico), 3 (pediatrico), as labelled in setButtonsMode.
     * It is compared against each record's tipo.
     */
    private int mode = 1;
    /**
     * Holds the last queue data from the server. It is null before the first reply and after any
     * reply with a non-zero status code.
     */
    ProntoSoccorso.infoCode code;

    /**
     * Shows a loading dialog and asks the server for queue data. In the callback it dismisses the
     * dialog, stores the data or clears code, and redraws, so the redraw always follows the reply.
     */
    protected void AggiornaStato() {
        final MainActivity ma = (MainActivity) getActivity();

        final dlgGrayLoading gdray = new dlgGrayLoading(getActivity());
        gdray.show();

        ma.server
                .codeProntoSoccorsi(new AppServerComm.serverCallback<ProntoSoccorso.infoCode>() {

                    @Override
                    public void onComplete(serverComm.serverStatus status,
                                           ProntoSoccorso.infoCode data) {
                        gdray.dismiss();
                        if (status.code == 0) {
                            // non ci sono problemi
                            code = data;
                        } else {
                            code = null;
                        }
                        AggiornaVisualizzazione();
                    }
                });

    }

    protected void AggiornaVisualizzazione() {
        final MainActivity ma = (MainActivity) getActivity();

        // Cleared first because the items are added back below; adding a view that still has a
        // parent throws.
        _container.removeAllViews();

        LinearLayout.LayoutParams lp;
        lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, utilities.convertDpToPixel(5, getActivity()), 0, 0);

        // When code is null the label reads "non disp." instead of a formatted timestamp.
        if (code != null) {
            txtLastCode.setText(code.lastUpdate
                    .toString("dd/MM/yyyy HH:mm:ss"));
        } else {
            txtLastCode.setText("non disp.");
        }

        for (int i = 0; i < ps.size(); i++) {
            psItem _item = ps.get(i);

            // Without a current location the distance is not recomputed, so the sort below uses
            // whatever _distance the record already holds.
            if (ma.mCurrentLocation != null)
                _item._source.CalcDistance(ma.mCurrentLocation.getLatitude(),
                        ma.mCurrentLocation.getLongitude());
            // _coda is reset on every pass, so a record absent from the new data, or every record
            // after a failed request, drops its old queue info. Matching is by id, and if several
            // entries share an id the last one wins. Records with id -1 are never matched.
            _item._source._coda = null;
            if (code != null && _item._source.id != -1) {
                for (int j = 0; j < code.code.size(); j++) {
                    if (code.code.get(j).id == _item._source.id)
                        _item._source._coda = code.code.get(j);
                }
            }


            _item.UpdateDatiCoda();

        }

        // in base al tipo di visualizzazione scelta.. ordino per prossimita'
        sortHelper.sort(ps, new Comparator<psItem>() {

            @Override
            public int compare(psItem lhs, psItem rhs) {
                // Sorts by ascending distance; for example, distances 2.5, 0.8 and 4.0 become 0.8,
                // 2.5, 4.0. The sorted order stays in ps for later redraws.
                if (lhs._source._distance < rhs._source._distance)
                    return -1;
                else if (lhs._source._distance > rhs._source._distance)
                    return 1;
                return 0;
            }
        });

        // All added items share one layout params object with a 5 dp top margin.
        for (int i = 0; i < ps.size(); i++) {
            if (ps.get(i)._source.tipo == mode) {
                _container.addView(ps.get(i), lp);

            }
        }
    }


    /**
     * tabMode true gives the selected look (flat_selector with white_opaque text), and false gives
     * the tab look. setBackground exists only from API 16 (JELLY_BEAN), so older devices fall back
     * to setBackgroundDrawable.
     */
    private void setButtonMode(Button btn, Boolean tabMode) {
        Drawable drawable;
        int color;
        if (!tabMode) {

            drawable = getResources().getDrawable(R.drawable.flat_selector_tab);
            color=getResources().getColor(R.color.button_tab_text);

        } else {

            drawable = getResources().getDrawable(R.drawable.flat_selector);
            color=getResources().getColor(R.color.white_opaque);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btn.setBackground(drawable);
        } else {
            btn.setBackgroundDrawable(drawable);
        }

        btn.setTextColor(color);
    }

    /**
     * Highlights one button per mode. Mode 2 maps to btnOstetrico and mode 3 to btnPediatrico,
     * matching onClick. Any other mode value leaves all three buttons unchanged.
     */
    public void setButtonsMode() {
        // Settaggio del tipo di visualizzazione
        switch (mode) {
            case 1: // generale
                setButtonMode(btnGenerico,true);
                setButtonMode(btnPediatrico,false);
                setButtonMode(btnOstetrico,false);

                break;

            case 2: // ostetrico
                setButtonMode(btnGenerico,false);
                setButtonMode(btnPediatrico,false);
                setButtonMode(btnOstetrico,true);

                break;
            case 3: // pediatrico
                setButtonMode(btnGenerico,false);
                setButtonMode(btnPediatrico,true);
                setButtonMode(btnOstetrico,false);

                break;
        }

    }

    @Override
    public void onClick(View v) {
        MainActivity ma = (MainActivity) getActivity();

        // Category buttons set mode and redraw from the cached records and code, without
        // contacting the server.
        switch (v.getId()) {
            case R.id.btnGenerale:
                mode = 1;
                setButtonsMode();
                AggiornaVisualizzazione();
                break;
            case R.id.btnPediatrico:
                mode = 3;
                setButtonsMode();
                AggiornaVisualizzazione();
                break;
            case R.id.btnOstetrico:
                mode = 2;
                setButtonsMode();
                AggiornaVisualizzazione();
                break;
        }

        // Item views are matched by identity against ps. A match opens DetailFarmacia for its
        // record, stamped with the current time and with the map shown. Category buttons are not
        // in ps, so this loop finds nothing for them.
        for (int i = 0; i < ps.size(); i++) {
            if (v == ps.get(i)) {
                DetailFarmacia dtFarma = new DetailFarmacia();
                dtFarma.toShow = ps.get(i)._source;
                dtFarma._when = utilities.getCurrentDateTime();
                dtFarma.showMap = true;

                ma.ShowFragment(dtFarma);
                break;
            }
        }
    }
}
