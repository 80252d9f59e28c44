/*
 * Stores an entity with its placement factors and display flags; only the background colour can
 * change after construction.
 */
package org.soldaria;

/**
 * ImageLayoutItem contains all information present on a layout of a position on an
 * ImageView.
 */
public class ImageLayoutItem {

    /** the entity present on this location */
    private MatrixEntity entity;

    /**
     * Both factors are stored as given; nothing here checks their range.
     */
    private float xFactor;
    private float yFactor;
    private boolean showTitle;
    private boolean useBackground;
    /**
     * A boxed Integer, so the constructor can leave it null, while the setter takes a plain int
     * and so never stores null.
     */
    private Integer backgroundColor;

    public ImageLayoutItem(MatrixEntity entity, float xFactor, float yFactor,
                           boolean showTitle, boolean useBackground, Integer backgroundColor){
        this.entity = entity;
        this.xFactor = xFactor;
        this.yFactor = yFactor;
        this.showTitle = showTitle;
        this.useBackground = useBackground;
        this.backgroundColor = backgroundColor;
    }

    public MatrixEntity getEntity() {
        return entity;
    }

    public float getXFactor() {
        return xFactor;
    }

    public float getYFactor() {
        return yFactor;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public boolean isUseBackground() {
        return useBackground;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
