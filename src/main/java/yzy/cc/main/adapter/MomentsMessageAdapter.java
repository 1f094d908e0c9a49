/*
 * Binds each moments notification row: sender avatar, name, message text and time. When the
 * message carries images, the first one is shown as a cropped thumbnail; otherwise the thumbnail
 * view is hidden. Data comes from getDatas(), read by the position passed to getView.
 */
package yzy.cc.main.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.l1512.frame.enter.HuiAdapter;
import com.l1512.frame.enter.HuiImage;

import yzy.cc.bean.MomentsMessage;
import yzy.cc.main.R;

public class MomentsMessageAdapter extends HuiAdapter<MomentsMessage, MomentsMessageAdapter.ViewHolder> {

    public MomentsMessageAdapter(Activity activity, RecyclerView recyclerView) {
        super(activity, recyclerView, R.layout.item_moments_msg);
    }

    @Override
    public void getView(MomentsMessageAdapter.ViewHolder holder, int position) {

        MomentsMessage moms = getDatas().get(position);
        holder.tv_username.setText(moms.realname);
        holder.tv_content.setText(moms.content);
        holder.tv_date.setText(moms.momenttimefmt);
        HuiImage.getInstance().from(getContext(), "https://moments.example/f/d/" + moms.img).loaderCircle
                (holder.iv_head);

        // The thumbnail is shown only when images is non-empty, and only its first comma-separated
        // entry is loaded.
        if (!TextUtils.isEmpty(moms.images)) {
            String[] imgs = moms.images.split(",");
            HuiImage.getInstance().from(getContext(), "https://moments.example/f/d/" + imgs[0]).loaderCrop
                    (holder.iv_msgview);
            holder.iv_msgview.setVisibility(View.VISIBLE);
        } else {
            holder.iv_msgview.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up each child view once when the row is created, so binding a row does no view
     * lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_head, iv_msgview;
        TextView tv_username, tv_content, tv_date;

        ViewHolder(View itemView) {
            super(itemView);
            iv_head = itemView.findViewById(R.id.iv_head);
            iv_msgview = itemView.findViewById(R.id.iv_msgview);
            tv_username = itemView.findViewById(R.id.tv_username);
            tv_content = itemView.findViewById(R.id.tv_content);
            tv_date = itemView.findViewById(R.id.tv_date);
        }
    }
}
