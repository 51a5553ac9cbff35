package com.renlenix.aag.artfetcher;

import com.renlenix.aag.model.Album;

import java.util.ArrayList;
import java.util.List;

/**
 * A Singleton AlbumQueue that is used to hold albums to grab images for
 * 
 */
public class AlbumQueue {
	/**
	 * One static list shared by every caller for the life of the process.
	 */
	private static List<Album> queue = new ArrayList<Album>();

	public static List<Album> getQueue() {
		return queue;
	}

	public static boolean hasAlbums() {
		if (queue.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	public static Album pop() {
		// Throws if the queue is empty, so check hasAlbums first. Albums come out in the order
		// they were added.
		return queue.remove(0);
	}

	/**
	 * Add if not already queued
	 * 
	 * @param album
	 */
	public static void addToQueue(Album album) {
		// Duplicates are decided by Album.equals.
		if (!queue.contains(album)) {
			queue.add(album);
		}
	}

	public static void clear(){
		queue.clear();
	}
	
	public static boolean removeAlbum(Album album) {
		return queue.remove(album);
	}

	public static int count() {
		return queue.size();
	}

	/**
	 * Matches on album id alone.
	 */
	public static boolean contains(int albumId) {
		for (Album album : queue) {
			if (albumId == album.getId()) {
				return true;
			}
		}
		return false;
	}
}
