/*
 * Runs a 60-second cooldown on the SMS-code send button of one of two password screens, picked by
 * the broadcast action. onReceive saves the button's current text and colours and clears that
 * screen's display flag. It then starts a CountDownTimer whose ticks rewrite and disable the
 * button and whose finish restores it and sets the flag again. Each callback reads the button from
 * the activity's static field, so it changes whatever button that field holds at that moment.
 */
package com.weltario.extremspeedup.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.ui.activity.ChangePasswordSecondActivity;
import com.weltario.extremspeedup.ui.activity.FindPasswordSecondActivity;
import com.weltario.extremspeedup.utils.StaticStateUtils;

/**
 * SMS code countdown of the change-password ("ChangePassword_verificationcode") and reset-password
 * ("FindPassword_verificationcode") screens: their send button shows "send again N s" and can't be
 * clicked for 60 s, then returns to its text and colour. Both count in changepasswordcountdown,
 * which both screens show when reopened.
 */
public class ChangePasswordSecondTimerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Any other action returns at once, so an unrelated broadcast never starts a timer.
        final boolean findPassword = "FindPassword_verificationcode".equals(intent.getAction());
        if (!findPassword && !"ChangePassword_verificationcode".equals(intent.getAction())) {
            return;
        }
        Button sendButton = findPassword ? FindPasswordSecondActivity.sendCodeButton : ChangePasswordSecondActivity.sendCodeButton;
        // The label and colours are read before the first tick overwrites them, so onFinish can
        // put back the original look instead of the "send again" text.
        final CharSequence sendText = sendButton.getText();
        final ColorStateList sendColors = sendButton.getTextColors();
        // The flag stays false for the whole countdown and turns true only in onFinish.
        setDisplayFlag(findPassword, false);
        // 60000 ms in total with a tick every 1000 ms, so the button is relabelled about once a
        // second.
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59,400 ms left is stored and shown as 59.
                StaticStateUtils.changepasswordcountdown = (int) (millisUntilFinished / 1000);
                Button button = findPassword ? FindPasswordSecondActivity.sendCodeButton : ChangePasswordSecondActivity.sendCodeButton;
                button.setText(context.getString(R.string.send_verification_code_again1) + StaticStateUtils.changepasswordcountdown
                        + context.getString(R.string.send_verification_code_again2));
                button.setClickable(false);
                button.setTextColor(ContextCompat.getColor(context, R.color.nuts_6f6f6a));
            }

            @Override
            public void onFinish() {
                // The flag is set back before the button is restored, matching the order used in
                // onReceive.
                setDisplayFlag(findPassword, true);
                Button button = findPassword ? FindPasswordSecondActivity.sendCodeButton : ChangePasswordSecondActivity.sendCodeButton;
                button.setText(sendText);
                button.setClickable(true);
                button.setTextColor(sendColors);
            }
        }.start();
    }

    /**
     * Routes the flag write to the reset-password or change-password field, so each screen keeps
     * its own flag.
     */
    private void setDisplayFlag(boolean findPassword, boolean display) {
        if (findPassword) {
            StaticStateUtils.findpassworddisplayflag = display;
        } else {
            StaticStateUtils.changepassworddisplayflag = display;
        }
    }
}
