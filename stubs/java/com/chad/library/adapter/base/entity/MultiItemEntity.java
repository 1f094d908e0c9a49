// Small replacement for BaseRecyclerViewAdapterHelper's API (own code): MultiItemEntity.
package com.chad.library.adapter.base.entity;

/**
 * A row that says which layout type it uses.
 */
public interface MultiItemEntity {
    int getItemType();
}
