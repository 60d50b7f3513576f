// Stand-in for the SectionedRecyclerViewAdapter library: sections of items over one RecyclerView adapter; not the real library.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import androidx.annotation.LayoutRes;

/** The layouts of a section: an item layout (required) and an optional header layout. */
public final class SectionParameters {

    /** Stands for "no layout". */
    static final int NONE = 0;

    final int itemResourceId;
    /**
     * Only item and header layouts exist here; the real parameters also take footer, loading,
     * failed and empty layouts.
     */
    final int headerResourceId;

    private SectionParameters(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int itemResourceId = NONE;
        private int headerResourceId = NONE;

        private Builder() {
        }

        public Builder itemResourceId(@LayoutRes int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(@LayoutRes int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public SectionParameters build() {
            if (itemResourceId == NONE) {
                throw new IllegalStateException("itemResourceId is required");
            }
            return new SectionParameters(this);
        }
    }
}
