/*
 * Tells the list diff that two moments are the same item when their ids match, and treats them as
 * unchanged only when their images strings are equal, so a change in any other field alone counts
 * as no change.
 */
package yzy.cc.main.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.diff.BaseQuickDiffCallback;

import java.util.List;

import yzy.cc.bean.Moments;

public class DiffMomentsCallback extends BaseQuickDiffCallback<Moments> {
    public DiffMomentsCallback(List<Moments> newData) {
        super(newData);
    }

    @Override
    protected boolean areItemsTheSame(Moments oldItem, Moments newItem) {
        return oldItem.id == newItem.id;
    }

    @Override
    protected boolean areContentsTheSame(Moments oldItem, Moments newItem) {
        // TextUtils.equals treats two nulls as equal and a null against any text as different.
        return TextUtils.equals(oldItem.images,newItem.images);
    }
}
