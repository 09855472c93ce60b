/*
 * Runs the app's main screen: it signs in at launch, saves the returned user, settings and node
 * data into preference files and local database tables, and lets the user switch between two
 * connection modes and start or stop the local VPN service. A connect tap runs
 * checkConnectPreconditions, then a node request for the current mode (connectServerSecond for
 * 7771, connectSelectedLine for 7772). That request decrypts the node fields into the proxy_url
 * preference and calls startProxy, which asks for VPN permission if needed and starts
 * LocalVpnService through mainHandler message 3. The service reports back through onStatusChanged,
 * which either draws the connected ring or calls scheduleStop. mainHandler carries every delayed
 * step (log record, stop, reconnect, renewal retry, usage guide), and isSwitching keeps stops from
 * overlapping. A sliding side menu shows the account center and calls fetchProfile each time it
 * opens.
 */
package com.weltario.extremspeedup.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.ConfigDao;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.LoginRecordDao;
import com.weltario.extremspeedup.config.SettingsDao;
import com.weltario.extremspeedup.config.UserNodeTypeDao;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.SingletonApiClient;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.BindPromoCodeResponse;
import com.weltario.extremspeedup.http.model.CheckinResponse;
import com.weltario.extremspeedup.http.model.LoginRecordResponse;
import com.weltario.extremspeedup.http.model.ProfileResponse;
import com.weltario.extremspeedup.http.model.RoutesResponse;
import com.weltario.extremspeedup.http.model.SelectedLinesServerConnectResponse;
import com.weltario.extremspeedup.http.model.ServerConnectSecondResponsev2;
import com.weltario.extremspeedup.http.model.SigninResponseV2;
import com.weltario.extremspeedup.ss.core.LocalVpnService;
import com.weltario.extremspeedup.ui.dialog.AnnouncementDialog;
import com.weltario.extremspeedup.ui.dialog.CheckinDialog;
import com.weltario.extremspeedup.ui.dialog.PopupAdDialog;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.dialog.UpdateDialog;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.ui.view.FlipRotateAnimation;
import com.weltario.extremspeedup.ui.webview.PublicpageWebView;
import com.weltario.extremspeedup.update.RouteUpdater;
import com.weltario.extremspeedup.utils.AESCrypt;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.BarUtils;
import com.weltario.extremspeedup.utils.DateUtil;
import com.weltario.extremspeedup.utils.DeviceUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.NetworkUtils;
import com.weltario.extremspeedup.utils.PhoneUtils;
import com.weltario.extremspeedup.utils.PicassoUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.TimeUtils;
import com.weltario.extremspeedup.utils.ToastUtils;
import com.weltario.extremspeedup.utils.UpdateAppUtils;
import com.pm.liquidlink.LiquidLink;
import com.pm.liquidlink.model.AppData;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implementing OnClickListener lets one onClick serve every main-screen and menu view.
 * Implementing onStatusChangedListener lets LocalVpnService report start and stop; onCreate
 * registers this listener and onDestroy removes it.
 */
public class MainWisdomActivity extends BaseActivity implements View.OnClickListener, LocalVpnService.onStatusChangedListener {

    /**
     * Static handle on the live instance, set first thing in initViews. Request callbacks, dialogs
     * and DAO helpers use it as their Context, so it must be set before any request or dialog is
     * created.
     */
    public static Activity activityInstance;

    /**
     * Set true just before the sign-in request and set false in both of its callbacks. startProxy
     * refuses to start the service while it is true.
     */
    public static boolean isLoggingIn = false;

    /**
     * Optional host override. When its trimmed text is non-blank, both connect methods put it in
     * place of the node URL's host in the proxy URL and keep the node's port.
     */
    private EditText ipInput;

    /**
     * Request code for the system VPN consent activity. onActivityResult matches it to decide
     * whether to start the service or cancel the connection.
     */
    private static final int VPN_REQUEST_CODE = 1985;

    /**
     * Holds 7771 (node from connectServerSecond) or 7772 (line from connectSelectedLine). It is
     * saved as user_mode and read back in initData, with 7771 as the default. Any other value
     * leaves most mode branches doing nothing.
     */
    private int currentMode;

    /**
     * Side menu built in initSlidingMenu. Its open state decides how the back key behaves and
     * whether onResume refetches the profile.
     */
    private SlidingMenu slidingMenu;

    /**
     * Preference file "user": API token, account fields, the password in its encrypted form,
     * coins, check-in and first-use flags.
     */
    private SPUtils userPrefs;

    /**
     * Preference file "config": proxy URL and node choice, app settings copied from sign-in, and
     * the selected-line choices for mode 7772.
     */
    private SPUtils configPrefs;

    /**
     * status bar placeholder (top)
     */
    private TextView statusBarTop;

    /**
     * status bar placeholder (top2)
     */
    private TextView statusBarTop2;

    /**
     * status bar placeholder (bottom)
     */
    private TextView statusBarBottom;

    /**
     * status bar placeholder (bottom2)
     */
    private TextView statusBarBottom2;

    //logview
    private TextView proxyLogText;
    //connect
    private ImageView connectButton;
    /**
     * Row that opens AppInfoPassVPNActivity when tapped.
     */
    private RelativeLayout row2Layout;
    private TextView connectStatusText;
    /**
     * Secondary status line. It is visible only between showConnectingUi and the next reset or
     * connected state.
     */
    private TextView connectStatusExtraText;
    /**
     * Frame animation taken from ringAnimationView the first time showConnectingUi runs and reused
     * after that. It stays null until then, which is why both reset methods check it before
     * stopping it.
     */
    private AnimationDrawable ringAnimation;
    private ImageView ringAnimationView;
    private Thread connectThread;
    private boolean isConnectingFlag = false;
    //top
    private ImageView userButton;
    private ImageView shopButton;
    private ImageView customerServiceButton;
    /**
     * Opens OverseasActivity through openOverseas.
     */
    private ImageView overseasButton;
    //mode selection
    private LinearLayout serverLayout;
    /**
     * Selected-line panel. applyMode shows it only in mode 7772, and tapping it opens
     * SelectLineActivity for a result.
     */
    private LinearLayout server2Layout;
    /**
     * Name of the first stored user node type. Tapping it opens SmartLineActivity with click type
     * 0, and updateServerSelection highlights it when it matches proxy_name.
     */
    private TextView commonServerName;
    /**
     * Container for the second stored node type. Tapping it opens SmartLineActivity with click
     * type 1, and it is highlighted when the second row matches proxy_name.
     */
    private LinearLayout advancedServerLayout;
    private TextView advancedServerName;

    private ImageView ringOuterImage;
    private ImageView ringInsideImage;
    private ImageView ringCoilImage;
    private ImageView dotImage;
    private TextView modeText;
    private ImageView modeImage;
    private TextView vpnTypeText;

    /**
     * View rotated by the mode-switch flip. Half its width and height become the rotation pivot.
     */
    private RelativeLayout flipContainer;

    /**
     * Mode toggle. It is made unclickable while connecting and clickable again on reset or
     * connect, so the mode cannot change mid-connection.
     */
    private ImageView switchImage;

    /**
     * First half of the flip. startFlipInAnimation builds its own local second half, so this field
     * only ever holds the 0 to 90 degree part.
     */
    private FlipRotateAnimation flipAnimation;
    /**
     * Starts at 0, so the first back press always gives a difference above 2000 ms and only shows
     * the exit toast.
     */
    private long lastBackPressTime; // millis when the last tap was pressed.

    /**
     * Update helper
     */
    private UpdateAppUtils updateAppUtils;

    /**
     * Settings from sign-in
     */
    private List<SigninResponseV2.SettingsBean> settingsList;

    /**
     * @Fields LocalReceiver
     */
    private LocalReceiver localReceiver;

    /**
     * Actions already registered on localReceiver. registerLocalReceiver checks this list so
     * repeated timeouts on the same request do not add a second registration.
     */
    private List<String> localReceiverActions = new ArrayList<>();

    //Animation factor
    private int pivotX;
    /**
     * Set together with pivotX in startFlipOutAnimation and reused by startFlipInAnimation, so
     * both halves turn about the same centre.
     */
    private int pivotY;
    /**
     * Depth value passed unchanged to both FlipRotateAnimation halves.
     */
    private int flipDepth = 0;
    /**
     * Length of each flip half in ms. A full mode switch therefore takes about 600 ms, plus the 10
     * ms delay before message 7.
     */
    private int flipDuration = 300;

    //user center (sliding menu)
    private RelativeLayout signinLayout;
    private TextView signinText;
    private ImageView signinDotImage;
    private TextView usernameText;
    private TextView passwordText;
    private ImageView passwordEyeImage;
    private TextView coinsText;
    /**
     * The first stored user node type's name; commonExpiredAtText shows its expiry.
     * loadUserNodeTypes fills both.
     */
    private TextView commonExpiredText;
    private TextView commonExpiredAtText;
    /**
     * The second stored user node type's name; advancedExpiredAtText shows its expiry. Rows after
     * the second are not shown.
     */
    private TextView advancedExpiredText;
    private TextView advancedExpiredAtText;

    //user center
    private RelativeLayout accountLayout;
    private RelativeLayout passwordLayout;
    private RelativeLayout changeLayout;
    private RelativeLayout helpCenterLayout;
    private RelativeLayout sharePromotionLayout;
    private RelativeLayout aboutUsLayout;
    /**
     * Tapping it toggles the password between masked and decrypted text and saves the choice as
     * user_passwordeye.
     */
    private LinearLayout passwordEyeLayout;

    /**
     * Shown, with the yellow account icon, only when the saved area_code is 0.
     */
    private ImageView accountRedDot;
    private ImageView accountImage;
    //LiquidLink wake-up data
    LiquidLink.WakeUpListener wakeUpListener = new LiquidLink.WakeUpListener() {
        @Override
        public void onWakeUp(AppData appData) {
            appData.getChannel();
            appData.getData();
            // Only logs the wake-up data. The channel and data getters above are called but their
            // results are discarded.
            Log.d("LiquidLink", "getWakeUp : wakeupData = " + appData.toString());
        }
    };
    /**
     * The "classname" extra from the launching intent. initData replaces a blank value with "".
     */
    private String classNameExtra = "";

    /**
     * Set by startConnect after it has shown the connecting UI, so startVpnService does not call
     * beginConnecting a second time and reset the start time. Both resetConnectingUi and
     * showConnectedUi clear it. It stays false on the line-pick path through toggleConnect, so
     * that path calls beginConnecting in startVpnService.
     */
    private boolean connectRequested = false;

    /**
     * Tab id from the last connect response, 1 before any response. It is passed to
     * openDiamondShop when a connect fails with error code 3 and in onResume when
     * renew_diamond_exist is false.
     */
    private int tabId = 1;

    /**
     * Set when initData starts sign-in. MainReceiver then ignores one connectivity broadcast;
     * CONNECTIVITY_ACTION is sticky, so one is delivered as soon as the receiver is registered.
     */
    private boolean skipNetworkChangeOnce = false;

    private int progressMax = 100;
    private int progressValue = 0;

    /**
     * True from a scheduleStop call until handler message 2 or 4 runs 500 ms later. While true,
     * further scheduleStop calls and connect taps are ignored.
     */
    private boolean isSwitching;

    /**
     * Crown icon for mode 7772. refreshConnectionUi shows it when selectline_click_type is
     * non-zero.
     */
    private ImageView crownImage;
    /**
     * Country icon, loaded from the URL saved as selectline_abbr.
     */
    private ImageView countryImage;
    /**
     * Name of the selected country line, from selectline_name.
     */
    private TextView countryServerName;

    /**
     * Created with no explicit Looper while the activity is built on the main thread, so every
     * message runs on the UI thread. It handles what codes 1, 2, 3, 4, 5 and 7, all sent with a
     * delay, and onDestroy removes any that are still pending.
     */
    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Senders: 1 comes from onStatusChanged 2 s after connecting; 2 and 4 come from
            // scheduleStop after 500 ms; 3 comes from startVpnService after 1 s; 5 comes from a
            // connect response after 300 ms; 7 comes 10 ms after the flip-in ends.
            switch (msg.what) {
                case 1:
                    /* Status for Connection Logging */
                    StaticStateUtils.updateConnectionLog(1);
                    break;
                case 2:
                    // Stopped: reset the connect UI
                    resetConnectingUi();
                    // isSwitching is cleared only after the UI is back in the not-connected state,
                    // so connect taps and stops are accepted again from here.
                    isSwitching = false;
                    break;
                case 3:
                    /* Used to Start Proxy Service */
                    LocalVpnService.ProxyUrl = configPrefs.getString("proxy_url", "");
                    LogUtils.i("ProxyParam", "ServerParam updated");
                    // The service is started only after the static ProxyUrl has been copied from
                    // proxy_url. It therefore sees the URL saved by the latest connect response or
                    // line pick, or an empty string if none was saved.
                    startService(new Intent(activityInstance, LocalVpnService.class));
                    break;
                case 4:
                    // Stopped: reset the connect UI and connect again
                    resetConnectingUi();
                    isSwitching = false;
                    // The reconnect half of toggleConnect: after the UI reset, startProxy runs
                    // again with whatever proxy_url the line pick just saved.
                    startProxy();
                    break;
                case 5:
                    /* Instant renewal: connect again allowing coin consumption */
                    if (currentMode == 7771) {
                        // Message 5 is sent only when a type 0 request came back expired and not
                        // consumed. Type 1 adds allow_consume=1, so this is the one renewal retry.
                        connectServerSecond(1);
                    } else if (currentMode == 7772) {
                        connectSelectedLine(1);
                    }
                    break;
                case 7:
                    /* First use of the mode: open the usage guide */
                    if (currentMode == 7771 && userPrefs.getBoolean("smart_is_first", true)
                            || currentMode == 7772 && userPrefs.getBoolean("tailormade_is_first", true)) {
                        // The guide opens only while the current mode's first-use flag is still
                        // true (true when the key is missing). This handler does not clear either
                        // flag.
                        StaticStateUtils.intentToJump(activityInstance, GuidePagesUseModeActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    break;
            }
        }
    };

    /**
     * Whether the device shows a navigation bar
     */
    public boolean hasNavigationBar() {
        // On API 17 and later, compares the real display height with the usable height. For
        // example, a real height of 1920 against a usable 1794 means a bar takes the 126 px
        // difference. Only heights are compared, so a bar at the side in landscape is not counted.
        boolean hasNavigationBar = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //new version system
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);
            hasNavigationBar = realSize.y != size.y;
            return hasNavigationBar;
        } else {
            //old version systems
            boolean menu = ViewConfiguration.get(this).hasPermanentMenuKey();
            // Before API 17 a bar is assumed only when the device has neither a permanent menu key
            // nor a hardware back key.
            boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (menu || back) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * User center click listeners
     */
    private void bindClickListeners() {
        // Every view goes to the shared onClick. The fields must already be set by bindUserViews,
        // so initViews calls this after it.
        signinLayout.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        changeLayout.setOnClickListener(this);
        helpCenterLayout.setOnClickListener(this);
        sharePromotionLayout.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        passwordEyeLayout.setOnClickListener(this);
    }

    /**
     * Update Points Mall Node Expiration Collection
     */

    private List<SigninResponseV2.UserNodeTypesBean> loadUserNodeTypes() {
        // Reads every user node type row and writes the first two into the menu's expiry fields.
        // The expiry is a Unix timestamp shown as yyyy-MM-dd HH:mm:ss. The same list is returned
        // to refreshUserInfo.
        DatabaseHelper helper = new DatabaseHelper(MainWisdomActivity.this);
        UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(helper);
        List<SigninResponseV2.UserNodeTypesBean> userNodeTypesBeanList = userNodeTypeDao.queryAll();
        // The DAO is closed before the views are touched; the list is already in memory.
        userNodeTypeDao.close();
        if (!StringUtils.isBlank(userNodeTypesBeanList) && userNodeTypesBeanList.size() > 0) {
            for (int i = 0; i < userNodeTypesBeanList.size(); i++) {
                if (i == 0) {
                    commonExpiredText.setText(userNodeTypesBeanList.get(i).getName() + "");
                    commonExpiredAtText.setText(TimeUtils.unixTimeStampFormat(userNodeTypesBeanList.get(i).getExpired_at(), "yyyy-MM-dd HH:mm:ss"));
                } else if (i == 1) {
                    advancedExpiredText.setText(userNodeTypesBeanList.get(i).getName() + "");
                    advancedExpiredAtText.setText(TimeUtils.unixTimeStampFormat(userNodeTypesBeanList.get(i).getExpired_at(), "yyyy-MM-dd HH:mm:ss"));
                }
            }
        }
        return userNodeTypesBeanList;
    }

    /**
     * Get Account Information
     */

    private void fetchProfile() {
        // Uses the saved API token. The request runs on the io scheduler and the callbacks on the
        // main thread, so the callbacks can touch views directly.
        ApiClient.newInstance().getApiService().getProfile(userPrefs.getString("api_token", ""))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber<ApiResponse<ProfileResponse>>(activityInstance, false, true) {
                    @Override
                    public void onSuccess(ApiResponse<ProfileResponse> apiResponse) {
                        // is_pay_success is set to false on every successful reply, even when the
                        // reply carries no data.
                        userPrefs.put("is_pay_success", false);
                        if (null != apiResponse && null != apiResponse.getData()) {
                            ProfileResponse profileResponse = apiResponse.getData();

                            // Refreshes coins and group level. group_level is checked against
                            // proxy_level in checkConnectPreconditions, so this refresh can change
                            // whether a connect is allowed.
                            userPrefs.put("current_coins", profileResponse.getUser().getCurrent_coins());
                            userPrefs.put("group_id", profileResponse.getGroup().getId());
                            userPrefs.put("group_need_coins", profileResponse.getGroup().getNext_need_coins());
                            userPrefs.put("group_level", profileResponse.getGroup().getLevel());
                            userPrefs.put("group_name", profileResponse.getGroup().getName());
                            userPrefs.put("next_name", profileResponse.getGroup().getNext_name());
                            List<ProfileResponse.UserNodeTypesBean> userNodeTypesBeanList = profileResponse.getUser_node_types();

                            if (null != userNodeTypesBeanList && userNodeTypesBeanList.size() > 0) {

                                DatabaseHelper helper = new DatabaseHelper(MainWisdomActivity.activityInstance);
                                UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(helper);

                                // For each node type in the profile, the stored row with the same
                                // level is loaded, given the new expiry and saved. Every other
                                // stored field of that row is kept.
                                for (int i = 0; i < profileResponse.getUser_node_types().size(); i++) {
                                    SigninResponseV2.UserNodeTypesBean userNodeTypesBean = userNodeTypeDao.queryByLevel(String.valueOf(profileResponse.getUser_node_types().get(i).getLevel()));
                                    userNodeTypesBean.setExpired_at(profileResponse.getUser_node_types().get(i).getExpired_at());
                                    userNodeTypeDao.save(userNodeTypesBean);
                                }
                                userNodeTypeDao.close();
                            }
                            // Redraws the menu from the preferences and table just updated.
                            refreshUserInfo();
                        }
                    }

                    @Override
                    public void onFailure(String message, int errorCode) {
                        // Error code 101 shows the token dialog and returns before the toast.
                        if (errorCode == 101) {
                            //Token error
                            new TokenErrorDialog(activityInstance);
                            return;
                        }
                        // Error code 777 registers the profile action on localReceiver. When that
                        // broadcast arrives, LocalReceiver calls fetchProfile again. The toast is
                        // still shown.
                        if (errorCode == 777) {
                            //Register broadcasting when network timeout occurs
                            StaticStateUtils.initNetworkTimeoutControls(activityInstance, StaticStateUtils.interface_profile);
                            registerLocalReceiver(StaticStateUtils.interface_profile);
                        }
                        ToastUtils.showLongToast(message);
                    }
                });
    }

    /**
     * Flip animation views
     */
    private void bindMainViews() {
        // Needed by bindModeSwitch and by the connecting and reset methods, which change
        // switchImage's clickability.
        flipContainer = (RelativeLayout) findViewById(R.id.rl_main_flipcontainer);
        switchImage = (ImageView) findViewById(R.id.iv_main_switch);
    }

    private void bindModeSwitch() {
        // Clears the static running flag, toggles currentMode between 7771 and 7772, saves it as
        // user_mode and starts the flip. The views for the new mode are applied at the midpoint of
        // the flip.
        switchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (LocalVpnService.IsRunning) {
                    LocalVpnService.IsRunning = false;
                }

                if (currentMode == 7771) {
                    currentMode = 7772;
                } else {
                    currentMode = 7771;
                }
                userPrefs.put("user_mode", currentMode);
                startFlipOutAnimation();
            }
        });
    }

    /**
     * Initial Rotation Animation
     */

    private void startFlipOutAnimation() {
        //Animation parameters
        pivotX = flipContainer.getWidth() / 2;
        pivotY = flipContainer.getHeight() / 2;

        // Turns 0 to 90 degrees about the centre; for example a 1080 x 600 container gives the
        // pivot (540, 300). At 90 degrees the view is edge-on, so onAnimationEnd can swap the mode
        // visuals unseen. setFillAfter holds that edge-on pose until the second half starts.
        flipAnimation = new FlipRotateAnimation(0, 90, pivotX, pivotY, flipDepth, true);
        flipAnimation.setDuration(flipDuration);
        flipAnimation.setFillAfter(true);
        flipAnimation.setInterpolator(new AccelerateInterpolator());
        flipAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                LogUtils.i("");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LogUtils.i("");
                // applyMode runs here, at the midpoint, before the view turns back into sight.
                applyMode(currentMode);
                startFlipInAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        Animation blinkAnimation = AnimationUtils.loadAnimation(activityInstance, R.anim.animation_alpha1);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(flipAnimation);
        flipContainer.startAnimation(animationSet);
    }

    private void startFlipInAnimation() {
        // Second half, 270 to 360 degrees, slowing down. The local variable hides the field, so
        // the field still holds the first half.
        FlipRotateAnimation flipAnimation = new FlipRotateAnimation(270, 360, pivotX, pivotY, flipDepth, false);
        flipAnimation.setDuration(flipDuration);
        flipAnimation.setFillAfter(true);
        flipAnimation.setInterpolator(new DecelerateInterpolator());
        flipAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the flip finishes, message 7 checks whether the new mode's usage guide
                // should open.
                Message message = Message.obtain();
                message.what = 7;
                mainHandler.sendMessageDelayed(message, 10);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation blinkAnimation = AnimationUtils.loadAnimation(activityInstance, R.anim.animation_alpha2);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(flipAnimation);
        flipContainer.startAnimation(animationSet);
    }

    /**
     * statusBar TOP
     */

    private void adjustStatusBarTop() {
        // Makes the top placeholder exactly as tall as the status bar, so the content below starts
        // under it.
        int statusBarHeight = BarUtils.getStatusBarHeight(activityInstance);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) statusBarTop.getLayoutParams();
        lp.height = statusBarHeight;
        statusBarTop.setLayoutParams(lp);
    }

    /**
     * statusBar TOP2
     */

    private void adjustStatusBarTop2() {
        int statusBarHeight = BarUtils.getStatusBarHeight(activityInstance);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) statusBarTop2.getLayoutParams();
        lp.height = statusBarHeight;
        statusBarTop2.setLayoutParams(lp);
    }

    /**
     * statusBar BOTTOM
     */
    private void adjustNavBarBottom() {
        // With no navigation bar, the placeholder uses the app's deimen_20x dimension. With a bar,
        // it uses the system navigation_bar_height plus deimen_10x; for example 126 px plus 30 px
        // gives 156 px.
        if (!hasNavigationBar()) {
            int navBarHeight = getResources().getDimensionPixelSize(R.dimen.deimen_20x);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) statusBarBottom.getLayoutParams();
            lp.height = navBarHeight;
            statusBarBottom.setLayoutParams(lp);
        } else {
            Resources resources = activityInstance.getResources();
            // getIdentifier finds the framework dimension by name in the "android" package. The
            // same lookup appears in adjustNavBarBottom2.
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            int navBarHeight = resources.getDimensionPixelSize(resourceId);
            int extraHeight = getResources().getDimensionPixelSize(R.dimen.deimen_10x);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) statusBarBottom.getLayoutParams();
            lp.height = navBarHeight + extraHeight;
            statusBarBottom.setLayoutParams(lp);
        }
    }

    /**
     * statusBar BOTTOM2
     */
    private void adjustNavBarBottom2() {
        // Only changes the menu's bottom placeholder when a bar exists; otherwise the placeholder
        // keeps its layout height.
        if (hasNavigationBar()) {
            Resources resources = activityInstance.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            int navBarHeight = resources.getDimensionPixelSize(resourceId);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) statusBarBottom2.getLayoutParams();
            lp.height = navBarHeight;

            statusBarBottom2.setLayoutParams(lp);
        }
    }

    /**
     * VpnType Text
     */

    private String vpnTypeLabel() {
        // Maps vpn_button_stauts 1, 2 and 3 to three label strings. A missing key reads as 1, and
        // any other value keeps the first label set on the line above.
        String vpnType = App.getContext().getResources().getString(R.string.tv_main_vpn_type);
        int vpnStatus = configPrefs.getInt("vpn_button_stauts", 1);
        if (vpnStatus == 1) {
            vpnType = App.getContext().getResources().getString(R.string.tv_main_vpn_type);
        } else if (vpnStatus == 2) {
            vpnType = App.getContext().getResources().getString(R.string.tv_main_vpn_type2);
        } else if (vpnStatus == 3) {
            vpnType = App.getContext().getResources().getString(R.string.tv_main_vpn_type3);
        }
        return vpnType;
    }

    /**
     * Handle Result for Member Login
     */
    private void handleSignin(SigninResponseV2 responsev2) {
        // A blank response returns at once and nothing is saved.
        if (StringUtils.isBlank(responsev2)) {
            return;
        }
        boolean isNewUser = responsev2.isIs_new_user();
        Log.e("testData======", "" + isNewUser);
        //new users are reported to LiquidLink
        if (responsev2.isIs_new_user()) {
            // Runs only when the server marks the account as new.
            LiquidLink.reportRegister();
        }

        // The account has a username but no stored password. The method saves the username, clears
        // the password, opens LoginSecondActivity and finishes, so none of the saving below runs.
        if (responsev2.isOnly_has_username()) {
            userPrefs.put("username", responsev2.getUsername());
            userPrefs.put("password", "");
            Intent intent = new Intent(activityInstance, LoginSecondActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            //Saving multiple account information
            int userid = responsev2.getUser().getId();
            long created_at = responsev2.getUser().getCreated_at();
            String username = responsev2.getUser().getUsername();
            // encryptedPassword keeps the server's encrypted form for the user preferences.
            // password becomes the decrypted copy for the local login record. If decryption
            // throws, password keeps the encrypted value.
            String encryptedPassword = responsev2.getUser().getPassword();
            String password = responsev2.getUser().getPassword();
            try {
                //decryption
                password = AESCrypt.decrypt(StaticStateUtils.key, password);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
            // Login time in whole seconds, as a string: 1234567890123 ms becomes "1234567890".
            String login_time = "" + System.currentTimeMillis() / 1000;
            LoginRecordResponse recordResponse = new LoginRecordResponse(userid, created_at, username, password, login_time);

            DatabaseHelper helper = new DatabaseHelper(MainWisdomActivity.activityInstance);
            final LoginRecordDao loginRecordDao = new LoginRecordDao(helper);
            // Inserts when there is no record for this user id, or the record has a blank id;
            // otherwise updates. This keeps one login record per user.
            if (StringUtils.isBlank(loginRecordDao.queryById("" + userid)) || StringUtils.isBlank(loginRecordDao.queryById("" + userid).getId())) {
                loginRecordDao.insert(recordResponse);
            } else {
                loginRecordDao.update(recordResponse);
            }
            loginRecordDao.close();

            // The settings table is cleared and refilled with the single row built from this
            // response, so settingsList ends up holding exactly that row.
            DatabaseHelper settingsHelper = new DatabaseHelper(MainWisdomActivity.this);
            final SettingsDao settingsDao = new SettingsDao(settingsHelper);
            String noticeContent = responsev2.getSettings().getNOTICE_CONTENT();
            String shareUrl = responsev2.getSettings().getSHARE_URL();
            String androidVersion = responsev2.getSettings().getANDROID_VERSION();
            String isUpdate = responsev2.getSettings().getIS_UPDATE();
            String updateContent = responsev2.getSettings().getUPDATE_CONTENT();
            String shareImg = responsev2.getSettings().getSHARE_IMG();
            String updateUrl = responsev2.getSettings().getUPDATE_URL();

            if (settingsDao.queryAll().size() > 0) {
                settingsDao.deleteAll();
            }
            // The update URL is not part of the row; it is kept in the update_url preference and
            // passed along separately.
            settingsDao.insert(new SigninResponseV2.SettingsBean(noticeContent, shareUrl, androidVersion, isUpdate, updateContent, shareImg));
            settingsList = settingsDao.queryAll();

            //Save app settings
            configPrefs.put("app_launch_id", responsev2.getApp_launch_id());
            // These server settings go into the "config" file, where other screens and later
            // sign-ins read them by key.
            configPrefs.put("signin_log_id", responsev2.getSignin_log_id());
            configPrefs.put("telegram_group", responsev2.getSettings().getTELEGRAM_GROUP());
            configPrefs.put("qq_group", responsev2.getSettings().getQQ_GROUP());
            configPrefs.put("wx_offical_account", responsev2.getSettings().getWX_OFFICAL_ACCOUNT());
            configPrefs.put("official_website", responsev2.getSettings().getOFFICIAL_WEBSITE());
            configPrefs.put("update_url", updateUrl);
            configPrefs.put("show_navigation", responsev2.getSettings().getSHOW_NAVIGATION());
            configPrefs.put("timeout", responsev2.getSettings().getTIMEOUT());
            configPrefs.put("startpage_time", responsev2.getSettings().getSTARTPAGE_TIME());
            configPrefs.put("pay_desc", responsev2.getSettings().getPAY_DESC());
            configPrefs.put("potato_group", responsev2.getSettings().getPOTATO_GROUP());
            configPrefs.put("sina_weibo", responsev2.getSettings().getSINA_WEIBO());
            configPrefs.put("google_pay_pubkey", responsev2.getSettings().getGOOGLE_PAY_PUBKEY());
            configPrefs.put("potato_online", responsev2.getSettings().getPOTATO_ONLINE());
            configPrefs.put("current_country", responsev2.getIp_region().getCountry());

            // selectline_first_connect stays true until connectSelectedLine first runs. Until
            // then, each sign-in overwrites the selected line with the server's recommendation.
            if (configPrefs.getBoolean("selectline_first_connect", true)) {
                configPrefs.put("selectline_node_type_id", responsev2.getRecommend().getNode_type_id());
                configPrefs.put("selectline_country_id", responsev2.getRecommend().getCountry_id());
                configPrefs.put("selectline_name", responsev2.getRecommend().getCountry_name());
                configPrefs.put("selectline_abbr", responsev2.getRecommend().getCountry_abbr());
            }

            //proxy log settings
            SPUtils proxyPrefs = new SPUtils("proxy");
            // The "proxy" file holds the limits for sending the two log kinds: whether sending is
            // allowed, pool size, post interval and clean interval.
            proxyPrefs.put("dlog_allow_send", responsev2.getSettings().getDLOG_ALLOW_SEND());
            proxyPrefs.put("dlog_pool_max_count", responsev2.getSettings().getDLOG_POOL_MAX_COUNT());
            proxyPrefs.put("dlog_post_interval", responsev2.getSettings().getDLOG_POST_INTERVAL());
            proxyPrefs.put("flog_allow_send", responsev2.getSettings().getFLOG_ALLOW_SEND());
            proxyPrefs.put("flog_pool_max_count", responsev2.getSettings().getFLOG_POOL_MAX_COUNT());
            proxyPrefs.put("flog_post_interval", responsev2.getSettings().getFLOG_POST_INTERVAL());
            proxyPrefs.put("flog_clean_interval", responsev2.getSettings().getFLOG_CLEAN_INTERVAL());


            //session id
            userPrefs.put("socks_session_id", responsev2.getProxy_session_id());

            //user information
            SigninResponseV2.UserBean userBean = responsev2.getUser();
            // The user fields are saved only when the user object is non-blank. The api_token
            // saved here is the token every later request sends.
            if (!StringUtils.isBlank(userBean)) {
                userPrefs.put("api_token", userBean.getApi_token());
                userPrefs.put("socks_account_id", userBean.getId());
                userPrefs.put("username", userBean.getUsername());

                //store user passwords in encrypted form
                userPrefs.put("password", encryptedPassword);
                userPrefs.put("email", userBean.getEmail());
                userPrefs.put("wechat", userBean.getWechat());
                userPrefs.put("weibo", userBean.getWeibo());
                userPrefs.put("qq", userBean.getQq());
                userPrefs.put("used_bytes", userBean.getUsed_bytes());
                userPrefs.put("max_bytes", userBean.getMax_bytes());
                userPrefs.put("limit_bytes", userBean.getLimit_bytes());
                userPrefs.put("total_payment_amount", userBean.getTotal_payment_amount());
                userPrefs.put("current_coins", userBean.getCurrent_coins());
                userPrefs.put("total_coins", userBean.getTotal_coins());
                userPrefs.put("is_checkin_today", userBean.isIs_checkin_today());
                userPrefs.put("is_enabled", userBean.isIs_enabled());
                userPrefs.put("created_at", userBean.getCreated_at());
                userPrefs.put("new_message", userBean.isNew_message());
                // userid is the value onKeyDown passes to offline when the app exits.
                userPrefs.put("userid", userBean.getId());
                userPrefs.put("promo_code", userBean.getPromo_code());
                userPrefs.put("promo_users_count", userBean.getPromo_users_count());
                userPrefs.put("promo_coins_count", userBean.getPromo_coins_count());
                userPrefs.put("binded_promo_code", userBean.getBinded_promo_code());
                userPrefs.put("debug_log_enabled", userBean.isDebug_log_enabled());
                userPrefs.put("debug_log_start_at", userBean.getDebug_log_start_at());
                userPrefs.put("debug_log_end_at", userBean.getDebug_log_end_at());
                userPrefs.put("debug_log_max_days", userBean.getDebug_log_max_days());
                userPrefs.put("area_code", userBean.getArea_code());
                //Landing page URL
                userPrefs.put("landing_page_url", userBean.getLanding_page_url());
            }

            //Establish a mapping of users to nodetypeid groups

            String proxyUrl = configPrefs.getString("proxy_url", null);
            // sp_historyuse maps a username to the last node type id used. onStatusChanged writes
            // it after each successful connect.
            SPUtils spPrefs = new SPUtils("sp_historyuse");

            // If a proxy URL exists or this user has a history entry, the current node choice is
            // left alone; only a user with neither gets the defaults below.
            if (!StringUtils.isBlank(proxyUrl) || !StringUtils.isBlank(spPrefs.getString(userPrefs.getString("username", "")))) {
                //Determine whether there are already history nodes?
            } else {
                //No history: default to the first node type
                List<SigninResponseV2.NodeTypesBean> nodeTypes = responsev2.getNode_types();
                // The first node type in the response becomes the default: its name, level, coin
                // cost and id. Its level is later checked against group_level before connecting.
                if (null != nodeTypes && nodeTypes.size() > 0) {
                    SigninResponseV2.NodeTypesBean nodeTypesBean = nodeTypes.get(0);
                    String name = nodeTypesBean.getName();
                    configPrefs.put("proxy_name", name);
                    configPrefs.put("proxy_level", nodeTypesBean.getLevel());
                    configPrefs.put("proxy_level_name", name);
                    configPrefs.put("proxy_expense_coins", nodeTypesBean.getExpense_coins());
                    configPrefs.put("proxy_node_type_id", nodeTypesBean.getId());
                    LogUtils.i("save :PROXY_NAME =" + name);
                    // The history entry is written only when still blank. It stores the node type
                    // id as a string, so later sign-ins take the branch above.
                    if (StringUtils.isBlank(spPrefs.getString(userPrefs.getString("username", ""), ""))) {
                        spPrefs.put(userPrefs.getString("username", ""), responsev2.getNode_types().get(0).getId() + "");
                    }
                }
            }

            // The user node types go into the local table, which loadUserNodeTypes and
            // updateServerSelection read; its first two rows are the common and advanced entries.
            List<SigninResponseV2.UserNodeTypesBean> userNodeTypesBeanList = responsev2.getUser_node_types();
            if (null != userNodeTypesBeanList && userNodeTypesBeanList.size() > 0) {
                DatabaseHelper dbHelper = new DatabaseHelper(this);
                UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(dbHelper);
                userNodeTypeDao.insertAll(userNodeTypesBeanList);
                userNodeTypeDao.close();
            }
            settingsDao.close();
            // showPopupThenUpdate clears popudadflag first, so later sign-ins in the same process
            // skip the popup and update flow unless the flag is set true again.
            if (StaticStateUtils.popudadflag) {
                showPopupThenUpdate(settingsList, updateUrl);
            }

            StaticStateUtils.toUpdateUserhttpheadData(new SPUtils("userhttphead"), StaticStateUtils.userhttpheaddatasource);

            // Redraws the server names, check-in dot and mode label from the values just saved.
            refreshConnectionUi();

        }
    }

    /**
     * The parameter hides the configPrefs field but refers to the same file. The method names the
     * first two node types and highlights the one whose name equals proxy_name: for row 0, the
     * common name gets the background and the advanced layout loses it, and row 1 does the
     * reverse. With no match, backgrounds stay as they were.
     */
    private void updateServerSelection(SPUtils configPrefs) {
        String proxy_name = configPrefs.getString("proxy_name", "");

        DatabaseHelper dbHelper = new DatabaseHelper(MainWisdomActivity.this);
        UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(dbHelper);
        List<SigninResponseV2.UserNodeTypesBean> userNodeTypesBeanList = userNodeTypeDao.queryAll();
        userNodeTypeDao.close();

        for (int i = 0; i < userNodeTypesBeanList.size(); i++) {
            if (i == 0) {
                commonServerName.setText(userNodeTypesBeanList.get(i).getName());
            } else if (i == 1) {
                advancedServerName.setText(userNodeTypesBeanList.get(i).getName());
            }
            if (proxy_name.equals(userNodeTypesBeanList.get(i).getName())) {
                if (i == 0) {
                    commonServerName.setBackgroundResource(R.drawable.main_server_bg2);
                    advancedServerLayout.setBackgroundResource(0);
                } else if (i == 1) {
                    commonServerName.setBackgroundResource(0);
                    advancedServerLayout.setBackgroundResource(R.drawable.main_server_bg2);
                }
            }
        }
    }

    /**
     * Automatic Binding Referrer
     */

    private void bindPromoCode(String promoCode) {
        // A blank code returns without a request. After sign-in this is called with the channel
        // name as the promo code. Success is ignored and failure is only logged.
        if (StringUtils.isBlank(promoCode))
            return;
        String api_token = userPrefs.getString("api_token");
        Log.d("bindPromoCode", "promo=" + promoCode);
        Map<String, String> options = new HashMap<>();
        //Add Field
        options.put("app_version", StaticStateUtils.app_version);
        options.put("app_version_number", AppUtils.getAppVersionName(activityInstance));
        options.put("app_channel", StaticStateUtils.getChannelName(activityInstance));
        options.put("promo_code", promoCode);
        ApiClient.newInstance().getApiService().bindPromoCode(api_token, options)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber<ApiResponse<BindPromoCodeResponse>>(activityInstance, true, true) {

                    @Override
                    public void onSuccess(ApiResponse<BindPromoCodeResponse> response) {

                    }

                    @Override
                    public void onFailure(String message, int errorCode) {
                        Log.d("bindPromoCode", "bindPromoCode error" + errorCode + "===msg===" + message);
                    }
                });
    }

    /**
     * Smart Modes, Customized Model Functions
     */

    private void applyMode(int mode) {
        // Refreshes the shared UI first, then sets the mode text, the dot, mode and ring images,
        // and which server panel is visible. The status line is set to the not-connected text
        // whatever the service state is.
        refreshConnectionUi();
        if (mode == 7771) {
            modeText.setText(R.string.tv_main_mode1);
            // From API 21 the theme-aware getDrawable overload is used; older versions use the
            // single-argument one. The same split recurs throughout this class.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dotImage.setImageDrawable(getResources().getDrawable(R.mipmap.yellow_dot, getTheme()));
                modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_mode1, getTheme()));
                ringOuterImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringouter_mode1, getTheme()));
                ringInsideImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringinside_mode1_notconnected, getTheme()));
                ringCoilImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ring_coil1, getTheme()));
            } else {
                dotImage.setImageDrawable(getResources().getDrawable(R.mipmap.yellow_dot));
                modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_mode1));
                ringOuterImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringouter_mode1));
                ringInsideImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringinside_mode1_notconnected));
                ringCoilImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ring_coil1));
            }
            serverLayout.setVisibility(View.VISIBLE);
            server2Layout.setVisibility(View.GONE);
        } else if (mode == 7772) {
            modeText.setText(R.string.tv_main_mode2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dotImage.setImageDrawable(getResources().getDrawable(R.mipmap.red_dot, getTheme()));
                modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_mode2, getTheme()));
                ringOuterImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringouter_mode2, getTheme()));
                ringInsideImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringinside_mode2_notconnected, getTheme()));
                ringCoilImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ring_coil2, getTheme()));
            } else {
                dotImage.setImageDrawable(getResources().getDrawable(R.mipmap.red_dot));
                modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_mode2));
                ringOuterImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringouter_mode2));
                ringInsideImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringinside_mode2_notconnected));
                ringCoilImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ring_coil2));
            }
            serverLayout.setVisibility(View.GONE);
            server2Layout.setVisibility(View.VISIBLE);

        }
        connectStatusText.setText(R.string.tv_main_connect_status1);
    }

    /**
     * Customized Models, Line Connections
     */

    private void connectSelectedLine(int type) {
        // Marks the first connect as done, so sign-in stops overwriting the line choice. It also
        // copies selectline_type into selectline_click_type, which refreshConnectionUi uses to
        // show the crown.
        configPrefs.put("selectline_first_connect", false);
        configPrefs.put("selectline_click_type", configPrefs.getInt("selectline_type", 0));
        String token = userPrefs.getString("api_token", "");
        Map<String, String> options = new HashMap<>();
        // Type 1 is the renewal retry, sent from message 5 or the interrupted-use dialog; it adds
        // allow_consume=1.
        if (type == 1) {
            //Instant Renewal, telling Server
            options.put("allow_consume", "1");
        }
        // The region id is sent only when one is saved. Node type and country are always sent, as
        // "-1" when missing.
        if (configPrefs.getInt("selectline_region_id", -1) != -1) {
            options.put("node_region_id", configPrefs.getInt("selectline_region_id", -1) + "");
        }
        options.put("node_type_id", configPrefs.getInt("selectline_node_type_id", -1) + "");
        options.put("node_country_id", configPrefs.getInt("selectline_country_id", -1) + "");

        ApiClient.newInstance().getApiService().connectCustomLine(token, options)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber<ApiResponse<SelectedLinesServerConnectResponse>>(activityInstance, false, true) {

                    @Override
                    public void onSuccess(ApiResponse<SelectedLinesServerConnectResponse> response) {
                        if (null != response && null != response.getData()) {
                            SelectedLinesServerConnectResponse connectResponse = response.getData();
                            // tabId is saved before branching, so the error path (code 3) and
                            // onResume can open the shop on that tab.
                            tabId = connectResponse.getTab_id();

                            // An expired node type that was not renewed: a type 0 call sends
                            // message 5, which repeats the request as type 1. If the type 1 reply
                            // is still not consumed, the UI is reset and the flow ends, so at most
                            // two requests go out per tap.
                            if (connectResponse.isUser_node_type_is_expired() && !connectResponse.isIs_consumed()) {
                                // Node type expired and not renewed: connect again allowing consumption,
                                // once; a renewal still not consumed ends there
                                if (type == 1) {
                                    resetConnectingUi();
                                    return;
                                }
                                Message message = Message.obtain();
                                message.what = 5;
                                mainHandler.sendMessageDelayed(message, 300);
                            } else {
                                // Success: the stored expiry for the selected node type id is
                                // updated, and the coin count is taken from the reply.
                                SelectedLinesServerConnectResponse.UserNodeTypeBean userNodeTypeBean = connectResponse.getUser_node_type();
                                DatabaseHelper helper = new DatabaseHelper(MainWisdomActivity.activityInstance);
                                final UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(helper);
                                userNodeTypeDao.updateExpiredAt(userNodeTypeBean.getExpired_at(), "" + configPrefs.getInt("selectline_node_type_id", -1));
                                userPrefs.put("current_coins", response.getData().getUser().getCurrent_coins());

                                String session_token = connectResponse.getProxy_session_token();
                                String encrypt_method = connectResponse.getNode().getEncrypt_method();
                                String password = connectResponse.getNode().getPassword();
                                String url = connectResponse.getNode().getUrl();
                                String port = connectResponse.getNode().getPort();
                                // Each field is decrypted with the shared key in turn. If one
                                // throws, that field and the ones after it keep their encrypted
                                // values; the exception is logged and the URL is still built.
                                try {
                                    session_token = AESCrypt.decrypt(StaticStateUtils.key, session_token);
                                    encrypt_method = AESCrypt.decrypt(StaticStateUtils.key, encrypt_method);
                                    password = AESCrypt.decrypt(StaticStateUtils.key, password);
                                    url = AESCrypt.decrypt(StaticStateUtils.key, url);
                                    port = AESCrypt.decrypt(StaticStateUtils.key, port);
                                } catch (Exception e) {
                                    LogUtils.e(e.getMessage());
                                }
                                userPrefs.put("socks_session_token", session_token);
                                configPrefs.put("node_id", connectResponse.getNode().getId());
                                String serverUrl = "";
                                // The proxy URL has the form method:password@host:port; method
                                // "m", password "p", host "h" and port "9" give "m:p@h:9".
                                if (StringUtils.isBlank(ipInput.getText().toString().trim())) {
                                    //Ip entry field is blank
                                    serverUrl = String.format("%s:%s@%s:%s", encrypt_method, password, url, port);
                                } else {
                                    //Use the entered IP
                                    serverUrl = String.format("%s:%s@%s:%s", encrypt_method, password, ipInput.getText().toString().trim(), port);
                                }
                                configPrefs.put("proxy_url", serverUrl);
                                // The node id and the node URL as received (not decrypted) are
                                // saved next to the proxy URL.
                                configPrefs.put("proxy_node_id", connectResponse.getNode().getId());

                                configPrefs.put("proxy_node_url", connectResponse.getNode().getUrl());
                                // startProxy reads the proxy_url just saved.
                                startProxy();
                            }
                        }
                    }

                    @Override
                    public void onFailure(String message, int errorCode) {
                        LogUtils.i("onFailure----->" + message + " | " + errorCode);
                        // Every failure resets the UI first, so the connect button works again
                        // even when code 101 returns early.
                        resetConnectingUi();
                        // Error 404 records failure code "3"; error 3 opens the shop on tabId; 777
                        // registers a retry for this request; any other code records "1". Every
                        // code except 101 ends with the toast.
                        if (errorCode == 404) {
                            //no lines available
                            StaticStateUtils.connectionFailedRecord("3", activityInstance, currentMode);

                        } else if (errorCode == 101) {
                            new TokenErrorDialog(activityInstance);
                            return;
                        } else if (errorCode == 3) {
                            openDiamondShop(tabId);
                        } else if (errorCode == 777) {
                            //Register broadcasting when network timeout occurs
                            StaticStateUtils.initNetworkTimeoutControls(activityInstance, StaticStateUtils.interface_selectline_connect1);
                            registerLocalReceiver(StaticStateUtils.interface_selectline_connect1);
                        } else {
                            //other execution
                            StaticStateUtils.connectionFailedRecord("1", activityInstance, currentMode);
                        }
                        ToastUtils.showLongToast(message);

                    }
                });

    }

    /**
     * Main interface click listeners
     */
    private void bindMainClicks() {
        // All of these go to the shared onClick, so each view's id must have a case there.
        connectButton.setOnClickListener(this);
        row2Layout.setOnClickListener(this);
        userButton.setOnClickListener(this);
        shopButton.setOnClickListener(this);
        server2Layout.setOnClickListener(this);
        customerServiceButton.setOnClickListener(this);
        overseasButton.setOnClickListener(this);
        proxyLogText.setOnClickListener(this);
        commonServerName.setOnClickListener(this);
        advancedServerLayout.setOnClickListener(this);
    }

    /**
     * initViews
     */
    public void initViews() {
        // Set before anything else, because the setup below and every callback use
        // activityInstance as their Context.
        activityInstance = MainWisdomActivity.this;

        //Main Interface
        connectButton = (ImageView) findViewById(R.id.iv_connect);
        row2Layout = (RelativeLayout) findViewById(R.id.rl_main_row2);
        userButton = (ImageView) findViewById(R.id.iv_user);
        ipInput = (EditText) findViewById(R.id.ed_connect_ip);

        connectStatusText = (TextView) findViewById(R.id.tv_connect_status);
        shopButton = (ImageView) findViewById(R.id.iv_main_shop);
        serverLayout = (LinearLayout) findViewById(R.id.ll_main_server);
        server2Layout = (LinearLayout) findViewById(R.id.ll_main_server2);
        customerServiceButton = (ImageView) findViewById(R.id.iv_main_customerservice);
        overseasButton = (ImageView) findViewById(R.id.iv_main_overseas);

        commonServerName = (TextView) findViewById(R.id.tv_main_server_common);
        advancedServerLayout = (LinearLayout) findViewById(R.id.ll_main_server_advanced);
        advancedServerName = (TextView) findViewById(R.id.tv_main_server_advanced);

        ringOuterImage = (ImageView) findViewById(R.id.iv_main_ring_outer);
        ringInsideImage = (ImageView) findViewById(R.id.iv_main_ring_inside);
        ringCoilImage = (ImageView) findViewById(R.id.iv_main_ring_coil);
        dotImage = (ImageView) findViewById(R.id.iv_main_dot);
        modeText = (TextView) findViewById(R.id.tv_main_mode);
        modeImage = (ImageView) findViewById(R.id.iv_main_mode);
        vpnTypeText = (TextView) findViewById(R.id.tv_main_vpntype);
        ringAnimationView = (ImageView) findViewById(R.id.iv_main_ring_animation);
        //Tailor-made mode
        crownImage = (ImageView) findViewById(R.id.iv_main_crown_mode2);
        countryImage = (ImageView) findViewById(R.id.iv_main_country);
        countryServerName = (TextView) findViewById(R.id.tv_main_countryserver_name);
        //Status Bar
        statusBarTop = (TextView) findViewById(R.id.v_statusBar_top);
        statusBarBottom = (TextView) findViewById(R.id.v_statusBar_bottom);
        //logView
        connectStatusExtraText = (TextView) findViewById(R.id.tv_connect_status4);
        proxyLogText = (TextView) findViewById(R.id.tv_proxy_log);

        // Both preference files must exist before initData, which reads user_mode and signs in.
        userPrefs = new SPUtils("user");
        configPrefs = new SPUtils("config");
        //top adjustment
        adjustStatusBarTop();
        //bottom adjustment
        adjustNavBarBottom();

        //Sideslip Line
        initSlidingMenu();

        //User center
        bindUserViews();
        // bindUserViews has to run before initData, because applyMode and refreshConnectionUi
        // write to the menu views.
        bindMainViews();
        // initData runs applyMode, which needs the main views, so the click bindings come only
        // after it.
        initData();
        //Main Interface listen function
        bindMainClicks();
        //User center listen function
        bindClickListeners();

        // Needs switchImage from bindMainViews.
        bindModeSwitch();
    }

    /**
     * initData
     */
    public void initData() {

        // A missing extra gives null, which is replaced with "" below.
        classNameExtra = getIntent().getStringExtra("classname");

        if (StringUtils.isBlank(classNameExtra)) {
            classNameExtra = "";
        }

        // Sign-in only starts when a network is up; without one a toast is shown and this method
        // does not retry. skipNetworkChangeOnce is set so the first connectivity broadcast does
        // not count as a change.
        if (NetworkUtils.isConnected()) {
            skipNetworkChangeOnce = true;
            signin();
        } else {
            ToastUtils.showShortToast(R.string.toast_no_network);
        }

        //Register Broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mainReceiver = new MainReceiver();
        registerReceiver(mainReceiver, filter);

        // The saved mode is read here; the sign-in callback runs later on the main thread, after
        // currentMode is set.
        currentMode = userPrefs.getInt("user_mode", 7771);

        applyMode(currentMode);

    }

    /**
     * Only logs the network state when connectivity changes. The one event following a launch-time
     * sign-in is skipped.
     */
    public class MainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (skipNetworkChangeOnce) {
                    skipNetworkChangeOnce = false;
                    return;
                }
                String info = NetworkUtils.isConnected()
                        ? "\u5f53\u524d\u7f51\u7edc\u7c7b\u578b\u662f\uff1a" + NetworkUtils.getNetworkType()
                        : "\u5f53\u524d\u65e0\u7f51\u7edc\u8fde\u63a5\u53ef\u7528";
                LogUtils.i(info);
            }
        }
    }

    private MainReceiver mainReceiver;

    /**
     * initSlidingMenu
     */
    public void initSlidingMenu() {
        // Builds the side menu from the sliding_function layout, with no shadow and a slight
        // background scroll. The open listener below refreshes the profile.
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMenu(R.layout.sliding_function);
        slidingMenu.setShadowWidth(0);

        slidingMenu.setShadowDrawable(R.drawable.transparent_bg);

        slidingMenu.setBehindOffset(1);
        slidingMenu.setBehindScrollScale(0.1f);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The menu is 87% of the display width, truncated by the int cast; a 1080 px wide screen
        // gives 939 px.
        slidingMenu.setBehindWidth((int) (size.x * 0.87));
        slidingMenu.setFadeDegree(1.0f);
        slidingMenu.setTouchModeAbove(0);

        slidingMenu.setMode(1);

        slidingMenu.attachToActivity(this, 1);

        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                // Each open refetches the profile and records operation 10.
                fetchProfile();
                StaticStateUtils.OperationLogRecord(10, activityInstance);
            }
        });
    }

    /**
     * startConnect
     */

    public void startConnect() {
        // Checks the preconditions, then sets connectRequested and shows the connecting UI before
        // the request, so the button is disabled while the request is in flight.
        if (!checkConnectPreconditions()) {
            return;
        }
        connectRequested = true;
        beginConnecting();
        if (currentMode == 7771) {
            connectServerSecond(0);
        } else if (currentMode == 7772) {
            connectSelectedLine(0);
        }
    }

    /**
     * Network, account and level checks before connecting
     */
    private boolean checkConnectPreconditions() {
        // Checks run in order: network, then account enabled, then level. A missing is_enabled
        // reads as false, so connecting is refused until sign-in has saved it. proxy_level 2
        // against group_level 1 is refused.
        if (!NetworkUtils.isConnected()) {
            ToastUtils.showLongToast(R.string.toast_no_network);
            StaticStateUtils.connectionFailedRecord("3", activityInstance, currentMode);
            return false;
        }
        if (!userPrefs.getBoolean("is_enabled", false)) {
            ToastUtils.showLongToast(R.string.toast_account_closed);
            return false;
        }
        if (configPrefs.getInt("proxy_level", 1) > userPrefs.getInt("group_level", 1)) {
            ToastUtils.showLongToast(R.string.toast_account_vip_level_low);
            return false;
        }
        return true;
    }

    /**
     * Start the VPN service after a short delay
     */
    private void startVpnService() {
        // Shows the connecting UI only if startConnect has not already done so, as on the
        // line-pick path. It then asks mainHandler to start the service 1 s later.
        onLogReceived("starting...");
        if (!connectRequested) {
            beginConnecting();
        }
        Message message = Message.obtain();
        message.what = 3;
        mainHandler.sendMessageDelayed(message, 1000);
    }

    /**
     * Records the connection start time, shows the connecting UI and sets the connecting status
     * text.
     */
    public void beginConnecting() {
        StaticStateUtils.connectiontime_start = System.currentTimeMillis();
        showConnectingUi();
        connectStatusText.setText(App.getContext().getString(R.string.tv_main_connect_status2));
    }

    /**
     * After the connected UI, opens the navigation screen when show_navigation is set and
     * isFastClick returns false.
     */
    public void onConnected() {
        showConnectedUi();
        connectStatusText.setText(App.getContext().getString(R.string.tv_main_connect_status3));
        if (configPrefs.getBoolean("show_navigation") && !PracticalUtil.isFastClick()) {
            StaticStateUtils.intentToJump(activityInstance, OverseasSecondActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
    }

    /**
     * connect
     */
    public void toggleConnect() {

        // If the service is running, scheduleStop(4) stops it and message 4 reconnects; otherwise
        // startProxy starts it.
        if (LocalVpnService.IsRunning) {
            scheduleStop(4);
        } else {
            startProxy();
        }
    }

    /**
     * check
     */
    public void checkin() {
        // On success the level "1" row gets the returned expiry, the check-in dialog is shown,
        // is_checkin_today becomes true and the UI redraws. Error handling matches fetchProfile,
        // with the check-in action as the retry.
        String token = userPrefs.getString("api_token", "");
        ApiClient.newInstance().getApiService().checkin(token)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber<ApiResponse<CheckinResponse>>(activityInstance, true, true) {

                    @Override
                    public void onSuccess(ApiResponse<CheckinResponse> response) {
                        if (null != response && null != response.getData()) {
                            DatabaseHelper dbHelper = new DatabaseHelper(activityInstance);
                            UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(dbHelper);
                            SigninResponseV2.UserNodeTypesBean userNodeTypesBean = userNodeTypeDao.queryByLevel("1");
                            userNodeTypesBean.setExpired_at(response.getData().getExpired_at());
                            userNodeTypeDao.save(userNodeTypesBean);
                            userNodeTypeDao.close();
                            showCheckinDialog(response.getData());
                            userPrefs.put("is_checkin_today", true);
                            refreshConnectionUi();
                            loadUserNodeTypes();
                        }
                    }

                    @Override
                    public void onFailure(String message, int errorCode) {
                        if (errorCode == 101) {
                            //Token error
                            new TokenErrorDialog(activityInstance);
                            return;
                        }
                        if (errorCode == 777) {
                            //Register broadcasting when network timeout occurs
                            StaticStateUtils.initNetworkTimeoutControls(activityInstance, StaticStateUtils.interface_checkin);
                            registerLocalReceiver(StaticStateUtils.interface_checkin);
                        }
                        ToastUtils.showLongToast(message);

                    }
                });
    }

    /**
     * startProxy
     */
    public void startProxy() {

        // The routes request starts first and separately; its result does not hold up the start
        // below.
        fetchRoutes();

        // With no proxy URL a toast is shown and the method returns before the config reset.
        String proxyUrl = configPrefs.getString("proxy_url", null);

        //A proxy URL is needed to connect
        if (!StringUtils.isEmpty(proxyUrl)) {
            //decision login status
            if (isLoggingIn) {
                // While sign-in is in flight the start is refused, and the return skips the config
                // reset.
                ToastUtils.showLongToast(R.string.toast_logining);
                return;
            }
            //Start Proxy
            if (!LocalVpnService.IsRunning) {
                // VpnService.prepare returns null when consent is already given, so the service
                // starts directly. Otherwise the system consent screen opens and onActivityResult
                // continues with VPN_REQUEST_CODE.
                Intent intent = LocalVpnService.prepare(this);
                if (intent == null) {
                    startVpnService();
                } else {
                    startActivityForResult(intent, VPN_REQUEST_CODE);
                }
            }
        } else {
            ToastUtils.showLongToast(R.string.toast_not_server_data);
            return;
        }
        // The config table is reset after every start attempt that has a proxy URL, even when the
        // service was already running.
        ConfigDao configDao = new ConfigDao(new DatabaseHelper(activityInstance));
        configDao.reset();
        configDao.close();
    }

    /**
     * Puts the screen back in the not-connected state: buttons clickable, extra line hidden, flags
     * cleared, ring animation stopped and hidden, and the inner ring set to the current mode's
     * not-connected image.
     */
    public void resetConnectingUi() {
        connectButton.setClickable(true);
        switchImage.setClickable(true);
        connectStatusExtraText.setVisibility(View.GONE);
        connectStatusText.setText(App.getContext().getString(R.string.tv_main_connect_status1));

        connectRequested = false;

        isConnectingFlag = false;

        if (connectThread != null && !connectThread.isInterrupted()) {
            connectThread.interrupt();
        }
        connectThread = null;

        if (!StringUtils.isBlank(ringAnimation) && ringAnimation.isRunning()) {
            ringAnimation.stop();
            ringAnimationView.setVisibility(View.GONE);
        }
        if (currentMode == 7771) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ringInsideImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringinside_mode1_notconnected, getTheme()));
            } else {
                ringInsideImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringinside_mode1_notconnected));
            }
        } else if (currentMode == 7772) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ringInsideImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringinside_mode2_notconnected, getTheme()));
            } else {
                ringInsideImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringinside_mode2_notconnected));
            }
        }
    }

    /**
     * Locks the connect and mode buttons and starts the ring animation. The AnimationDrawable is
     * created from main_circle_animation only the first time; later calls just show the view and
     * start it again.
     */
    public void showConnectingUi() {
        connectButton.setClickable(false);
        switchImage.setClickable(false);
        connectStatusExtraText.setVisibility(View.VISIBLE);

        //Start CONNECT ANIM
        boolean connecting = isConnectingFlag;
        if (StringUtils.isBlank(ringAnimation)) {
            ringAnimationView.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ringAnimationView.setImageDrawable(getResources().getDrawable(R.drawable.main_circle_animation, getTheme()));
            } else {
                ringAnimationView.setImageDrawable(getResources().getDrawable(R.drawable.main_circle_animation));
            }
            ringAnimation = (AnimationDrawable) ringAnimationView.getDrawable();
        } else {
            ringAnimationView.setVisibility(View.VISIBLE);
        }
        ringAnimation.start();
    }

    /**
     * Same clean-up as resetConnectingUi, but the inner ring gets the current mode's connected
     * image.
     */
    public void showConnectedUi() {
        connectButton.setClickable(true);
        switchImage.setClickable(true);
        connectStatusExtraText.setVisibility(View.GONE);

        connectRequested = false;

        isConnectingFlag = false;

        if (connectThread != null) {
            if (!connectThread.isInterrupted()) {
                connectThread.interrupt();
            }
            connectThread = null;
        }

        if (!StringUtils.isBlank(ringAnimation) && ringAnimation.isRunning()) {
            ringAnimation.stop();
            ringAnimationView.setVisibility(View.GONE);
        }

        if (currentMode == 7771) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ringInsideImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringinside_mode1_connected, getTheme()));
            } else {
                ringInsideImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringinside_mode1_connected));
            }
        } else if (currentMode == 7772) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ringInsideImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringinside_mode2_connected, getTheme()));
            } else {
                ringInsideImage.setImageDrawable(getResources().getDrawable(R.mipmap.main_ringinside_mode2_connected));
            }
        }
    }

    /**
     * onActivityResult
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Consent granted starts the service. A refusal goes through scheduleStop(2), which resets
        // the connecting UI 500 ms later.
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                startVpnService();
            } else {
                scheduleStop(2); //to interrupt the connection
                onLogReceived("canceled.");
            }
        } else if (requestCode == 1000 && resultCode == 1002) {    //Result with node type data
            try {
                int node_types_id = data.getIntExtra("node_types_id", 9999);
                String node_types_name = data.getStringExtra("node_types_name");
                String nodes_name = data.getStringExtra("nodes_name");
                String nodes_url = data.getStringExtra("nodes_url");
                int nodes_port = data.getIntExtra("nodes_port", 7777);

                String nodes_password = data.getStringExtra("nodes_password");
                String nodes_encrypt_method = data.getStringExtra("nodes_encrypt_method");
                int node_id = data.getIntExtra("node_id", 9998);
                int proxy_expense_coins = data.getIntExtra("proxy_expense_coins", 9997);
                String proxy_session_token = data.getStringExtra("proxy_session_token");
                // Unlike the connect methods, this URL is built from the extras as given, with no
                // decryption and no ipInput override.
                String serverUrl = "" + nodes_encrypt_method + ":" + nodes_password + "@" + nodes_url + ":" + nodes_port;
                configPrefs.put("proxy_name", node_types_name);
                configPrefs.put("proxy_level_name", node_types_name);
                configPrefs.put("proxy_node_id", node_id);
                configPrefs.put("proxy_url", serverUrl);
                configPrefs.put("node_id", node_id);

                configPrefs.put("proxy_expense_coins", proxy_expense_coins);
                configPrefs.put("proxy_level", data.getIntExtra("proxy_level", 1));
                configPrefs.put("proxy_node_type_id", node_types_id);

                configPrefs.put("proxy_node_url", nodes_url);

                //session token
                userPrefs.put("socks_session_token", proxy_session_token);
                // Kept so onStatusChanged can write this node type into sp_historyuse once the
                // connection is up.
                StaticStateUtils.history_node_type_id = node_types_id + "";
                // If the service is running, this restarts it with the new URL; otherwise it
                // starts it.
                toggleConnect();
            } catch (Exception e) {
                LogUtils.e(e.getMessage());
            }
        } else if (requestCode == 1000 && resultCode == 1003) {    // Result for the selected line
            try {
                String nodes_url = data.getStringExtra("nodes_url");
                int nodes_port = data.getIntExtra("nodes_port", -9999);
                String nodes_password = data.getStringExtra("nodes_password");
                String nodes_encrypt_method = data.getStringExtra("nodes_encrypt_method");
                String proxy_session_token = data.getStringExtra("proxy_session_token");
                int node_id = data.getIntExtra("node_id", -9999);
                String serverUrl = "" + nodes_encrypt_method + ":" + nodes_password + "@" + nodes_url + ":" + nodes_port;
                configPrefs.put("proxy_node_id", node_id);
                configPrefs.put("proxy_url", serverUrl);
                configPrefs.put("node_id", node_id);

                configPrefs.put("proxy_node_url", nodes_url);
                //session token
                userPrefs.put("socks_session_token", proxy_session_token);

                StaticStateUtils.history_node_type_id = configPrefs.getInt("selectline_node_type_id", -9999) + "";
                toggleConnect();
            } catch (Exception e) {
                LogUtils.e(e.getMessage());
            }
        }
    }

    /**
     * onClick
     */
    @Override
    public void onClick(View v) {

        // Most cases first check isFastClick and, if it reports a repeat, show a toast and return
        // without acting.
        switch (v.getId()) {
            //User center
            case R.id.rl_user_signin:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }
                checkin();
                break;
            case R.id.rl_user_account:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }
                StaticStateUtils.intentToJump(activityInstance, ModifyAccountSecondActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                overridePendingTransition(R.anim.activity_right_in, 0);
                break;
            case R.id.rl_user_password:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }
                StaticStateUtils.intentToJump(activityInstance, ChangePasswordSecondActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                overridePendingTransition(R.anim.activity_right_in, 0);
                break;
            case R.id.rl_user_change:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }
                StaticStateUtils.classname = "UserActivity";
                StaticStateUtils.intentToJump(activityInstance, LoginSecondActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                overridePendingTransition(R.anim.activity_right_in, 0);
                break;
            case R.id.rl_user_helpcenter:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }
                StaticStateUtils.intentToJump(activityInstance, HelpActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                overridePendingTransition(R.anim.activity_right_in, 0);
                break;
            case R.id.rl_user_sharepromotion:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }
                StaticStateUtils.intentToJump(activityInstance, SharePromotionNewActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                overridePendingTransition(R.anim.activity_right_in, 0);
                break;
            case R.id.rl_user_aboutus:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }
                StaticStateUtils.intentToJump(activityInstance, AboutusSecondActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                overridePendingTransition(R.anim.activity_right_in, 0);
                break;
            case R.id.ll_user_password:
                // A missing key reads as true, meaning the password is shown.
                boolean isEye = userPrefs.getBoolean("user_passwordeye", true);

                try {
                    // The preference is flipped before the text changes. If decryption throws, the
                    // error is logged and the new flag stays saved.
                    if (isEye) {
                        //open, close
                        userPrefs.put("user_passwordeye", false);
                        passwordText.setText("* * * * * *");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            passwordEyeImage.setImageDrawable(getResources().getDrawable(R.mipmap.user_password_eye_close, getTheme()));
                        } else {
                            passwordEyeImage.setImageDrawable(getResources().getDrawable(R.mipmap.user_password_eye_close));
                        }
                    } else {
                        //close, open
                        userPrefs.put("user_passwordeye", true);
                        passwordText.setText(AESCrypt.decrypt(StaticStateUtils.key, userPrefs.getString("password", "")));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            passwordEyeImage.setImageDrawable(getResources().getDrawable(R.mipmap.user_password_eye, getTheme()));
                        } else {
                            passwordEyeImage.setImageDrawable(getResources().getDrawable(R.mipmap.user_password_eye));
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                }
                break;
            //top area
            case R.id.iv_main_customerservice:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }
                StaticStateUtils.intentToJump(activityInstance, CustomerServiceActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                overridePendingTransition(R.anim.activity_down_in, 0);
                break;
            case R.id.iv_main_shop:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }
                StaticStateUtils.intentToJump(activityInstance, BuyDiamondActivity2.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                overridePendingTransition(R.anim.activity_down_in, 0);
                break;
            case R.id.iv_main_overseas:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }
                openOverseas();
                overridePendingTransition(R.anim.activity_down_in, 0);
                break;

            case R.id.iv_user:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }
                if (!StringUtils.isBlank(slidingMenu)) {
                    slidingMenu.showMenu();
                }
                break;
            //middle
            case R.id.iv_connect:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }

                // The sign-in flag is cleared even when a pending stop ignores the tap.
                StaticStateUtils.signinflag = false;

                // Taps are ignored while a stop is pending.
                if (isSwitching) {
                    return;
                }

                // The service not running starts a connect; running stops it through
                // scheduleStop(2).
                if (!LocalVpnService.IsRunning) {
                    startConnect();
                } else {
                    scheduleStop(2);
                }
                break;
            case R.id.tv_proxy_log:
                /* To the connection log interface */
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }

                Intent intent = new Intent(activityInstance, ProxyLogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.rl_main_row2:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }
                StaticStateUtils.intentToJump(activityInstance, AppInfoPassVPNActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                overridePendingTransition(R.anim.activity_top_in, 0);
                break;
            case R.id.tv_main_server_common:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }
                // Click type 0 here and 1 for the advanced entry. The result returns with request
                // code 1000 to onActivityResult.
                Intent smartIntent = new Intent(activityInstance, SmartLineActivity.class);
                smartIntent.putExtra("intent_classname", "MainWisdomActivity");
                smartIntent.putExtra("intent_click_type", 0);
                smartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(smartIntent, 1000);
                configPrefs.put("baiyun_isfirst", false);
                break;
            case R.id.ll_main_server_advanced:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }
                Intent advancedIntent = new Intent(activityInstance, SmartLineActivity.class);
                advancedIntent.putExtra("intent_classname", "MainWisdomActivity");
                advancedIntent.putExtra("intent_click_type", 1);
                advancedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(advancedIntent, 1000);
                configPrefs.put("baiyun_isfirst", false);
                break;
            case R.id.ll_main_server2:
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
                    return;
                }

                // The picked line returns as result 1003 under request code 1000.
                Intent selectLineIntent = new Intent(activityInstance, SelectLineActivity.class);
                selectLineIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(selectLineIntent, 1000);
                overridePendingTransition(R.anim.activity_down_in, 0);
                break;
            default:
                ToastUtils.showLongToast(R.string.prompt_no_such_click_event);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before initViews, so status changes are received from the start.
        LocalVpnService.addOnStatusChangedListener(this);
        initViews();
        //liquid link marketing
        LiquidLink.getWakeUp(activityInstance.getIntent(), wakeUpListener);

        // Set the interface that will receive the data of the first installation of the application
        LiquidLink.getInstall(new LiquidLink.InstallListener() {
            @Override
            public void onInstall(AppData appData) {
                if (appData != null) {
                    appData.getChannel();
                    appData.getData();
                    Log.d("LiquidLink", "getInstall : installData = " + appData.toString());
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops pending delayed steps (start, stop, reconnect, retry, guide), so none run after
        // the activity is gone.
        mainHandler.removeCallbacksAndMessages(null);

        wakeUpListener = null;

        if (!StringUtils.isBlank(updateAppUtils)) {
            updateAppUtils.onDestroy();
        }
        //Destruction listener
        LocalVpnService.removeOnStatusChangedListener(this);

        // Unregisters the receiver from initData, then the local retry receiver if one was
        // created, then the timeout receivers.
        unregisterReceiver(mainReceiver);
        if (localReceiver != null) {

            ReceiverManager.getInstance().unregisterReceiver(activityInstance, localReceiver);
            localReceiver = null;
        }
        //Uninstall network timeout broadcasts
        StaticStateUtils.unregisterNetworkTimeoutReceiver(activityInstance);
    }

    /**
     * onKeyDown
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // With the menu open, back only closes it. Otherwise two presses within 2000 ms exit: a
        // press at 10,000 ms and one at 11,500 ms (1500 apart) exit, while 12,500 ms (2500 apart)
        // shows the toast again and restarts the window.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingMenu.isMenuShowing()) {
                slidingMenu.toggle();
            } else {
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    ToastUtils.showShortToast(R.string.toast_double_exit);
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    //Exit App
                    StaticStateUtils.offline(userPrefs.getInt("userid"));
                    // Exiting reports the user offline, stops the route updater, finishes and ends
                    // the process.
                    RouteUpdater.stopUpdateService(App.getContext());
                    finish();
                    System.exit(0);
                }
            }
        }
        return false;
    }

    /**
     * Listener callback extension
     * onLogReceived
     */

    @SuppressLint("DefaultLocale")
    @Override
    public void onLogReceived(String logString) {
        // Only logs; startVpnService and onActivityResult also call it with their own messages.
        LogUtils.i("----->" + logString);
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the connection UI and records operation 2 on every resume.
        refreshConnectionUi();

        //main interface recording operations
        StaticStateUtils.OperationLogRecord(2, activityInstance);

        //Usage was interrupted: ask whether to continue
        if (configPrefs.getBoolean("use_interrupted", false)) {
            // The flag is cleared before the dialog opens, so it is shown once per interruption.
            configPrefs.put("use_interrupted", false);
            showInterruptedDialog();
        }

        //Recharge shops: return whether the purchase tab is opened
        if (!userPrefs.getBoolean("renew_diamond_exist", true)) {
            // A false renew_diamond_exist opens the shop on tabId once, then sets the flag back to
            // true.
            openDiamondShop(tabId);
            userPrefs.put("renew_diamond_exist", true);
        }

        //Load static routing configurations
        boolean is_domestic = App.isDomesticMode();
        String originalFilePath = "";
        String usesFilePath = "";
        int routeRawFile = 0;
        // Domestic mode uses the d2o paths and bundled raw file; otherwise the o2d ones.
        // createNewRoutesConfig receives both paths and the raw file.
        if (is_domestic) {
            originalFilePath = StaticStateUtils.originalFilePath_d2o;
            usesFilePath = StaticStateUtils.usesFilePath_d2o;
            routeRawFile = R.raw.androidd2o;
        } else {
            originalFilePath = StaticStateUtils.originalFilePath_o2d;
            usesFilePath = StaticStateUtils.usesFilePath_o2d;
            routeRawFile = R.raw.androido2d;
        }

        StaticStateUtils.createNewRoutesConfig(originalFilePath, usesFilePath, routeRawFile);

        // If the menu is open on return, the profile is refetched, since onOpened does not fire
        // again.
        if (!StringUtils.isBlank(slidingMenu)) {
            if (slidingMenu.isMenuShowing()) {
                fetchProfile();
            }
        }
    }

    /**
     * onStatusChanged
     */
    @Override
    public void onStatusChanged(String status, Boolean isRunning) {
        // Running: connected UI, history entry for this user, and message 1 after 2 s to record
        // the connection log. Not running: scheduleStop(2), which isSwitching makes a no-op if a
        // stop is already pending.
        onLogReceived(status);
        if (isRunning) {
            onConnected();
            SPUtils spHistoryuse = new SPUtils("sp_historyuse");
            spHistoryuse.put(userPrefs.getString("username", ""), StaticStateUtils.history_node_type_id);
            StaticStateUtils.signinflag = false;
            //Record the connection log
            Message msg = Message.obtain();
            msg.what = 1;
            mainHandler.sendMessageDelayed(msg, 2000);

        } else {
            StaticStateUtils.signinflag = false;
            scheduleStop(2);
        }

        // Both static apiService fields are cleared on every status change.
        ApiClient.apiService = null;
        SingletonApiClient.apiService = null;
    }

    /**
     * signin
     */
    private void signin() {
        // Skipped when the last screen was LoginSecondActivity. That path reloads settings from
        // the table, runs the update and notice flow with the saved update_url, and fetches the
        // profile.
        if (!"LoginSecondActivity".equals(StaticStateUtils.classname)) {

            // Device, system, network and app version details are sent with every sign-in.
            Map<String, String> options = new HashMap<>();
            options.put("device_uuid", DeviceUtils.getUUID());
            options.put("device_name", DeviceUtils.getModel());
            options.put("device_model", DeviceUtils.getModel());
            options.put("platform", "android");
            options.put("system_version", android.os.Build.VERSION.RELEASE);
            options.put("operator", PhoneUtils.getSimOperatorByMnc());
            options.put("net_env", NetworkUtils.getNetworkType());
            //Add Field
            options.put("app_version", StaticStateUtils.app_version);
            options.put("app_version_number", AppUtils.getAppVersionName(this));
            options.put("app_channel", StaticStateUtils.getChannelName(activityInstance));
            options.put("sdid", StringUtils.isBlank(DeviceUtils.getUniqueDeviceID(activityInstance)) ? "" : DeviceUtils.getUniqueDeviceID(activityInstance));
            options.put("apiid", StringUtils.isBlank(android.os.Build.VERSION.SDK_INT) ? "" : StringUtils.toStringFromStringBuffer(android.os.Build.VERSION.SDK_INT));

            String username = userPrefs.getString("username", null);

            String password = userPrefs.getString("password", null);
            // Credentials are sent only when both are saved. The password is decrypted first; if
            // that throws, the username goes without a password.
            if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
                options.put("username", username);

                String decryptPwd = "";
                try {
                    //Decrypt Passwords
                    decryptPwd = AESCrypt.decrypt(StaticStateUtils.key, password);
                    options.put("password", decryptPwd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LogUtils.i("options :----->" + options.keySet());

            // Set before the request, so startProxy refuses to start until a callback clears it.
            isLoggingIn = true;
            configPrefs.put("login_time", System.currentTimeMillis());

            ApiClient.newInstance().getApiService().signin(options)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ProgressSubscriber<ApiResponse<SigninResponseV2>>(activityInstance, true, true) {

                        @Override
                        public void onSuccess(ApiResponse<SigninResponseV2> response) {
                            LogUtils.d("onSuccess: " + response.toString());
                            isLoggingIn = false;
                            // Runs in this order even when handleSignin has moved to
                            // LoginSecondActivity and called finish.
                            handleSignin(response.getData());
                            refreshUserInfo();
                            fetchProfile();
                            bindPromoCode(StaticStateUtils.getChannelName(activityInstance));
                        }

                        @Override
                        public void onFailure(String message, int errorCode) {
                            LogUtils.i("onFailuremessage----->" + message + "|" + errorCode);
                            isLoggingIn = false;

                            // Error 3 and error 1 both send the user to LoginSecondActivity and
                            // finish. Error 777 registers a sign-in retry. Every code ends with
                            // the toast.
                            if (errorCode == 3) {
                                // If there is a signin error then jump to the log in page
                                Intent intent = new Intent(activityInstance, LoginSecondActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            } else if (errorCode == 777) {
                                //Network timeout: register broadcast to retry sign-in
                                StaticStateUtils.initNetworkTimeoutControls(activityInstance, StaticStateUtils.interface_signin);
                                registerLocalReceiver(StaticStateUtils.interface_signin);
                                LogUtils.i("111111111111");
                            } else if (errorCode == 1) {
                                StaticStateUtils.intentToJump(activityInstance, LoginSecondActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                finish();
                            }
                            ToastUtils.showLongToast(message);

                        }
                    });

        } else {
            SettingsDao settingsDao = new SettingsDao(new DatabaseHelper(MainWisdomActivity.activityInstance));
            settingsList = settingsDao.queryAll();
            settingsDao.close();
            String updateUrl = configPrefs.getString("update_url");
            handleUpdateAndNotice(settingsList, updateUrl);
            fetchProfile();
        }
    }

    /**
     * refreshConnectionUi
     */
    private void refreshConnectionUi() {

        // Redraws the server names and highlight, the check-in dot and menu text, the mode 7772
        // line details and the VPN type label.
        updateServerSelection(configPrefs);

        // A missing key reads as checked in, so the dots stay hidden until sign-in saves false.
        if (userPrefs.getBoolean("is_checkin_today", true)) {
            dotImage.setVisibility(View.GONE);
            signinText.setText(R.string.checkin_today_yes);
            signinDotImage.setVisibility(View.GONE);
        } else {
            signinDotImage.setVisibility(View.VISIBLE);
            dotImage.setVisibility(View.VISIBLE);
            signinText.setText(R.string.tv_main_signin);
        }

        // In mode 7772 the crown follows selectline_click_type, and the country icon and name come
        // from the saved line. The label colours differ between the two modes.
        if (currentMode == 7772) {
            int click_type = configPrefs.getInt("selectline_click_type", 0);
            if (click_type == 0) {
                crownImage.setVisibility(View.GONE);
            } else {
                crownImage.setVisibility(View.VISIBLE);
            }
            String country_icon_url = configPrefs.getString("selectline_abbr", "xxxxxx");
            PicassoUtils.loadCommonPicFromUrl(country_icon_url, countryImage);
            String countryServer_name = configPrefs.getString("selectline_name", "");
            countryServerName.setText(countryServer_name);
            vpnTypeText.setBackgroundResource(R.drawable.main_vpntype_bg2);
            vpnTypeText.setTextColor(ContextCompat.getColor(activityInstance, R.color.appwhite));
        } else {
            vpnTypeText.setBackgroundResource(R.drawable.main_vpntype_bg);
            vpnTypeText.setTextColor(ContextCompat.getColor(activityInstance, R.color.nuts_fdb41a));
        }
        vpnTypeText.setText(vpnTypeLabel());
    }

    /**
     * Acquisition of static routing configurations
     */

    private void fetchRoutes() {
        // Saves is_domestic. When the server's updated_at differs from routes_updated_at (0 if
        // missing), four route URLs are downloaded in the order d2o, o2d, glo_d2o, glo_o2d. The
        // test is inequality, so a saved 100 against a server 120 downloads, and so does an older
        // server value.
        ApiClient.newInstance().getApiService().getRoutes()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber<ApiResponse<RoutesResponse>>(activityInstance, false, true) {

                    @Override
                    public void onSuccess(ApiResponse<RoutesResponse> response) {
                        if (response != null && response.getData() != null) {
                            RoutesResponse routesResponse = response.getData();

                            boolean is_domestic = routesResponse.isIs_domestic();
                            configPrefs.put("is_domestic", is_domestic);

                            int updated_at = routesResponse.getUpdated_at();
                            int route_version = configPrefs.getInt("routes_updated_at", 0);
                            if (updated_at != route_version) {
                                // Routes changed: download the new route files
                                List<String> routesList = new ArrayList<>();
                                String url_d2o = routesResponse.getD2o();
                                String url_o2d = routesResponse.getO2d();
                                String url_glo_d2o = routesResponse.getGlo_d2o();
                                String url_glo_o2d = routesResponse.getGlo_o2d();
                                routesList.add(url_d2o);
                                routesList.add(url_o2d);
                                routesList.add(url_glo_d2o);
                                routesList.add(url_glo_o2d);
                                RouteUpdater.getInstance().downloadRoutes(routesList, activityInstance, updated_at);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String message, int errorCode) {
                        LogUtils.i("onFailure----->" + message + " | " + errorCode);

                    }
                });
    }

    /**
     * Disconnect prompt
     */

    private void showInterruptedDialog() {
        // The message starts with the saved coin cost, 0 if none. Continue retries the current
        // mode's connect as type 1; cancel resets the connecting UI.
        String money = "" + configPrefs.getInt("proxy_expense_coins", 0);

        AlertDialog.Builder dialog = new AlertDialog.Builder(activityInstance);
        dialog.setMessage(money + "\u575a\u679c\u7ee7\u7eed\u4f7f\u7528\uff1f")
                .setTitle(R.string.tv_main_interrupted_title)
                .setPositiveButton(R.string.tv_main_interrupted_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (currentMode == 7771) {
                            connectServerSecond(1);
                        } else if (currentMode == 7772) {
                            connectSelectedLine(1);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        resetConnectingUi();
                        dialog.dismiss();
                    }
                });

        dialog.create().show();
    }

    /**
     * cross line
     */
    private void openOverseas() {
        // Opens OverseasActivity, clearing anything above it in the task.
        StaticStateUtils.intentToJump(activityInstance, OverseasActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * user center
     */

    private void bindUserViews() {
        // Looks up the menu's views, then sizes the menu's own top and bottom placeholders.
        usernameText = (TextView) findViewById(R.id.tv_user_username);
        passwordText = (TextView) findViewById(R.id.tv_user_password);
        coinsText = (TextView) findViewById(R.id.tv_user_coins);
        commonExpiredText = (TextView) findViewById(R.id.tv_user_commonexpired);
        commonExpiredAtText = (TextView) findViewById(R.id.tv_user_commonexpired1);
        advancedExpiredText = (TextView) findViewById(R.id.tv_user_advancedexpired);
        advancedExpiredAtText = (TextView) findViewById(R.id.tv_user_advancedexpired1);

        signinLayout = (RelativeLayout) findViewById(R.id.rl_user_signin);
        accountLayout = (RelativeLayout) findViewById(R.id.rl_user_account);
        passwordLayout = (RelativeLayout) findViewById(R.id.rl_user_password);
        changeLayout = (RelativeLayout) findViewById(R.id.rl_user_change);
        helpCenterLayout = (RelativeLayout) findViewById(R.id.rl_user_helpcenter);
        sharePromotionLayout = (RelativeLayout) findViewById(R.id.rl_user_sharepromotion);
        aboutUsLayout = (RelativeLayout) findViewById(R.id.rl_user_aboutus);

        passwordEyeImage = (ImageView) findViewById(R.id.iv_user_passwordeye);
        signinText = (TextView) findViewById(R.id.tv_user_signin);
        signinDotImage = (ImageView) findViewById(R.id.iv_user_dot);

        passwordEyeLayout = (LinearLayout) findViewById(R.id.ll_user_password);

        statusBarTop2 = (TextView) findViewById(R.id.v_statusBar_top2);
        statusBarBottom2 = (TextView) findViewById(R.id.v_statusBar_bottom2);

        accountRedDot = (ImageView) findViewById(R.id.iv_account_red_dot);
        accountImage = (ImageView) findViewById(R.id.iv_user_account);
        // status bar placeholder at the top of the menu
        adjustStatusBarTop2();
        // navigation bar placeholder at the bottom of the menu
        adjustNavBarBottom2();

    }

    /**
     * refreshUserInfo
     */
    private void refreshUserInfo() {
        // Shows the username, the password decrypted or masked per user_passwordeye, the coins and
        // the node expiries. area_code 0 gives the red dot and yellow icon; a missing key (-1) or
        // any other value gives the plain icon.
        usernameText.setText(userPrefs.getString("username", ""));
        try {

            boolean isEye = userPrefs.getBoolean("user_passwordeye", true);
            if (isEye) {
                //open
                passwordText.setText(AESCrypt.decrypt(StaticStateUtils.key, userPrefs.getString("password", "")));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    passwordEyeImage.setImageDrawable(getResources().getDrawable(R.mipmap.user_password_eye, getTheme()));
                } else {
                    passwordEyeImage.setImageDrawable(getResources().getDrawable(R.mipmap.user_password_eye));
                }
            } else {
                //close
                passwordText.setText("* * * * * *");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    passwordEyeImage.setImageDrawable(getResources().getDrawable(R.mipmap.user_password_eye_close, getTheme()));
                } else {
                    passwordEyeImage.setImageDrawable(getResources().getDrawable(R.mipmap.user_password_eye_close));
                }
            }
        } catch (Exception e) {
            // A decryption failure leaves the password text unchanged and is only logged; the rest
            // of the refresh still runs.
            e.getMessage();
            LogUtils.e(e.getMessage());
        }

        coinsText.setText(userPrefs.getInt("current_coins", 0) + "");
        List<SigninResponseV2.UserNodeTypesBean> userNodeTypesBeanList = loadUserNodeTypes();

        if (userPrefs.getInt("area_code", -1) == 0) {
            accountRedDot.setVisibility(View.VISIBLE);
            accountImage.setImageDrawable(ContextCompat.getDrawable(activityInstance, R.mipmap.user_account_two_yellow));
        } else {
            accountRedDot.setVisibility(View.INVISIBLE);
            accountImage.setImageDrawable(ContextCompat.getDrawable(activityInstance, R.mipmap.user_account_two));
        }
    }

    //Stop the VPN and schedule the follow-up (2: stop, 4: reconnect)
    public void scheduleStop(int action) {
        // Returns at once while a stop is pending. Otherwise it clears the static running flag at
        // once and sends what 2 (reset) or 4 (reset and reconnect) 500 ms later. Callers in this
        // class pass only 2 or 4.
        if (isSwitching) return;
        LocalVpnService.IsRunning = false;
        isSwitching = true;
        Message stopMsg = Message.obtain();
        if (action == 2) {
            stopMsg.what = 2;
        } else if (action == 4) {
            stopMsg.what = 4;
        }
        mainHandler.sendMessageDelayed(stopMsg, 500);
    }

    public void showCheckinDialog(CheckinResponse checkinResponse) {
        // Records operation 5 before showing the dialog.
        StaticStateUtils.OperationLogRecord(5, activityInstance);
        new CheckinDialog(activityInstance, checkinResponse).show();
    }

    /**
     * Register Local Broadcasting
     */
    public void registerLocalReceiver(String action) {
        //Register Local Broadcasting
        try {
            // One receiver is created on first use and shared. Each action gets its own filter
            // registration the first time it appears, so repeated timeouts on one request register
            // it only once.
            if (localReceiver == null) {
                localReceiver = new LocalReceiver();
            }
            if (!localReceiverActions.contains(action)) {
                localReceiverActions.add(action);
                IntentFilter localFilter = new IntentFilter();
                localFilter.addAction(action);
                ReceiverManager.getInstance().registerReceiver(activityInstance, localReceiver, localFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * LocalReceiver
     *
     * Retries requests after a network timeout
     */
    public class LocalReceiver extends BroadcastReceiver {
        /**
         * Each retry action reruns its request: sign-in, check-in or profile, or one of the two
         * connects as a first attempt (type 0).
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StaticStateUtils.interface_signin.equals(intent.getAction())) {
                //Registration
                signin();
            } else if (StaticStateUtils.interface_connect1.equals(intent.getAction())) {
                connectServerSecond(0);
            } else if (StaticStateUtils.interface_checkin.equals(intent.getAction())) {
                //Points are awarded
                checkin();
            } else if (StaticStateUtils.interface_profile.equals(intent.getAction())) {
                //Acquisition of account information, etc.
                fetchProfile();
            } else if (StaticStateUtils.interface_selectline_connect1.equals(intent.getAction())) {
                //selected line
                connectSelectedLine(0);
            }
        }
    }

    /**
     * Force Update Logic Handling
     */

    public void handleUpdateAndNotice(List<SigninResponseV2.SettingsBean> settingsList, String updateUrl) {

        // UpdateAppUtils is created once and keeps the settings and URL from its first call.
        if (StringUtils.isBlank(updateAppUtils)) {
            updateAppUtils = new UpdateAppUtils(activityInstance, settingsList, updateUrl);
        }

        //update check before the notice
        if (!StringUtils.isBlank(settingsList) && settingsList.size() > 0 && StaticStateUtils.updateflag) {
            StaticStateUtils.updateflag = false;
            // IS_UPDATE "1" is optional: closing dismisses and may show the notice, and updating
            // downloads only when updateUrl is non-blank. "2" is forced: closing finishes and ends
            // the process. Any other value goes straight to the notice.
            if ("1".equals(settingsList.get(0).getIS_UPDATE())) {

                final UpdateDialog updateDialog = new UpdateDialog(activityInstance);

                updateDialog.loadContent(settingsList.get(0).getUPDATE_CONTENT());
                updateDialog.closeView.setOnClickListener(new View.OnClickListener() {
                    //Skip the update
                    @Override
                    public void onClick(View v) {

                        updateDialog.dismiss();
                        if (StaticStateUtils.noticesflag) {
                            // Reads the settingsList field rather than the parameter; when
                            // showPopupThenUpdate calls this method it passes that same field.
                            if (MainWisdomActivity.this.settingsList.size() > 0) {
                                showNotice(MainWisdomActivity.this.settingsList.get(0).getNOTICE_CONTENT());
                                StaticStateUtils.noticesflag = false;
                            }
                        }
                    }
                });
                updateDialog.updateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!StringUtils.isBlank(updateUrl)) {
                            updateDialog.dismiss();
                            updateAppUtils.showDownloadDialog();
                        } else {
                            ToastUtils.showLongToast(App.getContext().getString(R.string.tv_main_nodownloadlink));
                        }
                    }
                });
                return;
            } else if ("2".equals(settingsList.get(0).getIS_UPDATE())) {

                final UpdateDialog updateDialog = new UpdateDialog(activityInstance);

                updateDialog.loadContent(settingsList.get(0).getUPDATE_CONTENT());
                updateDialog.closeView.setText(App.getContext().getString(R.string.tv_dailogac_close2));
                updateDialog.closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        activityInstance.finish();
                        System.exit(0);
                    }
                });
                updateDialog.updateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDialog.dismiss();
                        updateAppUtils.showDownloadDialog();
                    }
                });
                return;
            } else {
                // The notice is shown once per true noticesflag and only when a settings row
                // exists.
                if (StaticStateUtils.noticesflag) {
                    if (this.settingsList.size() > 0) {
                        showNotice(this.settingsList.get(0).getNOTICE_CONTENT());
                        StaticStateUtils.noticesflag = false;
                    }
                }
            }
        } else {
            //NO UPDATE
            if (StaticStateUtils.noticesflag) {
                if (this.settingsList.size() > 0) {
                    showNotice(this.settingsList.get(0).getNOTICE_CONTENT());
                    StaticStateUtils.noticesflag = false;
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_wisdom;
    }

    /**
     * Smart mode line connection
     */
    public void connectServerSecond(int type) {
        // The smart-mode counterpart of connectSelectedLine: it sends proxy_node_type_id and uses
        // the same renewal and error scheme. The retry action is interface_connect1.
        String token = userPrefs.getString("api_token", "");
        Map<String, String> options = new HashMap<>();
        if (type == 1) {
            //Instant Renewal, telling Server
            options.put("allow_consume", "1");
        }
        options.put("node_type_id", configPrefs.getInt("proxy_node_type_id", -1) + "");

        ApiClient.newInstance().getApiService().connectNode(token, options)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber<ApiResponse<ServerConnectSecondResponsev2>>(activityInstance, false, true) {

                    @Override
                    public void onSuccess(ApiResponse<ServerConnectSecondResponsev2> response) {
                        if (response != null && response.getData() != null) {
                            ServerConnectSecondResponsev2 connectResponse = response.getData();
                            tabId = connectResponse.getTab_id();
                            // Expired and not consumed: a first call retries once through message
                            // 5, and a type 1 reply that is still not consumed resets the UI.
                            if (connectResponse.isUser_node_type_is_expired() && !connectResponse.isIs_consumed()) {
                                // Node type expired and not renewed: connect again allowing consumption,
                                // once; a renewal still not consumed ends there
                                if (type == 1) {
                                    resetConnectingUi();
                                    return;
                                }
                                Message message = Message.obtain();
                                message.what = 5;
                                mainHandler.sendMessageDelayed(message, 300);
                            } else {
                                //level notice
                                ServerConnectSecondResponsev2.UserNodeTypeBean userNodeTypeBean = connectResponse.getUser_node_type();
                                // The stored row matching the saved proxy_level gets the new
                                // expiry.
                                int level = configPrefs.getInt("proxy_level", 1);
                                DatabaseHelper helper = new DatabaseHelper(MainWisdomActivity.activityInstance);
                                UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(helper);
                                SigninResponseV2.UserNodeTypesBean bean = userNodeTypeDao.queryByLevel(String.valueOf(level));
                                bean.setExpired_at(userNodeTypeBean.getExpired_at());
                                userNodeTypeDao.save(bean);
                                userPrefs.put("current_coins", response.getData().getUser().getCurrent_coins());

                                String session_token = connectResponse.getProxy_session_token();
                                String encrypt_method = connectResponse.getNode().getEncrypt_method();
                                String password = connectResponse.getNode().getPassword();
                                String url = connectResponse.getNode().getUrl();
                                String port = connectResponse.getNode().getPort();
                                // Only GeneralSecurityException is caught here. A failure leaves
                                // the remaining fields encrypted, and the URL is still built.
                                try {
                                    session_token = AESCrypt.decrypt(StaticStateUtils.key, session_token);
                                    encrypt_method = AESCrypt.decrypt(StaticStateUtils.key, encrypt_method);
                                    password = AESCrypt.decrypt(StaticStateUtils.key, password);
                                    url = AESCrypt.decrypt(StaticStateUtils.key, url);
                                    port = AESCrypt.decrypt(StaticStateUtils.key, port);
                                } catch (GeneralSecurityException e) {
                                    e.printStackTrace();
                                }

                                userPrefs.put("socks_session_token", session_token);
                                configPrefs.put("node_id", connectResponse.getNode().getId());
                                String serverUrl = "";
                                if (StringUtils.isBlank(ipInput.getText().toString().trim())) {
                                    //Ip entry field is blank
                                    serverUrl = String.format("%s:%s@%s:%s", encrypt_method, password, url, port);
                                } else {
                                    //Use the entered IP
                                    serverUrl = String.format("%s:%s@%s:%s", encrypt_method, password, ipInput.getText().toString().trim(), port);
                                }
                                configPrefs.put("proxy_url", serverUrl);
                                configPrefs.put("proxy_node_id", connectResponse.getNode().getId());

                                configPrefs.put("proxy_node_url", connectResponse.getNode().getUrl());
                                startProxy();
                            }
                        }
                    }

                    @Override
                    public void onFailure(String message, int errorCode) {

                        // Every failure resets the UI. Error 404 records "3"; 101 shows the token
                        // dialog without a toast; 3 opens the shop; 777 registers the retry; any
                        // other code records "1".
                        resetConnectingUi();
                        if (errorCode == 404) {
                            //no lines available
                            StaticStateUtils.connectionFailedRecord("3", activityInstance, currentMode);
                        } else if (errorCode == 101) {
                            //Token error
                            new TokenErrorDialog(activityInstance);
                            return;
                        } else if (errorCode == 3) {
                            openDiamondShop(tabId);
                        } else if (errorCode == 777) {
                            //Register broadcasting when network timeout occurs
                            StaticStateUtils.initNetworkTimeoutControls(activityInstance, StaticStateUtils.interface_connect1);
                            registerLocalReceiver(StaticStateUtils.interface_connect1);
                        } else {
                            //other execution
                            StaticStateUtils.connectionFailedRecord("1", activityInstance, currentMode);
                        }
                        ToastUtils.showLongToast(message);

                    }
                });

    }

    /**
     * Show the notice, then the usage guide on first use of the mode
     */
    public void showNotice(String message) {
        // A non-blank message opens the announcement dialog, whose close button and close area
        // both dismiss it and may open the usage guide. A blank message goes straight to the guide
        // check.
        if (!StringUtils.isBlank(message)) {

            final AnnouncementDialog dialog = new AnnouncementDialog(activityInstance);
            dialog.loadContent(message);
            //Set Up Buttons
            dialog.setCloseButton(App.getContext().getString(R.string.tv_dailogac_close), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (currentMode == 7771 && userPrefs.getBoolean("smart_is_first", true)
                            || currentMode == 7772 && userPrefs.getBoolean("tailormade_is_first", true)) {
                        StaticStateUtils.intentToJump(activityInstance, GuidePagesUseModeActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                }
            });
            dialog.RlCloseDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (currentMode == 7771 && userPrefs.getBoolean("smart_is_first", true)
                            || currentMode == 7772 && userPrefs.getBoolean("tailormade_is_first", true)) {
                        StaticStateUtils.intentToJump(activityInstance, GuidePagesUseModeActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                }
            });
        } else {
            //No notice: go straight to the usage guide on first use
            if (currentMode == 7771 && userPrefs.getBoolean("smart_is_first", true)
                    || currentMode == 7772 && userPrefs.getBoolean("tailormade_is_first", true)) {
                StaticStateUtils.intentToJump(activityInstance, GuidePagesUseModeActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
    }

    /**
     * Popup ad, then update check
     */


    public void showPopupThenUpdate(final List<SigninResponseV2.SettingsBean> settingsList, final String updateUrl) {

        // Cleared first, so handleSignin runs this flow once per true flag.
        StaticStateUtils.popudadflag = false;

        // The "ad" file supplies the daily shown count, the daily limit, the last shown day, the
        // enabled flag and whether the image loaded.
        SPUtils adPrefs = new SPUtils("ad");
        final int popup_playnumbers = adPrefs.getInt("popup_playnumbers");
        final int popup_daytimes = adPrefs.getInt("popup_daytimes");
        String popup_playtimes = adPrefs.getString("popup_playtimes", "0");
        boolean popup_enabled = adPrefs.getBoolean("popup_enabled", false);
        boolean popup_imagesuccess = adPrefs.getBoolean("popup_imagesuccess", false);

        //pop the window
        if (popup_enabled && popup_imagesuccess) {

            // "0" means no day saved yet, so the popup is shown.
            if ("0".equals(popup_playtimes)) {
                //initial situation
                final PopupAdDialog popupAd = new PopupAdDialog(activityInstance);
                //popup tap logic setup
                popupAd.picJump(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PicassoUtils.popupclicklog();
                        Intent intent = new Intent(activityInstance, PublicpageWebView.class);
                        intent.putExtra("linkurl", adPrefs.getString("popup_linkurl"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        //close windows
                        popupAd.dismiss();
                        //then update

                        handleUpdateAndNotice(MainWisdomActivity.this.settingsList, updateUrl);
                    }
                });
                //setup turn off pop ups
                popupAd.closeDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupAd.dismiss();
                        handleUpdateAndNotice(MainWisdomActivity.this.settingsList, updateUrl);
                    }
                });
            } else {
                // Both values are parsed as integers and compared; a saved 5 against a current 6
                // gives 1, which counts as a new day, so the count is reset to 0 and the popup is
                // shown.
                if (Integer.parseInt(DateUtil.getCurrentDate()) - Integer.parseInt(popup_playtimes) >= 1) {
                    //New day: reset the play count
                    StaticStateUtils.popudadflag = false;
                    adPrefs.put("popup_playnumbers", 0);
                    final PopupAdDialog popupAd = new PopupAdDialog(activityInstance);
                    //pop-up jump logic
                    popupAd.picJump(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PicassoUtils.popupclicklog();
                            Intent intent = new Intent(activityInstance, PublicpageWebView.class);
                            intent.putExtra("linkurl", adPrefs.getString("popup_linkurl"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            //close windows
                            popupAd.dismiss();
                            //then update

                            handleUpdateAndNotice(MainWisdomActivity.this.settingsList, updateUrl);
                        }
                    });
                    //setup pop ups closing
                    popupAd.closeDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupAd.dismiss();
                            handleUpdateAndNotice(MainWisdomActivity.this.settingsList, updateUrl);
                        }
                    });

                } else {
                    // On the same day the popup is shown while the count is below the daily limit;
                    // otherwise it goes on to the update check.
                    if (popup_playnumbers < popup_daytimes) {
                        //still under today's limit

                        StaticStateUtils.popudadflag = false;
                        final PopupAdDialog popupAd = new PopupAdDialog(activityInstance);
                        popupAd.picJump(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PicassoUtils.popupclicklog();
                                Intent intent = new Intent(activityInstance, PublicpageWebView.class);
                                intent.putExtra("linkurl", adPrefs.getString("popup_linkurl"));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                //close windows
                                popupAd.dismiss();
                                //then update

                                handleUpdateAndNotice(MainWisdomActivity.this.settingsList, updateUrl);
                            }
                        });
                        //setup pop ups closing
                        popupAd.closeDialog(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupAd.dismiss();
                                handleUpdateAndNotice(MainWisdomActivity.this.settingsList, updateUrl);
                            }
                        });

                    } else {
                        //limit reached: go on with the update check
                        handleUpdateAndNotice(this.settingsList, updateUrl);
                    }
                }
            }
        } else {
            handleUpdateAndNotice(this.settingsList, updateUrl);
        }
    }

    /**
     * Open the diamond shop on the given tab
     */
    public void openDiamondShop(int tab_id) {

        // Opens the shop on the given tab, passed as the tab_id extra.
        Intent intent = new Intent(activityInstance, BuyDiamondActivity2.class);
        intent.putExtra("tab_id", tab_id);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);


    }
}
