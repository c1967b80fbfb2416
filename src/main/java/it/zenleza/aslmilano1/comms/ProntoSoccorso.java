/*
 * Extends the generic map item with emergency-room fields read from XML and holds waiting-queue
 * counts parsed from JSON. parseChildNode handles NomeBreve, ID and Tipo and passes every other
 * tag to GenericMapItem. infoCode reads a list of per-site queue snapshots, each one read by
 * infoCoda, and shifts their timestamps by its timeDifference value.
 */
package it.zenleza.aslmilano1.comms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.zenleza.android.utilities;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.xmlpull.v1.XmlPullParser;

public class ProntoSoccorso  extends GenericMapItem
{
	public static final String ZIP_FILE = "ListaPS.zip";
	public static final String MAIN_FILE = "ListaPS.xml";
	
	public static class infoCoda
	{
		public int id = 0;
		public LocalDateTime lastUpdated;
		
		public int attesa_verdi = 0;
		public int attesa_gialli = 0;
		public int attesa_bianchi = 0;
		public int visita_rossi = 0;
		public int visita_gialli = 0;
		public int visita_bianchi = 0;
		public int visita_verdi = 0;
		public int obs_breve = 0;
		
		/**
		 * Counts patients waiting in the white, yellow and green codes; there is no red waiting
		 * count.
		 */
		public int inAttesa()
		{
			return attesa_bianchi + attesa_gialli + attesa_verdi;
		}
		
		/**
		 * Counts patients being seen in every code, plus those in short observation.
		 */
		public int inVisita()
		{
			return visita_bianchi + visita_gialli + visita_rossi + visita_verdi + obs_breve;
		}
		
		/**
		 * A missing key or non-object input throws inside the try and yields false, leaving any
		 * fields read before the failure set.
		 */
		public boolean readFromJson(JsonElement src)
		{
			boolean result = true;
			try
			{
				JsonObject srcObj = (JsonObject)src;
				id = srcObj.get("id").getAsInt();
				lastUpdated = utilities.getDateVal(srcObj, "lastUpdate");
			
				attesa_verdi = srcObj.get("wait_green").getAsInt(); 
				attesa_gialli = srcObj.get("wait_yellow").getAsInt();
				attesa_bianchi = srcObj.get("wait_white").getAsInt();
				visita_rossi = srcObj.get("visit_red").getAsInt();
				visita_gialli = srcObj.get("visit_yellow").getAsInt();
				visita_verdi = srcObj.get("visit_green").getAsInt();
				visita_bianchi = srcObj.get("visit_white").getAsInt(); 
				obs_breve = srcObj.get("obs_breve").getAsInt();
			}
			catch (Exception ex)
			{
				result = false;
			}
			return result;
		}
	}
	
	public static class infoCode
	{
		public LocalDateTime lastUpdate;
		public int timeDifference;
		public List<infoCoda> code = new ArrayList<infoCoda>();
		
		public boolean readFromJson(JsonElement src)
		{
			JsonObject srcObj = (JsonObject)src;
			boolean result = true;
			try
			{
				lastUpdate = utilities.getDateVal(srcObj, "lastUpdate");
				timeDifference = srcObj.get("timeDifference").getAsInt();
				JsonArray xCode = srcObj.getAsJsonArray("code");
				for (int i = 0 ; i < xCode.size() ; i++)
				{
					infoCoda ic = new infoCoda();
					// An entry that fails to parse is dropped, and the others are still kept.
					if (ic.readFromJson(xCode.get(i)))
					{
						code.add(ic);
					}
				}
				for (int i = 0 ; i < code.size() ; i++)
				{
					// timeDifference is added as seconds: with 3600, an entry stamped 10:00
					// becomes 11:00.
					code.get(i).lastUpdated = code.get(i).lastUpdated.plusSeconds(timeDifference);
				}
			}
			catch (Exception ex)
			{
				result = false;
			}
			return result;
		}
	}
	
	public infoCoda _coda;
	public int tipo;
	public String NomeBreve;
	public int id;
	
	@Override
	protected boolean parseChildNode(XmlPullParser p) 
	{
		boolean result = true;
		String name = p.getName();
		try
		{
			if (name.equals("NomeBreve"))
			{
				NomeBreve = utilities.readSimpleTextNode(p);
			}
			else if (name.equals("ID"))
			{
				String strId = utilities.readSimpleTextNode(p);
				// A non-numeric ID or Tipo is caught below and returns false, which ends
				// parseXmlNode's loop over the item.
				id = Integer.parseInt(strId);
			}
			else if (name.equals("Tipo"))
			{
				String strTipo = utilities.readSimpleTextNode(p);
				tipo = Integer.parseInt(strTipo);
			}
			else
			{
				// Returned directly so the base method's own result and error handling apply.
				return super.parseChildNode(p);
			}
		}
		catch (Exception ex)
		{
			result = false;
			utilities.skip(p);
		}
		return result;
	}
}
