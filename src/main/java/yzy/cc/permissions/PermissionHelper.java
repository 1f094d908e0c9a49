/*
 * Runs runtime permission requests through a PermissionFragment attached to the activity under a
 * fixed tag. The constructor reuses that fragment if the activity already has one, otherwise it
 * adds one. requestPermissions gives the fragment the listener first and then starts the request.
 */
package yzy.cc.permissions;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * 权限请求流程辅助类
 */
public class PermissionHelper {
    /**
     * 过程监听对象
     */
    private PermissionFragment fragment;

    private static final String TAG = "PermissionHelper";

    /**
     * 构造 配置权限监听对象（即获取一个权限监听对象）
     *
     * @param activity 目标全屏项
     */
    public PermissionHelper(final FragmentActivity activity) {
        fragment = getPermissionFragment(activity);
    }

    /**
     * 加入一个监听对象至目标全屏项
     *
     * @param activity 目标全屏项
     * @return 返回权限监听对象
     */
    private PermissionFragment getPermissionFragment(final FragmentActivity activity) {
        // The tag lookup means every helper built on the same activity gets the same fragment.
        PermissionFragment fragment = (PermissionFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionFragment();

            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(fragment, TAG).commit();
            // commit only queues the transaction. Running it now attaches the fragment at once, so
            // a second lookup cannot miss it and add a duplicate.
            fragmentManager.executePendingTransactions();

        }

        return fragment;
    }

    /**
     * 权限请求办法（传入权限组名与权限监听对象）
     *
     * @param permissions      权限名组
     * @param permissionListen 回调接口，正确来说监听对象（用于监听授权结果）
     */
    public void requestPermissions(final String[] permissions, final PermissionListener permissionListen) {
        fragment.setListener(permissionListen);
        fragment.requestPermissions(permissions);
    }
}
