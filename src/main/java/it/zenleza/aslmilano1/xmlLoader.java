/*
 * Loads a list of items from an XML file. readXml opens the file, and parseXML creates one T per
 * child element of the root by reflection and lets it parse itself. load() does this on the
 * calling thread and throws on failure. load(handler) runs the same work in an AsyncTask and
 * passes the list or the caught exception to the handler.
 */
package it.zenleza.aslmilano1;

import android.os.AsyncTask;
import android.util.Xml;

import it.zenleza.android.utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class xmlLoader<T extends xmlloadable> {
	private Class<T> m_class;
	private String xmlFile;
	private String rootNodeName;

	public xmlLoader(Class<T> itemClass, String _xmlFile, String _rootNodeName) {
		m_class = itemClass;
		xmlFile = _xmlFile;
		rootNodeName = _rootNodeName;
	}

	private List<T> parseXML(InputStream in)
			throws XmlPullParserException, IOException, IllegalAccessException, InstantiationException {
		List<T> myList = new ArrayList<T>();

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();

			parser.require(XmlPullParser.START_TAG, null, rootNodeName);
			// The loop ends at the first END_TAG read here, meant to be the root's, so
			// parseXmlNode must leave the parser on its own element's end tag. A rejected element
			// is passed to utilities.skip.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				String name = parser.getName();

				// newInstance needs T to have an accessible no-argument constructor; each child
				// element gets a fresh instance.
				T newItem = m_class.newInstance();

				if (newItem.parseXmlNode(parser) == true) {
					myList.add(newItem);
				} else {
					utilities.skip(parser);
				}
			}
		} finally {
			in.close();
		}

		return myList;
	}

	private List<T> readXml() throws XmlPullParserException, IOException, InstantiationException, IllegalAccessException {
		File file = new File(xmlFile);

		// A missing file yields null rather than an empty list or an exception.
		if (file.exists() == false) {
			return null;
		}

		FileInputStream fis = new FileInputStream(xmlFile);
		BufferedInputStream bis = new BufferedInputStream(fis, 64 * 1024);

		try {
			return parseXML(bis);
		} finally {
			bis.close();
			fis.close();
		}
	}

	public void load(xmlLoaderResponse<T> handler) {
		// The handler is kept in a field that is read when the task finishes, so the latest call's
		// handler receives the result.
		delegate = handler;
		new AsyncLoader().execute("");
	}

	public List<T> load() throws XmlPullParserException, InstantiationException, IllegalAccessException, IOException {
		return readXml();
	}

    public interface xmlLoaderResponse<T> {
        void onLoadComplete(List<T> data, Exception exc);
    }

    private xmlLoaderResponse<T> delegate = null;

    private class _xResult {
    	public List<T> list;
    	public Exception ex;
    }

    private class AsyncLoader extends AsyncTask<String, Void, _xResult> {
        @Override
        protected _xResult doInBackground(String... path) {
        	_xResult result = new _xResult();
        	result.ex = null;

			try {
				result.list = xmlLoader.this.readXml();
			} catch (Exception xExc) {
				result.ex = xExc;
			}

            return result;
        }

        @Override
        protected void onPostExecute(_xResult result) {
			if(delegate != null) {
				delegate.onLoadComplete(result.list, result.ex);
			}
        }
    }
}
