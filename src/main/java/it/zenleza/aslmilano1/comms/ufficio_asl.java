/*
 * Location item for an ASL office. The nested prestazione_servizio reads a single "prestazione" or
 * "servizio" element, taking its id attribute and text content and recording which of the two
 * kinds it was.
 */
package it.zenleza.aslmilano1.comms;

import it.zenleza.android.geoLocationItem;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.xmlloadable;

import org.xmlpull.v1.XmlPullParser;

public class ufficio_asl extends geoLocationItem implements xmlloadable {
    @Override
    public boolean parseXmlNode(XmlPullParser parser) {
        return false;
    }
    public static final String ZIP_FILE ="uffici_asl.zip";
    public static final String MAIN_FILE ="uffici_asl.xml";
    public static final String PRESTAZIONI_FILE ="prestazioni_servizi.xml";

    public static class prestazione_servizio implements xmlloadable{
        @Override
        public boolean parseXmlNode(XmlPullParser parser)
        {
            // For example, <servizio id="7">Visite</servizio> sets tipo=SERVIZIO, id="7",
            // nome="Visite" and returns true.
            boolean ret=false;
            String nodeName=parser.getName();
            if (nodeName.equals("prestazione"))
                tipo=PRESTAZIONE;
            if (nodeName.equals("servizio"))
                tipo=SERVIZIO;
            // For any other tag name tipo keeps its previous value, 0 on a new object, and the
            // parser is not advanced.
            if (tipo!=0) {
                try {
                    id=parser.getAttributeValue(null,"id");
                    // An element without an id attribute returns false and its text is not read,
                    // so the parser stays on its start tag.
                    if (id!=null) {
                        nome=utilities.readSimpleTextNode(parser);
                        ret=true;
                    }
                }
                catch (Exception ex)
                {
                    ret=false;
                }
            }
            return ret;

        }
        public static final int PRESTAZIONE =1;
        public static final int SERVIZIO =2;
        public int tipo;
        public String id;
        public String nome;

        /**
         * 0 marks an object that matches neither kind, the value parseXmlNode tests before
         * reading.
         */
        public prestazione_servizio()
        {
            tipo=0;
        }
    }
}
