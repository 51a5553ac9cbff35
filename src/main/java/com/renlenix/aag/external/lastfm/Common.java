/*
 * Shared helpers that turn LastFM XML replies into Album objects and encode query values.
 * extractAlbums fails first on any error element, then maps each album element through
 * extractAlbum and drops the ones that yield null. modifyString prepares caller text for the query
 * strings built by AlbumSearch and TopAlbums.
 */
package com.renlenix.aag.external.lastfm;

import com.renlenix.aag.external.ClientException;
import com.renlenix.aag.model.Album;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class Common {

	public static Album extractAlbum(Element albumElement) {

		Album album = new Album();
		Element name = albumElement.element("name");
		Element mbid = albumElement.element("mbid");
		Element artistNode = albumElement.element("artist");

        // An album element lacking a name, mbid or artist child yields null, which extractAlbums
        // filters out.
        if (name == null || mbid == null || artistNode == null) {
            return null;
        }

		String artist;

        // Try the artist text first, then its name child
        artist = artistNode.getTextTrim();

        // getTextTrim reads only the artist element's own text, so when the artist is given as a
        // nested name child that text trims to empty and the child is read instead.
        if (artist == null || artist.trim().length() == 0) {
            artist = artistNode.element("name").getTextTrim();
        }

        if (artist == null || artist.trim().length() == 0) {
            return null;
        }

        album.setName(name.getTextTrim());
        album.setMbid(mbid.getTextTrim());
        album.setArtist(artist);

        List<Element> imageList = albumElement.selectNodes("image");
        // When several images share a size, the last non-empty URL of that size wins; extralarge
        // fills the large image and large fills the thumbnail.
        for (Element imageElement : imageList) {
            String size = imageElement.attribute("size").getText();
            if ("extralarge".equalsIgnoreCase(size)) {
                String url = imageElement.getTextTrim();
                if (url == null || url.length() == 0) {
                    continue;
                }
                album.setLargeImageUrl(url);
            }
            if ("large".equalsIgnoreCase(size)) {
                String url = imageElement.getTextTrim();
                if (url == null || url.length() == 0) {
                    continue;
                }
                album.setThumbnailImageUrl(url);
            }
        }
        return album;
    }

    public static List<Album> extractAlbums(Document doc) throws ClientException {

        List<Album> albums = new ArrayList<Album>();
        List<Element> errors = doc.selectNodes("//error");
        // Only the first error element's text is reported.
        if (errors.size() > 0) {
            Element error = errors.get(0);
            throw new ClientException(error.getText());
        }
        // The //album path matches album elements at any depth in the reply.
        List<Element> list = doc.selectNodes("//album");
        for (Element albumElement : list) {

            Album album = extractAlbum(albumElement);
            if (album != null) {
                albums.add(album);
            }
        }
        return albums;
    }

    public static String modifyString(String string) {

        String trimmed = string.replace("\"", "'");
        // Double quotes become single quotes before form-encoding, so Rock "n" Roll turns into
        // Rock+%27n%27+Roll.
        return URLEncoder.encode(trimmed);
    }
}
