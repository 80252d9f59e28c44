/*
 * Holds one page row and maps its page type to the fragment that displays it. Equality and
 * hashCode use only the id, so a page can still be found in a collection after its weight changes.
 * Weight is the only field that can change.
 */
package org.soldaria;

import android.support.v4.app.Fragment;

import org.soldaria.fragments.AllDevicesFragment;
import org.soldaria.fragments.AllSensorsFragment;
import org.soldaria.fragments.CustomTableFragment;
import org.soldaria.fragments.ImageFragment;

/**
 * One row of table Page. The page type decides which fragment shows the page. For image pages the
 * foreign id is the id of their ImagePage row.
 */
public class Page {

	private final int id;
	private final String name;
	private final int pageType;
	private final int foreignId;
	/**
	 * Boxed so getWeight returns an Integer; the constructor and setWeight both take an int, so it
	 * is never null.
	 */
	private Integer weight;

	public Page(int id, String name, int pageType, int foreignKey, int weight) {
		this.id = id;
		this.name = name;
		this.pageType = pageType;
		this.foreignId = foreignKey;
		this.weight = weight;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getPageType() {
		return pageType;
	}

	public int getForeignId() {
		return foreignId;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * Builds the fragment for this page's type. An unknown type falls back to the devices page.
	 */
	public Fragment instantiateFragment() {
		// All-sensors and all-devices pages get only the id and name. Custom table and image pages
		// also get foreignId, the id of the row that holds their content.
		switch (pageType) {
		case Constants.PAGE_TYPE_ALL_SENSORS:
			return AllSensorsFragment.newInstance(id, name);
		case Constants.PAGE_TYPE_CUSTOM_TABLE:
			return CustomTableFragment.newInstance(id, name, foreignId);
		case Constants.PAGE_TYPE_IMAGE:
			return ImageFragment.newInstance(id, name, foreignId);
		case Constants.PAGE_TYPE_ALL_DEVICES:
		default:
			return AllDevicesFragment.newInstance(id, name);
		}
	}

	/**
	 * Pages are equal when their ids are, so a renamed or reweighed page is still the same page.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Page)) {
			return false;
		}
		return id == ((Page) o).id;
	}

	@Override
	public int hashCode() {
		// The id itself is the hash, which matches equals comparing only ids.
		return id;
	}

	@Override
	public String toString() {
		return "Page [id=" + id + ", name=" + name + ", pageType=" + pageType + ", foreignId="
				+ foreignId + ", weight=" + weight + "]";
	}
}
