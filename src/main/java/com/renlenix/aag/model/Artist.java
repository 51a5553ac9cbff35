package com.renlenix.aag.model;

/**
 * An artist found on MusicBrainz, with how well its name matched the search.
 */
public class Artist {
	private String mbid;
	private int score;
	private String name;

	public String getMbid() {
		return mbid;
	}

	public void setMbid(String mbid) {
		this.mbid = mbid;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
