package tw.com.quaravio.smartdiaper.ui.settings;

import tw.com.quaravio.smartdiaper.util.SettingsManager;

/**
 * One list row or header: a title, summary text, an indent number and the setting key it edits.
 * Headers and plain page links use UNKNOWN.
 */
public class SettingItem {
    private int indent;
    private String title, summary;
    private SettingsManager.SettingKey key;

    public SettingItem(String title_, String summary_, int indent_, SettingsManager.SettingKey key_) {
        title = title_;
        summary = summary_;
        indent = indent_;
        key = key_;
    }

    public String getTitle() {
        return title;
    }

    public void setSummary(String summary_) {
        this.summary = summary_;
    }

    public int getIndent() {
        return indent;
    }

    public SettingsManager.SettingKey getKey() {
        return key;
    }

    /**
     * Joins the title and summary with a newline.
     */
    @Override
    public String toString() {
        return title + "\n" + summary;
    }
}
