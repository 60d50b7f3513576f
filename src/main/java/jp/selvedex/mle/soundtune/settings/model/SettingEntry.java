/*
 * Mutable setting item that exposes its fields through ItemInfo under other names: the description
 * as the summary, the enabled flag as the active state and a colour string as the detail. Setters
 * fill it in after construction, and any field not set keeps the default below.
 */
package jp.selvedex.mle.soundtune.settings.model;

import jp.selvedex.mle.soundtune.model.ItemInfo;

/**
 * A setting item.
 */
public final class SettingEntry implements ItemInfo {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // instance variables
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String label = "";
    /**
     * Returned by getSummary.
     */
    private String description = "";
    /**
     * New entries are active unless setEnabled(false) is called.
     */
    private boolean enabled = true;
    /**
     * Default colour string returned by getDetail when setColor is never called.
     */
    private String color = "#000000";

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // ItemInfo
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getSummary() {
        return description;
    }

    @Override
    public boolean isActive() {
        return enabled;
    }

    @Override
    public String getDetail() {
        // The detail here is the colour string, not descriptive text.
        return color;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // instance method
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

}
