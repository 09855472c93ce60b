/*
 * Feedback form inside the feedback screen: the user picks one of four problem types, types up to
 * 200 characters and submits. onActivityCreated finds the views and binds listeners, and each time
 * the fragment is shown again after the first resume, loadData resets the type and clears the
 * text. submitFeedback posts the form with version, channel, optional email and the stored token;
 * success switches the host activity to tab 1, and a failure with code 777 registers a local
 * receiver whose interface_feedbacks broadcast triggers the submission again.
 */
package com.weltario.extremspeedup.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.activity.FeedbackSecondActivity2;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class MyFeedbackFragment2 extends BaseDelayFragment2 {

    private Activity activity;
    private FragmentManager childFragmentManager; // 子Fragment管理对象
    /**
     * Becomes true on the first onResume and stays true; until then loadData leaves the form
     * untouched.
     */
    private boolean resumed = false;
    /**
     * Created at most once by registerReceiver and unregistered in onDestroy.
     */
    private LocalReceiver receiver;
    private LinearLayout connectLayout;//连接问题
    private LinearLayout rechargeLayout;//充值升级
    private LinearLayout accountLayout;//账号问题
    private LinearLayout otherLayout;//其他
    private EditText contentEdit;
    private TextView countText;
    private Button submitButton;
    private TextView connectText;
    private TextView rechargeText;
    private TextView accountText;
    private TextView otherText;
    /**
     * 0 connection, 1 recharge, 2 account, 3 other; selectType highlights the matching tile, and
     * the value is sent as a string.
     */
    private int feedbackType;
    /**
     * Only the text watcher reads this; the "/200" counter text and the 200 check on submit are
     * written out separately, so all three must change together.
     */
    private int maxLength = 200;

    /**
     * Builds the request from current state each time: the email and api_token saved under the
     * "user" preferences plus the selected type and editor text, so a resubmission from the
     * receiver sends whatever the editor holds at that moment.
     */
    public void submitFeedback() {
        SPUtils spUtils = new SPUtils("user");
        final String email = spUtils.getString("email", null);
        final String apiToken = spUtils.getString("api_token", "");
        Map<String, String> param = new HashMap<>();
        param.put("feedback_type", String.valueOf(feedbackType));
        param.put("app_version", StaticStateUtils.app_version);
        param.put("app_version_number", AppUtils.getAppVersionName(activity));
        param.put("app_channel", StaticStateUtils.getChannelName(activity));
        param.put("content", contentEdit.getText().toString());
        // The email field is sent only when one has been saved.
        if (email != null) {
            param.put("email", email);
        }
        // The call runs on the io scheduler and its callbacks on the main thread, so they can
        // update views and show toasts.
        ApiClient.newInstance().getApiService().submitFeedback(apiToken, param).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ProgressSubscriber(activity, true, true) {
            @Override
            public void onSuccess(Object model) {
                handleResponse((ApiResponse) model);
            }

            @Override
            public void onFailure(String msg, int code) {
                LogUtils.i("onFailure----->: " + msg);
                // Code 101 shows the token error dialog and returns without a toast; 777 also sets
                // up the timeout controls and the retry receiver, then falls through to the toast
                // like any other code.
                if (code == 101) {
                    new TokenErrorDialog(MyFeedbackFragment2.this.activity);
                    return;
                } else if (code == 777) {
                    StaticStateUtils.initNetworkTimeoutControls(MyFeedbackFragment2.this.activity, StaticStateUtils.interface_feedbacks);
                    MyFeedbackFragment2.this.registerReceiver(StaticStateUtils.interface_feedbacks);
                }
                ToastUtils.showLongToast(msg);
            }

            // The host must be FeedbackSecondActivity2, otherwise these casts throw; on success it
            // switches to tab 1 and moves its indicator there.
            public void handleResponse(ApiResponse data) {
                ((FeedbackSecondActivity2) MyFeedbackFragment2.this.activity).showTab(1);
                ((FeedbackSecondActivity2) MyFeedbackFragment2.this.activity).moveIndicator(1);
                ToastUtils.showLongToastSafe(App.getContext().getString(R.string.prompt_myfeedback_feedbacksuccess));
            }
        });

    }

    public void bindListeners() {
        //默认是连接问题
        feedbackType = 0;
        // Applied immediately so one tile is highlighted before any tap; this needs initViews to
        // have run first.
        selectType(feedbackType);
        contentEdit.addTextChangedListener(new TextWatcher() {
            private CharSequence text;
            private int editStart;
            private int editEnd;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Kept for afterTextChanged, which compares its length with maxLength.
                text = charSequence;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int number = editable.length();
                // The counter shows the raw length, including spaces that the submit check later
                // trims.
                countText.setText(number + "/200"); // 数量

                editStart = contentEdit.getSelectionStart();
                editEnd = contentEdit.getSelectionEnd();
                // Text over the limit is cut just before the cursor, which removes the newly typed
                // or pasted overflow. For example, pasting 10 characters into 195 with the cursor
                // ending at 150 gives 205: tempSelection is 150 - 5 = 145, so characters 145 to
                // 150 are removed, leaving 200 with the cursor at 145. setText fires the watcher
                // again, but the second pass sees 200 and deletes nothing.
                if (text.length() > maxLength) {
                    int tempSelection = editStart - (text.length() - maxLength);
                    editable.delete(tempSelection, editEnd); // 删除
                    contentEdit.setText(editable);
                    contentEdit.setSelection(tempSelection); // 设置选中区域
                }
            }
        });

        connectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackType = 0;
                selectType(feedbackType);
            }
        });

        rechargeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackType = 1;
                selectType(feedbackType);
            }
        });
        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackType = 2;
                selectType(feedbackType);
            }
        });
        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackType = 3;
                selectType(feedbackType);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that PracticalUtil counts as a quick repeat only shows a toast and sends
                // nothing.
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }

                // Blank or whitespace-only text is refused; the length check on the trimmed text
                // is a second guard, since the watcher already holds the editor at maxLength.
                if (!StringUtils.isBlank(contentEdit.getText().toString().trim())) {
                    if ((contentEdit.getText().toString().trim().length()) > 200) {
                        ToastUtils.showLongToast(App.getContext().getString(R.string.tv_recordfeedback_nomorethan2));
                        return;
                    }
                    submitFeedback();
                } else {
                    ToastUtils.showLongToast(App.getContext().getString(R.string.tv_recordfeedback_nonull));
                }
            }
        });
    }

    public void initViews() {
        // Called from onActivityCreated, when getView() already returns the inflated layout.
        childFragmentManager = getChildFragmentManager();
        connectLayout = (LinearLayout) getView().findViewById(R.id.ll_myfeedback_connect);
        rechargeLayout = (LinearLayout) getView().findViewById(R.id.ll_myfeedback_recharge);
        accountLayout = (LinearLayout) getView().findViewById(R.id.ll_myfeedback_account);
        otherLayout = (LinearLayout) getView().findViewById(R.id.ll_myfeedback_other);

        contentEdit = (EditText) getView().findViewById(R.id.et_feedback_content);
        countText = (TextView) getView().findViewById(R.id.tv_feedback_count);
        submitButton = (Button) getView().findViewById(R.id.btn_submit);

        connectText = (TextView) getView().findViewById(R.id.tv_myfeedback_connect);
        rechargeText = (TextView) getView().findViewById(R.id.tv_myfeedback_recharge);
        accountText = (TextView) getView().findViewById(R.id.tv_myfeedback_account);
        otherText = (TextView) getView().findViewById(R.id.tv_myfeedback_other);

        // For English the four type labels are set to the deimen_14x dimension; getDimension
        // returns pixels, hence COMPLEX_UNIT_PX, which avoids scaling the value a second time.
        if ("en".equals(StaticStateUtils.judgmentLanguage())) {
            connectText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.deimen_14x));
            rechargeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.deimen_14x));
            accountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.deimen_14x));
            otherText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.deimen_14x));
        }
    }

    @Override
    protected void loadData() {
        // Runs on every show from onHiddenChanged, but only after the first resume: it resets the
        // type to connection, clears the text (the watcher then shows 0/200) and records operation
        // 8 again.
        if (resumed && visibleToUser) {
            feedbackType = 0;
            selectType(feedbackType);
            contentEdit.setText("");
            StaticStateUtils.OperationLogRecord(8, activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_myfeedback3, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this.getActivity();
    }

    /**
     * initViews must run before bindListeners, which calls selectType and attaches listeners to
     * the views it found.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // The same operation record as loadData is logged on every resume.
        StaticStateUtils.OperationLogRecord(8, activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the retry receiver through the same ReceiverManager used to register it, and
        // clears the field.
        if (receiver != null) {
            ReceiverManager.getInstance().unregisterReceiver(activity, receiver);
            receiver = null;
        }
    }

    /**
     * Registers only when no receiver exists yet; later calls, even with another action, change
     * nothing. Exceptions from registration are printed and not rethrown.
     */
    public void registerReceiver(String action) {
        try {
            if (receiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(action);
                receiver = new LocalReceiver();
                ReceiverManager.getInstance().registerReceiver(activity, receiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //    当类型更改后选中效果不断切换
    public void selectType(int type) {
        // All four tiles are first reset to the normal background, then the tile for type gets the
        // pressed background, so only one is highlighted; a type outside 0 to 3 leaves none
        // highlighted. From Lollipop on, the drawable is resolved against the activity theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_nor_bg, activity.getTheme()));
            rechargeLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_nor_bg, activity.getTheme()));
            accountLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_nor_bg, activity.getTheme()));
            otherLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_nor_bg, activity.getTheme()));
        } else {
            connectLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_nor_bg));
            rechargeLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_nor_bg));
            accountLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_nor_bg));
            otherLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_nor_bg));
        }

        switch (type) {
            case 0:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    connectLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_press_bg, activity.getTheme()));
                } else {
                    connectLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_press_bg));
                }
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    rechargeLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_press_bg, activity.getTheme()));
                } else {
                    rechargeLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_press_bg));
                }
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    accountLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_press_bg, activity.getTheme()));
                } else {
                    accountLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_press_bg));
                }
                break;
            case 3:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    otherLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_press_bg, activity.getTheme()));
                } else {
                    otherLayout.setBackground(this.getResources().getDrawable(R.drawable.myfeedback_type_press_bg));
                }
                break;
        }
    }


    /**
     * Reacts only to the interface_feedbacks action, by running submitFeedback again with the
     * current form.
     */
    public class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StaticStateUtils.interface_feedbacks.equals(intent.getAction())) {
                submitFeedback();
            }
        }
    }
}
