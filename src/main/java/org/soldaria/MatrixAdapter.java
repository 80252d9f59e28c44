/*
 * Shows entities in a two-column grid in which each adapter item is a row list holding one or two
 * entities, left then right. Each column is filled with the layout the entity picks from shared
 * preferences, and the entity then binds its own view. Updates replace an entity in place, or
 * append it after the last entity and re-lay the grid; removals drop the entity and re-lay it.
 * Re-laying flattens all rows in order and rebuilds them through Utils.flatToTable with a width of
 * two.
 */
package org.soldaria;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.soldaria.activities.ProgressViewer;
import org.soldaria.widgets.ColumnLayout;

public class MatrixAdapter extends ArrayAdapter<List<MatrixEntity>> {
	
	private final Activity context;
	private final ProgressViewer mProgressViewer;

	/**
	 * Pairs entities in order; with an odd count the last pair has a null right side. Example: a,
	 * b, c gives (a, b) and (c, null).
	 */
	public static <T extends MatrixEntity> List<Pair<T, T>> flatToPair(List<T> entities) {
		List<Pair<T, T>> table = new ArrayList<Pair<T, T>>();
		for (int i = 0; i<entities.size(); i+=2) {
			T left = entities.get(i);
			T right = null;
			if (i+1<entities.size()) {
				right = entities.get(i+1);
			}
			table.add(new Pair<T, T>(left, right));
		}
		return table;
	}
	
	public MatrixAdapter(Activity context, ProgressViewer progressViewer, List<List<MatrixEntity>> allEntities, 
			android.view.View.OnCreateContextMenuListener contextMenuHandler) {
		super(context, 0, allEntities);
		this.context = context;
		this.mProgressViewer = progressViewer;
	}
	
	public void setEntities(List<List<MatrixEntity>> entities) {
		Log.d("soldaria", "Setting all entities");
		clear();
		for (List<MatrixEntity> row : entities) {
			add(row);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * An entity already in a row is swapped in at the same index, keeping its place; contains uses
	 * equality, so the new object replaces an equal old one.
	 */
	public void updateEntity(MatrixEntity entity) {
		Log.d("soldaria", "Updating entity: " + entity.getName());
		
		for (int i = 0; i<getCount(); i++) {
			List<MatrixEntity> row = getItem(i);
			if (!row.contains(entity)) continue;
			
			int index = row.indexOf(entity);
			row.remove(index);
			row.add(index, entity);
			notifyDataSetChanged();
			return;
		}
		
		/*
		 * Find the current last row
		 */
		List<MatrixEntity> row;
		// A failed lookup of the last row ends the method without adding the entity.
		try {
			row = getItem(getCount()-1);
		} catch (ArrayIndexOutOfBoundsException e) {
			return;
		}
		
		// A last row with one entity takes the new one on its right; a full row makes a new row.
		// Example: rows [a, b], [c] plus d give [a, b], [c, d].
		if (row.size()==1) {
			row.add(entity);
		} else {
			row = new ArrayList<MatrixEntity>();
			row.add(entity);
			add(row);
		}
		rearrange(); // TODO This is dumb, will go through the entire list!
		notifyDataSetChanged();
	}

	@Override
	public View getView(int rowIndex, View view, ViewGroup parent)
			
	{
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		List<MatrixEntity> row = getItem(rowIndex);

		if(view == null)
			view = vi.inflate(R.layout.table_row, null);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		ColumnLayout leftColumn = (ColumnLayout)view.findViewById(R.id.leftColumn);
		// Recycled views still hold the previous row's children, so each column is emptied before
		// it is refilled.
		leftColumn.removeAllViews();
		leftColumn.setLongClickable(true);
		MatrixEntity entity = row.get(0);
		// A layout id of 0 means the entity has no layout, so the column is hidden instead of
		// inflated.
		if (entity.getItemLayoutId(sharedPref)!= 0) {
			final MatrixEntity left = entity;
			leftColumn.setOnCreateContextMenuListener(new ContextMenuHandler(this.context, left));

			View inner = vi.inflate(entity.getItemLayoutId(sharedPref), null);
			inner.setId(entity.getItemTypeId());
			leftColumn.addView(inner);
			entity.setView(context, sharedPref, mProgressViewer, leftColumn);
			leftColumn.setVisibility(View.VISIBLE);
		} else {
			Log.e("soldaria", "No valid layout for " + entity);
			leftColumn.setVisibility(View.INVISIBLE);
		}

		ColumnLayout rightColumn = (ColumnLayout)view.findViewById(R.id.rightColumn);
		rightColumn.removeAllViews();
		// A row with one entity hides the right column as INVISIBLE, which still takes up its
		// space in the layout.
		if (row.size()>1) {
			entity = row.get(1);
			final MatrixEntity right = entity;
			rightColumn.setOnCreateContextMenuListener(new ContextMenuHandler(this.context, right));


			if (entity.getItemLayoutId(sharedPref)!= 0) {
				View inner = vi.inflate(entity.getItemLayoutId(sharedPref), null);
				inner.setId(entity.getItemTypeId());
				rightColumn.addView(inner);
				entity.setView(context, sharedPref, mProgressViewer, rightColumn);
				rightColumn.setVisibility(View.VISIBLE);
			} else {
				Log.e("soldaria", "No valid layout for " + entity);
				rightColumn.setVisibility(View.INVISIBLE);
			}

		} else {
			rightColumn.setVisibility(View.INVISIBLE);
		}

		return view;
	}
	
	/**
	 * An entity matches only when both its type id and its id agree; at most one match is removed
	 * per row, and rearrange then rebuilds the rows and notifies the list.
	 */
	public void removeEntity(int entityId, int entityTypeId) {
		for (int i = 0; i<getCount(); i++) {
			List<MatrixEntity> row = getItem(i);			
			for (int j = 0; j<row.size(); j++) {
				if (entityTypeId == row.get(j).getItemTypeId() && row.get(j).getId()==entityId) {
					row.remove(j);
					break;
				}
			}
		}
		rearrange(); // TODO This is dumb, will go through the entire list!
	}
	
	/**
	 * Collects entities row by row in display order, passes them to Utils.flatToTable with width 2
	 * and replaces all rows with the result through setEntities.
	 */
	private void rearrange() {
		List<MatrixEntity> entities = new ArrayList<MatrixEntity>();
		for (int i = 0; i<getCount(); i++) {
			List<MatrixEntity> row = getItem(i);	
			entities.addAll(row);
		}
		setEntities(Utils.flatToTable(entities, 2));
	}
	
}
