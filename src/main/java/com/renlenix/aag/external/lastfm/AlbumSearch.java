/*
 * Runs a LastFM album.search query for a title and converts the XML reply into Album objects
 * through Common.extractAlbums. A null document from Client.call becomes an empty list, while an
 * error element in the reply or a failed call surfaces as ClientException.
 */
package com.renlenix.aag.external.lastfm;

import com.renlenix.aag.external.Client;
import com.renlenix.aag.external.ClientException;
import com.renlenix.aag.model.Album;
import com.renlenix.aag.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;

public class AlbumSearch {

	private static final String TAG = AlbumSearch.class.getName();

	public static List<Album> searchAlbums(String searchString) throws ClientException {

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
		url.append(Client.LASTFM_BASE_URL);
		// The title is the only caller-supplied part of the URL, so it alone passes through
		// modifyString.
		url.append("?method=album.search&album=").append(Common.modifyString(searchString));
		url.append("&api_key=").append(Client.LASTFM_API_KEY);
		return url.toString();
	}
}
