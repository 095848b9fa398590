package com.brilerix.im.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Told once per request: onGranted when every requested permission is held, or onDenied with the
 * first permission the user refused.
 */
public abstract class PermissionsResultAction {

    private final Set<String> waiting = new HashSet<String>();

    public abstract void onGranted();

    public abstract void onDenied(String permission);

    void waitFor(String[] permissions) {
        for (String permission : permissions) {
            waiting.add(permission);
        }
    }

    /**
     * Returns true once the action has been answered and can be dropped. Permissions it does not
     * wait for are ignored.
     */
    boolean onResult(String permission, PermissionStatus status) {
        if (!waiting.remove(permission)) {
            return false;
        }
        if (status == PermissionStatus.GRANTED) {
            if (waiting.isEmpty()) {
                onGranted();
                return true;
            }
            return false;
        }
        waiting.clear();
        onDenied(permission);
        return true;
    }
}
