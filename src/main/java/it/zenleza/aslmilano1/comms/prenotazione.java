/*
 * JSON model of a booking request. It is a tree: a prenotazione with an optional servizio, which
 * may hold an optional risorsa, which holds a list of categorie. Each level's readFromJson reads
 * its required integer keys, fills strings and dates through utilities, and passes nested objects
 * to the child's readFromJson. Any exception at any level becomes false, and a child's false makes
 * its parent return false too. fromJson wraps this and gives null instead of a partly filled
 * object.
 */
package it.zenleza.aslmilano1.comms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import it.zenleza.android.utilities;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

public class prenotazione {
    public int id_request;
    public String nome;
    public String data_di_nascita;
    public String request_status;
    public int idCategoria;
    public int idRisorsa;
    public int idServizio;
    /**
     * Stays null when "servizio" is absent or JSON null.
     */
    public servizio_prenotazione servizio;
    public LocalDateTime StartDate;
    public LocalDateTime EndDate;

    public static class servizio_prenotazione{
        public int idServizio;
    public int idRisorsa;
    public String nome;
        public risorsa_prenotazione risorsa;

        /**
         * idServizio and idRisorsa are required. When "risorsa" is absent or null the method still
         * returns true and risorsa stays null. When it is present but unreadable, the result is
         * false and risorsa is not set.
         */
        public Boolean readFromJson(JsonElement src)
        {
            Boolean ok=true;
            try {
                JsonObject srcObj=(JsonObject) src;
                this.idServizio=srcObj.get("idServizio").getAsInt();
                this.idRisorsa=srcObj.get("idRisorsa").getAsInt();
                this.nome=utilities.getStringVal(srcObj,"nome");
                // Both checks are needed: get on an absent key returns null, and a JSON null is a
                // JsonNull. Casting a JsonNull to JsonObject in the child would throw, so an
                // explicit null would otherwise count as a failure.
                if ( srcObj.has("risorsa") && !(srcObj.get("risorsa") instanceof JsonNull)){
                    risorsa_prenotazione r=new risorsa_prenotazione();
                    if (r.readFromJson(srcObj.get("risorsa")))
                    {
                        this.risorsa=r;
                    }
                    else
                    {
                        ok=false;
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
    public static class risorsa_prenotazione{
        public int idRisorsa;
        public String nome;
        /**
         * Filled from the "categorie" array in array order.
         */
        public List<categoria_prenotazione> albero_categorie;


        public Boolean readFromJson(JsonElement src)
        {
            Boolean ok=true;
            try {
                JsonObject srcObj=(JsonObject) src;
                this.idRisorsa=srcObj.get("idRisorsa").getAsInt();
                this.nome=utilities.getStringVal(srcObj,"nome");
                if ( srcObj.has("categorie") && !(srcObj.get("categorie") instanceof JsonNull)){
                    // If "categorie" is not an array, the cast throws and the result is false.
                    JsonArray jArr= (JsonArray)srcObj.get("categorie");
                    for (int i=0;i<jArr.size();i++)
                    {
                        categoria_prenotazione cp=new categoria_prenotazione();
                        if (cp.readFromJson(jArr.get(i)))
                        {
                            // Categories read before a failing one stay in the list.
                            albero_categorie.add(cp);
                        }
                        else
                        {
                            ok=false;
                            break;
                        }

                    }
                }

            }
            catch (Exception ex)
            {
                ok=false;
            }
            return ok;

        }

        /**
         * The list must exist before readFromJson runs, because readFromJson adds to it directly.
         */
        public risorsa_prenotazione(){
            albero_categorie=new ArrayList<categoria_prenotazione>();
        }
    }
    public static class categoria_prenotazione{
        public int idCategoria;
        public String nome;

        /**
         * idCategoria is required; nome is filled through getStringVal.
         */
        public Boolean readFromJson(JsonElement src)
        {
            Boolean ok=true;
            try {
                JsonObject srcObj=(JsonObject) src;
                this.idCategoria=srcObj.get("idCategoria").getAsInt();
                this.nome=utilities.getStringVal(srcObj,"nome");
            }
            catch (Exception ex)
            {
                ok=false;
            }
            return ok;

        }
    }
    /**
     * id_request, idCategoria, idRisorsa and idServizio are required integers. Fields assigned
     * before an exception keep their values, which is why callers should prefer fromJson.
     */
    public Boolean readFromJson(JsonElement src)
    {
        Boolean ok=true;
        try {
            JsonObject srcObj=(JsonObject) src;
            this.id_request=srcObj.get("id_request").getAsInt();
            this.nome=utilities.getStringVal(srcObj, "nome");
            this.data_di_nascita=utilities.getStringVal(srcObj,"data_di_nascita");
            this.request_status=utilities.getStringVal(srcObj,"request_status");
            this.idCategoria=srcObj.get("idCategoria").getAsInt();
            this.idRisorsa=srcObj.get("idRisorsa").getAsInt();
            this.idServizio=srcObj.get("idServizio").getAsInt();
            this.StartDate=utilities.getDateVal(srcObj,"StartDate");
            this.EndDate=utilities.getDateVal(srcObj,"EndDate");


            // servizio is optional; a present but unreadable servizio makes the whole booking
            // fail.
            if ( srcObj.has("servizio") && !(srcObj.get("servizio") instanceof JsonNull)){
                servizio_prenotazione sp=new servizio_prenotazione();
                if (sp.readFromJson(srcObj.get("servizio")))
                {
                    this.servizio=sp;
                }
                else
                {
                    ok=false;
                }
            }
        }
        catch (Exception ex)
        {
            ok=false;
        }
        return ok;
    }
    /**
     * Returns a fully read booking or null, so callers must check for null; a partly filled object
     * is discarded.
     */
    public static prenotazione fromJson(JsonElement src)
    {
        prenotazione p=new prenotazione();
        if (!p.readFromJson(src)) p=null;
        return p;
    }

}
