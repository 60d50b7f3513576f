package jp.selvedex.mle.soundtune.model;

/**
 * Describes an item by its label, summary, detail and active state.
 */
public interface ItemInfo {
    String getLabel();

    String getSummary();

    /**
     * States whether the item is currently active.
     */
    boolean isActive();

    String getDetail();
}
