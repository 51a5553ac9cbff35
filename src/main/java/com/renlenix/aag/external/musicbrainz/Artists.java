/*
 * Looks up artists by name on the MusicBrainz web service and turns the XML reply into Artist
 * objects. execute builds the query with getUrl, which encodes the name through modifyString,
 * fetches it with Client.call and passes the document to extractArtists, which reads each artist
 * element through extractArtist. A null document gives an empty list.
 */
package com.renlenix.aag.external.musicbrainz;

import com.renlenix.aag.external.Client;
import com.renlenix.aag.external.ClientException;
import com.renlenix.aag.model.Artist;
import com.renlenix.aag.util.LogUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom4j.Dom4jXPath;

public class Artists {
	private static final String TAG = Artists.class.getName();

	public static List<Artist> execute(String artistName)
			throws ClientException {
		String url = getUrl(artistName);
		Document doc = Client.call(url);
		LogUtil.i(TAG, "Finished calling " + url);
		List<Artist> list;

		if (doc != null) {
			LogUtil.i(TAG, doc.asXML());
			list = extractArtists(doc);
		} else {
			LogUtil.i(TAG, "doc is null for " + artistName);
			list = new ArrayList<Artist>();
		}
		return list;
	}

	private static String getUrl(String artistName) {
		StringBuffer url = new StringBuffer();
		url.append("http://musicbrainz.org/ws/1/");
		// type specifies that the response should be xml
		url.append("artist/?type=xml&name=");

		String modifiedString = modifyString(artistName);
		url.append(modifiedString);

		return url.toString();
	}

	/**
	 * Double quotes become single quotes before URL encoding, so Guns "N" Roses becomes
	 * Guns+%27N%27+Roses.
	 */
	public static String modifyString(String string) {
		String result = string.replace("\"", "'");
		return URLEncoder.encode(result);
	}

	public static List<Artist> extractArtists(Document doc)
			throws ClientException {
		// Reply elements sit in the root's namespace, so its URI is bound to the prefix mb; an
		// unprefixed name test would not match them.
		Namespace ns = doc.getRootElement().getNamespace();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("mb", ns.getText());
		map.put("ext", "http://musicbrainz.org/ns/ext-1.0#");

		List<Artist> artists = new ArrayList<Artist>();
		try {
			XPath xpath = new Dom4jXPath("//mb:artist");
			xpath.setNamespaceContext(new SimpleNamespaceContext(map));

			List<Element> artistElements = xpath.selectNodes(doc);
			for (Element artistElement : artistElements) {
				Artist artist = extractArtist(artistElement);
				if (artist != null) {
					artists.add(artist);
				}
			}
		} catch (JaxenException e) {
			// An XPath failure is only logged, so execute returns an empty list rather than
			// throwing.
			LogUtil.e(TAG, "Problem reading artists", e);
		}

		return artists;
	}

	/**
	 * Reads the id and score attributes and the trimmed name child; a score that is not an integer
	 * string makes Integer.parseInt throw NumberFormatException.
	 */
	private static Artist extractArtist(Element artistElement) {
		Artist artist = new Artist();
		String mbid = artistElement.attribute("id").getValue();
		artist.setMbid(mbid);

		int score = Integer.parseInt(artistElement.attribute("score")
				.getValue());
		artist.setScore(score);

		String artistName = artistElement.element("name").getTextTrim();
		artist.setName(artistName);

		return artist;
	}
}
