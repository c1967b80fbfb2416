/*
 * Reads one pharmacy record from a Farmacia XML element, matching each child tag to a field and
 * delegating the weekly hours to Orario.readOrario. Unknown tags are skipped, and any exception
 * ends parsing with a false result.
 */
package it.zenleza.aslmilano1.comms;

import it.zenleza.android.geoLocationItem;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.xmlloadable;

import org.xmlpull.v1.XmlPullParser;

public class farmacia extends geoLocationItem implements xmlloadable
{
	public static final String ZIP_FILE = "farmacie2.zip";
	public static final String MAIN_FILE = "farmacie2.xml";
	public static final String COMUNI_FILE = "farmacie_comuni.xml";
	public String sede = "";
	public String distretto = "";
	public String titolare;
	public String fax;
	public boolean prenotazioni;
	public String notturno;
	public String SN;
	public String chiusure;
	public Orario orario;
	
	/**
	 * Text fields start empty and coordinates start at zero, so a record missing those tags still
	 * has non-null values.
	 */
	public farmacia()
	{
		nome = "";
		titolare = "";
		indirizzo = "";
		comune = "";
		provincia =  "";
		cap = "";
		tel = "";
		fax = "";
		prenotazioni = false;
		notturno = "";
		SN = "";
		chiusure = "";
		_latitudine = 0d;
		_longitudine = 0d;
		orario = new Orario();
	}
	
	@Override
	public boolean parseXmlNode(XmlPullParser p) 
	{
		boolean result = true;
		// Only a Farmacia start tag is accepted; anything else returns false without moving the
		// parser.
		if (!p.getName().equals("Farmacia"))
		{
			return false;
		}
		try
		{
			p.require(XmlPullParser.START_TAG, null, "Farmacia");
			while (p.next() != XmlPullParser.END_TAG) 
			{
				if (p.getEventType() != XmlPullParser.START_TAG) 
				{
					continue;
				}
				// The pharmacy's name is read from a child tag named farmacia. Each handler
				// consumes its whole element so the loop stays at the Farmacia level.
				String name = p.getName();
				if (name.equals("sede"))
					sede = utilities.readSimpleTextNode(p);
				else if (name.equals("distretto"))
					distretto = utilities.readSimpleTextNode(p);
				else if (name.equals("farmacia"))
					nome = utilities.readSimpleTextNode(p);
				else if (name.equals("titolare"))
					titolare = utilities.readSimpleTextNode(p);
				else if (name.equals("indirizzo"))
					indirizzo = utilities.readSimpleTextNode(p);
				else if (name.equals("comune"))
					comune = utilities.readSimpleTextNode(p);
				else if (name.equals("cap"))
					cap = utilities.readSimpleTextNode(p);
				else if (name.equals("tel"))
					tel = utilities.readSimpleTextNode(p);
				else if (name.equals("fax"))
					fax = utilities.readSimpleTextNode(p);
				else if (name.equals("prenotazioni"))
				{
					String tmp = utilities.readSimpleTextNode(p);
					// Bookings count as available unless the text is "no" in any case: "NO" gives
					// false, while an empty text gives true.
					prenotazioni = !tmp.toLowerCase().equals("no");
				}
				else if (name.equals("notturno"))
					notturno = utilities.readSimpleTextNode(p);
				else if (name.equals("sn"))
					SN = utilities.readSimpleTextNode(p);
				else if (name.equals("chiusure"))
					chiusure = utilities.readSimpleTextNode(p);
				else if (name.equals("orario"))
					orario.readOrario(p);
		        else if (name.equals("latitude"))
		        	_latitudine = utilities.readNodeDouble(p, INVALID_LATLNG);
		        else if (name.equals("longitude"))
		        	_longitudine = utilities.readNodeDouble(p, INVALID_LATLNG);
		        else if (name.equals("formatted_address"))
		        	_formattedAddress = utilities.readSimpleTextNode(p);
		        else
		        {
		        	utilities.skip(p);
		        	result = true;
		        }
			}
		}
		catch (Exception ex)
		{
			// Values read before the failure remain set on the object.
			result = false;
		}
		return result; 
	}
}
