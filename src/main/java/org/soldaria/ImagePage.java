package org.soldaria;

/**
 * One row of table ImagePage. The background image itself is the private file "imagepage_<id>";
 * the path may be null.
 */
public class ImagePage {

	private final int id;
	private final String path;

	public ImagePage(int id, String path) {
		this.id = id;
		this.path = path;
	}

	public int getId() {
		return id;
	}
}
