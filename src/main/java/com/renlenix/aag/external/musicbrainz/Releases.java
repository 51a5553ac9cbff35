/*
 * Fetches one artist's releases by MusicBrainz id and parses them with Common.extractAlbums; a
 * null reply gives an empty list, while a ClientException from Client.call propagates to the
 * caller.
 */
package com.renlenix.aag.external.musicbrainz;

import com.renlenix.aag.external.Client;
import com.renlenix.aag.external.ClientException;
import com.renlenix.aag.model.Album;
import com.renlenix.aag.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;

public class Releases {
	private static final String TAG = Releases.class.getName();

	public static List<Album> execute(String artistMbid)
			throws ClientException {
		String url = getUrl(artistMbid);
		Document doc = Client.call(url);
		LogUtil.i(TAG, "Finished calling " + url);
		List<Album> list;

		if (doc != null) {
			LogUtil.i(TAG, doc.asXML());
			list = Common.extractAlbums(doc);
		} else {
			LogUtil.i(TAG, "doc is null for " + artistMbid);
			list = new ArrayList<Album>();
		}
		return list;
	}

	private static String getUrl(String artistMbid) {
		StringBuffer url = new StringBuffer();
		url.append("http://musicbrainz.org/ws/1/");

		// type specifies that the response should be xml
		// inc includes 'Official' and url-rels
		url.append("artist/");
		url.append(artistMbid);
		// The plus sign stands for a space in the query string, separating the two include values
		// named above.
		url.append("?type=xml&inc=sa-Official+url-rels");

		return url.toString();
	}
}
