/*
 * Receives a permission request's outcome: all granted, denied ones, or ones needing rationale.
 */
package yzy.cc.permissions;

import java.util.List;

public interface PermissionListener {

    void onGranted(); /* 全部允许*/

    void onDenied(List<String> deniedPermission); /* 被拒绝的权限*/

    void onShouldShowRationale(List<String> shouldShowPermission); /* 需要说明理由的权限*/


}
