/*
 * Shows a month calendar and, below it, a scrollable list of free time slots for the selected day,
 * so the user can move an existing booking to one of them. onCreateView limits the calendar to the
 * range from the first day of the booking's month to dataMassima. It then calls caricaMese, which
 * fetches the month's slots, colours the days that have any, and calls onDateChanged to list the
 * selected day's slots. Tapping a row stores its slot in selectedItem and enables the move button,
 * and DoSposta sends the move to the server. The buttons and original_orario lists are filled and
 * cleared together, so position i of each refers to the same row.
 */
package it.zenleza.aslmilano1;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.zenleza.android.Calendario;
import it.zenleza.android.serverComm;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.comms.orari_disponibili;
import it.zenleza.aslmilano1.comms.prenotazione;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class FragmentOrariDisponibili extends Fragment implements Calendario.CalEvent, View.OnClickListener {

    /**
     * Booking being moved; onCreateView, caricaMese and DoSposta all read it, so it must be set
     * before the view is created, as InfoPrenotazione does.
     */
    public prenotazione pp;
    /**
     * Slot chosen in the list, or null when no row is selected; DoSposta refuses to run while it
     * is null.
     */
    protected orari_disponibili.orario_disponibile selectedItem;


    //Controls
    private LinearLayout mainView;
    private Calendario cc;
    private LinearLayout listContainer;
    private Button btnSposta;
    /**
     * Slots and resources from the last completed fetch; it stays null until the first server
     * reply arrives.
     */
    protected orari_disponibili orari = null;
    /**
     * Date handled last; onDateChanged compares it with the new date to decide whether a new month
     * must be fetched.
     */
    private LocalDate ultimaDataSelezionata;
    /**
     * Row views in display order; entry i matches entry i of original_orario, which holds that
     * row's index into orari.orari.
     */
    List<View> buttons;
    List<Integer> original_orario;
    /**
     * Last date that can be picked; it also caps the end of each fetch range, so it must be set
     * before the view is created.
     */
    public LocalDate dataMassima;

    public FragmentOrariDisponibili() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RelativeLayout mainContainer = (RelativeLayout)inflater.inflate(R.layout.fragment_orari_disponibili, container, false);
        mainView = (LinearLayout)mainContainer.findViewById(R.id.mainContainer);
        Button btn = (Button)mainContainer.findViewById(R.id.btnSposta);
        btn.setOnClickListener(this);
        btnSposta = btn;
        Button btnAnnulla = (Button)mainContainer.findViewById(R.id.btnAnnulla);
        btnAnnulla.setOnClickListener(this);
        ultimaDataSelezionata = null;
        buttons = new ArrayList<View>();
        original_orario = new ArrayList<Integer>();
        selectedItem=null;
        //For the Calendario
        cc = new Calendario(getActivity());
        cc.setOnDateChangedListener(this);
        cc.headerBackColor = 0xFF1C641B;
        cc.headerTextColor = 0xFFFFFFFF;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainView.addView(cc,lp);
        //And for the scroller
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainView.addView(scrollView,scrollParams);
        listContainer = new LinearLayout(getActivity());
        listContainer.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams svp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.addView(listContainer,svp);
        int myPadding = utilities.convertDpToPixel(10, getActivity());
        listContainer.setPadding(myPadding,0,myPadding,0);

        // The calendar starts on the 1st of the booking's month, so a booking on the 18th still
        // lets the user see the whole month from day 1.
        cc.dataMinima =  new LocalDate(pp.StartDate.getYear(),pp.StartDate.getMonthOfYear(),1);
        cc.dataMassima =  new LocalDate(dataMassima);
        cc.setDataSelezionata(new LocalDate(pp.StartDate.getYear(),pp.StartDate.getMonthOfYear(),pp.StartDate.getDayOfMonth()));
        cc.setBackgroundColor(0xff808080);
        cc.disegnaCalendario();
        // Recording the starting date here means the first onDateChanged sees the same month and
        // lists the slots instead of fetching again.
        ultimaDataSelezionata = cc.getDataSelezionata();
        caricaMese();

        return mainContainer;
    }

    @Override
    public void onDateChanged (){
        //Prima controllo se si tratta del mese che stiamo caricando o di un altro mese
        LocalDate dataSelezionata = cc.getDataSelezionata();    //Data selezionata
        Boolean meseDifferente = false;
        if (ultimaDataSelezionata!=null){
            // Only the month number is compared, so any change of month number counts as a new
            // month.
            meseDifferente = ((dataSelezionata.getMonthOfYear()!=ultimaDataSelezionata.getMonthOfYear())?true:false);
        }
        ultimaDataSelezionata = dataSelezionata;
        // For a new month, the old rows are cleared and a fetch is started; the fetch's callback
        // calls onDateChanged again to fill the list.
        if (meseDifferente){
            caricaMese();
            deleteItems();
            return;
        }else{
            deleteItems();
            // orari is null until a fetch has delivered its data: no slots to list yet.
            if (orari == null)
                return;
            // Each slot whose start day equals the selected day becomes a row; i is passed on so
            // the row can map back to this slot.
            for (int i = 0;i<orari.orari.size();i++){
                LocalDateTime dtStart = orari.orari.get(i).date_start;
                LocalDateTime date_end = orari.orari.get(i).date_end;
                LocalDate dt = new LocalDate(dtStart.getYear(),dtStart.getMonthOfYear(),dtStart.getDayOfMonth());
                if (dt.compareTo(ultimaDataSelezionata)==0){
                    String Ambulatorio = "";
                    String Indirizzo = "";
                    String Orario = dtStart.toString("HH:mm");
                    //cerco la risorsa associata all'orario
                    for (int j =0;j<orari.risorse.size();j++){
                        if (orari.risorse.get(j).idRisorsa==orari.orari.get(i).resource_id){
                            Ambulatorio = orari.risorse.get(j).nome;
                            Indirizzo = "--";
                            break;
                        }
                    }
                    // A slot with no matching resource keeps an empty name and gets no row.
                    if (!Ambulatorio.equals("")) {
                        addPrenotazione(listContainer,Orario,Ambulatorio,Indirizzo,i);
                    }
                }
            }
        }
    }

    //Clear the selection and disable the move button
    protected void Unselect(){
        selectedItem=null;
        btnSposta.setEnabled(false);
    }
    /**
     * Clears the rows and both parallel lists in one step, so their indexes stay aligned, and
     * drops any selection.
     */
    protected void deleteItems(){
        Unselect();
        listContainer.removeAllViews();
        buttons.clear();
        original_orario.clear();
    }
    //Set selected Preno on the data-view
    protected  void setSelected(View v){

        MainActivity activity = ((MainActivity)getActivity());
        //scorro tutti e deseleziono
        for (int i =0;i<buttons.size();i++){
            View x = buttons.get(i);
            if (x==v){
                selectedItem = orari.orari.get(original_orario.get(i));
                btnSposta.setEnabled(true);
            }
            setSelectedStyle(x,(v==x));

        }
    }
    private void setSelectedStyle(View v,Boolean selected){
        if (selected){
            v.setBackgroundColor(0xFFD9FFD9);
        }else{
            v.setBackgroundColor(getActivity().getResources().getColor(R.color.prenotazione_background));
        }
    }
    /**
     * Inflates one slot row, appends it to buttons and its slot index to original_orario at the
     * same position, and adds it with a 4dp margin above and below; taps on the row go to
     * onClick's default branch.
     */
    protected View addPrenotazione(LinearLayout container,String Orario,String Ambulatorio,String Indirizzo,int Id){

        View mCustomView = getActivity().getLayoutInflater().inflate(R.layout.item_prenotazioni, null);
        TextView data,esame,indirizzo;
        data = (TextView)mCustomView.findViewById(R.id.txtData);
        esame = (TextView)mCustomView.findViewById(R.id.txtEsame);
        indirizzo = (TextView)mCustomView.findViewById(R.id.txtIndirizzo);
        data.setText(Orario);
        esame.setText(Ambulatorio);
        indirizzo.setText(Indirizzo);
        buttons.add(mCustomView);
        original_orario.add(Id);

        mCustomView.setOnClickListener(this);

        int myPadding = utilities.convertDpToPixel(4, getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0,myPadding,0,myPadding);
        container.addView(mCustomView,lp);
        return mCustomView;
    }


    /**
     * Asks the server for the selected month's slots, from the 1st to the last day, trimmed to
     * start no earlier than the booking and end no later than dataMassima.
     */
    public void caricaMese(){
        final MainActivity ma = (MainActivity)getActivity();
        final dlgGrayLoading ll = new dlgGrayLoading(getActivity());
        final int colorAvail = getResources().getColor(R.color.avaiable_cell_color);
        //Per prima cosa devi calcolarti l'inizio e la fine del mese
        LocalDateTime dataInizioMese = new LocalDateTime(ultimaDataSelezionata.getYear(),ultimaDataSelezionata.getMonthOfYear(),1,0,0,0);
        // Adds one month and subtracts one day; for a month of 30 days this gives the 30th at
        // 00:00.
        LocalDateTime dataFineMese = dataInizioMese.plusMonths(1).minusDays(1);
        //Controllo la prima data con la datamassima e minima
        if (dataInizioMese.compareTo(pp.StartDate)<0){
            dataInizioMese = new LocalDateTime(pp.StartDate);
        }

        // dataMassima at midnight; a month ending after it is cut off there.
        LocalDateTime xx = dataMassima.toLocalDateTime(new LocalTime(0,0,0));
        if (dataFineMese.compareTo(xx)>0){
            dataFineMese = xx;
        }
        ma.server.getOrariDisponibili(pp.id_request, dataInizioMese, dataFineMese, new AppServerComm.serverCallback<orari_disponibili>() {
            @Override
            public void onComplete(serverComm.serverStatus status, orari_disponibili data) {
                // The user has left this screen while the request ran.
                if (getActivity() == null)
                    return;
                // A non-zero status means failure: the loader is closed and the server's error
                // text is shown, leaving orari unchanged.
                if (status.code != 0) {
                    ll.dismiss();
                    utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.errore), AppServerComm.getErrorDescription(status));
                    return;
                }
                try{
                    orari = data;
                    cc.deSelect();
                    // Day of month minus one gives the cell index, so a slot on the 5th colours
                    // textDays[4].
                    for (int i = 0;i<data.orari.size();i++){
                        int xDay = data.orari.get(i).date_start.getDayOfMonth()-1;
                        cc.textDays[xDay].setBackgroundColor(colorAvail);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                ll.dismiss();
                // Now the month matches ultimaDataSelezionata, so onDateChanged lists the selected
                // day's slots from the new data.
                onDateChanged();
            }
        });

    }

    @Override
    public void onClick(View v) {
        // The two buttons are told apart by id; any other view is a slot row.
        switch(v.getId()){
            case R.id.btnSposta:
                DoSposta();
                break;
            case R.id.btnAnnulla:
                getActivity().onBackPressed();
                break;
            default:
                setSelected(v);
                break;
        }
    }

    protected String _getText(int id){
        return getResources().getText(id).toString();
    }

    /**
     * Sends the booking id, the slot's resource and timeslot ids, and the selected day to the
     * server. True returns to the previous screen, false means the slot is taken, and a non-zero
     * status shows the server error.
     */
    public void DoSposta(){
        final MainActivity ma = (MainActivity)getActivity();
        if (selectedItem==null){
            utilities.ShowSimpleOKDialog(getActivity(),_getText(R.string.errore),"Devi selezionare un orario per effettuare lo spostamento");
        }else {
            LocalDate dd = cc.getDataSelezionata();
            // The new date carries no time of day; the chosen slot is sent through its
            // timeslot_id.
            LocalDateTime datanuova = new LocalDateTime(dd.getYear(), dd.getMonthOfYear(), dd.getDayOfMonth(), 0, 0, 0);

            ma.server.spostaPrenotazione(pp.id_request, selectedItem.resource_id, datanuova, selectedItem.timeslot_id, new AppServerComm.serverCallback<Boolean>() {
                @Override
                public void onComplete(serverComm.serverStatus status, Boolean data) {
                    if (status.code == 0) {
                        if (data == true) {
                            ma.onBackPressed();
                        } else {
                            utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.Attenzione), "L'orario selezionato è già impegnato, seleziona un orario differente e prova nuovamente");
                        }
                    } else {
                        utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.errore), ma.server.getErrorDescription(status));
                    }
                }
            });
        }
    }
}
