package org.soldaria.fragments;

/**
 * Page fragments should extend this interface and provide a page id
 */
public interface IdentifiableFragment {
	/**
	 * Returns the id of the page this fragment represents.
	 */
	public abstract int getPageId();
}
