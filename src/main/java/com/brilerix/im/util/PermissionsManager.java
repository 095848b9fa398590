package com.brilerix.im.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks and requests runtime permissions. The activity that asks must forward
 * onRequestPermissionsResult to notifyPermissionsChange, which answers the pending actions.
 */
public class PermissionsManager {

    private static final int REQUEST_CODE = 1;
    private static PermissionsManager instance;

    private final List<PermissionsResultAction> pendingActions = new ArrayList<PermissionsResultAction>();

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    public synchronized boolean hasAllPermissions(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (getStatus(activity, permission) != PermissionStatus.GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests every permission the manifest declares that is not held yet. With nothing missing
     * the action is answered at once.
     */
    public synchronized void requestAllManifestPermissionsIfNecessary(Activity activity, PermissionsResultAction action) {
        List<String> missing = new ArrayList<String>();
        for (String permission : getManifestPermissions(activity)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (action != null) {
                action.onGranted();
            }
            return;
        }
        String[] request = missing.toArray(new String[missing.size()]);
        if (action != null) {
            action.waitFor(request);
            pendingActions.add(action);
        }
        ActivityCompat.requestPermissions(activity, request, REQUEST_CODE);
    }

    /**
     * True when the system would explain any of the permissions before asking again, that is, the
     * user refused it once without choosing never to be asked.
     */
    public synchronized boolean shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        if (permissions == null || results == null) {
            return;
        }
        int count = Math.min(permissions.length, results.length);
        // A copy, because an answered action may start a new request, which these results are not
        // for.
        for (PermissionsResultAction action : new ArrayList<PermissionsResultAction>(pendingActions)) {
            for (int i = 0; i < count; i++) {
                PermissionStatus status = results[i] == PackageManager.PERMISSION_GRANTED
                        ? PermissionStatus.GRANTED : PermissionStatus.DENIED;
                if (action.onResult(permissions[i], status)) {
                    pendingActions.remove(action);
                    break;
                }
            }
        }
    }

    /**
     * NOT_FOUND is a permission the manifest does not declare, which can never be held.
     */
    private PermissionStatus getStatus(Activity activity, String permission) {
        if (!getManifestPermissions(activity).contains(permission)) {
            return PermissionStatus.NOT_FOUND;
        }
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return PermissionStatus.GRANTED;
        }
        return PermissionStatus.DENIED;
    }

    private List<String> getManifestPermissions(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                return Arrays.asList(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new ArrayList<String>();
    }
}
