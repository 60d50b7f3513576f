/*
 * Mutable container holding a title, an enabled flag and an ordered list of items. addItem appends
 * SettingEntry objects, and getItems exposes them as ItemInfo.
 */
package jp.selvedex.mle.soundtune.settings.model;

import java.util.ArrayList;

import jp.selvedex.mle.soundtune.model.ItemInfo;

/**
 * A group of setting items.
 */
public final class SettingGroup {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // instance variables
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean enabled = true;
    private String title = "";
    /**
     * Typed as ItemInfo for readers, while addItem accepts only SettingEntry.
     */
    private ArrayList<ItemInfo> items = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<ItemInfo> getItems() {
        // Returns the live list, so changes a caller makes to it alter this group.
        return items;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // instance method
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addItem(SettingEntry entry) {
        // Appends in call order; adding the same entry twice keeps both.
        items.add(entry);
    }

}
