/*
 * Searches releases by title and parses the reply with Common.extractAlbums, so albums come back
 * with ASIN-based image URLs and releases without an ASIN are left out; a null reply gives an
 * empty list.
 */
package com.renlenix.aag.external.musicbrainz;

import com.renlenix.aag.external.Client;
import com.renlenix.aag.external.ClientException;
import com.renlenix.aag.model.Album;
import com.renlenix.aag.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;

public class ReleasesSearch {
	private static final String TAG = ReleasesSearch.class.getName();

	public static List<Album> searchAlbums(String searchString)
			throws ClientException {
		String url = getUrl(searchString);
		Document doc = Client.call(url);
		LogUtil.i(TAG, "Finished calling " + url);
		List<Album> list;

		if (doc != null) {
			LogUtil.i(TAG, doc.asXML());
			list = Common.extractAlbums(doc);
		} else {
			LogUtil.i(TAG, "doc is null for " + searchString);
			list = new ArrayList<Album>();
		}
		return list;
	}

	private static String getUrl(String searchString) {
		StringBuffer url = new StringBuffer();
		url.append("http://musicbrainz.org/ws/1/");

		// type specifies that the response should be xml
		url.append("release/?title=");
		// The title goes through Common.modifyString, so quotes become apostrophes and the text is
		// URL-encoded before type=xml is appended.
		url.append(Common.modifyString(searchString));
		url.append("&type=xml");

		return url.toString();
	}
}
