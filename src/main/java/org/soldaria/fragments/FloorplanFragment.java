package org.soldaria.fragments;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Simple fragment to handle the floorplan
 */
public class FloorplanFragment extends SherlockFragment {
}
