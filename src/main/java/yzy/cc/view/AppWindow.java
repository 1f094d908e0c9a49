/*
 * Wraps a Dialog that shows either a layout resource or a ready view in a full-width window pinned
 * to one screen edge, the bottom unless another gravity is given. Each public constructor sets the
 * content and the window attributes at once through initWindow. The showWindow helpers build the
 * window with the AppWindowDialog style and show it straight away. Clicks on registered views all
 * go to one shared listener, which passes the window and the clicked view to whatever
 * WindowCallback is set when the click happens.
 */
package yzy.cc.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import yzy.cc.main.R;

public class AppWindow extends Dialog {

    private static final int style = R.style.AppWindowDialog;

    /**
     * This is the gravity that initWindow copies into the window parameters. It defaults to the
     * bottom edge.
     */
    private int location = Gravity.BOTTOM;
    private WindowCallback windowCallback;

    private AppWindow(@NonNull Context context) {
        super(context);
    }

    private AppWindow(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public AppWindow(Context context, int themeResId, int layoutId) {
        super(context, themeResId);
        initWindow(context, layoutId, null);
    }

    public AppWindow(Context context, int themeResId, View view) {
        super(context, themeResId);
        initWindow(context, 0, view);
    }

    public AppWindow(Context context, View view) {
        super(context, style);
        initWindow(context, 0, view);
    }

    public AppWindow(Context context, View view, int location) {
        super(context, style);
        // This must be assigned before initWindow reads it. The field's BOTTOM default has already
        // been applied at this point, so without this line the given location would be ignored.
        this.location = location;
        initWindow(context, 0, view);
    }

    private AppWindow(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private void initWindow(Context context, int layoutId, View view) {
        // A positive id means a layout resource. Constructors that take a View pass 0, so the view
        // is used.
        if (layoutId > 0) {
            setContentView(layoutId);
        } else {
            setContentView(view);
        }

        Window win = this.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.gravity = location;
        win.setAttributes(params);
    }

    public static AppWindow showWindow(Context context, int layoutId) {
        AppWindow window = new AppWindow(context, style, layoutId);
        window.show();
        return window;
    }

    public static AppWindow showWindow(Context context, View view) {
        AppWindow window = new AppWindow(context, style, view);
        window.show();
        return window;
    }

    public static AppWindow showWindow(Context context, int layoutId, int[] registerViewIds, WindowCallback windowCallback) {
        AppWindow window = new AppWindow(context, style, layoutId);
        window.show();
        // The ids are looked up in the content set by the constructor, and ids that are not found
        // are skipped. The callback can be set after the listeners because the shared listener
        // reads it on each click.
        window.addListenerByIds(registerViewIds);
        window.setWindowCallback(windowCallback);
        return window;
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no callback set, clicks on registered views do nothing.
            if (windowCallback != null) {
                windowCallback.callback(AppWindow.this, v);
            }
        }
    };

    public void addListenerByIds(int[] ids) {
        if (ids != null && ids.length > 0) {
            for (int id : ids) {
                View view = findViewById(id);
                if (view != null) {
                    view.setOnClickListener(listener);
                }
            }
        }
    }

    public void setWindowCallback(WindowCallback windowCallback) {
        this.windowCallback = windowCallback;
    }

    public interface WindowCallback {
        void callback(AppWindow window, View view);
    }
}
