/*
 * Pull-parsing helpers: getParser returns a parser already positioned on the root start tag, which
 * is the state skip requires. The attribute readers return false, null or -1 when an attribute is
 * missing.
 */
package com.raltarex.mobileaccessforandroid.utils;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlUtils {

	/**
	 * Namespace processing is on and the encoding is detected from the stream; nextTag throws if
	 * the document does not begin with an element.
	 */
	static public XmlPullParser getParser(InputStream in) throws XmlPullParserException, IOException {

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		parser.nextTag();

		return parser;
	}


	/**
	 * Must be called on a START_TAG. It counts nested tags until the depth returns to zero,
	 * leaving the parser on the matching END_TAG; for <a><b/></a> the depth goes 1, 2, 1, 0.
	 */
	public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	static public boolean parseBooleanAttribute(XmlPullParser parser, String attributeName) {

		String str = parser.getAttributeValue(null, attributeName);
		if (str != null) {
			return Boolean.parseBoolean(str);
		}
		return false;
	}

	/**
	 * The delimiter is a regular expression, so characters such as "|" or "." must be escaped.
	 */
	static public String[] parseStringArrayAttribute(XmlPullParser parser,String attributeName, String delimiter) {

		String str = parser.getAttributeValue(null, attributeName);
		if (str != null) {
			return str.split(delimiter);
		}
		return null;
	}

	
	/**
	 * Returns -1 for a missing or non-numeric value, so a stored -1 cannot be told apart from an
	 * absent one.
	 */
	static public int parseIntegerAttribute(XmlPullParser parser,String attributeName) {
		
		String str = parser.getAttributeValue(null, attributeName);
		if (str != null) {
			try {
				int ret = Integer.parseInt(str);
				return ret;
			} catch (NumberFormatException e) {
				
			}
		}
		return -1;
	}
}
