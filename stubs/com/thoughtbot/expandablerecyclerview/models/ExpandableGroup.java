// Stand-in for the expandable RecyclerView library, which is not served: a titled group of items.
// The adapters here bind their headers themselves, so only the item count is read back.
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

public class ExpandableGroup<T> {

    private final List<T> items;

    public ExpandableGroup(String title, List<T> items) {
        this.items = items;
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
