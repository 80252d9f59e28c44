/*
 * Lets background work report start and finish so a progress indicator can follow it.
 */
package org.soldaria.activities;

public interface ProgressViewer {
    public void decrementProgressors();

    public void incrementProgressors();
}
