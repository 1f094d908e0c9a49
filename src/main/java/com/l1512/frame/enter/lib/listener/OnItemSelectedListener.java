package com.l1512.frame.enter.lib.listener;

/**
 * Told the position of the page that becomes selected (ViewPagerBanner).
 */
public interface OnItemSelectedListener {
    void onItemSelected(int position);
}
