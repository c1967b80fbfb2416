/*
 * Holds one mammography appointment read from a JSON object; fromJson builds it or yields null.
 */
package it.zenleza.aslmilano1.comms;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.zenleza.android.utilities;

import org.joda.time.LocalDateTime;

public class mammografia
{
	public int id;
	public int idApp;
	public LocalDateTime data_app;
	public String loc_app;
	
	/**
	 * A missing id or idApp, or input that is not an object, throws and makes the method return
	 * false.
	 */
	public Boolean readFromJson(JsonElement src)
	{
		try
		{
			JsonObject srcObj = (JsonObject)src;
			id = srcObj.get("id").getAsInt();
			idApp = srcObj.get("idApp").getAsInt();
			data_app = utilities.getDateVal(srcObj, "data_app");
			loc_app = utilities.getStringVal(srcObj, "loc_app");
		}
		catch (Exception ex)
		{
			return false;
		}
		return true;
	}
	
	public static mammografia fromJson(JsonElement src)
	{
		mammografia p = new mammografia();
		if (!p.readFromJson(src))
		{
			p = null;
		}
		return p;
	}
}
