/*
 * Asks for the runtime permissions named in the launching intent and returns a result code to the
 * caller: 0 once every permission is held, 1 when the user quits from the help dialog.
 * startForResult must be used to open it, because onCreate throws if the permissions extra is
 * missing. onResume does the check, and onRequestPermissionsResult either finishes or shows the
 * help dialog. The shouldCheckPermission flag keeps the onResume that follows a denial from asking
 * again right away. After a return from app settings, the next onResume checks again.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.utils.LocalManageUtil;
import com.weltario.extremspeedup.utils.PermissionsChecker;

public class PermissionsActivity extends Activity {
    private PermissionsChecker permissionsChecker;
    private boolean shouldCheckPermission;

    /**
     * The permission array travels under the same extra key that onCreate and
     * getRequestedPermissions read.
     */
    public static void startForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra("example.permission.extra_permission", permissions);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    private void requestPermissions(String... permissions) {
        // Request code 0 is the only code onRequestPermissionsResult accepts as a real answer.
        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    /**
     * An empty results array counts as all granted, since the loop finds no PERMISSION_DENIED.
     */
    private boolean allPermissionsGranted(@NonNull int[] grantResults) {
        int length = grantResults.length;
        for (int i = 0; i < length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private String[] getRequestedPermissions() {
        return getIntent().getStringArrayExtra("example.permission.extra_permission");
    }

    private void finishGranted() {
        // Result code 0 tells the caller that every permission is granted.
        setResult(0);
        finish();
    }

    private void showPermissionHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.help);
        builder.setMessage(R.string.string_help_text);
        builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Result code 1 tells the caller that the user gave up without granting.
                PermissionsActivity.this.setResult(1);
                PermissionsActivity.this.finish();
            }
        });
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens app settings without finishing. The next onResume then checks the
                // permissions again.
                PermissionsActivity.this.openAppSettings();
            }
        });
        // Not cancelable, so the user has to choose quit or settings.
        builder.setCancelable(false);
        builder.show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The base context is replaced with the one LocalManageUtil returns, so resources load
        // through it.
        super.attachBaseContext(new LocalManageUtil(context).setLocal(context));
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        if (getIntent() == null || !getIntent().hasExtra("example.permission.extra_permission")) {
            throw new RuntimeException("----->PermissionsActivity需要使用静态startActivityForResult方法启动!");
        }
        setContentView(R.layout.activity_permissions);
        this.permissionsChecker = new PermissionsChecker(this);
        // True so that the first onResume performs the check.
        this.shouldCheckPermission = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != 0 || !allPermissionsGranted(grantResults)) {
            // Setting the flag to false makes the onResume that follows this callback skip its
            // check while the help dialog is up.
            this.shouldCheckPermission = false;
            showPermissionHelpDialog();
        } else {
            this.shouldCheckPermission = true;
            finishGranted();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.shouldCheckPermission) {
            String[] requestedPermissions = getRequestedPermissions();
            if (this.permissionsChecker.lacksPermissions(requestedPermissions)) {
                requestPermissions(requestedPermissions);
            } else {
                finishGranted();
            }
        } else {
            // Resets the flag so that later resumes, such as a return from settings, check again.
            this.shouldCheckPermission = true;
        }
    }
}
