/*
 * Builds the emergency numbers screen as a vertical list of tappable tiles, each with a name, an
 * optional number and an icon, plus a banner that starts or offers to install an external app.
 * Tiles come from addSOS and addSOSWhite, which inflate the item layouts, wire a dial confirmation
 * through MainActivity and record each tile in one of two lists. After the first layout pass,
 * NormalizeTextSize fits each tile's name to its width with AdjustTextSize. It then gives every
 * tile in the same list the smallest fitted size, so text sizes match within each group.
 */
package it.zenleza.aslmilano1;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.zenleza.android.utilities;

import java.util.ArrayList;
import java.util.List;

public class paginaSOS extends Fragment {
	public paginaSOS() {
    }

    /**
     * Package id of the external app that the banner launches or offers to install; it is checked
     * when the view is built and again on each tap.
     */
    protected static String WhereAREUID = "it.Beta80Group.whereareu";

    /**
     * First size group: the 112 tile, the call center tile and both Pronto Soccorso tiles end up
     * with one shared name size.
     */
    protected List<View> sosButtons = new ArrayList<View>();
    /**
     * Second size group: the four two-column service tiles, sized independently of sosButtons.
     */
    protected List<View> sosButtons2 = new ArrayList<View>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// Only chooses the banner label; the click handler checks again, so an install made while
    	// the screen is open is honored.
    	boolean appInstalled = utilities.isAppInstalled(getActivity(), WhereAREUID);
    	// The buttons of a view created earlier, e.g. before going to the ER pages, are gone.
    	sosButtons.clear();
    	sosButtons2.clear();

        View cView =  inflater.inflate(R.layout.fragment_pagina_sos, container, false);

        LinearLayout ll =(LinearLayout)cView.findViewById(R.id.lstSosContainer);
        // The 2dp side margin and 5dp top margin, in pixels, are shared by every tile and row
        // below.
        int dp = utilities.convertDpToPixel(2 , getActivity());
        int dp2 = utilities.convertDpToPixel(5 , getActivity());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp, dp2, dp, 0);

        // The top tile uses the white layout, which has no number field; its number is still
        // dialed on tap.
        View whitev1 = addSOSWhite(sosButtons, "Numero Unico\nEuropeo", "112", getResources().getDrawable(R.drawable.sos_numerounico));

        ll.addView(whitev1, lp);

        RelativeLayout rl = new RelativeLayout(getActivity());

        ll.addView(rl, lp);

        ImageView iv = new ImageView(getActivity());
        Drawable whereAreU = getResources().getDrawable(R.drawable.where_are_u);
        iv.setImageDrawable(whereAreU);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ScaleType.FIT_CENTER);

        rl.addView(iv, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView tv = new TextView(getActivity());
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        if(appInstalled)
        	tv.setText("clicca qui per avviare l'app");
        else
        	tv.setText("clicca qui per scaricare l'app");

        tv.setTextSize(15);
        tv.setTextColor(Color.BLACK);
        tv.setTypeface(null, Typeface.BOLD);
        rl.addView(tv, rlp);

        rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(utilities.isAppInstalled(getActivity(), WhereAREUID)) {
		        	utilities.startApplication(getActivity(), WhereAREUID);
				}
				else {
		        	utilities.promptInstallApp(getActivity(), WhereAREUID);
				}
			}
		});

        ll.addView(addSOS(sosButtons, "Call Center\nContinuit\u00e0 assistenziale\n(ex Guardia Medica)", "800 103103", getResources().getDrawable(R.drawable.sos_callcenter)), lp);

        // Zero width with weight 1 splits each horizontal row evenly between its two tiles,
        // whatever their text length.
        LayoutParams lp1 = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lp1.weight = 1.0f;
        lp1.setMargins(dp, dp2, dp, 0);

        LinearLayout lh = new LinearLayout(getActivity());
        lh.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(lh, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Pronto Soccorso tiles pass an empty number, so addSOS attaches no dial listener; this
        // listener opens the HTML list instead.
        View btnPS = addSOS(sosButtons, "Pronto\nSoccorsi", "", getResources().getDrawable(R.drawable.sos_prontosoccorso));
        btnPS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNumeriPS();
			}
		});
        lh.addView(btnPS, lp1);

        btnPS = addSOS(sosButtons, "Pronto\nSoccorsi\nPediatrici\ne Ostetrici", "", getResources().getDrawable(R.drawable.sos_prontosoccorso));
        btnPS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNumeriPS2();
			}
		});
        lh.addView(btnPS, lp1);

        LinearLayout lh1 = new LinearLayout(getActivity());
        lh1.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(lh1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        lh1.addView(addSOS(sosButtons2, "Carabinieri", "112", getResources().getDrawable(R.drawable.sos_carabinieri)), lp1);
        lh1.addView(addSOS(sosButtons2, "Polizia di\nStato", "113", getResources().getDrawable(R.drawable.sos_polizia)), lp1);

        LinearLayout lh2 = new LinearLayout(getActivity());
        lh2.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(lh2, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        lh2.addView(addSOS(sosButtons2, "Vigili del\nFuoco", "115", getResources().getDrawable(R.drawable.sos_vigili)), lp1);
        lh2.addView(addSOS(sosButtons2, "Emergenza\nSanitaria", "118", getResources().getDrawable(R.drawable.sos_soccorso)), lp1);

        NormalizeTextSize(cView);

        return cView;
    }

    protected String _getText(int ID) {
    	return getResources().getText(ID).toString();
    }

    /**
     * Both Pronto Soccorso lists go through MainActivity.ShowHTML with the same error string; only
     * the page key differs.
     */
    public void getNumeriPS() {
    	((MainActivity)getActivity()).ShowHTML("tel_soccorsi", R.string.ErrDatiTelPS);
    }

    public void getNumeriPS2() {
    	((MainActivity)getActivity()).ShowHTML("tel_soccorsi2", R.string.ErrDatiTelPS);
    }

    /**
     * Inflates an item_sos tile, fills name, number and icon, and adds it to toAdd for text
     * sizing. Only when numero is non-empty does a tap call ConfirmAndDial with the name and
     * number captured here.
     */
    protected View addSOS(List<View> toAdd, final String nome, final String numero, Drawable image) {
    	View mCustomView = getActivity().getLayoutInflater().inflate(R.layout.item_sos, null);

		TextView tvnome = (TextView)mCustomView.findViewById(R.id.txtNome);
		TextView tvnumero = (TextView)mCustomView.findViewById(R.id.txtPhone);
		ImageView logo = (ImageView)mCustomView.findViewById(R.id.imgLogo);

		tvnome.setText(nome);
		tvnumero.setText(numero);

		if(logo != null) {
			logo.setImageDrawable(image);
		}

		// setBackground exists from API 16; older releases use setBackgroundDrawable to clear the
		// icon background.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			logo.setBackground(null);
		else
			logo.setBackgroundDrawable(null);

		toAdd.add(mCustomView);
		if(!numero.equals("")) {
			mCustomView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity)getActivity()).ConfirmAndDial(nome, numero);
				}
			});
		}

		return mCustomView;
    }

    /**
     * Like addSOS but with item_sos_white, which shows no number; the tap listener is attached
     * even when the number is empty.
     */
    protected View addSOSWhite(List<View> toAdd, final String nome, final String numero, Drawable image) {
    	View mCustomView = getActivity().getLayoutInflater().inflate(R.layout.item_sos_white, null);

		TextView tvnome = (TextView)mCustomView.findViewById(R.id.txtNome);
		ImageView logo = (ImageView)mCustomView.findViewById(R.id.imgLogo);

		tvnome.setText(nome);

		if(logo != null) {
			logo.setImageDrawable(image);
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			logo.setBackground(null);
		else
			logo.setBackgroundDrawable(null);

		toAdd.add(mCustomView);

		mCustomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).ConfirmAndDial(nome, numero);
			}
		});

		return mCustomView;
    }

	/**
	 * Registers a one-shot global layout listener, because the tiles have no width until the first
	 * layout. Once both groups are normalized the listener removes itself; setTextSize requests
	 * another layout, which would otherwise fire it again.
	 */
	protected void NormalizeTextSize(final View mainView) {
    	@SuppressWarnings("deprecation")
		ViewTreeObserver obs = mainView.getViewTreeObserver();

    	OnGlobalLayoutListener g = new OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				_normTexts(mainView, sosButtons);
				_normTexts(mainView, sosButtons2);

				ViewTreeObserver obs = mainView.getViewTreeObserver();

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					obs.removeOnGlobalLayoutListener(this);
				else
					obs.removeGlobalOnLayoutListener(this);
			}
		};

		obs.addOnGlobalLayoutListener(g);
    }

	/**
	 * Fits each name with AdjustTextSize, keeps the smallest result, shrinks it by 5% and applies
	 * it in pixels to the whole group. For example, fitted sizes 40, 36 and 44 px give 36 * 0.95 =
	 * 34.2 px for all. An empty list changes nothing.
	 */
	protected void _normTexts(View mainView, List<View> toNormalize) {
		float minTextSize = 0;
		TextView tv;
		float tSize;
		int i;

		for(i = 0; i < toNormalize.size(); i++) {
			tv = (TextView)toNormalize.get(i).findViewById(R.id.txtNome);

			AdjustTextSize(tv);

			tSize = tv.getTextSize();
			if(i == 0 || tSize < minTextSize)
				minTextSize = tSize;
		}

		minTextSize *= 0.95f;

		for(i = 0; i < toNormalize.size(); i++) {
			tv = (TextView)toNormalize.get(i).findViewById(R.id.txtNome);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
		}
	}

	protected void AdjustTextSize(TextView tv) {
	   Paint paint = new Paint();
	   Rect bounds = new Rect();

	   // Names carry explicit line breaks, so each line is measured separately and only the widest
	   // one limits the size.
	   String[] tParts = tv.getText().toString().split("\n");
	   String maxPart = null;

	   int tv_width = tv.getWidth();
	   int tv_height = tv.getHeight();
	   int max_width = 0;

	   float tSize = tv.getTextSize();

	   paint.setTypeface(tv.getTypeface());
	   paint.setTextSize(tSize);

	   for(int i = 0; i < tParts.length; i++) {
		   paint.getTextBounds(tParts[i], 0, tParts[i].length(), bounds);
		   if(bounds.width() > max_width) {
			   max_width = bounds.width();
			   maxPart = tParts[i];
		   }
	   }

	   // maxPart stays null when every line measures zero width, as with empty text, and the size
	   // is left as it was.
	   if(maxPart != null) {
			while(max_width < tv_width) {
				tSize += 10;
				paint.setTextSize(tSize);
				paint.getTextBounds(maxPart, 0, maxPart.length(), bounds);
				max_width = bounds.width();
			}

			while(max_width > tv_width) {
				tSize -= 10;
				paint.setTextSize(tSize);
				paint.getTextBounds(maxPart, 0, maxPart.length(), bounds);
				max_width = bounds.width();
			}

			while(max_width < tv_width) {
				tSize += 1;
				paint.setTextSize(tSize);
				paint.getTextBounds(maxPart, 0, maxPart.length(), bounds);
				max_width = bounds.width();
			}

			while(max_width > tv_width) {
				tSize -= 1;
				paint.setTextSize(tSize);
				paint.getTextBounds(maxPart, 0, maxPart.length(), bounds);
				max_width = bounds.width();
			}

			// Set in pixels because tSize started from getTextSize, which returns pixels.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tSize);
	   }
	}
}
