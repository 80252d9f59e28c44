/*
 * Splits the query once, in the constructor, into a map that getQueryParamValue then reads.
 */
package org.soldaria.oauth;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the parameters of a query string such as "k=v&k2=v2". Values are URL-decoded.
 */
public class QueryStringParser {

	private final Map<String, String> params = new HashMap<String, String>();

	public QueryStringParser(String queryString) {
		// An empty query gives one parameter, "", with the value "". When a name repeats, its last
		// value wins.
		for (String param : queryString.split("&")) {
			int eq = param.indexOf('=');
			// A name without "=" maps to "", so its lookup returns "" rather than null.
			if (eq == -1) {
				params.put(param, "");
			} else {
				// Only the first "=" splits the parameter: "a=b=c" gives the name "a" and the
				// value "b=c". Names are not decoded.
				params.put(param.substring(0, eq), decode(param.substring(eq + 1)));
			}
		}
	}

	/**
	 * Returns null when the query has no such parameter.
	 */
	public String getQueryParamValue(String name) {
		return params.get(name);
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, OAuthConstants.ENCODING);
		} catch (UnsupportedEncodingException e) {
			// If the encoding is unsupported, the raw value is kept.
			Log.e("soldaria", "Encoding " + OAuthConstants.ENCODING + " not supported", e);
			return value;
		}
	}
}
