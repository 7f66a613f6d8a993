// Stand-in for TedPermission 2.x (com.gun0912.tedpermission): the answer to a permission check; not the real library.
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
