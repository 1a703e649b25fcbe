/*
 * Extracts two values from an XML response: the text of CallNameValueResult inside
 * CallNameValueResponse, and the text of Code inside Error, both under a Body child of the root.
 * parse hands the string to an XmlPullParser and then descends through parseResponse, parseBody
 * and the two leaf parsers. Each method loops over the start tags of its element's children until
 * that element's end tag, descending into known names and skipping others with skipElement.
 * Results stay in fields read afterwards through getCode and getCallResult.
 */
package com.tellalix.chipdnamobile;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class NameValueResponseParser
{
	NameValueResponseParser() {
	}
	
	String getCode() {
		return code;
	}
	
	String getCallResult() {
		return callResult;
	}

	/**
	 * Returns false on malformed XML or a read error. True only means the walk finished, not that
	 * either value was found; a fresh instance keeps null for any element that was absent.
	 */
	public boolean parse(final String rawData) {
		InputStream input = new ByteArrayInputStream(EncodingUtils.getBytes(rawData, "UTF-8"));
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(input, null);
			// Positions the parser on the root start tag so parseResponse iterates its children.
			parser.nextTag();
			parseResponse(parser);
			return true;
		} catch (XmlPullParserException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				input.close();
			} catch (IOException e) {
			}
		}
	}
	
	private void parseResponse(final XmlPullParser parser) throws XmlPullParserException, IOException {
		// The loop ends at this element's own end tag, because each child is consumed up to its
		// end tag by the called method before next() runs again.
		while(parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals(bodyNode)) {
				parseBody(parser);
			} else {
				skipElement(parser);
			}
		}
	}
	
	private void parseBody(final XmlPullParser parser) throws XmlPullParserException, IOException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals(nameValueResponseNode)) {
				parseNameValueResponse(parser);
			} else if (name.equals(errorNode)) {
				parseError(parser);
			} else {
				skipElement(parser);
			}
		}
	}
	
	private void parseNameValueResponse(final XmlPullParser parser) throws XmlPullParserException, IOException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if(name.equals(callResultNode)) {
				callResult = readText(parser);
			} else {
				skipElement(parser);
			}
		}
	}
	
	private void parseError(final XmlPullParser parser) throws XmlPullParserException, IOException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if(name.equals(codeNode)) {
				code = readText(parser);
			} else {
				skipElement(parser);
			}
		}
	}
	
	/**
	 * An empty element yields "". After reading text, nextTag moves onto the element's end tag so
	 * the caller's loop resumes at the right depth.
	 */
	private String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
	
	/**
	 * Must be called on a start tag. Example for <A><B/></A> starting at A: B opens to depth 2, B
	 * closes to 1, and A closes to 0, leaving the parser on </A>.
	 */
	private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("Badly formatted XML");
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
	
	String code = null;
	String callResult = null;
	private static final String bodyNode = "Body";
	private static final String nameValueResponseNode = "CallNameValueResponse";
	private static final String callResultNode = "CallNameValueResult";
	private static final String errorNode = "Error";
	private static final String codeNode = "Code";
}
