/*
 * Shows a picker grid of media grouped by folder, lets the user check items up to a limit, and
 * hands the checked items back to the caller. onCreate reads the limit and the callback key from
 * the intent, builds the folder popup and the grid adapter, then starts a media load whose result
 * fills both. GalleryAdapter toggles items and reports each change through notifyMap, which keeps
 * pictureCount and the save button title in step. Saving scans every folder for checked items and
 * passes them to the callback that GalleryHelper registered under the same key.
 */
package yzy.cc.util.gallery;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.l1512.frame.enter.CacheValue;
import com.l1512.frame.libf.AdapterProxy;
import com.l1512.frame.utils.HuiToolCtx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import yzy.cc.base.SectActivity;
import yzy.cc.main.R;
import yzy.cc.view.AppWindow;

public class GalleryActivity extends SectActivity {

    private static final String BUG =GalleryActivity.class.getSimpleName();
    /**
     * 是否查询视频
     */
    public static boolean scan_video;

    /**
     * 建议选择的图片保存的map集合
     */
    public LinkedHashMap<String, ImageInfo> selectedMap = new LinkedHashMap<>();

    /**
     *可选择的最大值
     */
    public int maxCount = 4;
    /**
     * Number of currently checked items; only notifyMap raises or lowers it.
     */
    public int pictureCount = 0;

    public static final String IMAGE_KEYS = "img_gallery";//获取跨界面传值key
    private AppWindow galleryWindow;
    private TextView tvPreview;
    private RecyclerView rv;
    private RecyclerView windowRecyclerView;

    private ImageFolderAdapter imageFolderAdapter;
    private GalleryAdapter galleryAdapter;
    private String clsKey = "";

    /**
     * True only when the count equals the limit exactly. GalleryAdapter uses it to refuse new
     * checks, so that path never pushes the count past maxCount.
     */
    public boolean isOverflowMaxCount() {
        return maxCount==pictureCount;
    }


    /**
     * 图片选择好或者取消选择的通知
     */
    public void notifyMap(ImageInfo imageInfo) {
        // Called after the item's flag has already been toggled, so the flag gives the direction
        // of the change. The decrement stops at zero.
        if (imageInfo.isChecked){
            pictureCount++;
        }else {
             if (pictureCount>=1){
                 pictureCount--;
             }
        }
        MenuItem menuItem = getToolbar().getMenu().findItem(R.id.menu_save);
        // At zero the title is the plain label; otherwise the count is appended in parentheses, so
        // two checked items show 2.
        if (pictureCount==0){
            menuItem.setTitle("保存");
        }else {
            menuItem.setTitle(String.format("保存(%s)", pictureCount));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_gallery_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void initToolbar(Toolbar toolbar) {
        super.initToolbar(toolbar);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (pictureCount==0){
                    showText("请选择文件");
                }else {
                   // Checked items are collected from every folder's list rather than from the
                   // grid, so picks made in other folders are included.
                   List<ImageInfo> checkedInfos = new ArrayList<>();
                    List<ImageFolder> datas = imageFolderAdapter.getDatas();
                    for (ImageFolder data : datas) {
                        for (ImageInfo info : data.list) {
                            if (info.isChecked){
                                checkedInfos.add(info);
                            }
                        }
                    }
                    // getCallback removes the entry, so it can be fetched only once. If no
                    // callback is found, the activity stays open.
                    GalleryHelper.GalleryCallback callback = GalleryHelper.getCallback(clsKey);
                    if (callback!=null){
                        callback.callback(checkedInfos);
                        finish();
                    }
                }

                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvPreview = findViewById(R.id.tv_preview);
        rv = findViewById(R.id.recyclerView);
        Intent intent = getIntent();
        // The intent value replaces the field default of 4, and falls back to 1 when the extra is
        // absent.
        maxCount = intent.getIntExtra("fileCount",1);
        clsKey = intent.getStringExtra("clsName");
        // Must run before the loader starts, because the loader callback uses imageFolderAdapter
        // and windowRecyclerView, which are created here.
        setPreviewWindow();
        galleryAdapter = new GalleryAdapter(this,rv);
        galleryAdapter.figGrid(Color.WHITE, null,3, 3f,3).build();
        galleryAdapter.setOnItemClickListener(new AdapterProxy.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                ImageInfo imageFile = galleryAdapter.getDatas().get(position);
            }

            @Override
            public void onItemLongClick(View v, int position) {

            }
        });
        tvPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (galleryWindow.isShowing()){
                    galleryWindow.dismiss();
                }else {
                    galleryWindow.show();
                }

            }
        });

        new LoaderMediaManager(1, this, new LoaderMediaManager.LoadMediaStoreCallback() {
            @Override
            public void onLoadFinished(List<ImageFolder> datas) {
               // A null or empty result leaves both lists empty.
               if (datas==null||datas.size()==0){
                   return;
               }
                imageFolderAdapter.setDatas(datas);
                // The grid starts on the first folder, which matches selectedIndex 0 in the folder
                // adapter.
                galleryAdapter.setDatas(datas.get(0).list);
                // With more than four folders, the popup list gets a fixed height of getPxs(400).
                if (datas.size()>4){
                    windowRecyclerView.getLayoutParams().height= HuiToolCtx.getInstance().getPxs(400);
                }
            }
        });


    }

    private void setPreviewWindow() {
        final View contentView = LayoutInflater.from(this).inflate(R.layout.gallery_window, null);
        windowRecyclerView = contentView.findViewById(R.id.lv);
        imageFolderAdapter = (ImageFolderAdapter) new ImageFolderAdapter(this,windowRecyclerView).figList(0, null,0.5f);
        imageFolderAdapter.build();
        galleryWindow = new AppWindow(this, contentView);
        imageFolderAdapter.setOnItemClickListener(new AdapterProxy.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {

                galleryWindow.dismiss();
                // Choosing the current folder again only closes the popup. A different folder
                // swaps the grid's data and moves the radio marker.
                if (pos != imageFolderAdapter.selectedIndex) {
                    ImageFolder folder = imageFolderAdapter.getDatas().get(pos);
                    galleryAdapter.setDatas(folder.list);
                    imageFolderAdapter.selectedIndex = pos;
                    imageFolderAdapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onItemLongClick(View v, int position) {

            }
        });

    }

    @Override
    public int getLayoutResID() {
        return R.layout.act_gallery;
    }

    /**
     * Returns what CacheValue.consume gives for IMAGE_KEYS, cast unchecked to a list, or null when
     * it gives nothing.
     */
    public static List<ImageInfo> getMediaInfos() {
        Object consume = CacheValue.consume(IMAGE_KEYS);
        return (consume == null) ? null : (List<ImageInfo>) consume;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // scan_video is static and outlives this activity, so it is reset here before the next
        // picker opens.
        scan_video = false;
    }
}
