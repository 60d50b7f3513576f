// Stand-in for the SectionedRecyclerViewAdapter library: sections of items over one RecyclerView adapter; not the real library.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A run of rows in the adapter: its header row, when the parameters give a header layout, then
 * getContentItemsTotal() item rows.
 */
public abstract class Section {

    final SectionParameters parameters;

    public Section(SectionParameters sectionParameters) {
        if (sectionParameters == null) {
            throw new IllegalArgumentException("sectionParameters must not be null");
        }
        this.parameters = sectionParameters;
    }

    /** Number of item rows, header not counted. */
    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** Binds the item at position (0-based within the section's items). */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /** Override when the section has a header. */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) { };
    }

    /** Override when the section has a header; does nothing by default. */
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    final boolean hasHeader() {
        return parameters.headerResourceId != SectionParameters.NONE;
    }

    /** Rows this section takes in the adapter, header included. */
    final int getSectionItemsTotal() {
        // Header and items only; the real section also counts a footer and, when loading, failed
        // or empty, one state row instead of items.
        return (hasHeader() ? 1 : 0) + getContentItemsTotal();
    }
}
