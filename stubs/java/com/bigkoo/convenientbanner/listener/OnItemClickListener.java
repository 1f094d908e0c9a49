package com.bigkoo.convenientbanner.listener;

/**
 * Replaces ConvenientBanner's item click listener interface (com.bigkoo:convenientbanner, not
 * served); own code. ViewPagerBanner calls it with the position of the clicked page's item.
 */
public interface OnItemClickListener {
    void onItemClick(int position);
}
