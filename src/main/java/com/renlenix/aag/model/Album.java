/*
 * An album record whose identity is only its int id. Name, artist, mbid and the image urls can
 * change after construction, while id and path are fixed once set. equals and hashCode both use
 * the id alone, so hash sets and queues keep one album per id.
 */
package com.renlenix.aag.model;

import java.io.Serializable;

/**
 * An album on the device or found by a search. Albums are equal when their album ids are, so the
 * device holds one album per album id.
 */
public class Album implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Sole key for equality and hashing; 0 when the no-argument constructor is used.
	 */
	private int id;
	private String name;
	private String artist;
	private String path;
	private String mbid;
	private String largeImageUrl;
	private String thumbnailImageUrl;

	/**
	 * Leaves id at 0 and every string null, so all albums built this way are equal to one another.
	 */
	public Album() {
	}

	/**
	 * Path has no setter, so it can only be given here.
	 */
	public Album(int id, String name, String artist, String path) {
		this.id = id;
		this.name = name;
		this.artist = artist;
		this.path = path;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getPath() {
		return path;
	}

	public String getMbid() {
		return mbid;
	}

	public void setMbid(String mbid) {
		this.mbid = mbid;
	}

	public String getLargeImageUrl() {
		return largeImageUrl;
	}

	public void setLargeImageUrl(String largeImageUrl) {
		this.largeImageUrl = largeImageUrl;
	}

	public String getThumbnailImageUrl() {
		return thumbnailImageUrl;
	}

	public void setThumbnailImageUrl(String thumbnailImageUrl) {
		this.thumbnailImageUrl = thumbnailImageUrl;
	}

	@Override
	public boolean equals(Object o) {
		// Two albums with the same id are equal even when name or artist differ; for example,
		// Album(7,"B","x") equals Album(7,"B","y").
		return o instanceof Album && ((Album) o).id == id;
	}

	@Override
	public int hashCode() {
		// Returning the id keeps hashCode consistent with equals, so equal albums always hash
		// alike.
		return id;
	}
}
