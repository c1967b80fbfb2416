/*
 * Builds the app's main menu as a fragment: it fills a container with tappable rows and two rows
 * of paired image/text tiles, then sends every tap through one onClick that matches the tapped
 * view against the stored fields. Each tap either asks the hosting MainActivity to show an HTML
 * page or fragment, or starts a loader whose callback opens the result screen. GetNucleoFamiliare
 * and GetPrenotazioni are step machines: step 0 checks for a stored password and runs the login if
 * it is empty, step 1 fetches the family list into MainActivity, and step 2 pushes the result
 * fragment. Every handler casts getActivity() to MainActivity, so the fragment must be hosted by
 * one.
 */
package it.zenleza.aslmilano1;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.zenleza.android.geoLocationItem;
import it.zenleza.android.serverComm;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.comms.datiUtente;

import java.util.ArrayList;

public class MainMenu extends Fragment implements  View.OnClickListener {
	
	/**
	 * Rows returned by addMenuItem; onClick compares views by reference, so each field must hold
	 * the exact view that got this fragment as its listener.
	 */
	protected View mBtnScreening;
	protected View mBtnNucleoFamiliare;
	protected View mBtnInfoCode;
	protected View mBtnInfoTariffe;
	protected View mBtnFarmacie;
	protected View mBtnMediciPediatri;
	protected View mBtnInfoScreeening;
	protected View mBtnGruppiCammino;
	protected Button btnMove;

	
	/**
	 * Image and text halves of a tile; both register this fragment as listener, and onClick treats
	 * either half as the same tap.
	 */
	protected ImageView btnExpo;
	protected TextView txtBtnExpo;

	protected ImageView btnExpoML;
	protected TextView txtBtnExpoML;

	protected ImageView btnEventiASL;
	protected TextView txtBtnEventiASL;
	
	protected ImageView btnEdicola;
	protected TextView txtBtnEdicola;
	protected ImageView btnVideo;
	
    @Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	}

	/**
	 * Inflates one item_menu row, sets its title and icon, clears the description and appends the
	 * row to rl. The row is inflated with a null parent, so rl supplies default layout params when
	 * it is added. The returned view is what onClick later matches by reference.
	 */
	protected View addMenuItem(LinearLayout rl, String descrioption,int ImageItem, boolean RequireLogin, boolean enabled, boolean showNextButton)
	{
    	View mCustomView=getActivity().getLayoutInflater().inflate(R.layout.item_menu, null);
    	TextView mTitleTextView =(TextView)mCustomView. findViewById(R.id.titleText);
        mTitleTextView.setText(descrioption);
        TextView mDescTextView =(TextView)mCustomView. findViewById(R.id.descText);
        mDescTextView.setText("");
        ImageView mIconImage = (ImageView)mCustomView.findViewById(R.id.imageView);
        mIconImage.setImageResource(ImageItem);
        // Only enabled rows listen for taps; a disabled row just shows its title in light gray
        // (0xFFDADADA) and does nothing when tapped.
        if (enabled)
            mCustomView.setOnClickListener(this);
        else
            mTitleTextView.setTextColor(0xFFDADADA);
        if (!showNextButton)
        {
        	ImageView btn = (ImageView)mCustomView.findViewById(R.id.btnNext);
        	btn.setVisibility(View.GONE);
        }
        rl.addView(mCustomView);
        return mCustomView;
	}
	
	/**
	 * getText can return a styled CharSequence; toString gives a plain String and drops any
	 * styling.
	 */
	protected String _getText(int ID)
	{
		return getResources().getText(ID).toString();
	}
	
	/**
	 * Rows appear in the order they are added, so the call order here is the on-screen order.
	 * parentView must be a LinearLayout because of the cast.
	 */
	protected void CreateMenu(View parentView)
	{
		LinearLayout rl = (LinearLayout)parentView;
		
		mBtnInfoCode = addMenuItem(rl,_getText(R.string.InfoCode),R.drawable.info_code,false, true,false);
		
	    //AGGIUNGO TASTO VIDEO
		btnVideo = (ImageView)mBtnInfoCode.findViewById(R.id.otherButton);
		RelativeLayout.LayoutParams lp;
		if (btnVideo != null) {
			 lp = (RelativeLayout.LayoutParams)btnVideo.getLayoutParams();
			btnVideo.setImageDrawable(getResources().getDrawable(R.drawable.video_button2));
			lp.width = utilities.convertDpToPixel(40, getActivity());
			lp.rightMargin = utilities.convertDpToPixel(20, getActivity());
			lp.leftMargin = utilities.convertDpToPixel(5, getActivity());
			btnVideo.setLayoutParams(lp);
			btnVideo.setVisibility(View.VISIBLE);
			btnVideo.setOnClickListener(this);
		}
		mBtnInfoTariffe = addMenuItem(rl,_getText(R.string.InfoVaccinazioniScreening),R.drawable.menu_info_icon,false, true,false);
		// This row is clickable only while MainActivity.ONLINE_SERVICES is true; otherwise it is
		// grayed and the family flow cannot start from the menu.
		mBtnNucleoFamiliare = addMenuItem(rl,_getText(R.string.SportelloOnline),R.drawable.sportello_online,true,MainActivity.ONLINE_SERVICES,false);

		// One params object serves both tile rows: full width and 64dp tall, converted to pixels.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, utilities.convertDpToPixel(64,getActivity()));
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// First tile row: the left tile keeps the layout's own image and label, while the right
		// tile gets a new image and the label MULTILINGUA.
		View mCustomView=inflater.inflate(R.layout.item_expo_rivista, null);
		rl.addView(mCustomView, lp1);
		
		btnExpo = (ImageView)mCustomView.findViewById(R.id.imgExpo);
		btnExpo.setOnClickListener(this);
		
		txtBtnExpo = (TextView)mCustomView.findViewById(R.id.txtExpo);
		txtBtnExpo.setOnClickListener(this);
		
		
		
		btnExpoML = (ImageView)mCustomView.findViewById(R.id.imgSfoglia);
		btnExpoML.setImageDrawable(getResources().getDrawable(R.drawable.logo_expo));
		btnExpoML.setOnClickListener(this);
		
		txtBtnExpoML = (TextView)mCustomView.findViewById(R.id.txtSfoglia);
		txtBtnExpoML.setText("MULTILINGUA");
		txtBtnExpoML.setOnClickListener(this);
		
		
		
		
		mBtnMediciPediatri = addMenuItem(rl,_getText(R.string.MediciPediatri),R.drawable.pediatri,false, true,false);
		mBtnFarmacie = addMenuItem(rl,_getText(R.string.Farmacie),R.drawable.farmacie,false, true,false);
		
		mBtnGruppiCammino =  addMenuItem(rl,_getText(R.string.gruppicammino),R.drawable.gruppi_cammino_menu,false,true,false);
		
		
		// A second copy of the same tile layout. Its left tile becomes EVENTI and its right tile
		// EDICOLA, both with the same image widened to 120dp.
		mCustomView=inflater.inflate(R.layout.item_expo_rivista, null);
		rl.addView(mCustomView, lp1);
		
		btnEventiASL = (ImageView)mCustomView.findViewById(R.id.imgExpo);
		btnEventiASL.setOnClickListener(this);
		ViewGroup.LayoutParams tp = btnEventiASL.getLayoutParams();
		tp.width = utilities.convertDpToPixel(120, getActivity());
		btnEventiASL.setLayoutParams(tp);
		
		btnEventiASL.setImageDrawable(getResources().getDrawable(R.drawable.aslconte_new));
		txtBtnEventiASL = (TextView)mCustomView.findViewById(R.id.txtExpo);
		txtBtnEventiASL.setText("EVENTI");
		txtBtnEventiASL.setOnClickListener(this);
		
		
		btnEdicola = (ImageView)mCustomView.findViewById(R.id.imgSfoglia);
		btnEdicola.setImageDrawable(getResources().getDrawable(R.drawable.aslconte_new));
		btnEdicola.setOnClickListener(this);
		tp = btnEdicola.getLayoutParams();
		tp.width = utilities.convertDpToPixel(120, getActivity());
		btnEdicola.setLayoutParams(tp);
		
		
		
		txtBtnEdicola = (TextView)mCustomView.findViewById(R.id.txtSfoglia);
		txtBtnEdicola.setText("EDICOLA");
		txtBtnEdicola.setOnClickListener(this);

		
		
	}

	@Override
	public void onStart() {
	    super.onStart();
	}
	
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main_menu,
				container, false);
		// Before the menu is built, the host stops location updates, hides the back button and
		// refreshes the header. Swiping is turned on only after the header buttons have their
		// listeners.
		MainActivity ma = (MainActivity) getActivity();
	    ma.stopLocationUpdated();
		ma.EnableBackButton(false);
		ma.UpdateHeaderText();
		CreateMenu(rootView.findViewById(R.id.menuContainer));


		// btnInfoASL sits inside the logoBar view, so the search starts from there.
		ImageButton btn1 = (ImageButton)rootView.findViewById(R.id.logoBar).findViewById(R.id.btnInfoASL);
		btn1.setOnClickListener(this);
		
		ImageButton btn11 = (ImageButton)rootView.findViewById(R.id.btnEmergencyCall);
		btn11.setOnClickListener(this);
		ma.EnableSwype(true);
		
		return rootView;
	}
	
	
	
	@Override
	public void onClick(View v) {
		// The switch handles the two header buttons by id. After it, the fragment's own views are
		// matched by reference in a chain of ifs, and the first match returns. Each header case
		// ends with break instead of return, but the later ifs compare against other views, so
		// none of them match.
		FragmentManager fragmentManager = getFragmentManager();
		final MainActivity ma = (MainActivity)getActivity();
		switch (v.getId())
		{
			case R.id.btnEmergencyCall:{
				
				
				// The SOS page replaces the container with enter, exit and pop animations. It is
				// added to the back stack so that back returns to the menu, and the back button is
				// shown to match.
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
				 
				// Store the Fragment in stack
				paginaSOS newCustomFragment = new paginaSOS();
				transaction.replace(R.id.container, newCustomFragment);
				transaction.addToBackStack("");
				transaction.commit();
				ma.EnableBackButton(true);
				break;
			}
			case R.id.btnInfoASL:
				getInfo();
				break;
				
				
		}
		
		if (v==btnVideo)
		{
			VideoFragment pp = VideoFragment.newInstance(getString(R.string.video_url));
			ma.ShowFragment(pp);
			return;
		}
		
		if (v==btnExpo || v==txtBtnExpo)
		{
			ma.ShowFragment(new EXPOcare());
			return;
		}
		
		if (v==btnEventiASL || v==txtBtnEventiASL)
		{
			ma.ShowHTML("asl_eventi",R.string.ErrDatiASLEventi);
			return;
		}
		
		if (v==btnExpoML || v==txtBtnExpoML)
		{
			ma.ShowHTML("expoml",R.string.ErrDatiExpoML);
			return;
		}
		
		if (v==btnEdicola || v==txtBtnEdicola)
		{
			ma.ShowHTML("asl_edicola",R.string.ErrDatiASLEdicola);
			return;
		}
		
		
			if (v==mBtnFarmacie) {
			getFarmacie();
			return;
		}
			if (v==mBtnMediciPediatri) {
			getMedici();
			return;
		}
		if (v==mBtnNucleoFamiliare) {
		    // The family flow starts only when checkInternetAndCall runs the delegate. It starts
		    // at step 0 with a new loading dialog and addToBack true.
		    ma.checkInternetAndCall(new dlgNoConnection.connectionDelegate() {
                @Override
                public void connectionCall() {
                    GetNucleoFamiliare(0, new dlgGrayLoading(getActivity()), true);
                }
            });
			return;
		}

		if (v==mBtnScreening) {
			GetPrenotazioni(0, new dlgGrayLoading(getActivity()));
			return;
		}
		
		if (v==mBtnInfoScreeening) {
			return;
		}
		
			if (v==mBtnInfoTariffe) {
			getInfoVS();
			return;
		}
		
		if (v==mBtnInfoCode)
		{
			getProntoSoccorsi();
			return;
		}
		
		if (v==mBtnGruppiCammino)
		{
			getGruppiCammino();
			return;
		}
	}
	
	
	/**
	 * Step 0: if the password is empty, the wait dialog is dismissed and the login runs. When the
	 * login completes, it pops the login screen with onBackPressed and re-enters at step 1 with a
	 * new dialog and addToBack false. If a password is stored, the dialog is shown and control
	 * falls into step 1.
	 */
	public void GetNucleoFamiliare(int step,final dlgGrayLoading dlgWait , final Boolean addToBack)
	{

		final MainActivity ma = (MainActivity)getActivity();

		// step 0 (login check) falls through to step 1 (data load)
		switch (step)
		{
			case 0:{
				if (ma.server.m_password.equals("")){
					dlgWait.dismiss();
					ma.DoLogin(new it.zenleza.aslmilano1.login.onComplete() {

						@Override
						public void onComplete() {
							ma.onBackPressed();
							GetNucleoFamiliare(step+1,new dlgGrayLoading(ma),false );
						};
					});

					return;
				}
				else{
					dlgWait.show();
				}
			}
			case 1:{
				ma.server.getNucleoFamiliare(new AppServerComm.serverCallback<datiUtente[]>() {

					@Override
					public void onComplete(serverComm.serverStatus status,
							datiUtente[] result) {
						// Status code 0 replaces ma.nucleoFamiliare with a new list holding the
						// results in server order (three members give a list of three), then moves
						// to step 2 with the same dialog. Any other code closes the dialog and
						// shows the server's error description.
						if (status.code==0)
						{
							ma.nucleoFamiliare = new ArrayList<datiUtente>();
							for (int i=0;i<result.length;i++)
							{
								ma.nucleoFamiliare.add(result[i]);

							}
							GetNucleoFamiliare(2, dlgWait, addToBack);
						}
						else{
							dlgWait.dismiss();
							utilities.ShowSimpleOKDialog(ma, "Errore", AppServerComm.getErrorDescription(status));
						}
					}
				});
				return;
			}
			case 2:{
				// The dialog may already be closed or invalid when the server answers. Any
				// exception is swallowed so the fragment is still pushed.
				try{
					dlgWait.dismiss();
				}catch(Exception e){};
				if (!addToBack)
				{
						
				}
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
				 
				// Store the Fragment in stack
				nucleoFamilare newCustomFragment = nucleoFamilare.newInstance();
				transaction.replace(R.id.container, newCustomFragment);
				transaction.addToBackStack("");
				// The answer may come while the app is in the background, after its state was saved.
				transaction.commitAllowingStateLoss();
				ma.EnableBackButton(true);
				return;
			}
		}

	}
	
	/**
	 * Runs the same three steps and the same family fetch as GetNucleoFamiliare, but step 2 opens
	 * Prenotazioni. Its error dialog title comes from a string resource.
	 */
	public void GetPrenotazioni(final int step,final dlgGrayLoading dlgWait )
	{

		final MainActivity ma = (MainActivity)getActivity();

		// step 0 (login check) falls through to step 1 (data load)
		switch (step)
		{
			case 0:{

				if (ma.server.m_password.equals("")){
					dlgWait.dismiss();
					ma.DoLogin(new it.zenleza.aslmilano1.login.onComplete() {
						
						@Override
						public void onComplete() {
							ma.onBackPressed();
							GetPrenotazioni(step+1,new dlgGrayLoading(ma) );
						};
					});
					
					return;
				}else{
					dlgWait.show();
				}
				
				
			}
			case 1:{
				ma.server.getNucleoFamiliare(new AppServerComm.serverCallback<datiUtente[]>() {
					
					@Override
					public void onComplete(serverComm.serverStatus status,
							datiUtente[] result) {
						if (status.code==0)
						{
							ma.nucleoFamiliare = new ArrayList<datiUtente>();
							for (int i=0;i<result.length;i++)
							{
								ma.nucleoFamiliare.add(result[i]);
								
							}
							GetPrenotazioni(2,dlgWait);
						}
						else{
							dlgWait.dismiss();
							utilities.ShowSimpleOKDialog(ma, _getText(R.string.errore), AppServerComm.getErrorDescription(status));
						}
					}
				});				
				return;
			}
			case 2:{
				
				try{
					dlgWait.dismiss();
				}catch(Exception e){};
				
				
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
				 
				// Store the Fragment in stack
				Prenotazioni newCustomFragment = new Prenotazioni();
				transaction.replace(R.id.container, newCustomFragment);
				transaction.addToBackStack("");
				// As in GetNucleoFamiliare, committing with state loss lets the push happen even
				// if the answer arrives after the activity saved its state.
				transaction.commitAllowingStateLoss();
				ma.EnableBackButton(true);
				return;
			}
		}

	}

    /**
     * LoadXml gets true when the connection type is anything other than CONN_NONE. The callback
     * copies the loaded data into a new ma.toShow, casting each entry to geoLocationItem, and
     * gives every entry the same map icon. It then computes distances from the current location
     * and shows the list.
     */
    public void getGruppiCammino()
    {
        final MainActivity ma = (MainActivity)getActivity();

        multiStepLoader.loaderComplete xh = new multiStepLoader.loaderComplete() {

            @Override
            public void onComplete(multiStepLoader source) {
                ma.toShow = new ArrayList<geoLocationItem>();
                for (int i=0;i<source.loader.data.size();i++)
                    ma.toShow.add((geoLocationItem) source.loader.data.get(i));
                if (ma.toShow.size()>0) {
                    // The drawable is loaded once and shared by all items, and only when there is
                    // at least one item.
                    Drawable m_icon = getResources().getDrawable(R.drawable.gruppicamm_map_icon);
                    for (int i=0;i<ma.toShow.size();i++)
                        ma.toShow.get(i)._icon = m_icon;

                }
                ma.CalcDistanceFromCurrentLocation();
                // The list has no current position set, and its delegate builds a DetailFarmacia
                // for each tapped item, stamped with the current date and time and told whether to
                // show the map.
                list_geolocation newCustomFragment =  list_geolocation.newInstance(true);
                newCustomFragment.currPosition = null;
                newCustomFragment.delegate = new list_geolocation.item_visualizer() {

                    @Override
                    public Fragment onShowItem(geoLocationItem item, Boolean showMap) {
                        DetailFarmacia dtFarma = new DetailFarmacia();
                        dtFarma.toShow = item;
                        dtFarma._when = utilities.getCurrentDateTime();
                        dtFarma.showMap = showMap;
                        return dtFarma;
                    }
                };
                ma.ShowFragment(newCustomFragment);

            }
        };
        ma.m_GruppiCammino.LoadXml(xh,  utilities.GetConnectionType(ma)!=utilities.CONN_NONE);

    }

    /**
     * ShowHTML takes a page key and the string resource to show if that page's data is missing.
     */
    public void getInfo()
    {
        final MainActivity ma = (MainActivity)getActivity();
        ma.ShowHTML("info",R.string.ErrDatiCallCenter);
    }
	
	public void getInfoVS()
	{
		final MainActivity ma = (MainActivity)getActivity();
		ma.ShowHTML("infovs",R.string.ErrDatiScreening);
	}
	
	/**
	 * The Farmacie fragment is created only in the loader callback, after LoadXml finishes. The
	 * connection flag follows the same rule as in getGruppiCammino.
	 */
	public void getFarmacie()
	{
		final MainActivity ma = (MainActivity)getActivity();
        multiStepLoader.loaderComplete xh = new multiStepLoader.loaderComplete() {

            @Override
            public void onComplete(multiStepLoader source) {
				Farmacie newCustomFragment= Farmacie.newInstance("","");
				ma.ShowFragment(newCustomFragment);

            }
        };
        ma.m_farmacie.LoadXml(xh,  utilities.GetConnectionType(ma)!=utilities.CONN_NONE);

    }
	
	/**
	 * Same loader pattern as getFarmacie, using ma.m_medici and opening MedidiPediatri.
	 */
	public void getMedici()
	{
		final MainActivity ma = (MainActivity)getActivity();
        multiStepLoader.loaderComplete xh = new multiStepLoader.loaderComplete() {

            @Override
            public void onComplete(multiStepLoader source) {
				MedidiPediatri newCustomFragment= MedidiPediatri.newInstance("","");
				ma.ShowFragment(newCustomFragment);

            }
        };
        ma.m_medici.LoadXml(xh,  utilities.GetConnectionType(ma)!=utilities.CONN_NONE);

    }
	
	/**
	 * Same loader pattern, using ma.m_ProntoSoccorsi and opening CodeProntoSoccorsi when loading
	 * completes.
	 */
	public void getProntoSoccorsi()
	{
		final MainActivity ma = (MainActivity)getActivity();
        multiStepLoader.loaderComplete xh = new multiStepLoader.loaderComplete() {

            @Override
            public void onComplete(multiStepLoader source) {

				CodeProntoSoccorsi newCustomFragment= new CodeProntoSoccorsi();
				ma.ShowFragment(newCustomFragment);

            }
        };
        ma.m_ProntoSoccorsi.LoadXml(xh,  utilities.GetConnectionType(ma)!=utilities.CONN_NONE);

    }
	
	
}
