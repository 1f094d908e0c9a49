package com.l1512.frame.libf;

import android.view.View;

/**
 * Listener types of the framework's list adapters (HuiAdapter).
 */
public class AdapterProxy {

    /**
     * position is the adapter position of the clicked item.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position);

        void onItemLongClick(View v, int position);
    }
}
