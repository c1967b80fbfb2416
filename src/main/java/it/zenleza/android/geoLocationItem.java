/*
 * Holds one place: its name, address parts, coordinates, a cached distance and an icon.
 * Coordinates and distance start at the INVALID_LATLNG sentinel. CalcDistance fills the distance
 * only once both coordinates are set, and the address methods join whichever parts are present.
 */
package it.zenleza.android;

import android.graphics.drawable.Drawable;

public class geoLocationItem
{
	public String nome;
	public String indirizzo;
	public String cap;
	public String comune;
	public String provincia;
	public String tel;

	/**
	 * −1000 lies outside every valid latitude and longitude, so it cannot clash with a real
	 * position.
	 */
	public static double INVALID_LATLNG = -1000;
	public double _latitudine = INVALID_LATLNG;	//INVALID POSITION
	public double _longitudine = INVALID_LATLNG;
	public String _formattedAddress;
	public Double _distance = INVALID_LATLNG;
	public Drawable _icon = null;

	public void CalcDistance(double latitude, double longitude) {
		// Resetting first means an item without a position ends with the sentinel rather than with
		// a distance left from an earlier call.
		_distance = INVALID_LATLNG;
		if ((_latitudine != INVALID_LATLNG) && (_longitudine != INVALID_LATLNG)) {
			_distance = utilities.CalculationByDistance(latitude, longitude, _latitudine, _longitudine);
		}
	}

	public void ResetDistance() {
		_distance = INVALID_LATLNG;
	}

	public String displayName() {
		return nome;
	}

	public String fullAddress() {
		// Null or empty parts are skipped together with their separator; for example "Via Roma 1",
		// "00100", "Roma" and "RM" give "Via Roma 1, 00100 Roma (RM)".
		String FullAddr = "";
		if (indirizzo != null)
			FullAddr = indirizzo.trim();
		if ((cap != null) && (!cap.equals(""))) {
			if (!FullAddr.equals("")) FullAddr += ", ";
			FullAddr += cap;
		}
		if ((comune != null) && (!comune.equals(""))) {
			if (!FullAddr.equals("")) FullAddr += " ";
			FullAddr += comune;
		}
		if ((provincia != null) && (!provincia.equals(""))) {
			if (!FullAddr.equals("")) FullAddr += " ";
			FullAddr += "(" + provincia + ")";
		}
		return FullAddr;
	}

	public String fullFormattedAddress() {
		String Line1 = "";
		String Line2 = "";
		if (indirizzo != null)
			Line1 = indirizzo.trim();
		if ((cap != null) && (!cap.equals("")))
			Line2 += cap;
		if ((comune != null) && (!comune.equals(""))) {
			if (!Line2.equals("")) Line2 += " ";
			Line2 += comune;
		}
		if ((provincia != null) && (!provincia.equals(""))) {
			if (!Line2.equals("")) Line2 += " ";
			Line2 += "(" + provincia + ")";
		}
		// The same parts as above become "Via Roma 1\n00100 Roma (RM)"; either line is returned
		// alone when the other is empty.
		if (!Line1.equals("")) {
			if (Line2.equals(""))
				Line2 = Line1;
			else
				Line2 = Line1 + "\n" + Line2;
		}


		return Line2;
	}

	public String addressForList() {
		// Unlike the methods above, no part is checked here, so through string concatenation a
		// null part appears as the text "null".
		return indirizzo + " - " + cap + " " + comune;
	}

}
