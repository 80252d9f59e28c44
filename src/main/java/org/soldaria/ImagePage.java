/*
 * Holds only a page row's id; the path argument is not stored.
 */
package org.soldaria;

/**
 * One row of table ImagePage. The background image itself is the private file "imagepage_<id>";
 * the path, which may be null, is not kept.
 */
public class ImagePage {

	private final int id;

	public ImagePage(int id, String path) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
