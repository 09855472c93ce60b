/*
 * Shows HTML content in a WebView inside a full-width dialog, with buttons picked by an integer
 * mode. The constructor inflates the layout and, only when the content is not blank, loads the
 * page and wires the mode's buttons. showIfValid then shows the dialog only if both context and
 * content are non-blank. Modes 1 and 4 add a tick box whose state is stored under a key that
 * includes the app version name, and modes 1 and 3 open account screens. The overridden show
 * stretches the window to the screen width.
 */
package com.weltario.extremspeedup.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.ui.activity.ModifyAccountSecondActivity;
import com.weltario.extremspeedup.ui.activity.RegisteredActivity;
import com.weltario.extremspeedup.update.RouteUpdater;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;

public class PromptDialog extends Dialog {

    private RelativeLayout rootLayout;
    private WebView webView;
    private TextView confirmView;
    private LinearLayout statusLayout;
    private ImageView statusIcon;
    private ImageView closeView;
    private LinearLayout operationalLayout;
    private TextView backView;
    private TextView operationalView;

    private Context context;
    private String content;
    private View rootView;
    private SPUtils config;
    /**
     * Picks the buttons in setMode: 0 is a confirm button only, 1 is a tick box plus back and
     * modify buttons, 2 is the close icon only, 3 is a confirm button that opens the account
     * screen, and 4 is a tick box. Other values wire nothing.
     */
    private int mode = 0;

    public PromptDialog(@NonNull Context context, String content, int mode) {
        super(context, R.style.dialog_style);
        this.context = context;
        this.content = content;
        this.mode = mode;
        // Store named "config", read and written by the tick-box listeners in modes 1 and 4.
        config = new SPUtils("config");
        // Back and outside taps do not dismiss the dialog. Only a button or the close icon,
        // through close, does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Views are bound here, before any show, so onCreate can animate rootLayout.
        initView(context);
    }

    /**
     * Wires listeners and makes views visible for the given mode. Branches that return early skip
     * the shared close-icon step at the end, so in mode 0 and unknown modes the close icon keeps
     * the state the layout gave it.
     */
    private void setMode(int mode) {

        if (mode == 0) {
            confirmView.setText(R.string.btn_modifyaccount_commit);
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                }
            });
            confirmView.setVisibility(View.VISIBLE);
            // Returning here leaves the close icon with no listener and no visibility change.
            return;

        } else if (1 == mode) {

            backView.setText(R.string.tv_registered_back);
            operationalView.setText(R.string.tv_operational_modify);

            statusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the flag with a default of true, so the first tap with nothing stored
                    // shows the checked icon and stores false, and the next tap flips it back. The
                    // key carries the app version name, so each version keeps its own flag.
                    boolean showPrompt = config.getBoolean("userinformationprompt_stauts" + AppUtils.getAppVersionName(context), true);
                    if (showPrompt) {
                        statusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.buydiamond_prompt_checked));
                        config.put("userinformationprompt_stauts" + AppUtils.getAppVersionName(context), false);
                    } else {
                        statusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.buydiamond_prompt_unchecked));
                        config.put("userinformationprompt_stauts" + AppUtils.getAppVersionName(context), true);
                    }
                }
            });

            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the registration screen with FLAG_ACTIVITY_CLEAR_TOP, then closes the
                    // dialog.
                    StaticStateUtils.intentToJump(context, RegisteredActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    close();
                }
            });

            operationalView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast that follows needs the dialog's context to be an Activity, so the
                    // slide-in animation can replace the default transition.
                    StaticStateUtils.intentToJump(context, ModifyAccountSecondActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ((Activity) context).overridePendingTransition(R.anim.activity_right_in, 0);
                    close();
                }
            });

            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });

            statusLayout.setVisibility(View.VISIBLE);
            operationalLayout.setVisibility(View.VISIBLE);

        } else if (2 == mode) {

            // Mode 2 shows only the page and the close icon.
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });

        } else if (3 == mode) {

            // Mode 3 reuses the confirm button to open the account-modification screen, with the
            // same Activity cast as mode 1.
            confirmView.setText(R.string.tv_user_account);
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StaticStateUtils.intentToJump(context, ModifyAccountSecondActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ((Activity) context).overridePendingTransition(R.anim.activity_right_in, 0);
                    close();
                }
            });
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
            confirmView.setVisibility(View.VISIBLE);

        } else if (4 == mode) {
            statusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same toggle as in mode 1 but under a separate key, so the two prompts keep
                    // independent flags.
                    boolean showPrompt = config.getBoolean("sharepromotionprompt_stauts" + AppUtils.getAppVersionName(context), true);
                    if (showPrompt) {
                        statusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.buydiamond_prompt_checked));
                        config.put("sharepromotionprompt_stauts" + AppUtils.getAppVersionName(context), false);
                    } else {
                        statusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.buydiamond_prompt_unchecked));
                        config.put("sharepromotionprompt_stauts" + AppUtils.getAppVersionName(context), true);
                    }
                }
            });

            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });

            statusLayout.setVisibility(View.VISIBLE);
        } else {
            return;
        }

        // Reached only by modes 1 to 4.
        closeView.setVisibility(View.VISIBLE);

    }

    private void initView(Context context) {

        rootView = View.inflate(context, R.layout.dailog_public, null);
        setContentView(rootView);

        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rl_dailogac);
        webView = (WebView) rootView.findViewById(R.id.webview_dailogac);
        confirmView = (TextView) rootView.findViewById(R.id.tv_dailog_confirm);
        closeView = (ImageView) rootView.findViewById(R.id.iv_dailogac_close);
        statusLayout = (LinearLayout) rootView.findViewById(R.id.ll_status);
        statusIcon = (ImageView) rootView.findViewById(R.id.iv_status);
        operationalLayout = (LinearLayout) rootView.findViewById(R.id.ll_operational);
        backView = (TextView) rootView.findViewById(R.id.tv_operational1);
        operationalView = (TextView) rootView.findViewById(R.id.tv_operational2);

        // Blank content leaves the WebView unloaded and no mode wired. In that case showIfValid
        // refuses to show the dialog.
        if (!StringUtils.isBlank(content)) {
            loadContent(content);
            setMode(mode);
        }

    }

    /**
     * Calls the base dismiss directly. Every button listener closes the dialog through here.
     */
    public void close() {
        super.dismiss();
    }

    /**
     * 加载HTML内容
     */
    public void loadContent(String content) {

        // The string is loaded as UTF-8 HTML with JavaScript enabled and about:blank as its base,
        // and only then is the WebView made visible.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // A transparent background, so the dialog layout shows behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadDataWithBaseURL("about:blank", content, "text/html", "utf-8", null);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * 上下文和内容非空时才弹出，不能弹出空弹窗
     */
    public void showIfValid() {
        if (!StringUtils.isBlank(context)) {
            if (!StringUtils.isBlank(content)) {
                show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs when the dialog is first created, which the first show triggers, with rootLayout
        // already bound by the constructor.
        RouteUpdater.getInstance().playScaleAnimation(rootLayout);

    }

    @Override
    public void show() {
        // The window is sized only after super.show: full width, height wrapping the content,
        // centred, and with the decor padding cleared so the layout reaches both screen edges.
        super.show();
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(params);

    }
}
