/*
 * Holds one row of a sectioned multi-type list: header rows carry a title and an icon, value rows
 * wrap one value, and itemType picks the view type.
 */
package yzy.cc.base;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.entity.SectionMultiEntity;

public abstract class BaseSection<T > extends SectionMultiEntity<T> implements MultiItemEntity {
    /**
     * Stays 0 unless a caller assigns it; getItemType returns it unchanged.
     */
    public int itemType;
    public int icon;

    public BaseSection(boolean isHeader, int icon, String header) {
        super(isHeader, header);
        this.icon = icon;
    }
    public BaseSection(T value) {
        super(value);
    }

    @Override
    public int getItemType() {
        return itemType;
    }
    public T getData(){
        return t;
    }
}
