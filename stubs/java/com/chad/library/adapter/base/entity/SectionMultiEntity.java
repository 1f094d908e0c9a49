// Small replacement for BaseRecyclerViewAdapterHelper's API (own code): SectionMultiEntity.
package com.chad.library.adapter.base.entity;

/**
 * A row of a sectioned list: either a section header (isHeader, header) or an item holding t.
 */
public abstract class SectionMultiEntity<T> {
    public boolean isHeader;
    public String header;
    public T t;

    public SectionMultiEntity(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
    }

    public SectionMultiEntity(T t) {
        this.t = t;
    }
}
