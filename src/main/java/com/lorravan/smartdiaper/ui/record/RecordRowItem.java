/*
 * Holds a row's title and count text, both set by the constructor; there are only getters, so
 * changing a row means building a new one.
 */
package com.lorravan.smartdiaper.ui.record;

/**
 * One record row: a title and a count, both shown as text.
 */
public class RecordRowItem {
    private String title;
    private String count;

    public RecordRowItem(String title, String count) {
        this.title = title;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public String getCount() {
        return count;
    }
}
