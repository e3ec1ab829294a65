package com.altero.pugpig.util;

import android.util.Xml;

import com.altero.pugpig.app.Application;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Reads an XML property list: dict becomes Dictionary, array ArrayList, string String, integer
 * Integer (Long when too large), real Double, true and false Boolean.
 */
public class PropertyList {
	private static final String ASSET_PATH = "/android_asset/";

	/**
	 * The list's root value, or null when the URL can't be read or parsed.
	 */
	public static Object withContentsOfURL(URL url) {
		if (url == null)
			return null;
		String spec = url.toExternalForm();
		boolean asset = url.getProtocol().equals("file") && url.getPath().startsWith(ASSET_PATH);
		try (InputStream in = asset
				? Application.context().getAssets().open(url.getPath().substring(ASSET_PATH.length()))
				: url.openStream()) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			int event = parser.next();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && !parser.getName().equals("plist"))
					return readValue(parser);
				event = parser.next();
			}
		} catch (IOException | XmlPullParserException | RuntimeException e) {
			PPLog.Log("Could not read property list %s: %s", spec, e.getMessage());
		}
		return null;
	}

	/**
	 * Reads the value whose start tag the parser is on, leaving it on the matching end tag.
	 */
	private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		switch (parser.getName()) {
			case "dict":
				Dictionary dictionary = new Dictionary();
				String key = null;
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					if (parser.getName().equals("key")) {
						key = parser.nextText();
					} else {
						dictionary.setObject(readValue(parser), key);
					}
				}
				return dictionary;
			case "array":
				ArrayList<Object> array = new ArrayList<>();
				while (parser.nextTag() == XmlPullParser.START_TAG)
					array.add(readValue(parser));
				return array;
			case "true":
			case "false":
				boolean value = parser.getName().equals("true");
				parser.nextTag();
				return value;
			case "integer":
				long number = Long.parseLong(parser.nextText().trim());
				return number == (int) number ? (Object) (int) number : (Object) number;
			case "real":
				return Double.parseDouble(parser.nextText().trim());
			default:
				return parser.nextText();
		}
	}
}
