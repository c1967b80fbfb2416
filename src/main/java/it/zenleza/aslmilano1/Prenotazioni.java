/*
 * Shows the bookings of one member of the family unit listed in MainActivity.nucleoFamiliare,
 * chosen in a spinner, and lets the user inspect or move one. After the first layout pass the
 * spinner is filled, and each selection shows the age and starts a phased fetch. Phase 0 gets the
 * bookings, phase 1 adds mammography appointments for female users, and phase 2 builds the rows.
 * Every step shares one wait dialog. Tapping a row selects it; the INFO and SPOSTA buttons then
 * open a detail fragment or an available-slots fragment for that booking.
 */
package it.zenleza.aslmilano1;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import it.zenleza.android.serverComm;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.comms.mammografia;
import it.zenleza.aslmilano1.comms.prenotazione;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;

public class Prenotazioni extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
	private static final String ARG_PARAM1 = "param1";
	/**
	 * Stays -1 without arguments, which skips the preselection in CaricaAssistiti.
	 */
	private int IDAssistito = -1;
	private Spinner ddlAssistiti;
	private TextView lblEta;
	private LinearLayout m_container;
	private Button btnNuovo,btnElimina,btnInfo,btnSposta;
	/**
	 * Row views are added here in the same order as m_prenotazioni, so index i of buttons is the
	 * view of booking i; setSelected relies on that.
	 */
	List<View> buttons;
	private View mainView;
	/**
	 * Filled by phase 0 of the fetch and extended in place by phase 1.
	 */
	private List<it.zenleza.aslmilano1.comms.prenotazione> m_prenotazioni;
	/**
	 * Reset to null whenever the rows are rebuilt, so INFO and SPOSTA never act on a booking that
	 * is no longer shown.
	 */
	private it.zenleza.aslmilano1.comms.prenotazione selectedPrenotazione;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param IDassistito Id Assistito.
	 * @return A new instance of fragment Prenotazioni.
	 */
	public static Prenotazioni newInstance(int IDassistito) {
		Prenotazioni fragment = new Prenotazioni();
		Bundle args = new Bundle();
		args.putInt(ARG_PARAM1, IDassistito);
		fragment.setArguments(args);
		return fragment;
	}

	public Prenotazioni() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			IDAssistito = getArguments().getInt(ARG_PARAM1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		MainActivity activity = (MainActivity) getActivity();
		// Inflate the layout for this fragment
		buttons = new ArrayList<View>();
		mainView = inflater.inflate(R.layout.fragment_prenotazioni, container, false);
		ddlAssistiti = (Spinner)mainView.findViewById(R.id.ddlAssistito);
		m_container = (LinearLayout)mainView.findViewById(R.id.lstNucleo);
		btnNuovo = (Button)mainView.findViewById(R.id.btnNuovo);
		btnElimina = (Button)mainView.findViewById(R.id.btnDelete);
		btnInfo = (Button)mainView.findViewById(R.id.btnInfo);
		btnSposta = (Button)mainView.findViewById(R.id.btnSposta);
		lblEta = (TextView) mainView.findViewById(R.id.lblEta);
		// Fires after the first layout. It pins the label's minimum width to its measured width so
		// later age texts do not shrink it, removes itself with the API-level-appropriate call so
		// it runs once, and only then fills the spinner.
		lblEta.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				lblEta.setMinWidth(lblEta.getMeasuredWidth());
				ViewTreeObserver obs = lblEta.getViewTreeObserver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					obs.removeOnGlobalLayoutListener(this);
				else
					obs.removeGlobalOnLayoutListener(this);
				CaricaAssistiti();
			}
		});
        utilities.SetButtonIcon(btnNuovo, this.getResources().getDrawable(R.drawable.new_icon));
        utilities.SetButtonIcon(btnElimina, this.getResources().getDrawable(R.drawable.delete_icon));
        utilities.SetButtonIcon(btnInfo, this.getResources().getDrawable(R.drawable.info_icon));
        utilities.SetButtonIcon(btnSposta, this.getResources().getDrawable(R.drawable.move_icon));
		// All four buttons get the same 120dp width, converted to pixels for this device.
		int maxWidth = utilities.convertDpToPixel(120,getActivity());
		btnElimina.getLayoutParams().width = maxWidth;
		btnNuovo.getLayoutParams().width = maxWidth;
		btnInfo.getLayoutParams().width = maxWidth;
		btnSposta.getLayoutParams().width = maxWidth;
		btnSposta.setOnClickListener(this);
		btnInfo.setOnClickListener(this);
		return mainView;
	}

	/**
	 * Fills the spinner with the family members' names in list order, so spinner position i is
	 * nucleoFamiliare entry i. Installing the adapter and listener triggers a selection callback,
	 * which loads the bookings; a matching IDAssistito moves the selection to that member.
	 */
	private void CaricaAssistiti() {
		MainActivity ma = (MainActivity) getActivity();
		List<String> utenti = new ArrayList<String>();
		int i;
		for (i = 0;i < ma.nucleoFamiliare.size();i++) {
			utenti.add(ma.nucleoFamiliare.get(i).nome_e_cognome);
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.small_spinner_item, utenti);
		dataAdapter.setDropDownViewResource(R.layout.small_spinner_dropdown_item);
		ddlAssistiti.setAdapter(dataAdapter);
		ddlAssistiti.setOnItemSelectedListener(this);
		if (IDAssistito >= 0) {
			for (i = 0;i < ma.nucleoFamiliare.size();i++) {
				if (ma.nucleoFamiliare.get(i).user_id == IDAssistito) {
					ddlAssistiti.setSelection(i);
					return;
				}
			}
		}
	}

	protected void ShowEta() {
		MainActivity ma = (MainActivity) getActivity();
		int selected = ddlAssistiti.getSelectedItemPosition();
		// Guards against an invalid selection position (no selection or stale list); nothing is
		// loaded then.
		if (ma.nucleoFamiliare.size() > selected && selected>=0) {
			LocalDateTime ddn = ma.nucleoFamiliare.get(selected).data_di_nascita;
			LocalDateTime now = utilities.getCurrentDateTime();
			// Period counts whole elapsed fields, so someone born 30 years and 11 months ago shows
			// 30.
			Period pp = new Period(ddn,now);
			lblEta.setText("Et\u00e0:" + Integer.toString(pp.getYears()));
			getPrenotazioni(ma.nucleoFamiliare.get(selected).user_id,ma.nucleoFamiliare.get(selected).sesso);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		ShowEta();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

    protected String _getText(int ID) {
        return getResources().getText(ID).toString();
    }

	public void getPrenotazioni(int user_id,String sesso) {
		dlgGrayLoading dlgWait = new dlgGrayLoading(getActivity());
		cancellaPrenotazioni();
		// Clears the old rows before any request, so the previous member's bookings are never
		// shown while the new ones load.
		getPrenotiazioniFase(0,user_id,sesso,new dlgGrayLoading(getActivity()));
	}

	/**
	 * Each phase's callback calls the next phase with the same dialog, so the dialog shown in
	 * phase 0 is dismissed exactly once at the end or on an error.
	 */
	public void getPrenotiazioniFase(int idFase,final int user_id,final String sesso,final dlgGrayLoading dlgWait) {
		final int nextFase = idFase + 1;
		MainActivity ma = (MainActivity) getActivity();
		switch (idFase) {
			case 0:
				dlgWait.show();
				AppServerComm.serverCallback<List<it.zenleza.aslmilano1.comms.prenotazione>> cu = new AppServerComm.serverCallback<List<it.zenleza.aslmilano1.comms.prenotazione>>() {
					@Override
					public void onComplete(serverComm.serverStatus errorCode, List<it.zenleza.aslmilano1.comms.prenotazione> data) {
						// The user has left this screen while the request ran: the chain stops.
						if (getActivity() == null) {
							dlgWait.dismiss();
							return;
						}
						// On a phase 0 error the chain stops: the rows stay empty and
						// m_prenotazioni keeps its previous value.
						if (errorCode.code != 0) {
							dlgWait.dismiss();
							utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.errore), AppServerComm.getErrorDescription(errorCode));
						} else {
							m_prenotazioni = data;
							getPrenotiazioniFase(nextFase,user_id,sesso,dlgWait);
						}
					}
				};
				ma.server.getPrenotazioni(user_id, cu);
				break;
			case 1:
				// Mammography appointments are only fetched for female users; otherwise go straight to display
				if (sesso.equalsIgnoreCase("F")) {
					AppServerComm.serverCallback<List<mammografia>> mam = new AppServerComm.serverCallback<List<mammografia>>() {
						@Override
						public void onComplete(serverComm.serverStatus status, List<mammografia> data) {
							if (getActivity() == null) {
								dlgWait.dismiss();
								return;
							}
							// A mammography error still shows the bookings phase 0 already
							// received.
							if (status.code != 0) {
								dlgWait.dismiss();
								utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.errore), AppServerComm.getErrorDescription(status));
								mostraPrenotazioni();
							} else {
								// Each mammography appointment becomes a synthetic booking with
								// idServizio -1 and a fixed service name. Its location name goes
								// into the resource field so the row layout can show it.
								for (int i=0;i<data.size();i++) {
									mammografia mm = data.get(i);
									prenotazione pp = new prenotazione();
									pp.id_request = mm.id;
									pp.idRisorsa = mm.idApp;
									pp.StartDate = mm.data_app;
									pp.idServizio=-1;
									pp.servizio = new prenotazione.servizio_prenotazione();
									pp.servizio.nome = "Mammografia";
									pp.servizio.risorsa = new prenotazione.risorsa_prenotazione();
									pp.servizio.risorsa.nome = mm.loc_app;
									m_prenotazioni.add(pp);
								}
								getPrenotiazioniFase(nextFase, user_id, sesso, dlgWait);
							}
						}
					};
					ma.server.getMammografie(user_id, mam);
					// The break is inside the if: for any other sex, control falls from case 1
					// straight into case 2.
					break;
				}
			case 2:
				dlgWait.dismiss();
				mostraPrenotazioni();
		}
	}

	public void mostraPrenotazioni() {
		cancellaPrenotazioni();
		// A null or empty list shows one centred message instead of rows.
		if (m_prenotazioni == null || m_prenotazioni.size() == 0) {
			TextView tv = new TextView(this.getActivity());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
			int px = utilities.convertDpToPixel(10,getActivity());
			// Margins are 10dp on the sides and bottom and 50dp (5 times) on top.
			lp.setMargins(px,px * 5,px,px);
			tv.setLayoutParams(lp);
			tv.setTextSize(20.0f);
			tv.setText(_getText(R.string.NessunaPrenotazione));
			tv.setGravity(Gravity.CENTER);
			m_container.addView(tv);
		}
		else
		for (int i=0;i<m_prenotazioni.size();i++) {
			addPrenotazione(m_container,m_prenotazioni.get(i));
		}
	}

	public void cancellaPrenotazioni() {
		m_container.removeAllViews();
		// Emptying buttons keeps it aligned with the rows about to be rebuilt.
		buttons.clear();
		selectedPrenotazione = null;
	}

	protected View addPrenotazione(LinearLayout container,it.zenleza.aslmilano1.comms.prenotazione pre) {
		View mCustomView = getActivity().getLayoutInflater().inflate(R.layout.item_prenotazioni, null);
		TextView data = (TextView)mCustomView.findViewById(R.id.txtData);
		TextView esame = (TextView)mCustomView.findViewById(R.id.txtEsame);
		TextView indirizzo = (TextView)mCustomView.findViewById(R.id.txtIndirizzo);
		// Date and time go on two lines in the row.
		data.setText(pre.StartDate.toString("dd/MM/yyyy\nHH:mm"));
		esame.setText(pre.servizio.nome);
		indirizzo.setText(pre.servizio.risorsa.nome + "\n" + "Via ????" + " - " + "CAP" + " - " + "Localit\u00e0");
		buttons.add(mCustomView);
		// Rows share this click handler; as their id is neither button's, they reach the default
		// branch of onClick.
		mCustomView.setOnClickListener(this);
		container.addView(mCustomView);
		return mCustomView;
	}

	/**
	 * Matches the clicked row by identity, makes its booking the selected one for INFO and SPOSTA
	 * and marks it; the other rows lose the mark.
	 */
	protected void setSelected(View v) {
		for (int i=0;i<buttons.size();i++) {
			View x = buttons.get(i);
			// Views are compared by identity, so the tapped row selects the booking at the same
			// index.
			if (x == v) {
				selectedPrenotazione = m_prenotazioni.get(i);
			}
			// Every row is restyled on each tap, so exactly one row stays marked.
			setSelectedStyle(x, (v == x));
		}
	}

	private void setSelectedStyle(View v, Boolean selected) {
		if (selected) {
			// A fixed colour literal marks the selection; unselected rows take the resource
			// colour.
			v.setBackgroundColor(0xffd9ffd9);
		}
		else {
			//TODO: Cambiare il resource
			v.setBackgroundColor(getActivity().getResources().getColor(R.color.prenotazione_background));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSposta:
				DoSposta();
				break;
			case R.id.btnInfo:
				// selectedPrenotazione is the row tapped last (setSelected); with none, INFO and
				// SPOSTA do nothing.
				if (selectedPrenotazione != null) {
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
					InfoPrenotazione newCustomFragment = new InfoPrenotazione();
					newCustomFragment.pre = selectedPrenotazione;
					transaction.replace(R.id.container, newCustomFragment);
					transaction.addToBackStack("");
					transaction.commit();
				}
				break;
			// Any other registered click is a row tap.
			default:
				setSelected(v);
				break;
		}
	}

	public void DoSposta() {
		if (selectedPrenotazione != null) {
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
			FragmentOrariDisponibili orari = new FragmentOrariDisponibili();
			orari.pp = selectedPrenotazione;
			// The slot search is bounded two months after the booking's day; Joda clamps the day,
			// so a booking on the 31st maps to the last day of a shorter month.
			orari.dataMassima = new LocalDate(selectedPrenotazione.StartDate).plusMonths(2);
			transaction.replace(R.id.container, orari);
			transaction.addToBackStack("");
			transaction.commit();
			if (m_prenotazioni.size() < 1) {
			}
		}
	}
}
