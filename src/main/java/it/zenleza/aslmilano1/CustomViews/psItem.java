/*
 * Builds a list row for one ProntoSoccorso entry. The constructor inflates the layout through the
 * overridable createLayout, caches the child views and adds the root so it fills the frame. It
 * also registers a one-shot global layout listener that calls FixHeight after the first layout,
 * when real heights are known. setProntoSoccorso stores the source, wires the phone button to
 * MainActivity when hosted there, sets the short name and then calls UpdateDatiCoda to fill the
 * distance and status text. Subclasses change the layout, the height fix and the data update by
 * overriding those three methods.
 */
package it.zenleza.aslmilano1.CustomViews;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.MainActivity;
import it.zenleza.aslmilano1.R;
import it.zenleza.aslmilano1.comms.ProntoSoccorso;

public class psItem extends FrameLayout  {
    protected View rootItem;
    /**
     * Entry shown by this row; it stays null until setProntoSoccorso succeeds, and UpdateDatiCoda
     * dereferences it.
     */
    public ProntoSoccorso _source;
    
    public ImageView btnPhone;
    public TextView lblCoda;
    public TextView txtDistance;
    public TextView txtLastUpdated;
    public TextView txtShortName;
    public ImageView btnNext;
    public LinearLayout textContainer;
    public RelativeLayout buttonContainer;
    
	public psItem(Context context) {
		super(context);
		// createLayout is called from this constructor, so an override runs before the subclass
		// constructor body and should do no more than assign rootItem.
		createLayout(context);
        
		if (rootItem != null) {
            ViewTreeObserver vto1 = rootItem.getViewTreeObserver();
            vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
                @Override
                @SuppressWarnings("deprecation")
                public void onGlobalLayout() {
                    ViewTreeObserver obs = rootItem.getViewTreeObserver();
	                // removeOnGlobalLayoutListener exists from API 16; older devices need the
	                // deprecated name. Removing the listener first keeps the height changes made
	                // by FixHeight from firing it again.
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	                    obs.removeOnGlobalLayoutListener(this);
	                } else {
	                    obs.removeGlobalOnLayoutListener(this);
	                }
	                // Called after the first layout, because getHeight returns 0 before the views
	                // have been laid out.
	                FixHeight();
                }
            });

            this.btnPhone = (ImageView) rootItem.findViewById(R.id.btnPhone);
            this.lblCoda = (TextView) rootItem.findViewById(R.id.lblCoda);
            this.txtDistance = (TextView)rootItem.findViewById(R.id.txtDistance);
            this.txtLastUpdated = (TextView)rootItem.findViewById(R.id.txtLastUpdated);
            this.txtShortName = (TextView)rootItem.findViewById(R.id.txtShortName);
            this.btnNext = (ImageView) rootItem.findViewById(R.id.btnNext);
            textContainer = (LinearLayout) rootItem.findViewById(R.id.textContainer);
            buttonContainer = (RelativeLayout) rootItem.findViewById(R.id.buttonContainer);

            // Added with MATCH_PARENT so the inflated row fills the frame.
            this.addView(rootItem,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	protected void createLayout(Context context) {
		rootItem = LayoutInflater.from(context).inflate( R.layout.item_ps_lite, null);
	}

	/**
	 * Copies the text container's height onto the button container and btnNext, so the button
	 * column lines up with the text.
	 */
	protected void FixHeight() {
        int hh = textContainer.getHeight();
        ViewGroup.LayoutParams lp = buttonContainer.getLayoutParams();
        lp.height = hh;
        buttonContainer.setLayoutParams(lp);
        lp = btnNext.getLayoutParams();
        lp.height = hh;
        btnNext.setLayoutParams(lp);
				
	}

    public boolean setProntoSoccorso(ProntoSoccorso ps) {
    	// A null entry leaves the row unchanged and returns false.
    	if (ps == null) return false;
    	this._source = ps;
    	
    	 // The phone button only gets a listener when the context is MainActivity; name and number
    	 // are copied to finals for the listener.
    	 if (getContext() instanceof MainActivity) {
         	final String nome = ps.nome;
         	final String phone = ps.tel;
         	btnPhone.setOnClickListener(new View.OnClickListener()
	     	{
	     		@Override
	     		public void onClick(View v) {
                    ((MainActivity)getContext()).ConfirmAndCall(nome, phone);
	     		}
	     	});
         }

         txtShortName.setText(ps.NomeBreve);
         // Must come after _source is assigned, because UpdateDatiCoda reads it.
         UpdateDatiCoda();
		return true;
    }

    /**
     * Pads to two digits by keeping the last two characters: 7 becomes "007" and then "07"; 123
     * becomes "23"; -5 becomes "-5".
     */
    protected String formatInt(int val) {
        String outS = "00" + Integer.toString(val);
        return outS.substring(outS.length()-2);
    }    

	public void UpdateDatiCoda() {
		// A negative distance shows as an empty field.
		if (this._source._distance < 0) {
			txtDistance.setText("");
		} else {
			txtDistance.setText(utilities.formatDistance(this._source._distance));
		}
		this.txtLastUpdated.setText("non disp.");
	}
}
