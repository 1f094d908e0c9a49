package yzy.cc.permissions;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 无界面的权限请求 Fragment，结果交给 PermissionListener
 */
public class PermissionFragment extends Fragment {

    private static final int REQUEST_CODE = 0x50;

    private PermissionListener listener;

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    /**
     * Asks only for the permissions not yet granted; when none is missing onGranted comes at once.
     */
    public void requestPermissions(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (listener != null) {
                listener.onGranted();
            }
        } else {
            requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /**
     * A refused permission the system would explain goes to onShouldShowRationale; one refused
     * for good ("don't ask again") goes to onDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // No results means the request was interrupted, not answered.
        if (requestCode != REQUEST_CODE || listener == null || grantResults.length == 0) {
            return;
        }
        List<String> denied = new ArrayList<>();
        List<String> rationale = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(permissions[i])) {
                    rationale.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                }
            }
        }
        if (denied.isEmpty() && rationale.isEmpty()) {
            listener.onGranted();
            return;
        }
        if (!denied.isEmpty()) {
            listener.onDenied(denied);
        }
        if (!rationale.isEmpty()) {
            listener.onShouldShowRationale(rationale);
        }
    }
}
