/*
 * Binds media items to a grid of thumbnails with check boxes and forwards each check toggle to the
 * hosting GalleryActivity. Every bind loads the thumbnail, shows the checked state, shows a
 * duration for type-1 items, and installs a click handler that enforces the activity's limit.
 */
package yzy.cc.util.gallery;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.l1512.frame.enter.HuiAdapter;
import com.l1512.frame.enter.HuiImage;
import com.l1512.frame.utils.HuiToolCtx;

import yzy.cc.main.R;

public class GalleryAdapter extends HuiAdapter<ImageInfo, GalleryAdapter.Holder> {

    public static final String BUG = "GalleryAdapter";
    private FrameLayout.LayoutParams layoutParams;
    private GalleryActivity activity;

    public GalleryAdapter(Activity activity, RecyclerView recyclerView) {
        super(activity,recyclerView,R.layout.item_gallery);
        // Cell height is a third of the screen width minus 6; for example, a 1080 px wide screen
        // gives 354.
        int widthImg = HuiToolCtx.getInstance().getScreenWidth() / 3 - 6;
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, widthImg);
        // The host must be a GalleryActivity, or this cast throws.
        this.activity= (GalleryActivity) activity;
    }

    @Override
    public void getView(Holder holder, int position) {
        ImageInfo info = getDatas().get(position);
        holder.imgView.setLayoutParams(layoutParams);
        HuiImage.getInstance().from(getContext(),info.imgPath).loader(holder.imgView);
        holder.checkBox.setChecked(info.isChecked);
        // Type-1 items carry a duration in milliseconds, shown as minutes:seconds with the seconds
        // zero-padded; for example, 65000 gives 65 s and 1:05.
        if (info.mime_type == 1) {
            long time = Long.parseLong(info.duration);
            long duration=time/1000;
            long minutes = duration / 60;
            long seconds = duration % 60;
            holder.tv_duration.setText(minutes + (seconds < 10 ? (":0") : (":")) + seconds);
            holder.tv_duration.setVisibility(View.VISIBLE);
        }else {
            holder.tv_duration.setVisibility(View.GONE);
        }

        holder.layout_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //选择超过最大数量
                if (!info.isChecked&&activity.isOverflowMaxCount()){
                    activity.showText("最多选择"+activity.maxCount+"个文件");
                }
                else {
                    // The flag flips before notifyMap, which reads it to decide whether to raise
                    // or lower the count. notifyItemChanged then redraws this cell's check box.
                    info.isChecked = !info.isChecked;
                    activity.notifyMap(info);
                    notifyItemChanged(position);
                }

            }
        });


    }

    class Holder extends RecyclerView.ViewHolder {
        FrameLayout layout_check;
        ImageView imgView;
        CheckBox checkBox;
        TextView tv_duration;

        public Holder( View itemView) {
            super(itemView);
            layout_check = itemView.findViewById(R.id.layout_check);
            imgView = itemView.findViewById(R.id.iv);
            checkBox = itemView.findViewById(R.id.checkbox);
            tv_duration = itemView.findViewById(R.id.tv_duration);
        }
    }
}
