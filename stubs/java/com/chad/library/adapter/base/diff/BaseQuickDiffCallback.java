// Small replacement for BaseRecyclerViewAdapterHelper's API (own code): BaseQuickDiffCallback.
package com.chad.library.adapter.base.diff;

import android.support.v7.util.DiffUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares the adapter's current list with newData; BaseQuickAdapter.setNewDiffData fills in the
 * old list, runs DiffUtil and then keeps newData.
 */
public abstract class BaseQuickDiffCallback<T> extends DiffUtil.Callback {
    private final List<T> mNewList;
    private List<T> mOldList;

    public BaseQuickDiffCallback(List<T> newData) {
        mNewList = newData == null ? new ArrayList<T>() : newData;
    }

    public List<T> getNewList() {
        return mNewList;
    }

    public void setOldList(List<T> oldList) {
        mOldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return mOldList == null ? 0 : mOldList.size();
    }

    @Override
    public int getNewListSize() {
        return mNewList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return areItemsTheSame(mOldList.get(oldItemPosition), mNewList.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return areContentsTheSame(mOldList.get(oldItemPosition), mNewList.get(newItemPosition));
    }

    protected abstract boolean areItemsTheSame(T oldItem, T newItem);

    protected abstract boolean areContentsTheSame(T oldItem, T newItem);
}
