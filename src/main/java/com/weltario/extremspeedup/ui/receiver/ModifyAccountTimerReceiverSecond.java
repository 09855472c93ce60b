/*
 * Runs a 60-second cooldown on the send button of the new-number screen when the
 * "modifyaccount_verificationcode" broadcast arrives. It saves the button's text and colours and
 * clears modifyaccountdisplayflag. It then starts a CountDownTimer that writes the remaining
 * seconds to modifyaccountcountdown and relabels the disabled button each second. On finish it
 * restores the button and sets the flag again.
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
import com.weltario.extremspeedup.ui.activity.ModifyAccountSecondActivity;
import com.weltario.extremspeedup.utils.StaticStateUtils;

/**
 * New-number SMS code countdown: on "modifyaccount_verificationcode" the send button of
 * ModifyAccountSecondActivity shows "send again N s" and can't be clicked for 60 s, then returns to
 * its text and colour. The state lives in StaticStateUtils so a reopened screen shows it.
 */
public class ModifyAccountTimerReceiverSecond extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only this action starts the timer, and any other intent is ignored.
        if (!"modifyaccount_verificationcode".equals(intent.getAction())) {
            return;
        }
        // The label and colours are captured before any tick runs, because every tick replaces
        // them with the countdown text and grey colour.
        final CharSequence sendText = ModifyAccountSecondActivity.sendCodeButton.getText();
        final ColorStateList sendColors = ModifyAccountSecondActivity.sendCodeButton.getTextColors();
        StaticStateUtils.modifyaccountdisplayflag = false;
        // 60000 ms total with a 1000 ms interval gives roughly one relabel per second.
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Truncating division: 30,700 ms left becomes 30, which both the label and a
                // reopened screen use.
                StaticStateUtils.modifyaccountcountdown = (int) (millisUntilFinished / 1000);
                Button button = ModifyAccountSecondActivity.sendCodeButton;
                // The label is built as prefix string, seconds and suffix string, each read from
                // resources on every tick.
                button.setText(context.getString(R.string.send_verification_code_again1) + StaticStateUtils.modifyaccountcountdown
                        + context.getString(R.string.send_verification_code_again2));
                button.setClickable(false);
                button.setTextColor(ContextCompat.getColor(context, R.color.nuts_6f6f6a));
            }

            @Override
            public void onFinish() {
                // The flag goes true only when the timer ends, so it is false from onReceive until
                // then.
                StaticStateUtils.modifyaccountdisplayflag = true;
                Button button = ModifyAccountSecondActivity.sendCodeButton;
                button.setText(sendText);
                button.setClickable(true);
                button.setTextColor(sendColors);
            }
        }.start();
    }
}
