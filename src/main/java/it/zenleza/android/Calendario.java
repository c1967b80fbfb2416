/*
 * Shows one month as a grid of day cells under a header with previous and next buttons and a
 * month-and-year label, and lets the user pick a day between dataMinima and dataMassima. The
 * constructor builds every view once through CreaCalendario. disegnaCalendario then repaints the
 * same 42 cells for the month of dataSelezionata, and SetSelected moves the highlight and writes
 * the picked day back into dataSelezionata. Taps, the month buttons and setDataSelezionata all end
 * in these two methods, which report changes through the CalEvent listener but stay silent while
 * bDrawing is true. On the first layout pass doFixTable sizes the cells so columns line up across
 * rows.
 */
package it.zenleza.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

/** The class to implement a simple calendar which can be used as picker-view or just showing dates */
public class Calendario extends LinearLayout implements
		View.OnClickListener {
	/**
	 * Month names, indexed by Joda month-of-year minus 1 when the header label is written.
	 */
	public String[] mesi = { "Gennaio", "Febbraio", "Marzo", "Aprile",
			"Maggio", "Giugno", "Luglio", "Agosto", "Settembre", "Ottobre",
			"Novembre", "Dicembre" };

	/**
	 * Weekday initials in Monday-first order, matching the column index disegnaCalendario derives
	 * from Joda's day-of-week, where Monday is 1.
	 */
	public String[] nomeGiorni = { "L", "M", "M", "G", "V", "S", "D" };
	
	/**
	 * The public colors are read when disegnaCalendario repaints, so a change shows after the next
	 * redraw or month change.
	 */
	public int headerTextColor;
	public int cellTextColor;
	/**
	 * Only read while CreaCalendario builds the views; a value of 0 or less keeps the size of the
	 * medium text appearance.
	 */
	public float myTextSize;
	
	/**
	 * Not set by the constructor, so it stays 0, which is Color.TRANSPARENT.
	 */
	public int headerBackColor;
	public int cellBackColor;
	/**
	 * The single child of this view, holding one header row, one weekday row and six rows of day
	 * cells.
	 */
	private LinearLayout table;
	/**
	 * Seven weekday header views, left to right.
	 */
	private TextView[] giorni;
	/**
	 * All 42 day cells in row-major order at index r * 7 + column; they are reused for every
	 * month.
	 */
	private TextView[] celle;
	private Button btnPreviousMonth;
	private Button btnNextMonth;
	/**
	 * Rebuilt on every redraw with one entry per day of the shown month, so textDays[d - 1] is the
	 * cell showing day d; cells outside the month have no entry.
	 */
	public TextView[] textDays;
	private TextView meseCorrente;
	
	/**
	 * Initialised from utilities.getCurrentDateTime and only used as the starting value of
	 * dataSelezionata; the getter and setter work on new LocalDate instances.
	 */
	private LocalDate dataCorrente;
	/**
	 * Its year and month choose the month on screen, and its day is the highlighted cell.
	 */
	private LocalDate dataSelezionata;
	
	protected CalEvent listener;
	/**
	 * The highlighted cell, or null; the two Old fields hold its colors from before highlighting
	 * so SetSelected can put them back.
	 */
	protected TextView selectedItem;
	public int selectedCellBackColor;
	public int selectedCellColor;
	protected int selectedCellOldColor;
	protected int selectedCellOldBackColor;
	
	/**
	 * Background for cells that are outside the month or outside the allowed range.
	 */
	public int emptyCellColor;
	
	/**
	 * Kept so each redraw can repaint the button containers with cellBackColor.
	 */
	protected LinearLayout btnContainerNext;
	protected LinearLayout btnContainerPrev;
	
	/**
	 * Checked for each day cell, by the month buttons and by goNextMonth and goPreviousMonth;
	 * setDataSelezionata does not check them.
	 */
	public LocalDate dataMinima;
	public LocalDate dataMassima;
	
	/**
	 * True while disegnaCalendario runs, so the SetSelected call it makes for the current day does
	 * not fire the listener.
	 */
	public Boolean bDrawing;
	
	private boolean bFixScheduled = false;

	/**
	 * Colors and limits are set before CreaCalendario because it builds and paints the views with
	 * them straight away; addView then adds the table as the only permitted child.
	 */
	public Calendario(Context context) {
		super(context);
		setOrientation(VERTICAL);
		
		myTextSize = 0;
		headerTextColor = Color.BLACK;
		cellTextColor = Color.BLACK;
		// Data corrente è un riferimento costrutto dalla data sul telefono
		dataCorrente = new LocalDate(utilities.getCurrentDateTime());
		// Data selezionata è una data di lavoro che contiene anche il mese (solitamente) utilizzato nella visualizzazione
		dataSelezionata = new LocalDate(dataCorrente);
		
		cellBackColor = Color.WHITE;
		listener = null;
		selectedCellBackColor = Color.DKGRAY;
		selectedCellColor = Color.WHITE;
		emptyCellColor = Color.LTGRAY;
		
		dataMinima = new LocalDate(1900, 1 ,1);
		dataMassima = new LocalDate(2999, 12, 31);
		
		bDrawing = false;
		table = CreaCalendario();
		addView(table);
	}
	
	@Override
	public void onAttachedToWindow() {
	}

	/**
	 * Static helper shared by the header label, the weekday views and the day cells; each view
	 * fills its parent until doFixTable sets fixed widths.
	 */
	public static TextView createTextView(Context ctx, String label,
			float textSize, int textColor, boolean bold) {

		// This method can be used to create header, footer or single cell views

		TextView tv = new TextView(ctx);
		// The appearance is applied before the size and color so those explicit values override
		// it.
		tv.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
		if (textSize > 0)
			tv.setTextSize(textSize);
		tv.setTextColor(textColor);
		tv.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		tv.setText(label);
		if (bold)
			tv.setTypeface(null, Typeface.BOLD);
		return tv;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (bFixScheduled) {
			return;
		}
		super.onDraw(canvas);
	}

	/**
	 * Picks setBackground on API 16 and later and the deprecated setBackgroundDrawable on older
	 * versions, which lack the newer method.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void setTVBack(final TextView tv, final Drawable drw) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			tv.setBackground(drw);
		} else {
			tv.setBackgroundDrawable(drw);
		}
	}
	
	/**
	 * Does nothing until the table has been assigned. Walks the 42 cells once, writing day numbers
	 * from primaCella onward, enabling only days inside the month and inside the limits, and
	 * highlights the cell for the day of dataSelezionata.
	 */
	public void disegnaCalendario() {
		if (this.table != null) {
			// Cleared first so the SetSelected call below does not paint a cell of the previous
			// month with saved colors over the fresh ones.
			selectedItem = null;
			bDrawing = true;
			btnContainerNext.setBackgroundColor(cellBackColor);
			btnContainerPrev.setBackgroundColor(cellBackColor);
			int iDay = dataSelezionata.getDayOfWeek();
			int cDay = dataSelezionata.getDayOfMonth();
			int iMonth = dataSelezionata.getMonthOfYear();
			int iYear = dataSelezionata.getYear();
			// February gets the Gregorian leap rule: 1900 gives 28 + 1 - 1 = 28 days and 2000
			// gives 28 + 1 - 1 + 1 = 29.
			int[] giorniMese = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
			int giorni = giorniMese[iMonth - 1];
			if (iMonth == 2) {
				if (iYear % 4 == 0)
					giorni++;
				if (iYear % 100 == 0)
					giorni--;
				if (iYear % 400 == 0)
					giorni++;
			}
			// Makes the weekday 0 for Monday through 6 for Sunday. The first of the month falls in
			// column (iDay - cDay + 1) mod 7, written as (iDay + 15 - cDay % 7) % 7 so the left
			// side stays positive. Example: day 10 on a Wednesday gives (2 + 15 - 3) % 7 = 0, so
			// the first cell shows day 1; day 1 on a Sunday gives (6 + 15 - 1) % 7 = 6, so six
			// empty cells come first.
			iDay--;
			// index (0-based day of month) shown in the first cell, zero or negative
			int primaCella = -((iDay + 15 - (cDay % 7)) % 7);
			// Sized by the month length computed above, 28 to 31.
			textDays = new TextView[giorni];
			for (int i = 0; i < 7; i++) {
				this.giorni[i].setBackgroundColor(headerBackColor);
				this.giorni[i].setTextColor(headerTextColor);
				this.giorni[i].setText(nomeGiorni[i]);
			}
			for (int r = 0; r < 6; r++) {
				for (int i = 0; i < 7; i++) {
					String testoCella = "";
					TextView currCell = celle[r * 7 + i];
					boolean cellEnabled = true;
					// primaCella goes up by one per cell, so only cells whose running index falls
					// inside the month get a day number; the rest stay blank.
					if ((primaCella >= 0) && (primaCella < giorni)) {
						testoCella = Integer.toString(primaCella + 1);
						textDays[primaCella] = currCell;
						LocalDate dataCella = new LocalDate(iYear, iMonth, primaCella + 1);
						cellEnabled &= (dataCella.compareTo(dataMinima) >= 0);
						cellEnabled &= (dataCella.compareTo(dataMassima) <= 0);
					}
					else {
						cellEnabled = false;
					}
					if (cellEnabled) {
						currCell.setEnabled(true);
						currCell.setTextColor(cellTextColor);
						currCell.setBackgroundColor(cellBackColor);
					}
					else {
						// Disabled cells do not pass taps to onClick, so days outside the month or
						// the limits cannot be picked.
						currCell.setEnabled(false);
						currCell.setTextColor(cellTextColor);
						currCell.setBackgroundColor(emptyCellColor);						
					}
					currCell.setText(testoCella);
					// Runs while bDrawing is true, so restoring the day of dataSelezionata is
					// silent. It matches only when primaCella is a real day, since cDay lies
					// between 1 and the month length.
					if (primaCella + 1 == cDay) {
						this.SetSelected(currCell);
					} 
					primaCella += 1;
				}
			}
			meseCorrente.setText(mesi[iMonth - 1] + " "
					+ Integer.toString(iYear));
			// Previous is allowed while the last day of the previous month is not before
			// dataMinima.
			LocalDate tmpDate = new LocalDate(iYear, iMonth, 1);
			tmpDate = tmpDate.minusDays(1);
			btnPreviousMonth.setEnabled(tmpDate.compareTo(dataMinima) >= 0);

			// Next is allowed while the first day of the next month is not after dataMassima.
			tmpDate = new LocalDate(iYear, iMonth, 1);
			tmpDate = tmpDate.plusMonths(1);
			btnNextMonth.setEnabled(tmpDate.compareTo(dataMassima) <= 0);

			bDrawing = false;

		}
	}
	
	/**
	 * Returns the color of a plain ColorDrawable background, and Color.BLACK for any other
	 * background or none.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public int getBackgroundColor(View view) {
		int	color = Color.BLACK;

		if (view.getBackground() instanceof ColorDrawable) {
			// ColorDrawable.getColor is only available from API 11, so older versions paint the
			// drawable onto a 1x1 bitmap and read the pixel back, then restore its bounds so its
			// drawing elsewhere is unchanged.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				Bitmap mBitmap;
				Canvas mCanvas;
				Rect mBounds;
				mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				mCanvas = new Canvas(mBitmap);
				mBounds = new Rect();
				ColorDrawable colorDrawable = (ColorDrawable) view.getBackground();
				mBounds.set(colorDrawable.getBounds());
				colorDrawable.setBounds(0, 0, 1, 1);
				colorDrawable.draw(mCanvas);
				color = mBitmap.getPixel(0, 0);
				colorDrawable.setBounds(mBounds);
			}
			else {
				color = ((ColorDrawable) view.getBackground()).getColor();				
			}
		}
		
		return color;
	}
	
	/**
	 * Restores the highlighted cell's colors and leaves no cell highlighted; dataSelezionata keeps
	 * its day and no event fires.
	 */
	public void deSelect() {
		this.SetSelected(null);
	}
	
	/**
	 * Restores the previously highlighted cell, saves the new cell's colors, highlights it and
	 * sets dataSelezionata to the day that cell shows in the current month. If tv is not in
	 * textDays, the day stays as it was.
	 */
	protected void SetSelected(TextView tv) {
		if (selectedItem != null) {
			selectedItem.setBackgroundColor(selectedCellOldBackColor);
			selectedItem.setTextColor(selectedCellOldColor);
		}
		selectedItem = tv;
		if (selectedItem != null) {
			selectedCellOldBackColor = getBackgroundColor(tv);
			selectedCellOldColor = tv.getCurrentTextColor();
			selectedItem.setTextColor(selectedCellColor);
			selectedItem.setBackgroundColor(selectedCellBackColor);
			int cDay = dataSelezionata.getDayOfMonth();
			int iMonth = dataSelezionata.getMonthOfYear();
			int iYear = dataSelezionata.getYear();
			for (int i = 0; i < textDays.length; i++)
				if (selectedItem == textDays[i]) {
					cDay = i + 1;
					break;
				}
			// Year and month are unchanged here; only a redraw changes the month.
			dataSelezionata = new LocalDate(iYear, iMonth, cDay);
			if (!bDrawing) {
				invokeDateChanged();
			}
		}
	}

	/**
	 * Month buttons and day cells share this handler; after a month change the button is not in
	 * the rebuilt textDays, so the loop finds nothing.
	 */
	public void onClick(View v) {
		if (v == btnNextMonth) {
			goNextMonth();
		}
		if (v == btnPreviousMonth) {
			goPreviousMonth();
		}
		for (int i = 0; i < textDays.length; i++)
			if (textDays[i] == v) {
				SetSelected(textDays[i]);
				break;
			}
	}

	/**
	 * Builds the views in row order, caches them in the fields, then paints the current month. It
	 * assigns table itself because disegnaCalendario checks it, and the constructor's assignment
	 * only happens after this returns.
	 */
	private LinearLayout CreaCalendario() {

		table = new LinearLayout(this.getContext());
		table.setOrientation(VERTICAL);
		TableLayout.LayoutParams tlparams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		

		giorni = new TextView[7];
		celle = new TextView[42];
		btnNextMonth = new Button(this.getContext());
		btnPreviousMonth = new Button(this.getContext());
		btnNextMonth.setOnClickListener(this);
		btnPreviousMonth.setOnClickListener(this);
		btnNextMonth.setText(">");
		btnPreviousMonth.setText("<");

		// first row: previous button, month and next button
		LinearLayout tr = new LinearLayout(this.getContext());
		tr.setOrientation(HORIZONTAL);
		
		LinearLayout btnContainer = new LinearLayout(getContext());
		btnContainer.setOrientation(HORIZONTAL);
		btnContainer.addView(btnPreviousMonth);
		int padding = utilities.convertDpToPixel(2.0F, this.getContext());
		btnContainer.setPadding(padding, padding, padding, padding);
		btnContainer.setGravity(Gravity.CENTER);
		
		btnContainerPrev = btnContainer;

		// The header uses CellLayoutParams so doFixTable spans the label over five columns and
		// each button over one, giving the 1 + 5 + 1 = 7 columns of the grid below.
		CellLayoutParams tlp = new CellLayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tlp.span = 1;
		tlp.setMargins(1, 1, 1, 1);
		
		tr.addView(btnContainer, tlp);

		TextView tv = createTextView(this.getContext(), "", myTextSize,
				cellTextColor, true);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundColor(cellBackColor);

		tlp = new CellLayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tlp.span = 5;
		tlp.setMargins(1, 1, 1, 1);
		tr.addView(tv, tlp);
		this.meseCorrente = tv;

		LinearLayout btnContainer1 = new LinearLayout(getContext());
		btnContainer1.setOrientation(HORIZONTAL);
		btnContainer1.addView(btnNextMonth);

		btnContainer1.setPadding(padding, padding, padding, padding);
		btnContainer1.setGravity(Gravity.CENTER);
		btnContainerNext = btnContainer1;
		tlp = new CellLayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tlp.span = 1;
		tlp.setMargins(1, 1, 1, 1);
		tr.addView(btnContainer1, tlp);
		table.addView(tr, tlparams);

		// second row: days of week (Mon ... Sun)
		tr = new LinearLayout(this.getContext());
		tr.setOrientation(HORIZONTAL);
		for (int i = 0; i < 7; i++) {
			tv = createTextView(this.getContext(), nomeGiorni[i], myTextSize,
					headerTextColor, true);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundColor(headerBackColor);
			// Weekday and day cells use plain params, which doFixTable treats as span 1 with
			// stretch and shrink allowed.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(1, 1, 1, 1);
			tr.addView(tv, lp);
			giorni[i] = tv;
		}
		table.addView(tr, tlparams);

		// cells: 6 rows and 7 columns
		for (int r = 0; r < 6; r++) {
			tr = new LinearLayout(this.getContext());
			tr.setOrientation(HORIZONTAL);
			for (int i = 0; i < 7; i++) {
				tv = createTextView(this.getContext(), "", myTextSize,
						cellTextColor, true);
				tv.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The 1-pixel margins on both sides are the 2 pixels per column that doFixTable
				// adds when it balances widths.
				lp.setMargins(1, 1, 1, 1);
				tr.addView(tv, lp);
				tv.setOnClickListener(this);
				tv.setBackgroundColor(cellBackColor);
				celle[r * 7 + i] = tv;
			}
			table.addView(tr, tlparams);
		}

		// Painting before the first layout means the sizes measured for doFixTable reflect real
		// content.
		disegnaCalendario();
		// Runs doFixTable once the table has been measured, then unregisters; otherwise the layout
		// triggered by its new params would call it again on every pass.
		table.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					public void onGlobalLayout() {
						doFixTable(table);
						final ViewTreeObserver obs = table.getViewTreeObserver();
						// The newer removal method exists from API 16; older versions only have
						// the deprecated spelling.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							obs.removeOnGlobalLayoutListener(this);
						} else {
							@SuppressWarnings("deprecation")
							ViewTreeObserver oobs = obs;
							oobs.removeGlobalOnLayoutListener(this);
						}
					}
				});

		return table;
	}

	public void setDataCorrente(LocalDate data) {
		dataCorrente = new LocalDate(data);
	}

	public LocalDate getDataCorrente() {
		return new LocalDate(dataCorrente);
	}

	public void setOnDateChangedListener(CalEvent l) {
		listener = l;
	}
	
	/**
	 * A different month or year triggers a full redraw, which selects the day silently. A day in
	 * the shown month goes through SetSelected and fires onDateChanged. The date is not clamped to
	 * dataMinima and dataMassima.
	 */
	public void setDataSelezionata(LocalDate data) {
		boolean needRefresh = false;
		needRefresh |= (data.getYear() != dataSelezionata.getYear());
		needRefresh |= (data.getMonthOfYear() != dataSelezionata.getMonthOfYear());
		
		dataSelezionata = new LocalDate(data);
		if (needRefresh) {
			disegnaCalendario();
		}
		else {
			// textDays holds the shown month, which matches data here, so the index day minus 1 is
			// in range.
			SetSelected(textDays[this.dataSelezionata.getDayOfMonth() - 1]);
		}
	}

	private void invokeDateChanged() {
		if (listener != null) {
			listener.onDateChanged();
		}
	}

	public LocalDate getDataSelezionata() {
		return new LocalDate(dataSelezionata);
	}

	/**
	 * Each addView overload throws once a child exists, so the table added by the constructor is
	 * the only child this view can hold, whoever adds the next one.
	 */
	public void addView(View child) {
		if (this.getChildCount() > 0) {
			throw new IllegalStateException("Calendario cannot host any child");
		}
		super.addView(child);
	}

	public void addView(View child, int index) {
		if (this.getChildCount() > 0) {
			throw new IllegalStateException("Calendario cannot host any child");
		}
		super.addView(child, index);
	}

	public void addView(View child, ViewGroup.LayoutParams params) {
		if (this.getChildCount() > 0) {
			throw new IllegalStateException("Calendario cannot host any child");
		}
		super.addView(child, params);
	}

	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (this.getChildCount() > 0) {
			throw new IllegalStateException("Calendario cannot host any child");
		}
		super.addView(child, index, params);
	}

	/**
	 * Joda's plusMonths keeps the day where it can and otherwise uses the last day of the target
	 * month, so the 31st moves to the 30th or to February's last day. The result is clamped into
	 * the limits, the month is redrawn, and onDateChanged fires once.
	 */
	public void goNextMonth() {
		LocalDate nextMonth = dataSelezionata.plusMonths(1);
		if (nextMonth.compareTo(dataMinima) < 0) {
			nextMonth = new LocalDate(dataMinima);
		}
		if (nextMonth.compareTo(dataMassima) > 0) {
			nextMonth = new LocalDate(dataMassima);
		}
		dataSelezionata = new LocalDate(nextMonth);
		disegnaCalendario();
		invokeDateChanged();
	}

	/**
	 * Same steps as goNextMonth, one month back, with the same clamping and a single event.
	 */
	public void goPreviousMonth() {
		LocalDate nextMonth = dataSelezionata.minusMonths(1);
		if (nextMonth.compareTo(dataMinima) < 0) {
			nextMonth = new LocalDate(dataMinima);
		}
		if (nextMonth.compareTo(dataMassima) > 0) {
			nextMonth = new LocalDate(dataMassima);
		}
		dataSelezionata = new LocalDate(nextMonth);
		disegnaCalendario();
		invokeDateChanged();
	}

	/**
	 * Fired after a tapped day, a month step, or a same-month setDataSelezionata; it carries no
	 * argument, so the new date has to be read from getDataSelezionata.
	 */
	public interface CalEvent {
		public void onDateChanged();
	}

	/**
	 * Working record for one cell inside doFixTable: its view, span, measured size and flags.
	 */
	private static class _tableCell {
		public int width;
		public int span;
		public boolean canStretch;
		public boolean canShrink;
		public int minWidth;
		public int minHeight;
		public View content;
	}
	
	/**
	 * Gives every column one width and every row one height so cells line up across rows. Column
	 * minimums come from measured widths divided by span, are scaled to the table's measured width
	 * by a shrink or stretch factor, nudged pixel by pixel to fit exactly, and written into each
	 * child's layout params, with spanned cells taking the width of all their columns.
	 */
	public static void doFixTable(final LinearLayout table) {
		
		//General rules:
		//Width can't be less than max min width of column
		//Width can't be more than width of parent
		//Length of each row must have sum of column spans cells.
		final int width = table.getMeasuredWidth();
		
		//Retrieve all rows
		List<LinearLayout> rows = new ArrayList<LinearLayout>();
		// Only LinearLayout children count as rows; other children are ignored.
		for (int i = 0; i < table.getChildCount(); i++)
			if (table.getChildAt(i) instanceof  LinearLayout) {
				rows.add((LinearLayout)table.getChildAt(i));
			}
		
		if (rows.size() == 0)
			return;

		//Look for max number of columns
		int nColumns = 0;
		// The widest row sets the column count; here the 7-cell rows give 7, and the header's
		// three children cover them through spans.
		for (int i = 0; i < rows.size(); i++) {
			final LinearLayout row = rows.get(i);
			if (row.getChildCount() > nColumns)
				nColumns = row.getChildCount();
		}
		
		if (nColumns == 0)
			return;
		
		int[] cwidth = new int[nColumns];
		int[] mincwidth = new int[nColumns];
		int[] meanwidth = new int[nColumns];
		boolean[] canStretch = new boolean[nColumns];
		boolean[] canShrink = new boolean[nColumns];
		
		// A cell is stored at its first column; the columns it spans stay null, which later marks
		// them as covered.
		_tableCell[][] cells = new _tableCell[rows.size()][nColumns];
		
		//Retrieve datas about columns
		for (int i = 0; i < rows.size(); i++) {
			final LinearLayout row = rows.get(i);
			int stCell = 0;
			// Children past the last column are ignored.
			for (int c = 0; c < row.getChildCount() && stCell < nColumns; c++) {
				_tableCell myCell = new _tableCell();
				myCell.content = row.getChildAt(c);
				//Extract cell layout parameters 
				myCell.span = 1;
				myCell.canShrink = true;
				myCell.canStretch = true;
				if (myCell.content.getLayoutParams() instanceof CellLayoutParams) {
					CellLayoutParams clp = (CellLayoutParams)myCell.content.getLayoutParams();
					myCell.span = clp.span;
					myCell.canShrink = clp.canShrink;
					myCell.canStretch = clp.canStretch;
					// A span below 1 becomes 1, and one running past the last column is cut; for
					// example, span 5 starting at column 4 of 7 becomes 3.
					if (myCell.span < 1)
						myCell.span = 1;
					if (myCell.span + stCell > nColumns)
						myCell.span = nColumns - stCell;
				}
				//Evaluate current width of content
				myCell.width = myCell.content.getMeasuredWidth();
				myCell.minWidth = myCell.content.getMeasuredWidth();
				myCell.minHeight = myCell.content.getMeasuredHeight(); 
				
				cells[i][stCell] = myCell;
				stCell += myCell.span;
			}
		}
		
		for (int c = 0; c < nColumns; c++) {
			meanwidth[c] = 0;
			canShrink[c] = true;
			canStretch[c] = true;
		}
		
		//Extract min and max width and cumulate check for canstretch and canshrink
		for (int r = 0; r < rows.size(); r++) {
			for (int c = 0; c < nColumns; c++) {
				_tableCell myCell = cells[r][c];
				if (myCell == null)
					continue;
				// A spanned cell splits its width evenly with integer division, so a 150-pixel
				// label over five columns asks for at least 30 per column. Each column keeps the
				// largest request.
				for (int s = c; s < c + myCell.span; s++)
					if (myCell.minWidth / myCell.span > mincwidth[s])
						mincwidth[s] = myCell.minWidth / myCell.span;
				meanwidth[c] += myCell.minWidth;
				// A column may shrink or stretch only if every cell starting in it allows it.
				canShrink[c] &= myCell.canShrink;
				canStretch[c] &= myCell.canStretch;
			}
		}
		//Compute column mean widths
		for (int c = 0; c < nColumns; c++) {
			meanwidth[c] /= rows.size();
			cwidth[c] = mincwidth[c];
		}
		// sf is a double, so a zero total gives Infinity or NaN instead of an exception; NaN fails
		// the test below, and the sf > 0 guards then skip scaling.
		double sf = 0;
		for (int c = 0; c < nColumns; c++)
			sf += cwidth[c];
		// Below 1 means the minimums are wider than the table.
		if ((width / sf) < 1) {
			//If we can shrink, do it
			sf = 0;
			int tWidth = width;
			// Fixed columns keep their width and are taken out of the width to share; the
			// shrinkable ones are scaled by the remaining width over their total. Example:
			// minimums of 40 + 40 + 40 in a 90-pixel table, all shrinkable, give factor 0.75 and
			// 30 each.
			for (int c = 0; c < nColumns; c++) {
				if (canShrink[c])
					sf += cwidth[c];
				else
					tWidth -= cwidth[c];
			}
			if ((sf > 0) && (tWidth > 0)) {
				sf = tWidth / sf;
				for (int c = 0; c < nColumns; c++) {
					if (canShrink[c])
						cwidth[c] = (int)(mincwidth[c] * sf);
				}
			}
		} else {
			//If we can stretch, do it
			sf = 0;
			// Same scaling upward: seven 40-pixel columns in a 700-pixel table give factor 2.5 and
			// 100 each.
			int tWidth = width;
			for (int c = 0; c < nColumns; c++) {
				if (canStretch[c])
					sf += cwidth[c];
				else
					tWidth -= cwidth[c];
			}
			if ((sf > 0) && (tWidth > 0)) {
				sf = tWidth / sf;
				for (int c = 0; c < nColumns; c++) {
					if (canStretch[c])
						cwidth[c] = (int)(mincwidth[c] * sf);
				}
			}
		}
		//At this point, adjust remaining cells of width of 1
		int icol = 0;
		// One pixel at a time, round-robin over columns, until widths plus the 2 pixels of margin
		// per column add up exactly to the table width, absorbing rounding from the int casts; it
		// stops when every column is down to 0 and only the margins are left.
		while (true) {
			int sum = 0;
			for (int c = 0; c < nColumns; c++)
				sum += cwidth[c] + 2;
			if (sum == width)
				break;
			// Continuing the 700-pixel example, 7 × (100 + 2) = 714, so fourteen steps take one
			// pixel from each column twice, leaving 98 per column and a sum of exactly 700.
			if (sum > width) {
				if (sum <= nColumns * 2)
					break;
				if (cwidth[icol] > 0)
					cwidth[icol] -= 1;
			} else {
				cwidth[icol] += 1;
			}
			icol ++;
			if (icol >= nColumns)
				icol = 0;
		}
		
		//Stretch cells to the required width
		for (int r = 0; r < rows.size(); r++) {
			// All cells in a row get the tallest measured height in that row.
			int minHeight = 0;
			for (int c = 0; c < nColumns; c++)
				if ((cells[r][c] != null) && (cells[r][c].minHeight > minHeight))
					minHeight = cells[r][c].minHeight;
			for (int c = 0; c < nColumns; c++) {
				_tableCell myCell = cells[r][c];
				if (myCell == null)
					continue;
				myCell.width = cwidth[c];
				int i = c + 1;
				// A cell also takes every null column after it, plus the 2 margin pixels each
				// would have had. In the example the month label gets 5 × 98 + 4 × 2 = 498, and
				// with both buttons at 98 + 2 the header row fills 700.
				while ((i < nColumns) && (cells[r][i] == null)) {
					myCell.width += cwidth[i] + 2;
					i ++;
				}
				// The existing params are changed in place and passed back to setLayoutParams,
				// which requests a new layout.
				ViewGroup.LayoutParams lp = myCell.content.getLayoutParams();
				lp.width = myCell.width;
				lp.height = minHeight;
				myCell.content.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Layout params for a row child that tell doFixTable how many columns the child covers and
	 * whether its column may shrink or stretch.
	 */
	public static class CellLayoutParams extends LinearLayout.LayoutParams {
	    /**
	     * Stretchable.
	     */
	    @ViewDebug.ExportedProperty(category = "layout")
	    public boolean canStretch;
	
	    /**
	     * Shrinkable.
	     */
	    @ViewDebug.ExportedProperty(category = "layout")
	    public boolean canShrink;
	
	    /**
	     * The number of columns that this cell spans.
	     */
	    @ViewDebug.ExportedProperty(category = "layout")
	    public int span;
	
	    private static final int LOCATION = 0;
	    private static final int LOCATION_NEXT = 1;
	    private int[] mOffset = new int[2];
	
	    /**
	     * The default, width-and-height, weighted and XML constructors start with one column and
	     * both flags on.
	     */
	    public CellLayoutParams() {
	        super(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        canStretch = true;
	        canShrink = true;
	        span = 1;
	    }
	
	    public CellLayoutParams(final int width, final int height) {
	        super(width, height);
	        canStretch = true;
	        canShrink = true;
	        span = 1;
	    }
	    
	    public CellLayoutParams(final int width, final int height, final float initWeight) {
	        super(width, height, initWeight);
	        canStretch = true;
	        canShrink = true;
	        span = 1;
	    }
	
	    public CellLayoutParams(final Context c, final AttributeSet attrs) {
	        super(c, attrs);
	        span = 1;
	        canStretch = true;
	        canShrink = true;
	    }
	
	    /**
	     * These two copy constructors leave span, canStretch and canShrink at the Java defaults of
	     * 0, false and false; doFixTable then treats the span as 1.
	     */
	    public CellLayoutParams(final ViewGroup.LayoutParams p) {
	        super(p);
	    }
	
	    public CellLayoutParams(
	            final ViewGroup.MarginLayoutParams source) {
	        super(source);
	    }
	
	    /**
	     * Used when params are read from XML: a missing width becomes FILL_PARENT and a missing
	     * height becomes WRAP_CONTENT.
	     */
	    protected void setBaseAttributes(final TypedArray a,
	            final int widthAttr, final int heightAttr) {
	        if (a.hasValue(widthAttr)) {
	            width = a.getLayoutDimension(widthAttr, "layout_width");
	        } else {
	            width = FILL_PARENT;
	        }
	        if (a.hasValue(heightAttr)) {
	            height = a.getLayoutDimension(heightAttr, "layout_height");
	        } else {
	            height = WRAP_CONTENT;
	        }
	    }
	
	}
}
