/*
 * Entry screen that checks three permissions before the start page. If PermissionsChecker reports
 * any of them missing, PermissionsActivity is started for a result; otherwise StartPageActivity
 * opens and this screen finishes. onActivityResult opens the start page unless the result is 1 for
 * request 0, and finishes in every case. A launcher start into a task that already has another
 * root activity finishes at once.
 */
package com.weltario.extremspeedup.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.utils.PermissionsChecker;

public class CheckPermissionsActivity extends Activity {

    private Activity activity ;//activity 句柄

    private PermissionsChecker permissionsChecker; // 权限检测器
    /**
     * The same list is passed to the checker and to PermissionsActivity.
     */
    static final String[] permissions = new String[] { //需要申请的权限列表
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private void requestPermissions(){
        PermissionsActivity.startForResult(this,0, permissions);
    }

    public void initActivity(){
        activity = this;
    }

    public void initPermissionsChecker(){
        permissionsChecker = new PermissionsChecker(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 0 with result 1 closes without opening the start page; any other
        // combination opens it.
        if (requestCode != 0 || resultCode != 1) {
            Intent intent = new Intent(this, StartPageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkpermissions);
        // A MAIN/LAUNCHER intent arriving in a task whose root is another activity finishes here;
        // a finish inside onCreate skips onResume, so no check or navigation follows.
        if(!isTaskRoot()){
            Intent intent = getIntent();
            if(intent != null) {
                String action = intent.getAction();
                if(intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                }
            }
        }
        initActivity();
        initPermissionsChecker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the permissions are checked again each time this screen comes
        // back to the front.
        if (permissionsChecker.lacksPermissions(permissions)) {
            requestPermissions();
        } else {
            Intent intent = new Intent(this, StartPageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
