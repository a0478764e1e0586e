/*
 * Declares only getters and keeps the default constructor, so a new instance reads type 0 and a
 * null title.
 */
package com.lorravan.smartdiaper.ui.sensor;

/**
 * One row of the sensor list: a title and a corner type (1 top, 2 middle, 3 bottom, 4 all).
 */
public class RowItem {
    private int type;
    private String title;

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
