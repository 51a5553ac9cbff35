/*
 * Lists three constants, LASTFM, MUSICBRAINZ and SDCARD, with no fields or methods.
 */
package com.renlenix.aag.model;

public enum AlbumArtSource {
	LASTFM, MUSICBRAINZ, SDCARD
}
