// Stand-in for the SectionedRecyclerViewAdapter library: sections of items over one RecyclerView adapter; not the real library.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the sections one after another, in the order they were added. Each section has its own
 * view types (sectionIndex * VIEW_TYPES_PER_SECTION + VIEW_TYPE_HEADER or VIEW_TYPE_ITEM), so
 * holders are created by the section that owns the row.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    /**
     * Items are type 1 here; in the real library 1 is VIEW_TYPE_FOOTER and loaded items are
     * VIEW_TYPE_ITEM_LOADED, 2.
     */
    public static final int VIEW_TYPE_ITEM = 1;
    /**
     * Two types per section here; the real adapter reserves six per section.
     */
    private static final int VIEW_TYPES_PER_SECTION = 2;

    private final Map<String, Section> sectionsByTag = new LinkedHashMap<>();
    private final List<Section> sections = new ArrayList<>();

    /** Adds a section at the end under tag; a tag already in use is refused. */
    public void addSection(String tag, Section section) {
        if (tag == null || section == null) {
            throw new IllegalArgumentException("tag and section must not be null");
        }
        if (sectionsByTag.containsKey(tag)) {
            throw new IllegalArgumentException("A section with tag '" + tag + "' already exists");
        }
        sectionsByTag.put(tag, section);
        sections.add(section);
    }

    /** The section added under tag, or null. */
    public Section getSection(String tag) {
        return sectionsByTag.get(tag);
    }

    /** VIEW_TYPE_HEADER or VIEW_TYPE_ITEM for the row at an adapter position. */
    public int getSectionItemViewType(int position) {
        return getItemViewType(position) % VIEW_TYPES_PER_SECTION;
    }

    /** Tells the RecyclerView that item position (within the section's items) changed. */
    public void notifyItemChangedInSection(String tag, int position) {
        Section section = sectionsByTag.get(tag);
        if (section == null) {
            throw new IllegalArgumentException("Invalid tag: " + tag);
        }
        if (position < 0 || position >= section.getContentItemsTotal()) {
            throw new IndexOutOfBoundsException("Invalid position " + position + " in section " + tag);
        }
        notifyItemChanged(sectionStart(section) + (section.hasHeader() ? 1 : 0) + position);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Every section counts here; the real adapter skips sections set invisible.
        for (Section section : sections) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            int total = section.getSectionItemsTotal();
            if (position >= start && position < start + total) {
                boolean header = section.hasHeader() && position == start;
                return i * VIEW_TYPES_PER_SECTION + (header ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM);
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Section section = sections.get(viewType / VIEW_TYPES_PER_SECTION);
        boolean header = viewType % VIEW_TYPES_PER_SECTION == VIEW_TYPE_HEADER;
        int layout = header ? section.parameters.headerResourceId : section.parameters.itemResourceId;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sections) {
            int total = section.getSectionItemsTotal();
            if (position >= start && position < start + total) {
                int offset = position - start;
                if (section.hasHeader()) {
                    if (offset == 0) {
                        section.onBindHeaderViewHolder(holder);
                        return;
                    }
                    offset--;
                }
                section.onBindItemViewHolder(holder, offset);
                return;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /** Adapter position of the first row of section. */
    private int sectionStart(Section section) {
        int start = 0;
        for (Section s : sections) {
            if (s == section) {
                return start;
            }
            start += s.getSectionItemsTotal();
        }
        throw new IllegalArgumentException("Section not in this adapter");
    }
}
