/*
 * Keeps one shared, lazily created instance that remembers the entity a context menu was opened
 * for, so code handling that menu can read it back through getContextEntity.
 */
package org.soldaria;

public class ContextMenuDataHolder {
    private static ContextMenuDataHolder INSTANCE;
    private MatrixEntity mCurrentContextEntity;

    private ContextMenuDataHolder() {
    }

    public static ContextMenuDataHolder getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ContextMenuDataHolder();
        }
        return INSTANCE;
    }

    public void setContextEntity(MatrixEntity entity) {
        this.mCurrentContextEntity = entity;
    }

    public MatrixEntity getContextEntity() {
        return this.mCurrentContextEntity;
    }
}
