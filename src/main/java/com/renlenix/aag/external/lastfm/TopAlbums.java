/*
 * Requests an artist's top albums through LastFM's artist.gettopalbums method and maps the XML
 * reply to Album objects via Common.extractAlbums. The flow mirrors AlbumSearch: build the URL,
 * call Client.call, log the raw reply, and fall back to an empty list when the document is null.
 */
package com.renlenix.aag.external.lastfm;

import com.renlenix.aag.external.Client;
import com.renlenix.aag.external.ClientException;
import com.renlenix.aag.model.Album;
import com.renlenix.aag.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;

/**
 * Fetches an artist's top albums from LastFM.
 */
public class TopAlbums {

    private static final String TAG = TopAlbums.class.getName();

    /**
     * Looks up the top albums of the given artist.
     * 
     * @param artist
     * @return AlbumList
     * @throws ClientException
     */
    public static List<Album> execute(String artist) throws ClientException {

        String url = getUrl(artist);
        Document doc = Client.call(url);
        LogUtil.i(TAG, "Finished calling " + url);
        List<Album> list;
        // Client.call returns null only when the URL cannot be parsed; transport and XML failures
        // throw ClientException and pass through to the caller.
        if (doc != null) {
            LogUtil.i(TAG, doc.asXML());
            list = Common.extractAlbums(doc);
        }
        else {
            LogUtil.i(TAG, "doc is null for " + artist);
            list = new ArrayList<Album>();
        }
        return list;
    }

    private static String getUrl(String artist) {

        StringBuffer url = new StringBuffer();
        url.append(Client.LASTFM_BASE_URL);
        // The artist name is encoded, so a slash cannot split the query; for AC/DC the value sent
        // is AC%2FDC.
        url.append("?method=artist.gettopalbums&artist=").append(Common.modifyString(artist));
        url.append("&api_key=").append(Client.LASTFM_API_KEY);
        return url.toString();
    }
}
