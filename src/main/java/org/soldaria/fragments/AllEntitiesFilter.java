/*
 * Filter that discards the current table and rebuilds it from the new flat entity list in rows of
 * two; the old table plays no part.
 */
package org.soldaria.fragments;

import java.util.List;

import org.soldaria.MatrixEntity;
import org.soldaria.MatrixFilter;
import org.soldaria.Utils;

public class AllEntitiesFilter implements MatrixFilter {

	@Override
	public List<List<MatrixEntity>> filter(
			List<List<MatrixEntity>> oldEntities,
			List<MatrixEntity> newEntitiesFlattened) {
		return Utils.flatToTable(newEntitiesFlattened, 2);
	}

}
