/*
 * Builds a menu of icon rows in mainContainer and routes each tap, compared by view reference, to
 * an action. getBabyStop, getCentriMTS, getPensioniPET and getConsultoriFam each load data through
 * a MainActivity loader, copy it into ma.toShow with a category map icon, compute distances and
 * open a list_geolocation fragment whose items open DetailFarmacia. getPrestazioniServizi waits
 * for m_UfficiASL and then opens PrestazioniServizi. The other rows show HTML pages through
 * ma.ShowHTML or open ExpoMapFragment. onCreateView must run before any tap, because it assigns
 * the row fields that onClick compares against.
 */
package it.zenleza.aslmilano1;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.zenleza.android.geoLocationItem;
import it.zenleza.android.utilities;

import java.util.ArrayList;

public class EXPOcare extends Fragment implements View.OnClickListener {


	/**
	 * Root inflated from fragment_expocare; the rows go into its mainContainer child.
	 */
	private LinearLayout mainView;
	private LinearLayout mainContainer;
	/**
	 * Row views returned by addMenuItem, kept so that onClick can tell taps apart by reference.
	 */
	private View btnDisabilita;
	private View btnMobilita;
	private View btnBABY;
	
	private View btnMTS;
	
	private View btnPensioniPet;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainView = (LinearLayout) inflater.inflate(R.layout.fragment_expocare, container,
                false);
        mainContainer = (LinearLayout) mainView.findViewById(R.id.mainContainer);

        // Rows appear in the order added. Each call passes RequireLogin false, enabled true and
        // showNextButton false, except where noted below.
        mBtnExpoSito = addMenuItem(mainContainer, _getText(R.string.ExpoSito), R.drawable.btn_expo_sito, false,true,false);
        mBtnTuristi = addMenuItem(mainContainer, _getText(R.string.MedTuristi), R.drawable.pediatri, false,true,false);

        btnDisabilita = addMenuItem(mainContainer, _getText(R.string.Disabilita), R.drawable.disabile, false,true,false);
        btnMobilita = addMenuItem(mainContainer, _getText(R.string.Mobilita), R.drawable.mobilita_dis, false,true,false);
        btnBABY = addMenuItem(mainContainer, _getText(R.string.BabyPitStop), R.drawable.baby_pit_stop, false,true,false);
        btnMTS = addMenuItem(mainContainer, _getText(R.string.CentroMTS), R.drawable.centro_mts, false,true,false);
        // This row alone is added with enabled false, so its title is greyed and it gets no click
        // listener.
        mBtnPrestazioni = addMenuItem(mainContainer, _getText(R.string.PrestazioniServizi), R.drawable.servizi, false,false,false);
        mBtnConsultoriFamiliari=addMenuItem(mainContainer, _getText(R.string.Consultori), R.drawable.menu_consultori, false,true,false);
        btnPensioniPet=addMenuItem(mainContainer, _getText(R.string.PensioniPET), R.drawable.menu_pensioni_pet, false,true,false);


		return mainView;
	}

    protected View mBtnExpoSito;
    protected View mBtnTuristi;
    protected View mBtnPrestazioni;
    protected View mBtnConsultoriFamiliari;

    /**
     * Inflates one item_menu row with the given title, an empty description and the given icon.
     * Only enabled rows get this fragment as their click listener; disabled rows get a grey title
     * instead. When showNextButton is false, the btnNext arrow is set to GONE so it takes no
     * space. Because the row is inflated without a parent, its XML layout params are ignored and
     * addView applies the container's defaults. The row is returned so onClick can compare against
     * it.
     */
    protected View addMenuItem(LinearLayout container, String descrioption, int ImageItem, boolean RequireLogin, final boolean enabled, boolean showNextButton){
        View mCustomView = getActivity().getLayoutInflater().inflate(
                R.layout.item_menu, null);
        TextView mTitleTextView = (TextView) mCustomView
                .findViewById(R.id.titleText);
        mTitleTextView.setText(descrioption);
        TextView mDescriptionTextView = (TextView) mCustomView
                .findViewById(R.id.descText);
        mDescriptionTextView.setText("");
        ImageView mIconImage = (ImageView) mCustomView
                .findViewById(R.id.imageView);
        mIconImage.setImageResource(ImageItem);

        if(enabled){
            mCustomView.setOnClickListener(this);

        }
        else{
            mTitleTextView.setTextColor(0xffdadada);
        }
        if(!showNextButton){
            ImageView mNextButton = (ImageView) mCustomView
                    .findViewById(R.id.btnNext);
            mNextButton.setVisibility(View.GONE);

        }
        container.addView(mCustomView);
        return mCustomView;
    }
	
	@Override
	public void onClick(View v) {
        MainActivity ma = (MainActivity) getActivity();
        // btnBABY and btnMTS are checked first. The remaining checks are separate ifs, but the
        // fields hold distinct views, so a tap matches at most one of them.
        if(v==btnBABY)
        {
            getBabyStop();
        }
        else if(v==btnMTS)
        {
            getCentriMTS();
        }
        else {
            if (v == btnDisabilita) {
                // ShowHTML receives a page key and a string resource id.
                ma.ShowHTML("disabilita", R.string.ErrDatiDisabilita);
            }
            if (v == btnMobilita) {
                ma.ShowHTML("mobilitadisab",R.string.ErrDatiMobilita);

            }
            if (v == btnPensioniPet)
                getPensioniPET();
            if(v == mBtnConsultoriFamiliari)
                getConsultoriFam();
            if (v == mBtnPrestazioni)
            {
                getPrestazioniServizi();
            }
            if(v == mBtnTuristi)
            {
                ma.ShowHTML("turisti", R.string.ErrDatiTuristi);
            }
            if(v == mBtnExpoSito)
            {
                // Opens the image map, which follows the device position while it is on screen.
                ExpoMapFragment emf = new ExpoMapFragment();
                ma.ShowFragment(emf);
            }

        }


	}
	
	/**
	 * Resolves a string resource to a plain String for the menu titles.
	 */
	protected String _getText(int id)
	{
		return getResources().getText(id).toString();
	}


	/**
	 * Requests m_babyPitStop data. The boolean tells LoadXml whether a connection exists, meaning
	 * the connection type is not CONN_NONE. All further work happens in the completion callback.
	 */
	public void getBabyStop(){
        final MainActivity ma = (MainActivity) getActivity();


		multiStepLoader.loaderComplete xh = new multiStepLoader.loaderComplete() {
			@Override
			public void onComplete(multiStepLoader source) {
				
				// ma.toShow is replaced with a new list on each load, so entries from another
				// category never carry over. Every loaded entry must be a geoLocationItem, or the
				// cast throws.
				ma.toShow = new ArrayList<geoLocationItem>();
				for (int i = 0; i < source.loader.data.size(); i++) {
					ma.toShow.add((geoLocationItem) source.loader.data
							.get(i));
				}
				
				// One Drawable instance is shared by every entry. The size check only skips the
				// resource lookup when nothing was loaded.
				if (ma.toShow.size() > 0) {
					Drawable m_icon = getResources().getDrawable(
                            R.drawable.baby_map_icon);
					for (int i = 0; i < ma.toShow.size(); i++) {
						ma.toShow.get(i)._icon = m_icon;

					}
				}
				ma.CalcDistanceFromCurrentLocation();
				list_geolocation newCustomFragment = list_geolocation
						.newInstance(true);
                // currPosition is cleared before showing. The delegate builds a DetailFarmacia for
                // each tapped item, stamped with the current time and passing on the showMap flag
                // it receives.
                newCustomFragment.currPosition = null;
				newCustomFragment.delegate = new list_geolocation.item_visualizer() {

					@Override
					public Fragment onShowItem(geoLocationItem item, Boolean showMap) {
						DetailFarmacia dtFarma = new DetailFarmacia();
						dtFarma.toShow = item;
						dtFarma._when = utilities.getCurrentDateTime();
						dtFarma.showMap=showMap;

						return dtFarma;

					}
				};

				ma.ShowFragment(newCustomFragment);

			}
		};
		ma.m_babyPitStop.LoadXml(xh,utilities.GetConnectionType(ma) != utilities.CONN_NONE);
	}


    /**
     * Same flow as getBabyStop, using the m_centriMTS loader and the mts_map_icon drawable.
     */
    public void getCentriMTS(){
        final MainActivity ma = (MainActivity) getActivity();


        multiStepLoader.loaderComplete xh = new multiStepLoader.loaderComplete() {
            @Override
            public void onComplete(multiStepLoader source) {

                ma.toShow = new ArrayList<geoLocationItem>();
                for (int i = 0; i < source.loader.data.size(); i++) {
                    ma.toShow.add((geoLocationItem) source.loader.data
                            .get(i));
                }

                if (ma.toShow.size() > 0) {
                    Drawable m_icon = getResources().getDrawable(
                            R.drawable.mts_map_icon);
                    for (int i = 0; i < ma.toShow.size(); i++) {
                        ma.toShow.get(i)._icon = m_icon;

                    }
                }
                ma.CalcDistanceFromCurrentLocation();
                list_geolocation newCustomFragment = list_geolocation
                        .newInstance(true);
                newCustomFragment.currPosition = null;
                newCustomFragment.delegate = new list_geolocation.item_visualizer() {

                    @Override
                    public Fragment onShowItem(geoLocationItem item, Boolean showMap) {
                        DetailFarmacia dtFarma = new DetailFarmacia();
                        dtFarma.toShow = item;
                        dtFarma._when = utilities.getCurrentDateTime();
                        dtFarma.showMap=showMap;

                        return dtFarma;

                    }
                };

                ma.ShowFragment(newCustomFragment);

            }
        };
        ma.m_centriMTS.LoadXml(xh,utilities.GetConnectionType(ma) != utilities.CONN_NONE);


    }

    /**
     * Same flow as getBabyStop, using the m_PensioniPET loader and the pensionipet_map_icon
     * drawable.
     */
    public void getPensioniPET(){
        final MainActivity ma = (MainActivity) getActivity();


        multiStepLoader.loaderComplete xh = new multiStepLoader.loaderComplete() {
            @Override
            public void onComplete(multiStepLoader source) {

                ma.toShow = new ArrayList<geoLocationItem>();
                for (int i = 0; i < source.loader.data.size(); i++) {
                    ma.toShow.add((geoLocationItem) source.loader.data
                            .get(i));
                }

                if (ma.toShow.size() > 0) {
                    Drawable m_icon = getResources().getDrawable(
                            R.drawable.pensionipet_map_icon);
                    for (int i = 0; i < ma.toShow.size(); i++) {
                        ma.toShow.get(i)._icon = m_icon;

                    }
                }
                ma.CalcDistanceFromCurrentLocation();
                list_geolocation newCustomFragment = list_geolocation
                        .newInstance(true);
                newCustomFragment.currPosition = null;
                newCustomFragment.delegate = new list_geolocation.item_visualizer() {

                    @Override
                    public Fragment onShowItem(geoLocationItem item, Boolean showMap) {
                        DetailFarmacia dtFarma = new DetailFarmacia();
                        dtFarma.toShow = item;
                        dtFarma._when = utilities.getCurrentDateTime();
                        dtFarma.showMap=showMap;

                        return dtFarma;

                    }
                };

                ma.ShowFragment(newCustomFragment);

            }
        };
        ma.m_PensioniPET.LoadXml(xh,utilities.GetConnectionType(ma) != utilities.CONN_NONE);
    }

    /**
     * Same flow as getBabyStop, using the m_ConsultoriFam loader and the consultori_map_icon
     * drawable.
     */
    public void getConsultoriFam(){
        final MainActivity ma = (MainActivity) getActivity();

        multiStepLoader.loaderComplete xh = new multiStepLoader.loaderComplete() {
            @Override
            public void onComplete(multiStepLoader source) {

                ma.toShow = new ArrayList<geoLocationItem>();
                for (int i = 0; i < source.loader.data.size(); i++) {
                    ma.toShow.add((geoLocationItem) source.loader.data
                            .get(i));
                }

                if (ma.toShow.size() > 0) {
                    Drawable m_icon = getResources().getDrawable(
                            R.drawable.consultori_map_icon);
                    for (int i = 0; i < ma.toShow.size(); i++) {
                        ma.toShow.get(i)._icon = m_icon;

                    }
                }
                ma.CalcDistanceFromCurrentLocation();
                list_geolocation newCustomFragment = list_geolocation
                        .newInstance(true);
                newCustomFragment.currPosition = null;
                newCustomFragment.delegate = new list_geolocation.item_visualizer() {

                    @Override
                    public Fragment onShowItem(geoLocationItem item, Boolean showMap) {
                        DetailFarmacia dtFarma = new DetailFarmacia();
                        dtFarma.toShow = item;
                        dtFarma._when = utilities.getCurrentDateTime();
                        dtFarma.showMap=showMap;

                        return dtFarma;

                    }
                };

                ma.ShowFragment(newCustomFragment);

            }
        };
        ma.m_ConsultoriFam.LoadXml(xh,utilities.GetConnectionType(ma) != utilities.CONN_NONE);
    }

    /**
     * Loads m_UfficiASL with the same connection flag, then opens PrestazioniServizi once loading
     * completes. Unlike the other loaders, the callback does not read source or touch ma.toShow.
     */
    public void getPrestazioniServizi(){


        final MainActivity ma = (MainActivity) getActivity();


        multiStepLoader.loaderComplete xh = new multiStepLoader.loaderComplete() {
            @Override
            public void onComplete(multiStepLoader source) {
                PrestazioniServizi newCustomFragment = PrestazioniServizi.newInstance();
                ma.ShowFragment(newCustomFragment);

            }
        };
        ma.m_UfficiASL.LoadXml(xh, utilities.GetConnectionType(ma) != utilities.CONN_NONE);




    }
	
}
