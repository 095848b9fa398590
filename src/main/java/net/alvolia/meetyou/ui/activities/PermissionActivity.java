/*
 * Gates entry to the launcher on four runtime permissions: writing external storage, reading
 * contacts, camera and phone calls. Each onResume rechecks them; if all are granted the launcher
 * starts and this activity finishes, otherwise a non-cancelable prompt offers to request them or
 * to exit the process. Results come back through onRequestPermissionsResult to the shared
 * PermissionsManager, and a denial either shows the prompt again or, when no rationale is to be
 * shown, points the user to the app's system settings page. _dialog holds the last prompt shown so
 * that a resume does not stack a second one.
 */
package net.alvolia.meetyou.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.util.PermissionsManager;
import com.brilerix.im.util.PermissionsResultAction;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;

/**
 * Opens the launcher once the required permissions are granted.
 */
public class PermissionActivity extends Activity {

    private static boolean _firstLoad = true;
    private Handler _handler;
    /**
     * Last prompt built by any of the three dialog builders; onResume reads it only to skip
     * building a new prompt while this one is still on screen.
     */
    private TiDialogGlobal _dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        _handler = new Handler();
        // Fades in and out instead of using the default transition when this screen appears.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and again each time the user comes back, for example from the
        // settings page, so a permission granted there is picked up here without needing a
        // callback.
        if (checkPermission()) {
            Intent intent = new Intent(this,LauncherActivity.class);
            startActivity(intent);
            finish();
        } else {
            if (_dialog != null && _dialog.isShowing()) {
                return;
            }
            final TiDialogGlobal dialog = new TiDialogGlobal(this, TiDialogGlobal.NOR);
            dialog.setTiDialogTitle("需要授权");
            // Not cancelable, so the back key or a tap outside cannot dismiss it; the user must
            // choose one of the two buttons.
            dialog.setCancelable(false);
            dialog.setContentMessage("没有您的授权，社群家不能正常运行，请您授权许可~");
            dialog.setRightTextAndClickListener("开始授权", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermission();
                    dialog.dismiss();
                }
            });
            dialog.setLeftTextAndClickListener("退出社群家", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ends the whole process instead of finishing this activity, so no other
                    // screen of the app remains.
                    System.exit(0);
                }
            });
            dialog.show();
            _dialog = dialog;
        }
    }
    private void initActivity() {
        if (LoginInfo.getInstance() != null) {
            if (_firstLoad) {
                //First load, delay entry
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMainActivity();
                    }
                },300);
                _firstLoad = false;
            } else
            {
                showMainActivity();
            }
        } else {
            //If not logged in, redirect to the login page
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
        }
    }

    private void showMainActivity() {
        Intent intent = new Intent(this, LauncherActivity.class);
        startActivity(intent);
        finish();
    }

    private boolean checkPermission() {
        // True only when all four are granted; the same four permissions are passed to the
        // rationale check in onDenied, so both checks must be kept in step.
        return PermissionsManager.getInstance().hasAllPermissions(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE);
    }

    private void requestPermission() {
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this,
                new PermissionsResultAction() {
            // Left empty: once all four are granted, the next onResume passes the check and moves
            // on to the launcher.
            @Override
            public void onGranted() {
            }
            @Override
            public void onDenied(String permission) {
                // The prompt is shown again only when the rationale check for these four
                // permissions returns true. Otherwise, if one of them is still missing, the
                // settings dialog is shown.
                if (PermissionsManager.getInstance().shouldShowRequestPermissionRationale(PermissionActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.CAMERA,
                        Manifest.permission.CALL_PHONE)) {
                    reRequestPermission();
                } else if (!checkPermission()) {
                    goSystemPermission();
                }
        }});
    }

    private void reRequestPermission() {
        // If all four are already granted, no prompt is built and the next onResume proceeds to
        // the launcher instead.
        if (!checkPermission()) {
            final TiDialogGlobal dialog = new TiDialogGlobal(this, TiDialogGlobal.NOR);
            dialog.setTiDialogTitle("需要授权");
            dialog.setCancelable(false);
            dialog.setContentMessage("没有您的授权，社群家不能正常运行，请您授权许可~");
            dialog.setRightTextAndClickListener("开始授权", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermission();
                    dialog.dismiss();
                }
            });
            dialog.setLeftTextAndClickListener("退出社群家", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.exit(0);
                }
            });
            dialog.show();
            _dialog = dialog;
        }
    }

    private void goSystemPermission() {
        final TiDialogGlobal dialog = new TiDialogGlobal(this, TiDialogGlobal.NOR);
        dialog.setTiDialogTitle("需要授权");
        dialog.setCancelable(false);
        dialog.setContentMessage("没有您的授权，社群家不能正常运行，请您授权许可~");
        dialog.setRightTextAndClickListener("打开权限管理", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI points the settings screen at this app's own details page, where
                // the user can switch the permissions on by hand.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.setLeftTextAndClickListener("退出社群家", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.exit(0);
            }
        });
        dialog.show();
        _dialog = dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        // Passes every result to the shared manager without checking the requestCode.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }
}
