/*
 * Holds one doctor record that is read from XML with a pull parser. parseXmlNode is called while
 * the parser sits on a "Medico" start tag. It walks the child elements up to the matching end tag
 * and fills both the fields declared here and the location fields that geoLocationItem provides
 * (nome, indirizzo, comune, cap, tel, coordinates, formatted address). The "orario" element is
 * handed to the Orario object that the constructor creates. displayName builds the label from the
 * surname and first name read here.
 */
package it.zenleza.aslmilano1.comms;

import it.zenleza.android.geoLocationItem;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.xmlloadable;

import org.xmlpull.v1.XmlPullParser;

public class medico extends geoLocationItem implements xmlloadable
{
    public static final String ZIP_FILE="medici.zip";
    public static final String MAIN_FILE="medici.xml";
    public static final String COMUNI_FILE ="medici_comuni.xml";


    /**
     * These are the expected values of tipo: 1 for MMG and 2 for pediatra. parseXmlNode stores
     * whatever integer the "tipo" element holds and does not check it against these.
     */
    public static final int MEDICO_MMG=1;
    public static final int MEDICO_PEDIATRA=2;

    /**
     * Filled from the "sede" element, not from an element called "id".
     */
    public int id;
    public String distretto;
    public String cognome;
    public String cod_reg;
    public int tipo;
    public Orario orario;
    public medico()
    {
        // Orario is built up front so callers can use it without a null check.
        orario=new Orario();
    }


    /**
     * Returns true only when the current tag is Medico and every child was read without an
     * exception. Any failure is swallowed and returns false, and fields assigned before the
     * failure keep their values.
     */
    @Override
    public boolean parseXmlNode(XmlPullParser parser)
    {

        boolean ret = false;
        // If the current tag is anything other than Medico, the method returns false without
        // advancing the parser.
        if (parser.getName().equals("Medico")) {
            try{
                parser.require(XmlPullParser.START_TAG,null,"Medico");
                // The loop assumes each child reader leaves the parser on that child's end tag, so
                // the first END_TAG seen here is the one closing Medico.
                while (parser.next() != XmlPullParser.END_TAG) {
                    // Text and whitespace events between child elements are ignored.
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tagName=parser.getName();
                    if (tagName.equals("sede")) {
                        // For example, <sede>12</sede> gives id=12. Non-numeric text throws
                        // NumberFormatException, which makes the whole call return false.
                        this.id=Integer.parseInt(utilities.readSimpleTextNode(parser));
                    } else if (tagName.equals("distretto")) {
                        this.distretto=utilities.readSimpleTextNode(parser);
                    }else if (tagName.equals("tipo")) {
                        this.tipo=Integer.parseInt(utilities.readSimpleTextNode(parser));
                    } else if (tagName.equals("nome")) {
                        this.nome=utilities.readSimpleTextNode(parser);
                    }else if (tagName.equals("cognome")) {
                        this.cognome=utilities.readSimpleTextNode(parser);
                    }
                    else if (tagName.equals("cod_reg")) {
                        this.cod_reg=utilities.readSimpleTextNode(parser);
                    }
                    else if (tagName.equals("indirizzo")) {
                        this.indirizzo=utilities.readSimpleTextNode(parser);
                    }
                    else if (tagName.equals("comune")) {
                        this.comune=utilities.readSimpleTextNode(parser);
                    }
                    else if (tagName.equals("cap")) {
                        this.cap=utilities.readSimpleTextNode(parser);
                    }
                    else if (tagName.equals("tel")) {
                        this.tel=utilities.readSimpleTextNode(parser);
                    }
                    else if (tagName.equals("latitude")) {
                        this._latitudine=utilities.readNodeDouble(parser,INVALID_LATLNG);
                    }
                    else if (tagName.equals("longitude")) {
                        this._longitudine=utilities.readNodeDouble(parser,INVALID_LATLNG);
                    }
                    else if (tagName.equals("formatted_address")) {
                        this._formattedAddress=utilities.readSimpleTextNode(parser);
                    }
                    else if (tagName.equals("orario")) {
                        this.orario.readOrario(parser);
                    }
                    else {
                        // Unknown elements are skipped whole, so their nested tags are never
                        // matched as Medico fields.
                        utilities.skip(parser);
                    }

                }
                ret=true;//qui sono se Medico e' chiuso
            }
            catch (Exception ex)
            {

            }
        }
        return ret;
    }

    @Override
    public String displayName()
    {
        // The surname comes first and trim drops the separator when a part is empty, e.g. cognome
        // "Rossi" and nome "" gives "Rossi".
        String ret=this.cognome+" "+this.nome;
        return ret.trim();
    }

}
