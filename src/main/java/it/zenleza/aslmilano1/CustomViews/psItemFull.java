/*
 * Extends the list row with queue counters, inflating item_ps instead of the lite layout. During
 * super() the overridden createLayout runs, so the lookups in this constructor search the richer
 * tree. FixHeight makes the text and queue containers equally tall and makes the button column
 * cover that height plus the short-name line. UpdateDatiCoda first runs the base update, styles
 * the counters by whether queue data exists, and then shows real counts only when that data is
 * recent enough. Otherwise it shows zeros and an offline label.
 */
package it.zenleza.aslmilano1.CustomViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.R;

import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;

public class psItemFull extends psItem {
    
    public TextView lblVisita;
    public TextView lblAttesa;
    public TextView txtVisitQueueAll;
    public TextView txtVisitQueueRed;
    public TextView txtVisitQueueYellow;
    public TextView txtVisitQueueGreen;
    public TextView txtVisitQueueWhite;
    public TextView txtWaitQueueAll;
    public TextView txtWaitQueueYellow;
    public TextView txtWaitQueueGreen;
    public TextView txtWaitQueueWhite;
    public TextView txtObsQueue; 

	public psItemFull(Context context) {
		super(context);

		// rootItem here is item_ps, because the overridden createLayout already ran inside
		// super().
		lblVisita = (TextView) rootItem.findViewById(R.id.txtVisita);
		lblAttesa = (TextView) rootItem.findViewById(R.id.txtAttesa);
		txtVisitQueueAll = (TextView) rootItem.findViewById(R.id.txtVisitQueueAll);
		txtVisitQueueRed = (TextView) rootItem.findViewById(R.id.txtVisitQueueRed);
		txtVisitQueueYellow = (TextView) rootItem.findViewById(R.id.txtVisitQueueYellow);
		txtVisitQueueGreen = (TextView) rootItem.findViewById(R.id.txtVisitQueueGreen);
		txtVisitQueueWhite = (TextView) rootItem.findViewById(R.id.txtVisitQueueWhite);
		txtWaitQueueAll = (TextView) rootItem.findViewById(R.id.txtWaitQueueAll);
		txtWaitQueueYellow = (TextView) rootItem.findViewById(R.id.txtWaitQueueYellow);
		txtWaitQueueGreen = (TextView) rootItem.findViewById(R.id.txtWaitQueueGreen);
		txtWaitQueueWhite = (TextView) rootItem.findViewById(R.id.txtWaitQueueWhite);
		txtObsQueue = (TextView) rootItem.findViewById(R.id.txtVisitQueueObser);
	}
	
	@Override
	protected void createLayout(Context context) {
		rootItem = LayoutInflater.from(context).inflate( R.layout.item_ps, null);
	}


	@Override
	protected void FixHeight() {
        LinearLayout queueContainer = (LinearLayout) rootItem.findViewById(R.id.queueContainer);
        // Extra height of the short-name line, added only to the button column.
        int hx = txtShortName.getHeight();

        int hh = textContainer.getHeight();
        int h2 = queueContainer.getHeight();
        // hh becomes the taller of the text and queue containers; example: text 60, queue 80, name
        // 20 gives buttons 100 and queue 80.
        if (h2 > hh)
            hh = h2;
	        
        ViewGroup.LayoutParams lp = buttonContainer.getLayoutParams();
        lp.height = hh + hx;
        buttonContainer.setLayoutParams(lp);
        lp = btnNext.getLayoutParams();
        lp.height = hh + hx;
        btnNext.setLayoutParams(lp);

        lp = queueContainer.getLayoutParams();
        lp.height = hh;
        // Setting the queue container to hh also lines it up with a taller text container.
        queueContainer.setLayoutParams(lp);
	}

	@Override
	public void UpdateDatiCoda() {
		super.UpdateDatiCoda();
		
		// Imposta lo stile delle code
		SetItemStyle(this._source._coda != null);

		// I dati sono mostrati solo se aggiornati negli ultimi 15 minuti (arrotondati a multipli di 5)
		boolean showAll = false;
		if (this._source._coda != null) {
			LocalDateTime adesso = utilities.getCurrentDateTime();
			// Positive when lastUpdated lies in the past; a future timestamp gives a negative
			// value, clamped to 0 below.
			int mins = Minutes.minutesBetween(this._source._coda.lastUpdated, adesso).getMinutes();
			if (mins < 0)  mins = 0;
			// Integer division rounds down to a multiple of 5: 19 minutes becomes 15 and is shown,
			// while 20 stays 20 and is hidden, so data up to 19 minutes old passes.
			mins = (mins / 5 ) * 5;
			showAll = mins <= 15;
		}
		if (showAll) {
			// Replaces the "non disp." text written by the base update.
			this.txtLastUpdated.setText("");
			this.txtVisitQueueAll.setText(formatInt(_source._coda.inVisita()));
			this.txtWaitQueueAll.setText(formatInt(_source._coda.inAttesa()));
			this.txtWaitQueueYellow.setText(formatInt(_source._coda.attesa_gialli));
			this.txtWaitQueueGreen.setText(formatInt(_source._coda.attesa_verdi));
			this.txtWaitQueueWhite.setText(formatInt(_source._coda.attesa_bianchi));
			this.txtVisitQueueRed.setText(formatInt(_source._coda.visita_rossi));
			this.txtVisitQueueYellow.setText(formatInt(_source._coda.visita_gialli));
			this.txtVisitQueueGreen.setText(formatInt(_source._coda.visita_verdi));
			this.txtVisitQueueWhite.setText(formatInt(_source._coda.visita_bianchi));
			this.txtObsQueue.setText(formatInt(_source._coda.obs_breve));
		} else {
			// Totals are blanked while the colour counters show "00".
			this.txtVisitQueueAll.setText("");
			this.txtWaitQueueAll.setText("");
			this.txtWaitQueueYellow.setText(formatInt(0));
			this.txtWaitQueueGreen.setText(formatInt(0));
			this.txtWaitQueueWhite.setText(formatInt(0));
			this.txtVisitQueueRed.setText(formatInt(0));
			this.txtVisitQueueYellow.setText(formatInt(0));
			this.txtVisitQueueGreen.setText(formatInt(0));
			this.txtVisitQueueWhite.setText(formatInt(0));
			this.txtObsQueue.setText(formatInt(0));
			// Overwrites the base label, so a row without fresh data reads "fuori linea".
			this.txtLastUpdated.setText("fuori linea");
		}
		
	}

	@SuppressWarnings("deprecation")
	protected void SetItemStyle(boolean hasDatiCoda) {
		if (hasDatiCoda) {
        	int bColor, fColor; 
			bColor = getResources().getColor(R.color.ps_queue_all_back);
			fColor = getResources().getColor(R.color.ps_queue_all_text);
	        this.txtWaitQueueAll.setBackgroundColor(bColor); 
	        this.txtVisitQueueAll.setBackgroundColor(bColor); 
	        this.txtWaitQueueAll.setTextColor(fColor); 
	        this.txtVisitQueueAll.setTextColor(fColor); 

			bColor = getResources().getColor(R.color.ps_queue_red_back);
			fColor = getResources().getColor(R.color.ps_queue_red_text);
	        this.txtVisitQueueRed.setBackgroundColor(bColor); 
	        this.txtVisitQueueRed.setTextColor(fColor); 

			bColor = getResources().getColor(R.color.ps_queue_yellow_back);
			fColor = getResources().getColor(R.color.ps_queue_yellow_text);
			this.txtVisitQueueYellow.setBackgroundColor(bColor);
	        this.txtVisitQueueYellow.setTextColor(fColor); 
			this.txtWaitQueueYellow.setBackgroundColor(bColor); 
			this.txtWaitQueueYellow.setTextColor(fColor); 

			bColor = getResources().getColor(R.color.ps_queue_green_back);
			fColor = getResources().getColor(R.color.ps_queue_green_text);
			this.txtVisitQueueGreen.setBackgroundColor(bColor); 
			this.txtVisitQueueGreen.setTextColor(fColor); 
	        this.txtWaitQueueGreen.setBackgroundColor(bColor); 
			this.txtWaitQueueGreen.setTextColor(fColor); 
			
			bColor = getResources().getColor(R.color.ps_queue_observ_back);
			fColor = getResources().getColor(R.color.ps_queue_observ_text);
			this.txtObsQueue.setBackgroundColor(bColor); 
	        this.txtObsQueue.setTextColor(fColor); 

			// The white counters get a drawable background rather than a flat colour, and take
			// ps_queue_green_text as their text colour.
			Drawable bDrawable = getResources().getDrawable(R.drawable.ps_white_background);
			fColor = getResources().getColor(R.color.ps_queue_green_text);
	        // setBackground exists from API 16; older devices use the deprecated
	        // setBackgroundDrawable.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        	this.txtVisitQueueWhite.setBackground(bDrawable);
	        	this.txtWaitQueueWhite.setBackground(bDrawable);
	        } else {
	        	this.txtVisitQueueWhite.setBackgroundDrawable(bDrawable);
	        	this.txtWaitQueueWhite.setBackgroundDrawable(bDrawable);
	        }
	        this.txtVisitQueueWhite.setTextColor(fColor); 
	        this.txtWaitQueueWhite.setTextColor(fColor); 
		} else {
        	int bColor, fColor; 
			bColor = getResources().getColor(R.color.ps_queue_disabled_back);
			fColor = getResources().getColor(R.color.ps_queue_disabled_text);
	        this.txtWaitQueueAll.setBackgroundColor(bColor); 
	        this.txtVisitQueueAll.setBackgroundColor(bColor); 
	        this.txtWaitQueueAll.setTextColor(fColor); 
	        this.txtVisitQueueAll.setTextColor(fColor); 

			this.txtVisitQueueRed.setBackgroundColor(bColor); 
			this.txtVisitQueueRed.setTextColor(fColor); 

			this.txtVisitQueueYellow.setBackgroundColor(bColor); 
			this.txtVisitQueueYellow.setTextColor(fColor); 
			this.txtWaitQueueYellow.setBackgroundColor(bColor); 
			this.txtWaitQueueYellow.setTextColor(fColor); 

			this.txtVisitQueueGreen.setBackgroundColor(bColor); 
			this.txtVisitQueueGreen.setTextColor(fColor); 
	        this.txtWaitQueueGreen.setBackgroundColor(bColor); 
			this.txtWaitQueueGreen.setTextColor(fColor); 
			
			// In the disabled style the white counters lose the drawable and get the flat disabled
			// colour like the rest.
			this.txtVisitQueueWhite.setBackgroundColor(bColor); 
	        this.txtVisitQueueWhite.setTextColor(fColor); 
	        this.txtWaitQueueWhite.setBackgroundColor(bColor); 
	        this.txtWaitQueueWhite.setTextColor(fColor); 
	        
			this.txtObsQueue.setBackgroundColor(bColor); 
	        this.txtObsQueue.setTextColor(fColor); 

			this.txtWaitQueueAll.setText("");
			this.txtVisitQueueAll.setText("");
		}
	}



	
}
