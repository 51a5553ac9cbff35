/*
 * Turns a MusicBrainz XML reply into Album objects for both Releases and ReleasesSearch.
 * extractAlbums binds the root namespace to the prefix mb, reads one artist name and passes each
 * release element, with the same prefix map, to extractAlbum, which finds an ASIN and builds
 * Amazon image URLs from it; releases without an ASIN are dropped.
 */
package com.renlenix.aag.external.musicbrainz;

import com.renlenix.aag.external.ClientException;
import com.renlenix.aag.model.Album;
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

public class Common {
	private static final String TAG = Common.class.getName();

	@SuppressWarnings("unchecked")
	public static List<Album> extractAlbums(Document doc)
			throws ClientException {
		List<Album> albums = new ArrayList<Album>();
		Namespace ns = doc.getRootElement().getNamespace();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("mb", ns.getText());
		try {
			XPath xpath = new Dom4jXPath("//mb:artist/mb:name");
			xpath.setNamespaceContext(new SimpleNamespaceContext(map));
			// The first artist name in document order is given to every album; if there is none,
			// no release is read and the list is empty.
			Element artistNameElement = (Element) xpath.selectSingleNode(doc);
			if (artistNameElement != null) {
				String artistName = artistNameElement.getTextTrim();
				xpath = new Dom4jXPath("//mb:release");
				xpath.setNamespaceContext(new SimpleNamespaceContext(map));
				List<Element> releaseElements = xpath.selectNodes(doc);
				for (Element releaseElement : releaseElements) {
					Album album = extractAlbum(releaseElement, map);
					if (album != null) {
						album.setArtist(artistName);
						albums.add(album);
					}
				}
			}
		} catch (JaxenException e) {
			LogUtil.e(TAG, "Problem reading artists", e);
		}

		return albums;
	}

	@SuppressWarnings("unchecked")
	private static Album extractAlbum(Element releaseElement,
			HashMap<String, String> map) {
		Album album = new Album();

		String mbid = releaseElement.attribute("id").getValue();
		album.setMbid(mbid);

		String albumName = releaseElement.element("title").getTextTrim();
		album.setName(albumName);

		// The ASIN is taken from the asin element if present
		String asin = null;
		Element asinElement = releaseElement.element("asin");
		// An empty asin element leaves asin null, so the relation fallback is tried.
		if (asinElement != null && asinElement.getTextTrim().length() > 0) {
			asin = asinElement.getTextTrim();
		}

		// Otherwise fall back to the AmazonAsin url relations of the release
		if (asin == null) {
			try {
				// Evaluated with the release element as context, so it sees only that release's
				// own relation lists.
				XPath xpath = new Dom4jXPath(
						"mb:relation-list[@target-type='Url']/mb:relation[@type='AmazonAsin']");
				xpath.setNamespaceContext(new SimpleNamespaceContext(map));

				List<Element> asinRelationUrlElements = xpath
						.selectNodes(releaseElement);
				// Each pass overwrites asin, so the last relation wins; a target ending in
				// /product/ABC123 gives ABC123, and one with no slash is kept whole since
				// lastIndexOf returns -1.
				for (Element element : asinRelationUrlElements) {
					String asinUrl = element.attribute("target").getValue();
					int index = asinUrl.lastIndexOf("/");
					asin = asinUrl.substring(index + 1, asinUrl.length());
				}
			} catch (JaxenException e) {
				LogUtil.e(TAG, "Problem reading artists", e);
			}
		}

		if (asin != null) {
			// The literal ASIN in each template is swapped for the real one by replace.
			String largeImageUrl = "http://images.amazon.com/images/P/ASIN.01.LZZZZZZZ.jpg"
					.replace("ASIN", asin);
			album.setLargeImageUrl(largeImageUrl);

			String thumbnailImageUrl = "http://images.amazon.com/images/P/ASIN.01.MZZZZZZZ.jpg"
					.replace("ASIN", asin);
			album.setThumbnailImageUrl(thumbnailImageUrl);
		} else {
			// A null album makes extractAlbums skip this release.
			album = null;
		}

		return album;
	}

	public static String modifyString(String string) {
		String result = string.replace("\"", "'");
		return URLEncoder.encode(result);
	}
}
