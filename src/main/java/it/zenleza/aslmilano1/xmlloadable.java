/*
 * Contract for items built by xmlLoader: parse the current element, returning false to have it
 * skipped.
 */
package it.zenleza.aslmilano1;

import org.xmlpull.v1.XmlPullParser;

public interface xmlloadable {
	boolean parseXmlNode(XmlPullParser parser);
}
