/*
 * Builds an AlertDialog around an inflated layout and shows it at once, with a transparent
 * background and four fifths of the screen width. Clicks on chosen child views go to one
 * ViewClickListener. create must run before the other methods, because it sets the content view
 * and the dialog that they use.
 */
package yzy.cc.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class DialogFactory {

    private static final String BUG = "DialogFactory";

    private View contentView;
    private ViewClickListener viewClickListener;
    private AlertDialog mDialog;

    public DialogFactory() {
    }

    public DialogFactory create(Context context,int layoutId) {
        contentView = View.inflate(context, layoutId, null);
        mDialog = new AlertDialog.Builder(context).create();
        mDialog.setView(contentView);
        //去掉Dialog四边白色
        Window window = mDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mDialog.show();
        // Back and outside touches cannot dismiss the dialog, so the ViewClickListener receives
        // the dialog and must close it itself.
        mDialog.setCancelable(false);
        setDialogWidth(context);

        return this;
    }

    public View getContentView() {
        return contentView;
    }

    public void setDialogWidth(Context context) {
        // 获得当前手机的屏幕
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        int widthPixels = display.widthPixels;
        Window window = mDialog.getWindow(); // 得到对话框
        WindowManager.LayoutParams wl = window.getAttributes();
        // For example, a 1080-pixel-wide screen gives 1080 - 216 = 864 pixels. Integer division
        // rounds the removed fifth down.
        wl.width = widthPixels - widthPixels / 5;
        window.setAttributes(wl); // 设置生效
    }

    /**
     * 设置点击事件
     */
    public void setListenerIds(int... ids) {
        if (ids != null) {
            for (int id : ids) {
                View view = contentView.findViewById(id);
                if (view != null) {
                    // Every view shares one listener that reads viewClickListener on each click,
                    // so the listener may be set before or after this call.
                    view.setOnClickListener(clickListener);
                }
            }
        }
    }

    public void setViewClickListener(ViewClickListener viewClickListener) {
        this.viewClickListener = viewClickListener;
    }

    public interface ViewClickListener {
        void onClick(AlertDialog dialog, View view);
    }

    private final View.OnClickListener
            clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (viewClickListener != null) {
                viewClickListener.onClick(mDialog, v);
            }
        }
    };
}
