/*
 * Holds a user's profile data, with text fields defaulting to empty strings.
 */
package it.zenleza.aslmilano1.comms;

import org.joda.time.LocalDateTime;

public class datiUtente 
{
	public int user_id;
	public String user_name = "";
	public String email = "";
	public String nome_e_cognome = "";
	public String sesso = "";
	public LocalDateTime data_di_nascita;
	public String indirizzo = "";
	public String comune = "";
	public String provincia = "";
	public String cap = "";
	public String codice_fiscale = "";
	public String numero_tessera = "";
	public String distretto = "";
	public String medico_di_base = "";
	public String telefono_mdb = "";
	
	public String getFullAddress()
	{
		// Parts are joined as "indirizzo, comune provincia" and then trimmed; with only indirizzo
		// set to "Via Roma 1", the result is "Via Roma 1,".
		if (indirizzo.equals("") && comune.equals("") && provincia.equals(""))
		{
			return "";
		}
		else
		{
			String fullAddress = indirizzo + ", " + comune + " " + provincia;
			return fullAddress.trim();
		}
	}
}
