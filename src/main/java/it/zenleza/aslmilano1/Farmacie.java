/*
 * A pharmacy search screen. It builds three spinners (opening filter, address source and
 * municipality), starts an asynchronous load of the pharmacy data through the activity, and
 * subscribes to location updates. The search buttons run doSearch at once, or, while the data is
 * still null, show a loading dialog; loadingComplete then dismisses the dialog and runs the
 * search. doSearch picks a reference point (device position or geocoded address) and filters the
 * loaded list by name, booking, opening and municipality into the activity's toShow list. It sorts
 * by distance when a point exists, then opens a list/map fragment or shows a dialog.
 */
package it.zenleza.aslmilano1;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import it.zenleza.android.geoLocationItem;
import it.zenleza.android.searchHelper;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.comms.Orario;
import it.zenleza.aslmilano1.comms.farmacia;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class Farmacie extends Fragment implements View.OnClickListener,
		DialogInterface.OnDismissListener, AdapterView.OnItemSelectedListener {
	/**
	 * Bundle keys under which newInstance stores its two strings; onCreate reads them back with
	 * the same keys.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	protected Spinner ddlApertura;
	protected Spinner ddlLocalita;
	protected Spinner ddlVia;
	protected EditText txtData;
	protected EditText txtNome;
	protected EditText txtVia;
	protected CheckBox chkPrenotazioni;

	/**
	 * Kept as a field so onDestroyView can pass the same instance to RemoveHandler and unregister
	 * it from the loader.
	 */
	private MainActivity.onLoadingComplete callback = null;
	/**
	 * Non-null only while the loading dialog is showing; loadingComplete uses this to tell whether
	 * a search was requested before the data arrived.
	 */
	protected dlgLoading m_loading = null;
	protected Boolean m_canceled = false;
	protected String lastKnownAddress;
	/**
	 * True while the address spinner is on the current-position entry; doSearch then uses
	 * lastLocation instead of geocoding txtVia.
	 */
	protected Boolean usingLocation = true;
	private String strIndirizzoCorrente;
	private String strIndirizzoResidenza;
	private String strIndirizzoUtente;
	/**
	 * The fragment's own copy of the activity's position; updateLocation refreshes it only when
	 * the device has moved far enough.
	 */
	private Location lastLocation;
	/**
	 * Remembers which search button was pressed, because the search may run later from
	 * loadingComplete, after the click has been handled.
	 */
	private boolean doMapSearch;

	/**
	 * Stores the arguments in a Bundle so the framework restores them when it recreates the
	 * fragment.
	 */
	public static Farmacie newInstance(String param1, String param2) {
		Farmacie fragment = new Farmacie();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public Farmacie() {
		// Required empty public constructor
	}

	protected String _getText(int id)
	{
		return getResources().getText(id).toString();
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
		final View cView = inflater.inflate(R.layout.fragment_farmacie,
				container, false);
		MainActivity ma = (MainActivity) getActivity();

		// The three address labels are cached so onItemSelected can match the selected spinner
		// text against them.
		strIndirizzoCorrente = _getText(R.string.UsaPosizioneCorrente);
		strIndirizzoResidenza= _getText(R.string.UsaIndirizzoResidenza);
		strIndirizzoUtente=_getText(R.string.InserisciIndirizzo);
		
		Button btnSearch = (Button) cView.findViewById(R.id.btnSearch);
		Button btnSearchMap = (Button) cView.findViewById(R.id.btnMapSearch);
		btnSearch.setOnClickListener(this);
		btnSearchMap.setOnClickListener(this);

		// Item order matters: doSearch reads this filter by position, so 0 is open now, 1 all, 2
		// open 24h, 3 continuous hours and 4 evening.
		List<String> cats = new ArrayList<String>();
		Spinner spinner = (Spinner) cView.findViewById(R.id.ddlApertura);
		cats.add(_getText(R.string.AperteOra));
		cats.add(_getText(R.string.Tutte));
		cats.add(_getText(R.string.Aperta24h));
		cats.add(_getText(R.string.OrarioContinuato));
		cats.add(_getText(R.string.Sera));
		
		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, cats);

		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		spinner.setAdapter(dataAdapter);
		ddlApertura = spinner;
		ddlApertura.setOnItemSelectedListener(this);

		List<String> vie = new ArrayList<String>();
		vie.add(strIndirizzoCorrente);
		// The residence entry is offered only when the user has an address, so positions in this
		// spinner can shift; that is why selection is matched by text, not by index.
		String userAddr = ma.getUserAddress();
		if (userAddr != null && !userAddr.equals(""))
			vie.add(strIndirizzoResidenza);
		vie.add(strIndirizzoUtente);
		spinner = (Spinner) cView.findViewById(R.id.ddlVia);
		// Creating adapter for spinner
		dataAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, vie);

		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		spinner.setAdapter(dataAdapter);
		ddlVia = spinner;
		ddlVia.setOnItemSelectedListener(this);
		
		ddlLocalita = (Spinner) cView.findViewById(R.id.ddlLocalita);
		List<String> localita=MainActivity.caricaListaComuni(ma.getDataPath()+"/"+farmacia.COMUNI_FILE);
		// "TUTTE" at position 0 means no municipality filter; doSearch skips the filter when
		// position 0 is selected.
		localita.add(0,"TUTTE");
		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, localita);

		// Drop down layout style - list view with radio button
		dataAdapter2
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		ddlLocalita.setAdapter(dataAdapter2);
		
		callback = new MainActivity.onLoadingComplete() {
			@Override
			public void onLoaded() {
				loadingComplete();
			}
		};
		// Registers the callback with the loader; when loading finishes, loadingComplete runs and
		// resumes any pending search.
		if (!ma.m_farmacie.loader.AsyncLoad(callback)) {
		}
		
		// Seeds lastLocation from the activity, which may still be null; doSearch and
		// updateLocation both check for null.
		lastLocation=ma.mCurrentLocation;
		// Any message from the activity's location updates triggers updateLocation; the message
		// content is ignored.
		Handler hLocation=new Handler()
		{
			public void handleMessage(Message msg)
			{
				updateLocation();
			}
		};
		ma.startLocationUpdates(hLocation);

		txtData = (EditText) cView.findViewById(R.id.txtData);
		txtNome = (EditText) cView.findViewById(R.id.txtNome);
		txtVia = (EditText) cView.findViewById(R.id.txtVia);
		txtVia.setEnabled(false);
		chkPrenotazioni=(CheckBox) cView.findViewById(R.id.chkPrenotazioni);

		// The date defaults to today and stays disabled until a filter other than open now is
		// picked.
		txtData.setText(LocalDate.now().toString("dd/MM/yyyy"));
		txtData.setEnabled(false);

		utilities.SetButtonIcon(btnSearch, getResources().getDrawable(
				R.drawable.search_icon));
		utilities.SetButtonIcon(btnSearchMap, getResources().getDrawable(
				R.drawable.map_icon));
		
		return cView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Placeholder shown until updateLocationInfo fills in the resolved address.
		txtVia.setText("localizzazione in corso");
		updateLocationInfo();
	}

	@Override
	public void onClick(View v) {
		MainActivity ma = (MainActivity) getActivity();

		switch (v.getId()) {
		case R.id.btnSearch:
		case R.id.btnMapSearch:
			// Both buttons share one search path; only this flag differs, and it later chooses
			// list or map mode in list_geolocation.newInstance.
			doMapSearch=v.getId() == R.id.btnMapSearch;
			// Data not loaded yet: show the dialog and defer, because loadingComplete will dismiss
			// it and call doSearch.
			if (ma.m_farmacie.loader.data == null) {
				m_loading = new dlgLoading(getActivity());
				m_loading.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				m_loading.setOnDismissListener(this);
				m_loading.show();
			} else {
				doSearch();
			}
			break;

		}
	}
	
	@Override
	public void onDestroyView() {
		MainActivity ma=(MainActivity)getActivity();
		// Stops location updates and unregisters the loader callback, so neither calls back into a
		// fragment whose views are gone.
		ma.stopLocationUpdated();
		ma.m_farmacie.loader.RemoveHandler(callback);
		super.onDestroyView();
	}
	
	/**
	 * If the user cancelled the loading dialog, the screen is left through back navigation instead
	 * of waiting for the data.
	 */
	public void onDismiss(DialogInterface dialog) {
		if (m_loading.loadingCanceled) {
			MainActivity activity = (MainActivity) getActivity();
			getActivity().onBackPressed();
		}
		m_loading = null;
	}

	public void doSearch() {
		LatLng loc = null;
		// Address mode: geocoding needs a connection. With no connection, or with an empty
		// address, loc stays null and the results are not sorted.
		if (!usingLocation) {
			if (utilities.GetConnectionType(getActivity()) != utilities.CONN_NONE) {
				// recupero posizione tramite indirizzo
				String via = txtVia.getText().toString();
				via = via.trim();
				if (via.equals(""))
					loc = null;
				else
					try {
						Geocoder geocoder = new Geocoder(getActivity(), Locale
								.getDefault());
						List<Address> addresses = geocoder
								.getFromLocationName(via, 5);
						// Retries with ", MILANO" appended when the plain text finds nothing, e.g.
						// "Via Roma 1" becomes "Via Roma 1, MILANO"; the first of up to five
						// matches is used.
						if (addresses.size() == 0) {
							via += ", MILANO";
							addresses = geocoder.getFromLocationName(via, 5);
						}
						if (addresses.size() > 0)
							loc = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
						else
							loc = null;
					} catch (Exception ex) {
						loc = null;
					}
			} else
				loc = null;
		} else {
			if (lastLocation != null)
				loc = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
		}

		MainActivity ma = (MainActivity) getActivity();
		// The result list lives on the activity so the list fragment and SortByDistance can read
		// it.
		ma.toShow = new ArrayList<geoLocationItem>();

		String fltNome = txtNome.getText().toString().trim();
		if (fltNome.equals(""))
			fltNome = null;
		String fltComune = null;
		if (ddlLocalita.getSelectedItemPosition() != 0) {
			fltComune = ddlLocalita.getSelectedItem().toString();
		}
		int fltApertura = ddlApertura.getSelectedItemPosition();

		// For open now, the current date and time are checked; the other filters use midnight of
		// the date in txtData, or of today if that text does not parse.
		LocalDateTime dataSelezionata;
		if (fltApertura == 0)
			dataSelezionata = utilities.getCurrentDateTime();
		else {
			LocalDate lld;
			try {
				lld = LocalDate.parse(txtData.getText().toString(),
						DateTimeFormat.forPattern("dd/MM/yyyy"));
			} catch (Exception ex) {
				lld = LocalDate.now();
			}
			dataSelezionata = new LocalDateTime(lld.getYear(),
					lld.getMonthOfYear(), lld.getDayOfMonth(), 0, 0, 0);
		}

		boolean hasSort = false;
		int maxDistanceIndex = 0;
		double[] distances = null;
		for (int index = 0; index < ma.m_farmacie.loader.data.size(); index++) {
			farmacia ff = (farmacia) ma.m_farmacie.loader.data.get(index);
			double dist;
			if (hasSort) {
				dist = distances[index];
				if (dist > distances[maxDistanceIndex])
					continue;
			}
			if (fltNome == null || searchHelper.simpleSearch(fltNome, ff.nome, false)) {
				if (!chkPrenotazioni.isChecked() || ff.prenotazioni) {
					Boolean isOpen = true;
					// Position 0 tests opening at the exact moment, and 2 and 3 ask the schedule
					// about 24-hour or continuous-hours days. Other positions inspect that day's
					// schedule.
					switch (fltApertura) {
					case 0:
						isOpen = ff.orario.isOpenAt(dataSelezionata);
						break;
					case 2:
						// aperte 24h
						isOpen = ff.orario.is24Ore(dataSelezionata);
						break;
					case 3:
						// aperte orario continuato
						isOpen = ff.orario.isOrarioContinuato(dataSelezionata);
						break;
					default:
						// A null daily schedule excludes the pharmacy; for position 1 it is also
						// excluded when morning, afternoon and night are all null.
						Orario.OrarioGiornaliero orario = ff.orario.getOrarioAt(dataSelezionata);
						if (orario == null)
							isOpen = false;
						else
							switch (fltApertura) {
							case 1:
								if (orario.mattina == null
										&& orario.pomeriggio == null
										&& orario.notturno == null)
									isOpen = false;
								break;
							case 4: // sera
								if (orario.notturno == null)
									isOpen = false;
								break;
							case 5: // pomeriggio
								if (orario.pomeriggio == null)
									isOpen = false;
								break;
							case 6: // sera
								if (orario.notturno == null)
									isOpen = false;
								break;
							}
						break;
					}
					if (isOpen) {
						if (fltComune == null
								|| ff.comune.equalsIgnoreCase(fltComune)) {
							ma.toShow.add(ff);
							// Each kept pharmacy gets its distance from loc computed, or reset
							// when there is no point, so distances left from an earlier search are
							// not reused.
							if (loc != null) {
								ff.CalcDistance(loc.latitude, loc.longitude);
							} else
								ff.ResetDistance();
						}
					}
				}
			}
		}
		// Sorting happens only with a reference point; otherwise toShow keeps the loader's order.
		if (loc != null)
			ma.SortByDistance();

		if (ma.toShow.size() > 0) {
			// One map icon drawable is loaded once and assigned to every result.
			Drawable m_icon = getResources().getDrawable(
					R.drawable.farmacia_map_icon);
			for (int index = 0; index < ma.toShow.size(); index++)
				ma.toShow.get(index)._icon = m_icon;

			loc=null;
			final FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.setCustomAnimations(R.anim.enter, R.anim.exit,
					R.anim.pop_enter, R.anim.pop_exit);
			list_geolocation newCustomFragment = list_geolocation.newInstance(doMapSearch);
			newCustomFragment.currPosition=loc;
			// Copied into a final local so the anonymous visualizer can pass the searched moment
			// to each detail view.
			final LocalDateTime time=dataSelezionata;
			// Called by the list fragment when an item is opened; builds the detail fragment with
			// the pharmacy, the search time and whether to show the map.
			newCustomFragment.delegate=new list_geolocation.item_visualizer() {
				
				@Override
				public Fragment onShowItem(geoLocationItem item, Boolean showMap) {
					DetailFarmacia dtFarma = new DetailFarmacia();
					dtFarma.toShow = (farmacia)item;
					dtFarma._when=time;
					dtFarma.showMap=showMap;
					return dtFarma;
				}
			};
			transaction.replace(R.id.container, newCustomFragment);
			// Added to the back stack so that back returns to this search form.
			transaction.addToBackStack("");
			// Also called when the list finishes loading, maybe with the app in the background.
			transaction.commitAllowingStateLoss();
		} else
		{
			utilities.ShowSimpleOKDialog(getActivity(),
					_getText(R.string.Attenzione),
					_getText(R.string.NoFarmacieConFiltri));
		}
	}

	/**
	 * Continues only when the loading dialog exists, meaning search was pressed before the data
	 * was ready; a load that finishes with no pending search does nothing here.
	 */
	public void loadingComplete() {
		if (m_loading != null) {
			m_loading.dismiss();
			doSearch();
		}
	}

	/**
	 * With a connection, reverse-geocodes lastLocation to one address and joins its first two
	 * lines; any exception, including a null lastLocation, keeps the previous lastKnownAddress.
	 * Offline, it shows raw coordinates such as "45.46, 9.19".
	 */
	public void updateLocationInfo() {
		if (utilities.GetConnectionType(getActivity()) != utilities.CONN_NONE) {

			try {
				Geocoder geocoder = new Geocoder(getActivity(),
						Locale.getDefault());
				List<Address> addresses = geocoder.getFromLocation(
						lastLocation.getLatitude(),
						lastLocation.getLongitude(), 1);
				String address = addresses.get(0).getAddressLine(0);
				String line1 = addresses.get(0).getAddressLine(1);
				if (line1 != null && !line1.equals(""))
					address += " " + line1;
				lastKnownAddress = address;
			} catch (Exception ex) {
			}
		} else {
			if (lastLocation != null)
				lastKnownAddress = Double.toString(lastLocation.getLatitude()) +", "+Double.toString(lastLocation.getLongitude());
		}
		// Overwrites txtVia only in current-position mode, so a typed or residence address is not
		// replaced.
		if (usingLocation)
			txtVia.setText(lastKnownAddress);
	}

	public void updateLocation()
	{
		MainActivity ma=(MainActivity)getActivity();
		// Small moves are ignored: if the new position is under 10.0 from the kept one, as
		// measured by CalculationByDistance, lastLocation stays unchanged.
		if (lastLocation!=null)
		{
			double d=utilities.CalculationByDistance(lastLocation.getLatitude(), lastLocation.getLongitude(), 
						ma.mCurrentLocation.getLatitude(), ma.mCurrentLocation.getLongitude());
			if (d<10.0)
				return;
		}
		else
			lastLocation=new Location(ma.mCurrentLocation);
		lastLocation.set(ma.mCurrentLocation);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
		MainActivity ma = (MainActivity) getActivity();

		switch (parent.getId()) {
		case R.id.ddlApertura:
			// The date matters only for filters other than open now, so it is editable only then.
			txtData.setEnabled(position != 0);
			break;
		case R.id.ddlVia:
			String itName = ddlVia.getSelectedItem().toString();
			// Current position hides the field and shows the last resolved address, residence
			// shows the stored address read-only, and typed address makes the field editable.
			// Residence and typed address switch doSearch to geocoding.
			if (itName.equals(strIndirizzoCorrente)) {
				usingLocation = true;
				txtVia.setVisibility(View.INVISIBLE);
				txtVia.setEnabled(false);
				txtVia.setText(lastKnownAddress);
			} else {
				if (itName.equals(strIndirizzoResidenza)) {
					txtVia.setVisibility(View.VISIBLE);
					txtVia.setEnabled(false);
					txtVia.setText(((MainActivity) getActivity())
							.getUserAddress());
					usingLocation = false;
				} else if (itName.equals(strIndirizzoUtente)) {
					txtVia.setVisibility(View.VISIBLE);
					txtVia.setEnabled(true);
					usingLocation = false;
				}
			}
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
