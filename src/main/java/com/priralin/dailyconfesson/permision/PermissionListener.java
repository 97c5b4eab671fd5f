package com.priralin.dailyconfesson.permision;

/**
 * Told by PermissionFragment whether the storage permission was granted.
 */
public interface PermissionListener {

    void onPermissionGrant();

    void onPermissionDeny();
}
