/*
 * Binds folders to the popup list. selectedIndex marks the folder whose items the grid currently
 * shows, and GalleryActivity moves it when a different folder is picked.
 */
package yzy.cc.util.gallery;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.l1512.frame.enter.HuiAdapter;
import com.l1512.frame.enter.HuiImage;

import yzy.cc.main.R;

/**
 * 显示文件夹封面图片、文件夹名和图片数量的适配器
 */

public class ImageFolderAdapter extends HuiAdapter<ImageFolder, ImageFolderAdapter.Holder> {


    /**
     * Starts at 0 because the grid is first filled from the first folder.
     */
    public int selectedIndex = 0;

    public ImageFolderAdapter(Activity activity, RecyclerView recyclerView) {
        super(activity, recyclerView, R.layout.list_dir_item);

    }

    class Holder extends RecyclerView.ViewHolder {
        ImageView img_view;
        TextView tvImageFolder;
        TextView tvCount;
        RadioButton  selectedBtn;

        public Holder(View itemView) {
            super(itemView);
            img_view = itemView.findViewById(R.id.iv);
            tvImageFolder = itemView.findViewById(R.id.tv_imageFolder);
            tvCount = itemView.findViewById(R.id.tv_count);
            selectedBtn = itemView.findViewById(R.id.selectedBtn);
        }
    }

    @Override
    public void getView(Holder holder, int position) {
        ImageFolder folder = getDatas().get(position);
        HuiImage.getInstance().from(getContext(),folder.firstImgPath).loader(holder.img_view);
        holder.tvImageFolder.setText(folder.folderName);
        // The count is the list size followed by a fixed suffix.
        holder.tvCount.setText(folder.list.size() + "张");
        // Both the checked state and the visibility are set on every bind because holders are
        // reused; only the selected row shows its radio button.
        if (position == selectedIndex) {
            holder.selectedBtn.setChecked(true);
            holder.selectedBtn.setVisibility(View.VISIBLE);
        } else {
            holder.selectedBtn.setChecked(false);
            holder.selectedBtn.setVisibility(View.GONE);

        }

    }
}
