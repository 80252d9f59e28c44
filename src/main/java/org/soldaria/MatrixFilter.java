/*
 * Declares a filter that takes grid rows and a flat entity list and returns a new list of rows.
 */
package org.soldaria;

import java.util.List;

public interface MatrixFilter {

	public List<List<MatrixEntity>> filter(List<List<MatrixEntity>> flatten, List<MatrixEntity> entities);
	
}
