/*
 * Lets the user filter the doctor list held by MainActivity by category, town and name prefixes,
 * then opens a list or map fragment with the matches. A search from either button runs at once
 * when the list is loaded. Otherwise it shows a loading dialog and waits for the loader callback
 * registered in onCreateView, which dismisses the dialog and searches. The chosen results are
 * written to MainActivity.toShow, which the result fragment and the distance calculation use.
 * Cancelling the loading dialog leaves the screen through the activity's back handling.
 */
package it.zenleza.aslmilano1;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import it.zenleza.android.geoLocationItem;
import it.zenleza.android.sortHelper;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.comms.medico;

import java.util.ArrayList;
import java.util.List;

public class MedidiPediatri extends Fragment implements View.OnClickListener, DialogInterface.OnDismissListener, AdapterView.OnItemSelectedListener {
	protected Spinner ddlCategorie,ddlLocalita;
	protected EditText txtCognome,txtNome;
	protected dlgLoading m_loading = null;
    /**
     * Set from the clicked button before any search runs, since loadingComplete only searches when
     * onClick has created m_loading. It picks the map view (true) or the list view (false) for the
     * result fragment.
     */
    private Boolean doMapSearch;
	/**
	 * The same instance is handed to the loader in onCreateView and removed in onDestroyView, so a
	 * load that finishes later no longer reaches this view.
	 */
	private MainActivity.onLoadingComplete callback = null;

	// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	// TODO: Rename and change types of parameters
	private String mParam1;
	private String mParam2;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment medidi_pediatri.
	 */
	// TODO: Rename and change types and number of parameters
	public static MedidiPediatri newInstance(String param1, String param2) {
		MedidiPediatri fragment = new MedidiPediatri();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public MedidiPediatri() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without newInstance arguments both params stay null.
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

    protected String _getText(int ID) {
        return getResources().getText(ID).toString();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View cView = inflater.inflate(R.layout.fragment_medidi_pediatri, container, false);
		final MainActivity ma = (MainActivity) getActivity();
		callback = new MainActivity.onLoadingComplete() {
			@Override
			public void onLoaded() {
				loadingComplete();
			}
		};
		// Registers the callback with the doctor loader so that loadingComplete runs when the list
		// arrives.
		if (!ma.m_medici.loader.AsyncLoad(callback)) {
        }
		List<String> cats = new ArrayList<String>();
		List<String> Localita = new ArrayList<String>();
		ddlCategorie = (Spinner)cView.findViewById(R.id.ddlCategoria);
		ddlLocalita = (Spinner)cView.findViewById(R.id.ddlLocalita);
		// The order must match medico.tipo, because doSearch compares the selected position with
		// tipo directly: position 0 means any type, and positions 1 and 2 keep tipo 1 and tipo 2
		// only.
		cats.add(_getText(R.string.Tutti));
		cats.add(_getText(R.string.MMG));
		cats.add(_getText(R.string.PLS));
        Localita = MainActivity.caricaListaComuni(ma.getDataPath() + "/" + medico.COMUNI_FILE);
		// The "all" entry is inserted at index 0, so position 0 means no town filter; doSearch
		// checks for exactly that position.
		Localita.add(0,_getText(R.string.Tutte));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, cats);
	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ddlCategorie.setAdapter(dataAdapter);
		ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, Localita);
		dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ddlLocalita.setAdapter(dataAdapter1);

		Button btnSearch = (Button)cView.findViewById(R.id.btnSearch), btnMapSearch= (Button)cView.findViewById(R.id.btnMapSearch);
        utilities.SetButtonIcon(btnSearch, this.getResources().getDrawable(R.drawable.search_icon));
        utilities.SetButtonIcon(btnMapSearch, this.getResources().getDrawable(R.drawable.map_icon));
		btnMapSearch.setOnClickListener(this);
		btnSearch.setOnClickListener(this);

		txtNome = (EditText)cView.findViewById(R.id.txtNome);
		txtCognome = (EditText)cView.findViewById(R.id.txtCognome);
		return cView;
	}

	@Override
	public void onDestroyView()
	{
		MainActivity ma = (MainActivity) getActivity();
		ma.stopLocationUpdated();
		// Must pass the same callback object that was registered, or the loader keeps a handler
		// pointing to this destroyed view.
		ma.m_medici.loader.RemoveHandler(callback);
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Reached after loadingComplete dismisses the dialog or after the user closes it; only a
		// cancel sends the app back. Clearing m_loading afterwards stops a late loadingComplete
		// from starting a search.
		if (this.m_loading.loadingCanceled) {
			MainActivity activity = (MainActivity) getActivity();
			getActivity().onBackPressed();
		}
		m_loading = null;
	}

	public void loadingComplete() {
		// m_loading is non-null only while a search waits for the data, so a load finishing with
		// no pending search does nothing.
		if (this.m_loading != null) {
			m_loading.dismiss();
			doSearch();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	protected void doSearch() {
		int idTipo = ddlCategorie.getSelectedItemPosition();
		float[] names;
		float maxname = 0;
		String fltComune = null;
		MainActivity ma = (MainActivity) getActivity();
		names = new float[ma.m_medici.loader.data.size()];
		ma.toShow = new ArrayList<geoLocationItem>();
		if (ddlLocalita.getSelectedItemPosition() != 0) {
			fltComune = ddlLocalita.getSelectedItem().toString();
		}

		String fltNome = txtNome.getText().toString().trim();
		// Blank or whitespace-only fields become null, which the filter below treats as "no
		// condition".
		if (fltNome.equals(""))
			fltNome = null;
		String fltCognome = txtCognome.getText().toString().trim();
		if (fltCognome.equals(""))
			fltCognome = null;

        int i;
        // Every entry gets a name score of 1.0. After the max-normalisation below, maxname is 1,
        // each score stays 1.0 and passes the 0.6 threshold with weight 1 - 1.0 = 0.
        for (i = 0;i < ma.m_medici.loader.data.size();i++) {
			names[i] = 1.0f;
        }

		for (i = 0;i < ma.m_medici.loader.data.size();i++) {
			if (names[i] > maxname) {
				maxname = names[i];
			}
		}
		if (maxname>0) {
			maxname = 1f / maxname;
			for (i = 0;i < ma.m_medici.loader.data.size();i++) {
				names[i] = names[i] * maxname;
			}
		}
        List<Float> weights = new ArrayList<Float>();
        for (i = 0;i < ma.m_medici.loader.data.size();i++) {
			medico currmed = (medico) ma.m_medici.loader.data.get(i);
			// All conditions must hold. The town must match case-insensitively; first and last
			// name must be case-insensitive prefixes, so "ros" matches "Rossi"; the category
			// matches when idTipo is 0 or equals tipo.
			if ((fltComune == null || currmed.comune.equalsIgnoreCase(fltComune)) &&
					(fltNome == null || (currmed.nome.toLowerCase().startsWith(fltNome.toLowerCase()))) &&
					(fltCognome == null || currmed.cognome.toLowerCase().startsWith(fltCognome.toLowerCase())) &&
				    !(names[i]<0.6f) &&
					(idTipo == 0 || idTipo == currmed.tipo))
            {
				// Each match adds one weight and one toShow entry, so index k of weights belongs
				// to toShow item k when sortHelper reorders them.
				weights.add(1f - names[i]);
                ma.toShow.add((medico) ma.m_medici.loader.data.get(i));
            }
        }
		sortHelper.sort(ma.toShow,weights);
        if (ma.toShow.size() == 0) {
            utilities.ShowSimpleOKDialog(getActivity(), _getText(R.string.Attenzione), _getText(R.string.NoMediciConFiltri));
        }
        else {
			Drawable m_icon = this.getResources().getDrawable(R.drawable.medici_map_icon);
			for (i = 0;i < ma.toShow.size();i++) {
				// The same Drawable instance is shared by every result as its marker icon.
				ma.toShow.get(i)._icon = m_icon;
			}
			double _lat = 0, _lng = 0;
			if (doMapSearch) {
				for (i = 0; i < ma.toShow.size(); i++) {
					_lat += ma.toShow.get(i)._latitudine;
					_lng += ma.toShow.get(i)._longitudine;
				}
				_lat = _lat / ma.toShow.size();
				_lng = _lng / ma.toShow.size();
			}
			// Runs on the final toShow list, after sorting and icon assignment.
			ma.CalcDistanceFromCurrentLocation();

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
			list_geolocation newCustomFragment = list_geolocation.newInstance(doMapSearch);
			newCustomFragment.currPosition = null;
			// Each item the result fragment opens becomes a DetailFarmacia showing that doctor,
			// stamped with the current time; items are cast to medico.
			newCustomFragment.delegate = new list_geolocation.item_visualizer() {
				@Override
				public Fragment onShowItem(geoLocationItem item, Boolean showMap) {
					DetailFarmacia dtFarma = new DetailFarmacia();
					dtFarma.toShow = (medico) item;
					dtFarma._when = utilities.getCurrentDateTime();
					dtFarma.showMap = showMap;
					return dtFarma;
				}
			};
			transaction.replace(R.id.container, newCustomFragment);
			transaction.addToBackStack("");
			// Also called when the list finishes loading, maybe with the app in the background.
			transaction.commitAllowingStateLoss();
        }
	}

	@Override
	public void onClick(View v) {
		final MainActivity ma = (MainActivity) getActivity();
		switch (v.getId()) {
			case R.id.btnSearch:
			case R.id.btnMapSearch:
				doMapSearch = v.getId() == R.id.btnMapSearch;
				// Null data means the list is not loaded yet, so the search is deferred to
				// loadingComplete while the dialog is shown.
				if (ma.m_medici.loader.data == null) {
					m_loading = new dlgLoading(getActivity());
					m_loading.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					m_loading.setOnDismissListener(this);
					m_loading.show();
				} else {
					doSearch();
				}
				break;
		}
	}
}
