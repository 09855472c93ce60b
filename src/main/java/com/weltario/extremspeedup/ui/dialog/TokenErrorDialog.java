/*
 * Shows an alert about an invalid token that cannot be cancelled. Its single button resets
 * StaticStateUtils.classname and opens the login screen. The one-argument constructor builds and
 * shows the alert; the no-argument constructor shows nothing.
 */
package com.weltario.extremspeedup.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.ui.activity.LoginSecondActivity;
import com.weltario.extremspeedup.utils.StaticStateUtils;

public class TokenErrorDialog{

    private Activity activity;
    private AlertDialog.Builder builder;

    public TokenErrorDialog(){
    }

    public TokenErrorDialog(Activity activity){
        this.activity = activity;
        builder = new AlertDialog.Builder(activity);
        // With cancelling off, the button is the only way to leave the alert.
        builder.setCancelable(false);
        builder.setTitle(this.activity.getResources().getString(R.string.token_error_title));
        builder.setMessage(this.activity.getResources().getString(R.string.token_error));
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //跳转到原始状态的登录界面
                StaticStateUtils.classname = "";
                Intent intent = new Intent(activity, LoginSecondActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP ends any activities above an existing login screen in
                // the task, and the current activity is finished as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            }
        }).show();
    }
}
