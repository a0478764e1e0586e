/*
 * Backs one entry of the settings list. The constructor fixes the title, indent and setting key,
 * setDesc replaces the summary afterwards, and toString gives the combined text. getType returns
 * the indent number, not a separate type.
 */
package com.lorravan.smartdiaper.ui.settings;

import com.lorravan.smartdiaper.util.SettingsManager;

/**
 * One list row or header: a title, summary text, an indent number and the setting key it edits.
 * Headers and plain page links use UNKNOWN.
 */
public class RowItem {
    private int indent;
    private String title, summary;
    private SettingsManager.Settings key;

    public RowItem(String title_, String summary_, int indent_, SettingsManager.Settings key_) {
        title = title_;
        summary = summary_;
        indent = indent_;
        key = key_;
    }

    public String getTitle() {
        return title;
    }

    public void setDesc(String summary_) {
        this.summary = summary_;
    }

    public int getType() {
        return indent;
    }

    public SettingsManager.Settings getSettingID() {
        return key;
    }

    /**
     * Joins the title and summary with a newline.
     */
    @Override
    public String toString() {
        // A null title or summary prints as the word null, because string concatenation does not
        // fail on null.
        return title + "\n" + summary;
    }
}
