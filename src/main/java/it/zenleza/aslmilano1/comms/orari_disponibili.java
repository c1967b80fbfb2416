/*
 * Parses a JSON object that holds a "risorse" array of booking resources and an "orari" array of
 * available time slots into two lists. Each array element is read by the readFromJson of its
 * element type, and the outer readFromJson turns any failure into a false result.
 */
package it.zenleza.aslmilano1.comms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.zenleza.android.utilities;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

public class orari_disponibili {
    public List<prenotazione.risorsa_prenotazione> risorse;
    public List<orario_disponibile> orari;
    public static class orario_disponibile{

        public LocalDateTime date_start;
        public LocalDateTime date_end;
        public int resource_id;
        public int timeslot_id;



        /**
         * All four keys are required. Gson's get returns null for a missing key, so getAsInt
         * throws, and the exception is caught and turned into false. The two dates are converted
         * by utilities.getDateVal.
         */
        public Boolean readFromJson(JsonElement src)
        {
            Boolean ok=true;
            try {
                JsonObject srcObj=(JsonObject) src;
                this.resource_id=srcObj.get("resource_id").getAsInt();
                this.timeslot_id=srcObj.get("timeslot_id").getAsInt();
                this.date_start=utilities.getDateVal(srcObj,"date_start");
                this.date_end=utilities.getDateVal(srcObj,"date_end");
            }
            catch (Exception ex)
            {
                ok=false;
            }
            return ok;
        }

    }
    /**
     * The lists are created here because readFromJson only appends to them, and callers get empty
     * lists instead of null.
     */
    public orari_disponibili()
    {
        this.risorse=new ArrayList<>();
        this.orari=new ArrayList<>();
    }
    /**
     * Entries are appended and the lists are never cleared, so a second call adds duplicates.
     * Entries read before a failure stay in the lists. For example, if the second of three orari
     * lacks timeslot_id, orari holds one slot and the call returns false.
     */
    public Boolean readFromJson(JsonElement src)
    {
        Boolean ok=true;
        try {
            JsonObject srcObj=(JsonObject) src;

            // A missing "risorse" or "orari" key throws inside the try and yields false, so both
            // arrays are required.
            JsonArray jArr= srcObj.get("risorse").getAsJsonArray();
            for (int i=0;i<jArr.size();i++)
            {
                prenotazione.risorsa_prenotazione rp=new prenotazione.risorsa_prenotazione();
                if (rp.readFromJson(jArr.get(i)))
                {
                    this.risorse.add(rp);
                }
                else
                {
                    // A bad resource returns at once, so "orari" is not read at all.
                    return false;
                }

            }
            jArr= srcObj.get("orari").getAsJsonArray();
            for (int i=0;i<jArr.size();i++)
            {
                orario_disponibile od=new orario_disponibile();
                if (od.readFromJson(jArr.get(i)))
                {
                    this.orari.add(od);
                }
                else
                {
                    ok=false;
                    break;
                }

            }

        }
        catch (Exception ex)
        {
            ok=false;
        }
        return ok;

    }
}
