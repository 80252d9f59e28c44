/*
 * Declares a list fragment that adds nothing to the support library's ListFragment.
 */
package org.soldaria;

import android.support.v4.app.ListFragment;

public class MatrixWorkspace extends ListFragment 
	
{
}
