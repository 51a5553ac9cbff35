/*
 * Performs one blocking HTTP GET per call and parses the response body as XML with dom4j. Each
 * call builds fresh HTTP parameters, a scheme registry with only http on port 80, a thread-safe
 * connection manager and a DefaultHttpClient, then executes the request and hands the entity
 * stream to a SAXReader. A URL that cannot be parsed yields null. Transport, empty-body, stream
 * and parse failures surface as ClientException. The LastFM lookups treat null as no results and
 * let ClientException pass to their callers.
 */
package com.renlenix.aag.external;

import com.renlenix.aag.GrabberApplication;
import com.renlenix.aag.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * HTTP client that fetches XML documents.
 */
public class Client {
	
	private static final String TAG = Client.class.getName();
	
	/**
	 * Appended as the api_key query parameter by the LastFM URL builders.
	 */
	public static final String LASTFM_API_KEY = "YOUR_LASTFM_API_KEY";
	
	public static final String LASTFM_BASE_URL = "http://ws.audioscrobbler.com/2.0/";
	
	public static final String MUSICBRAINZ_BASE_URL = "http://musicbrainz.org/ws/1/";
	
	/**
	 * Upper bound on open connections held by the connection manager built in call.
	 */
	private static final int MAX_TOTAL_CONNECTIONS = 30;
	
	private static final int HTTP_PORT = 80;
	
	/**
	 * Both timeouts are in milliseconds, so 15000 gives up after 15 seconds of waiting to connect
	 * or of waiting for the next data.
	 */
	private static final int SOCKET_TIMEOUT = 15000;
	
	private static final int CONNECTION_TIMEOUT = 15000;
	
	public static Document call(String url) throws ClientException {
		
		LogUtil.d(TAG, "Calling " + url);
		
		HttpParams parameters = new BasicHttpParams();
		HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(parameters, "UTF-8");
        // Turns off the Expect: 100-continue handshake, which adds nothing for a GET that sends no
        // body.
        HttpProtocolParams.setUseExpectContinue(parameters, false);
		HttpProtocolParams.setUserAgent(parameters, GrabberApplication.getUserAgent());
		
		// Sets the maximum number of connections allowed.
        ConnManagerParams.setMaxTotalConnections(parameters, MAX_TOTAL_CONNECTIONS);
        
		// Sets the timeout until a connection is established. A value of zero means the timeout is not used.
		HttpConnectionParams.setConnectionTimeout(parameters, CONNECTION_TIMEOUT);
		// Sets the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(parameters, SOCKET_TIMEOUT);
		
		SchemeRegistry schReg = new SchemeRegistry();
        // Only the http scheme on port 80 is registered, so requests go over plain http.
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), HTTP_PORT));
        ClientConnectionManager conMgr =
            new ThreadSafeClientConnManager(parameters, schReg);

	    DefaultHttpClient httpclient = new DefaultHttpClient(conMgr, parameters);
		
		HttpGet httpget;
		try {
			// HttpGet parses the string into a URI and throws IllegalArgumentException for a
			// malformed one, such as a query holding an unencoded space; that case returns null
			// rather than throwing.
			httpget = new HttpGet(url);
		}
		catch (IllegalArgumentException e) {
			LogUtil.e(Client.class.getName(), "Problem making call to url:" + url, e);
			return null;
		}
		
		HttpResponse response;
		try {
			// Any HTTP status comes back here without an exception, so an error reply still goes
			// on to be parsed, which lets Common.extractAlbums report the error element it
			// carries.
			response = httpclient.execute(httpget);
		} catch (ClientProtocolException e) {
			throw new ClientException("Unable to make call: " + url, e);
		} catch (IOException e) {
			throw new ClientException("Unable to make call: " + url, e);
		}
		
		InputStream instream;
		
		// Get hold of the response entity
		HttpEntity entity = response.getEntity();
		
		// A response with no body has nothing to parse, so it is reported as a failed call.
		if (entity == null) {
			throw new ClientException("Unable to make call: " + url);
		}
		try {
			instream = entity.getContent();
		} catch (IllegalStateException e) {
			throw new ClientException("Unable to make call: " + url, e);
		} catch (IOException e) {
			throw new ClientException("Unable to make call: " + url, e);
		}
		SAXReader reader = new SAXReader();
		// Never resolve external entities from remote documents.
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document document;
		try {
			// The reader consumes the stream to its end; a body that is not well-formed XML raises
			// DocumentException, rethrown as ClientException.
			document = reader.read(instream);
		} catch (DocumentException e) {
			throw new ClientException("Unable to read inputStream: " + url);
		}
		return document;
	}
}
