/*
 * Serves every path from one handler on a single server per JVM, dispatching on path and query to
 * builders that turn catalogue rows into Last.fm XML, MusicBrainz XML or cover images. The rows
 * are read once, when the handler is built, and the pooled request threads only read them. In the
 * catalogue's ASIN column, a url: prefix makes the ASIN a MusicBrainz URL relation instead of an
 * asin element, and a dash means no ASIN.
 */
package com.renlenix.aag.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the web services that the app calls and no machine here reaches: Last.fm 2.0
 * (ws.audioscrobbler.com), MusicBrainz web service 1 (musicbrainz.org) and Amazon's cover images
 * (images.amazon.com). One HTTP server on 127.0.0.1 port 80, to which stubs/hosts maps the three
 * names, computes each answer from the request and the catalogue in stubs/catalogue.tsv; covers
 * are JPEGs of one colour per album, large ones 300 px and small ones 8 px.
 */
public class WebServices implements HttpHandler {
	private static final String MB_NS = "http://musicbrainz.org/ns/mmd-1.0#";
	private static final String EXT_NS = "http://musicbrainz.org/ns/ext-1.0#";
	private static final Pattern AMAZON = Pattern.compile("/images/P/([^.]+)\\.01\\.([LM])ZZZZZZZ\\.jpg");
	private static final Pattern LASTFM_COVER = Pattern.compile("/covers/([^/]+)/(large|extralarge)\\.jpg");
	private static final Pattern MB_ARTIST = Pattern.compile("/ws/1/artist/([^/?]+)");

	private static HttpServer server;

	/** One album of the catalogue. */
	private static class Entry {
		String artist, artistMbid, album, albumMbid, asin;
		boolean asinAsRelation, onLastFm;
	}

	private final List<Entry> catalogue = new ArrayList<Entry>();

	private WebServices() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/catalogue.tsv"), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] f = line.split("\t");
			Entry e = new Entry();
			e.artist = f[0];
			e.artistMbid = f[1];
			e.album = f[2];
			e.albumMbid = f[3];
			e.asinAsRelation = f[4].startsWith("url:");
			e.asin = f[4].equals("-") ? null : f[4].replace("url:", "");
			e.onLastFm = f[5].equals("yes");
			catalogue.add(e);
		}
	}

	/**
	 * Starts the server once for this JVM; a later call, from this or another class loader, finds
	 * the port taken and leaves the running server to answer.
	 */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException alreadyServed) {
			return;
		}
		server.createContext("/", new WebServices());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		Matcher amazon = AMAZON.matcher(path);
		Matcher lastFmCover = LASTFM_COVER.matcher(path);
		Matcher mbArtist = MB_ARTIST.matcher(path);
		if (amazon.matches()) {
			sendCover(exchange, find(null, amazon.group(1)), amazon.group(2).equals("L"));
		} else if (lastFmCover.matches()) {
			sendCover(exchange, find(lastFmCover.group(1), null), lastFmCover.group(2).equals("extralarge"));
		} else if (path.equals("/2.0/") && "artist.gettopalbums".equals(query.get("method"))) {
			lastFmTopAlbums(exchange, query.get("artist"));
		} else if (path.equals("/2.0/") && "album.search".equals(query.get("method"))) {
			lastFmAlbumSearch(exchange, query.get("album"));
		} else if (path.equals("/ws/1/artist/") && query.containsKey("name")) {
			musicBrainzArtists(exchange, query.get("name"));
		} else if (mbArtist.matches()) {
			musicBrainzReleases(exchange, mbArtist.group(1));
		} else if (path.equals("/ws/1/release/") && query.containsKey("title")) {
			musicBrainzReleaseSearch(exchange, query.get("title"));
		} else {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private void lastFmTopAlbums(HttpExchange exchange, String artist) throws IOException {
		StringBuilder albums = new StringBuilder();
		for (Entry e : catalogue) {
			if (e.onLastFm && e.artist.equalsIgnoreCase(artist)) {
				albums.append(lastFmAlbum(e, "<artist><name>" + xml(e.artist) + "</name><mbid>" + e.artistMbid
						+ "</mbid></artist>"));
			}
		}
		if (albums.length() == 0) {
			sendXml(exchange, 400, "<lfm status=\"failed\"><error code=\"6\">The artist you supplied could not be found</error></lfm>");
		} else {
			sendXml(exchange, 200, "<lfm status=\"ok\"><topalbums artist=\"" + xml(artist) + "\">" + albums
					+ "</topalbums></lfm>");
		}
	}

	private void lastFmAlbumSearch(HttpExchange exchange, String title) throws IOException {
		StringBuilder albums = new StringBuilder();
		for (Entry e : catalogue) {
			if (e.onLastFm && contains(e.album, title)) {
				albums.append(lastFmAlbum(e, "<artist>" + xml(e.artist) + "</artist>"));
			}
		}
		// Returns every match in one response, without the opensearch totals and paging that
		// Last.fm's album.search adds.
		sendXml(exchange, 200, "<lfm status=\"ok\"><results for=\"" + xml(title) + "\"><albummatches>" + albums
				+ "</albummatches></results></lfm>");
	}

	private static String lastFmAlbum(Entry e, String artist) {
		String cover = "http://ws.audioscrobbler.com/covers/" + e.albumMbid + "/";
		return "<album><name>" + xml(e.album) + "</name>" + artist + "<mbid>" + e.albumMbid + "</mbid>"
				+ "<image size=\"small\"></image><image size=\"large\">" + cover + "large.jpg</image>"
				+ "<image size=\"extralarge\">" + cover + "extralarge.jpg</image></album>";
	}

	/**
	 * Scores each artist by how much of its name the search covers: 100 for the same name, the
	 * shorter name's share of the longer one when one holds the other, and no artist otherwise.
	 */
	private void musicBrainzArtists(HttpExchange exchange, String name) throws IOException {
		StringBuilder artists = new StringBuilder();
		List<String> listed = new ArrayList<String>();
		for (Entry e : catalogue) {
			if (listed.contains(e.artistMbid) || !(contains(e.artist, name) || contains(name, e.artist))) {
				continue;
			}
			listed.add(e.artistMbid);
			// Derives the score from name lengths alone, so "Blu" against Blur gives 100 * 3 / 4 =
			// 75. MusicBrainz's own search ranks matches by its search index instead.
			int score = 100 * Math.min(name.length(), e.artist.length()) / Math.max(name.length(), e.artist.length());
			artists.append("<artist id=\"").append(e.artistMbid).append("\" ext:score=\"").append(score)
					.append("\"><name>").append(xml(e.artist)).append("</name></artist>");
		}
		sendXml(exchange, 200, "<metadata xmlns=\"" + MB_NS + "\" xmlns:ext=\"" + EXT_NS + "\"><artist-list count=\""
				+ listed.size() + "\">" + artists + "</artist-list></metadata>");
	}

	private void musicBrainzReleases(HttpExchange exchange, String artistMbid) throws IOException {
		StringBuilder releases = new StringBuilder();
		String artist = null;
		for (Entry e : catalogue) {
			if (e.artistMbid.equals(artistMbid)) {
				artist = e.artist;
				releases.append(musicBrainzRelease(e, ""));
			}
		}
		if (artist == null) {
			sendXml(exchange, 404, "<error><text>Not found</text></error>");
			return;
		}
		sendXml(exchange, 200, "<metadata xmlns=\"" + MB_NS + "\"><artist id=\"" + artistMbid + "\"><name>" + xml(artist)
				+ "</name><release-list>" + releases + "</release-list></artist></metadata>");
	}

	private void musicBrainzReleaseSearch(HttpExchange exchange, String title) throws IOException {
		StringBuilder releases = new StringBuilder();
		for (Entry e : catalogue) {
			if (contains(e.album, title)) {
				releases.append(musicBrainzRelease(e, "<artist id=\"" + e.artistMbid + "\"><name>" + xml(e.artist)
						+ "</name></artist>"));
			}
		}
		sendXml(exchange, 200, "<metadata xmlns=\"" + MB_NS + "\"><release-list>" + releases
				+ "</release-list></metadata>");
	}

	private static String musicBrainzRelease(Entry e, String artist) {
		String asin = "";
		if (e.asin != null && e.asinAsRelation) {
			asin = "<relation-list target-type=\"Url\"><relation type=\"AmazonAsin\" target=\"http://www.amazon.com/gp/product/"
					+ e.asin + "\"/></relation-list>";
		} else if (e.asin != null) {
			asin = "<asin>" + e.asin + "</asin>";
		}
		return "<release id=\"" + e.albumMbid + "\" type=\"Album Official\"><title>" + xml(e.album) + "</title>" + asin
				+ artist + "</release>";
	}

	private Entry find(String albumMbid, String asin) {
		for (Entry e : catalogue) {
			if (e.albumMbid.equals(albumMbid) || (asin != null && asin.equals(e.asin))) {
				return e;
			}
		}
		return null;
	}

	private static void sendCover(HttpExchange exchange, Entry e, boolean large) throws IOException {
		if (e == null) {
			send(exchange, 404, "text/plain", "No cover".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int size = large ? 300 : 8;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int rgb = colourOf(e);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		send(exchange, 200, "image/jpeg", jpeg.toByteArray());
	}

	/**
	 * The album's own colour: a hue from its MBID at full brightness.
	 */
	private static int colourOf(Entry e) {
		float hue = (e.albumMbid.hashCode() & 0xffff) / 65536f;
		return Color.HSBtoRGB(hue, 0.8f, 0.9f) & 0xffffff;
	}

	private static boolean contains(String text, String part) {
		return part != null && text.toLowerCase().contains(part.toLowerCase());
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void sendXml(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, "text/xml; charset=utf-8",
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
