/*
 * Reads one geolocated point of interest from an XML "Item" element into fields that several map
 * datasets share. parseXmlNode checks the element name, walks its direct children and hands each
 * start tag to parseChildNode, which fills one field per known tag and skips the rest. Subclasses
 * override parseChildNode to add their own tags and fall back to this one. Both methods report
 * problems through a boolean instead of throwing, and each child handler must consume its whole
 * element so the loop stays at the Item's level.
 */
package it.zenleza.aslmilano1.comms;

import it.zenleza.android.geoLocationItem;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.xmlloadable;

import org.xmlpull.v1.XmlPullParser;

public class GenericMapItem extends geoLocationItem implements xmlloadable
{
	/**
	 * Each dataset has a zip name, an XML file name and a root node name, and the five groups sit
	 * side by side as constants.
	 */
	public static final String BPS_ZIP_FILE = "babystop.zip";
	public static final String BPS_MAIN_FILE = "Babypitstop.xml";
	public static final String BPS_MAIN_NODE = "Babypitstop";

	public static final String MTS_ZIP_FILE = "centrimts.zip";
	public static final String MTS_MAIN_FILE = "centrimts.xml";
	public static final String MTS_MAIN_NODE = "Centri_MTS";
	
	public static final String CONSULTORI_ZIP_FILE = "ConsultoriFamiliari.zip";
	public static final String CONSULTORI_MAIN_FILE = "ConsultoriFamiliari.xml";
	public static final String CONSULTORI_MAIN_NODE = "Consultori_Familiari";
	
	public static final String PENSIONI_PET_ZIP_FILE = "PensioniAnimaliDaCompagnia.zip";
	public static final String PENSIONI_PET_MAIN_FILE = "PensioniAnimaliDaCompagnia.xml";
	public static final String PENSIONI_PET_MAIN_NODE = "Pensioni_animali_da_compagnia";
	
	public static final String GRUPPI_CAMMINO_ZIP_FILE = "GruppiCammino.zip";
	public static final String GRUPPI_CAMMINO_MAIN_FILE = "GruppiCammino.xml";
	public static final String GRUPPI_CAMMINO_MAIN_NODE = "Gruppi_Cammino";
	
	/**
	 * Created up front so an orario tag can be read straight into it; it keeps an empty weekly
	 * schedule when the tag is absent.
	 */
	public Orario orario = new Orario();
	public String distretto = "";
	public String servizio = "";
	public String collocazione = "";
	public String cell = "";
	public String allphones = "";
	public String web = "";
	public String email = "";


	/**
	 * Any exception, such as a malformed number or time, makes the method skip the rest of the
	 * element and return false.
	 */
	protected boolean parseChildNode(XmlPullParser p) 
	{
		boolean result = true;
		String name = p.getName();
		try
		{
			if (name.equals("nome"))
			{
				nome = utilities.readSimpleTextNode(p);
			}
			else if (name.equals("indirizzo"))
			{
				indirizzo = utilities.readSimpleTextNode(p);
			}
			else if (name.equals("comune"))
			{
				comune = utilities.readSimpleTextNode(p);
			}
			else if (name.equals("cap"))
			{
				cap = utilities.readSimpleTextNode(p);
			}
			else if (name.equals("tel"))
			{
				tel = utilities.readSimpleTextNode(p);
			}
			else if (name.equals("orario"))
			{
				orario.readOrario(p);
			}
			else if (name.equals("distretto"))
			{
				distretto = utilities.readSimpleTextNode(p);
			}
			else if (name.equals("servizio"))
			{
				servizio = utilities.readSimpleTextNode(p);
			}
			else if (name.equals("collocazione"))
			{
				collocazione = utilities.readSimpleTextNode(p);
			}
			else if (name.equals("cell"))
			{
				cell = utilities.readSimpleTextNode(p);
			}
			else if (name.equals("allphone"))
			{
				allphones = utilities.readSimpleTextNode(p);
			}
			else if (name.equals("web"))
			{
				web = utilities.readSimpleTextNode(p);
			}
			else if (name.equals("email"))
			{
				email = utilities.readSimpleTextNode(p);
			}
			else if (name.equals("latitude"))
			{
				// A value that cannot be read as a number falls back to INVALID_LATLNG.
				_latitudine = utilities.readNodeDouble(p, INVALID_LATLNG);
			}
			else if (name.equals("longitude"))
			{
				_longitudine = utilities.readNodeDouble(p, INVALID_LATLNG);
			}
			else if (name.equals("formatted_address"))
			{
				_formattedAddress = utilities.readSimpleTextNode(p);
			}
			else
			{
				utilities.skip(p);
				result = true;
			}
		}
		catch (Exception ex)
		{
			result = false;
			utilities.skip(p);
		}
		return result;
	} 

	@Override
	public boolean parseXmlNode(XmlPullParser p) 
	{
		boolean result = true;
		// Returns false without moving the parser when the current tag is not Item.
		if (!p.getName().equals("Item"))
		{
			return false;
		}
		try
		{
			p.require(XmlPullParser.START_TAG, null, "Item");
			while (p.next() != XmlPullParser.END_TAG) 
			{
				if (p.getEventType() != XmlPullParser.START_TAG) 
				{
					continue;
				}
				// The first child that fails ends the walk, and the whole item is reported as
				// failed.
				result = parseChildNode(p);
				if (!result)
					break;
			}
		}
		catch (Exception ex)
		{
			result = false;
		}
		return result;
	}
}
