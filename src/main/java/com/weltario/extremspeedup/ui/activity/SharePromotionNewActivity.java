/*
 * Runs the promotion-sharing screen: it shows the user's own promo code, promotion stats and
 * landing-page QR code, lets the user bind someone else's code, and offers share templates in a
 * grid. onCreate runs initViews and then initData, which reads SharedPreferences, builds the
 * platform popup, and starts the template and profile requests; their Rx results arrive on the
 * main thread and fill views and fields. Picking a template copies its texts and URLs into fields
 * that the copy, link and image share paths read later. The shareMode field, set by whichever row
 * opened the popup, decides whether a platform button sends a ShareSDK web-page share or an image
 * share. Some requests that fail with code 777 register a LocalReceiver, whose broadcast re-runs
 * the matching request.
 */
package com.weltario.extremspeedup.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.SettingsDao;
import com.weltario.extremspeedup.config.ShareTemplatesDataSource;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.BindPromoCodeResponse;
import com.weltario.extremspeedup.http.model.ProfileResponse;
import com.weltario.extremspeedup.http.model.SharePromotionTemplateResponse;
import com.weltario.extremspeedup.http.model.SigninResponseV2;
import com.weltario.extremspeedup.ui.dialog.LoadingDialog;
import com.weltario.extremspeedup.ui.dialog.ProfitDialog;
import com.weltario.extremspeedup.ui.dialog.RuleDialog;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.adapter.SharePromotionRecyclerGirdAdapter;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.update.RouteUpdater;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.BarUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.PermissionsChecker;
import com.weltario.extremspeedup.utils.PicassoUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * All views in the activity layout go to the one onClick switch below. The four buttons in the
 * platform popup and the buttons in the image-share popup get their own anonymous listeners
 * instead. The PlatformActionListener side receives ShareSDK results only for shares started with
 * this as listener, which are shareTextLink and the WeChat Moments image path in shareToPlatform.
 */
public class SharePromotionNewActivity extends BaseActivity
        implements View.OnClickListener,PlatformActionListener{

    //控件
    private TextView promoCodeText;
    /**
     * Lives inside the platform popup, not the activity layout. It is visible in image mode and
     * gone in link mode.
     */
    private TextView descriptionText;
    private EditText promoCodeInput;
    private Button bindButton;
    private Button copyButton;
    private RelativeLayout mainLayout;
    private LinearLayout recommendedLayout;
    private LinearLayout textCopyLayout;
    private LinearLayout textLinkLayout;
    private LinearLayout textImageLayout;
    private ImageView backButton;
    private TextView titleText;
    private TextView subtitleText;
    private TextView coinsText;
    private TextView usersCountText;
    private ImageView ruleButton;
    private ImageView profitButton;
    private TextView ruleTitleText;
    private TextView stencilTitleText;
    /**
     * Dim overlay behind the platform popup. The activity shows it when it opens the popup, and
     * the popup's dismiss listener hides it again.
     */
    private RelativeLayout popShadow;

    private RecyclerView templateRecycler;
    /**
     * Hidden at first; updateTemplateShadow makes it visible at most once, while more templates
     * lie below the visible ones.
     */
    private View templateShadowView;

    //二维码生成
    private ImageView qrCodeImage;
    private TextView currentCoinsText;
    private TextView currentNutText;
    private ImageView forwardShareButton;
    private ImageView saveQrButton;

    private ImageView weixinButton;
    private ImageView friendCircleButton;
    private ImageView qqButton;
    private ImageView sinaButton;
    private TextView statusBarTop;
    private TextView statusBarBottom;

    //对象
    private Activity activity;
    /**
     * One instance, built by initSharePopup and reused for both link mode and image mode.
     */
    private PopupWindow popupWindow;
    // Picasso holds a Target only weakly: the field keeps the poster's alive until its image arrives.
    private Target posterTarget;
    /**
     * Created lazily by registerReceiver and shared by every action it listens for; onDestroy
     * unregisters it and clears the field.
     */
    private LocalReceiver localReceiver;

    //数据变量
    private String promoCode;
    /**
     * Read from the "user" preferences. A nonblank value means a code is already bound, which
     * hides the bind row.
     */
    private String bindedPromoCode;
    /**
     * Set from prefs after a profile response; shown in both stat rows.
     */
    private int promoCount;
    /**
     * Despite its name, this holds promo_coins_count from the profile, not current_coins.
     */
    private int currentCoins;

    private SPUtils userPrefs;
    private SPUtils configPrefs;

    private LoadingDialog loadingDialog;
    private int lastVisiblePosition;
    /**
     * Allocated on the first staggered-grid pass with one slot per span, then refilled on each
     * scroll.
     */
    private int[] lastVisiblePositions;

    private SharePromotionRecyclerGirdAdapter templateAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Loaded from the local settings table in initData.
     */
    private List<SigninResponseV2.SettingsBean> settings;
    //默认的类型
    private final int defaultType = 0;
    /**
     * Background of the selected template. shareImage loads it from the template's Picasso cache
     * only, never from the network.
     */
    private String backgroundImageUrl = "";
    //文字复制
    private final int textCopyShareType = 4;
    /**
     * Text put on the clipboard by the copy-text row; the selected template supplies it.
     */
    private String copyLinkText = "";
    //图片分享
    private final int imageShareTypeValue =1;
    /**
     * Passed to createSharePoster as the poster subtitle.
     */
    private String imagePromoText = "";
    /**
     * Passed to createSharePoster as the poster title.
     */
    private String imageTextContent = "";

    String imageSuffix = ".jpg";
    /**
     * Set by the Picasso target in shareImage to whatever PicassoUtils.saveImageToGallery returns;
     * empty until the first poster is saved.
     */
    String imagePath = "";
    /**
     * Written by every createSharePoster call from dimension resources, so the pixel size depends
     * on screen density.
     */
    private int imageHeight = 0;
    private int imageWidth = 0;
    /**
     * Id of the selected template. shareImage uses it to name the per-template Picasso cache
     * folder.
     */
    private int templateId = 0;
    /**
     * Platform name of the selected template, sent with every share report.
     */
    private String platformName = "";
    //文字链接分享
    private final int sinaLinkTypeUnused = 7;
    private final int sinaShareType = 2;
    private String defaultImageUrl = "https://upload-images.example/upload_images/sample.jpg";
    /**
     * 0 makes the platform buttons share a web link; 1 makes them open the app for an image share.
     * ll_textlink and ll_textimage set it before they show the popup.
     */
    private int shareMode  = 0 ;
    private TextView shareRecordText;
    private String textContent = "";
    private String textLogoUrl = "";
    private String textTitle = "";
    /**
     * Sent as both the URL and the title URL of a web-page share.
     */
    private String textUrl = "";

    /**
     * Text encoded in the poster's QR code for the image share.
     */
    private String landingPageQrcodeUrl = "";
    /**
     * Read once in initData and used by the template, share-report and bind requests. loadProfile
     * reads the token from prefs again instead.
     */
    private String apiToken;
    /**
     * One-shot flag: once the template shadow has been shown, updateTemplateShadow stops changing
     * it.
     */
    private boolean showTemplateShadow = true;
    /**
     * Share-type codes for reportShare. shareTextLink reports its platform index 0 to 3 directly,
     * so the link codes here equal those indices.
     */
    private final int weiboImageShareType = 8;
    private final int weiboLinkShareType = 3;
    private final int weixinImageShareType = 5;
    private final int friendCircleImageShareType = 6;
    private final int weixinLinkShareType = 0;

    @Override
    public int getLayoutId() {
        return R.layout.activity_sharepromotion;
    }

    /**
     * Looks up every view and wires click listeners. It must run before initData, which writes
     * into promoCodeText and other views found here.
     */
    public void initViews() {
        activity = this;

        //分享界面页眉
        promoCodeText = (TextView) findViewById(R.id.tv_share_promotioncode);
        promoCodeInput = (EditText) findViewById(R.id.ed_share_promotioncode);
        bindButton = (Button) findViewById(R.id.btn_share_bind);
        recommendedLayout = (LinearLayout) findViewById(R.id.ll_share_recommended);
        copyButton = (Button) findViewById(R.id.btn_share_copy);
        backButton = (ImageView) findViewById(R.id.iv_include_back);
        titleText = (TextView) findViewById(R.id.tv_include_title);
        subtitleText = (TextView) findViewById(R.id.tv_include_subtitle);
        coinsText = (TextView) findViewById(R.id.tv_share_information2);
        usersCountText = (TextView) findViewById(R.id.tv_share_information4);
        ruleButton = (ImageView) findViewById(R.id.iv_rule);
        profitButton = (ImageView) findViewById(R.id.iv_profit);
        //RecyclerView
        templateRecycler = (RecyclerView) findViewById(R.id.rv_sharetemplate);

        //分享方式布局
        textCopyLayout = (LinearLayout) findViewById(R.id.ll_textcopy);
        textLinkLayout = (LinearLayout)findViewById(R.id.ll_textlink);
        textImageLayout = (LinearLayout) findViewById(R.id.ll_textimage);


        //分享界面产品介绍的抬头
        ruleTitleText = (TextView) findViewById(R.id.tv_rule_title2);
        stencilTitleText = (TextView) findViewById(R.id.tv_stencil_title2);

        //RecyclerView 的 View
        templateShadowView = findViewById(R.id.view_sharetemplate);
        popShadow = (RelativeLayout) findViewById(R.id.rl_pop_shadow);

        //设置
        statusBarTop = (TextView) findViewById(R.id.v_statusBar_top);
        statusBarBottom = (TextView) findViewById(R.id.v_statusBar_bottom);

        //二维码生成的控件
        currentCoinsText = (TextView) findViewById(R.id.share_current);
        currentNutText = (TextView) findViewById(R.id.share_current_nut);
        qrCodeImage = (ImageView) findViewById(R.id.share_qr_code);
        forwardShareButton = (ImageView) findViewById(R.id.share_forware_share);
        saveQrButton = (ImageView) findViewById(R.id.share_save_qr_image);
        mainLayout = (RelativeLayout) findViewById(R.id.mainpage);
        shareRecordText = (TextView) findViewById(R.id.share_record);
        //监听器初始化
        bindButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        ruleButton.setOnClickListener(this);
        profitButton.setOnClickListener(this);


        textCopyLayout.setOnClickListener(this);
        textLinkLayout.setOnClickListener(this);
        textImageLayout.setOnClickListener(this);


        ruleTitleText.setOnClickListener(this);
        stencilTitleText.setOnClickListener(this);

        shareRecordText.setOnClickListener(this);

        forwardShareButton.setOnClickListener(this);
        saveQrButton.setOnClickListener(this);

        // The subtitle is INVISIBLE rather than GONE, so the title bar keeps its layout space.
        titleText.setText(App.getContext().getString(R.string.tv_sharepromotion_back));
        subtitleText.setVisibility(View.INVISIBLE);
        // Sizes the top and bottom spacer views to the system bars so content does not sit under
        // them.
        adjustStatusBarHeight();
        adjustNavigationBarHeight();
    }



    /**
     * Prefs must be read before the requests start, because loadTemplates sends the stored
     * template time and the token read here. loadTemplates and loadProfile return at once; their
     * results fill views later on the main thread. showQrCode uses landing_page_url already in
     * prefs, not anything these requests return.
     */
    public void initData() {
        configPrefs = new SPUtils("config");
        userPrefs = new SPUtils("user");
        apiToken = userPrefs.getString("api_token");
        // An empty-string default instead of null keeps the setText and isBlank checks working
        // before a code was ever stored.
        promoCode = userPrefs.getString("promo_code", "");
        bindedPromoCode = userPrefs.getString("binded_promo_code", "");
        promoCodeText.setText(promoCode);

        // The DAO is closed right after the one query; settings keeps the returned list.
        SettingsDao settingsDao = new SettingsDao(new DatabaseHelper(activity));
        //从数据库中获取设置数据
        settings = settingsDao.queryAll();
        settingsDao.close();

        // A nonblank bound code hides the bind row. INVISIBLE keeps its space, so the layout below
        // does not shift.
        if (!StringUtils.isBlank(bindedPromoCode) && bindedPromoCode.length() > 0) {
            recommendedLayout.setVisibility(View.INVISIBLE);
        }
        //初始化分享平台弹窗
        initSharePopup();
        //加载模板数据
        loadTemplates();
        //加载用户资料
        loadProfile();

        showQrCode();
        RouteUpdater.getInstance().showPrompt(activity, "", 4);
    }

    /**
     * Builds the bottom platform popup once. Each of the four buttons branches on shareMode: in
     * mode 0 it calls shareTextLink with platform index 0 for WeChat, 1 for Moments, 2 for QQ and
     * 3 for Weibo; in mode 1 it calls shareToApp with the app package and an image share type. A
     * shareMode of any other value makes a tap do nothing.
     */
    private void initSharePopup() {
        popupWindow = new PopupWindow(activity);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.popup_sharepromotion_platform, null);

        weixinButton = (ImageView) popupView.findViewById(R.id.weixin);
        friendCircleButton = (ImageView) popupView.findViewById(R.id.friend_circl);
        qqButton = (ImageView) popupView.findViewById(R.id.qq);
        sinaButton = (ImageView) popupView.findViewById(R.id.sina);
        descriptionText = (TextView) popupView.findViewById(R.id.tv_sharepromotion_description);

        weixinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // shareMode is read at tap time, not when the popup is built, so one popup serves
                // both modes.
                if(shareMode == 0){
                    shareTextLink(view, 0);
                }else if(shareMode == 1){
                    shareToApp("com.tencent.mm",weixinImageShareType);
                }
            }
        });

        friendCircleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(shareMode == 0){
                    shareTextLink(view, 1);
                }else if(shareMode == 1){
                    // Moments shares the WeChat package. Its share type is the only one
                    // shareToPlatform routes through ShareSDK with the saved image.
                    shareToApp("com.tencent.mm",friendCircleImageShareType);
                }
            }
        });

        qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(shareMode == 0){
                    shareTextLink(view, 2);
                }else if(shareMode == 1){
                    // The QQ image share reports share type 7 as a literal.
                    shareToApp("com.tencent.mobileqq", 7);
                }
            }
        });

        sinaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(shareMode == 0){
                    shareTextLink(view, 3);
                }else if(shareMode == 1){
                    shareToApp("com.sina.weibo", weiboImageShareType);
                }
            }
        });

        popupWindow.setContentView(popupView);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable lets a tap outside, or the back key, dismiss the popup.
        // The non-null transparent background is what enables outside dismissal on older Android
        // versions.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.bottom_menu_animation);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Every dismiss path, button or outside tap, goes through here, so the shadow never
        // outlives the popup.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popShadow.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Requires a non-empty array, because element 0 seeds the maximum. Example: {3, 5, 4} starts
     * at 3, moves to 5, and returns 5.
     */
    private int findMax(int[] lastVisiblePositions) {
        int max = lastVisiblePositions[0];
        for (int value : lastVisiblePositions) {
            if (value > max){
                max = value;
            }
        }
        return max;
    }

    /**
     * 刷新模板阴影
     *
     * @param recyclerView 被刷新的RecyclerView
     */
    private void updateTemplateShadow(RecyclerView recyclerView) {
        // The Grid check must come before the Linear check, because GridLayoutManager extends
        // LinearLayoutManager and would otherwise take the linear branch. The staggered branch
        // uses completely visible positions; the other two use the last item that is even partly
        // visible.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            if (lastVisiblePositions == null) {
                // Sized once from the span count, which assumes the span count does not change
                // later.
                lastVisiblePositions = new int[staggeredGridLayoutManager.getSpanCount()];
            }
            staggeredGridLayoutManager.findLastCompletelyVisibleItemPositions(lastVisiblePositions);
            lastVisiblePosition = findMax(lastVisiblePositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
        } else {
            // With an unknown manager, lastVisiblePosition keeps its value from the previous call.
            LogUtils.e("Unsupported LayoutManager");
        }

        int totalItemCount = layoutManager.getItemCount();
        // Positions are zero-based, so +1 gives a count. Example: 6 templates with item 3 last
        // visible gives 4 < 6, so the shadow appears and the flag turns off. This method never
        // hides the shadow.
        if (showTemplateShadow && (lastVisiblePosition + 1) < totalItemCount) {
            templateShadowView.setVisibility(View.VISIBLE);
            showTemplateShadow = false;
        }
    }

    /**
     * Sets the top spacer's height to the status bar height that BarUtils reports for this
     * activity.
     */
    private void adjustStatusBarHeight() {
        int statusBarHeight = BarUtils.getStatusBarHeight(activity);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusBarTop.getLayoutParams();
        params.height = statusBarHeight;
        statusBarTop.setLayoutParams(params);
    }

    /**
     * 调整statusBarBottom高度适应底部导航栏
     */
    private void adjustNavigationBarHeight() {
        int height;
        if(!hasNavigationBar()){
            height = getResources().getDimensionPixelSize(R.dimen.deimen_1x);
        }else{
            Resources resources = activity.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            height = resources.getDimensionPixelSize(resourceId);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusBarBottom.getLayoutParams();
        params.height = height;
        statusBarBottom.setLayoutParams(params);
    }

    /**
     * 根据高度创建二维码
     * @param context
     * @param url     二维码内容
     * @param height  二维码边长
     * @return 二维码图片，失败时为null
     */
    private Bitmap createQrCode(Context context, String url,int height) {
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // UTF-8 lets non-ASCII content encode correctly.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        //纠错等级
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // A margin of 0 removes ZXing's quiet-zone border, so the modules fill the whole bitmap.
        hints.put(EncodeHintType.MARGIN, 0);

        try {
            // Asking for height by height makes ZXing scale the module grid up to that pixel size,
            // so width and matrixHeight normally both equal height.
            BitMatrix bitMatrix = new MultiFormatWriter().encode(url,
                    BarcodeFormat.QR_CODE, height, height, hints);

            int width = bitMatrix.getWidth();
            int matrixHeight = bitMatrix.getHeight();
            // Row-major ARGB buffer: pixel (x, y) sits at y * width + x. Example: with width 200,
            // pixel (3, 2) lands at index 403.
            int[] pixels = new int[width * matrixHeight];
            /**
             * 逐个像素生成二维码的图片
             */
            Bitmap bitmap = null;
            try {
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < matrixHeight; y++) {
                        if (bitMatrix.get(x, y))// 该为黑色点
                            pixels[y * width + x] = Color.BLACK;
                        else
                            // 白色点
                            pixels[y * width + x] = Color.WHITE;
                    }
                    bitmap = Bitmap.createBitmap(pixels, width, matrixHeight, Bitmap.Config.ARGB_8888);
                }
            } catch (Exception e) {
                LogUtils.e(e.getMessage());
            }

            // Null when an exception stopped the loop before the first bitmap was created; the
            // outer catch also yields null when encoding itself throws.
            return bitmap;
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }

        return null;
    }

    /**
     * Returns a bitmap stretched to exactly toWidth by toHeight. When no bitmap is passed in, it
     * decodes the raw resource backgroundResId instead. Width and height scale on their own, so
     * the aspect ratio is not kept. Example: 720x1280 scaled to 360x670 uses factors 0.5 and about
     * 0.523.
     */
    private Bitmap loadScaledBitmap(Context context, Bitmap backgroundBitmap, int backgroundResId, int toWidth, int toHeight) {
        if (backgroundBitmap == null) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // false is the default and means a full pixel decode, not a bounds-only pass.
            opt.inJustDecodeBounds = false;
            backgroundBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(backgroundResId), null, opt);
        }
        int width = backgroundBitmap.getWidth();
        int height = backgroundBitmap.getHeight();
        int newWidth = toWidth;
        int newHeight = toHeight;
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // The filter argument true uses bilinear filtering while scaling, which gives smoother
        // edges than nearest-neighbour.
        return Bitmap.createBitmap(backgroundBitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * 生成带有二维码的分享海报
     *
     * @param context
     * @param title             标题
     * @param subtitle          副标题
     * @param backgroundResId   背景资源
     * @param backgroundBitmap  背景
     * @param text              二维码内容
     * @param qrCodeLogoResId   logo资源
     * @return
     */
    private Bitmap createSharePoster(Context context, String title, String subtitle, int backgroundResId, Bitmap backgroundBitmap, String text, int qrCodeLogoResId) {
        // These also update the imageWidth and imageHeight fields, so the fields always reflect
        // the last poster built.
        imageWidth = context.getResources().getDimensionPixelSize(R.dimen.deimen_360x);
        imageHeight = context.getResources().getDimensionPixelSize(R.dimen.deimen_670x);

        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        //绘笔
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        //new Canvas
        Canvas canvas = new Canvas(bitmap);
        // The white fill shows wherever the scaled background has transparent pixels.
        canvas.drawRect(0, 0, imageWidth, imageHeight, paint);

        // Passing a null backgroundBitmap makes loadScaledBitmap fall back to the bundled
        // backgroundResId.
        Bitmap scaledBackground = loadScaledBitmap(context, backgroundBitmap, backgroundResId, imageWidth, imageHeight);
        canvas.drawBitmap(scaledBackground, 0, 0, paint);

        /**
         * 生成title文字的图片
         */
        //标题字体
        int titleTextSize = context.getResources().getDimensionPixelSize(R.dimen.deimen_15x);
        int titleTextColor = Color.parseColor("#333333");
        int titleTextLeftPadding = context.getResources().getDimensionPixelSize(R.dimen.deimen_35x);
        int titleTextTopPadding = context.getResources().getDimensionPixelSize(R.dimen.deimen_330x);

        TextPaint titleTextPaint = new TextPaint();
        //标题字体的样式设置
        titleTextPaint.setColor(titleTextColor);
        //标题字体的样式设置
        titleTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        //标题字体的样式设置
        titleTextPaint.setTextSize(titleTextSize);
        //是否抗锯齿
        titleTextPaint.setAntiAlias(true);

        StaticLayout textLayout;
        // Server texts carry the two characters backslash and n; replace turns them into real line
        // breaks. StaticLayout then wraps at deimen_300x, centres each line, and spaces lines at
        // 1.4 times the font height.
        textLayout = new StaticLayout(title.replace("\\n", "\n"), titleTextPaint, context.getResources().getDimensionPixelSize(R.dimen.deimen_300x),
                Layout.Alignment.ALIGN_CENTER, 1.4f, 0.0f, true);

        // save, translate and restore draw the layout at its offset without moving later drawing
        // on the canvas.
        canvas.save();
        canvas.translate(titleTextLeftPadding, titleTextTopPadding);
        textLayout.draw(canvas);
        canvas.restore();

        /**
         * 生成Subtitle文字的图片
         */
        //副标题字体样式设置
        int subtitleTextSize = context.getResources().getDimensionPixelSize(R.dimen.deimen_14x);
        int subtitleTextColor = Color.parseColor("#ffffff");
        int subtitleTextLeftPadding = context.getResources().getDimensionPixelSize(R.dimen.deimen_240x);
        int subtitleTextTopPadding = context.getResources().getDimensionPixelSize(R.dimen.deimen_50x);

        TextPaint subtitleTextPaint = new TextPaint();
        //副标题字体样式设置
        subtitleTextPaint.setColor(subtitleTextColor);
        //副标题字体样式设置
        subtitleTextPaint.setTextSize(subtitleTextSize);
        //是否抗锯齿
        subtitleTextPaint.setAntiAlias(true);

        StaticLayout subtitleTextLayout;
        // White, left-aligned subtitle, drawn near the top-right and wrapped at the full poster
        // width.
        subtitleTextLayout = new StaticLayout(subtitle.replace("\\n", "\n"), subtitleTextPaint, imageWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0f, true);

        canvas.save();
        canvas.translate(subtitleTextLeftPadding, subtitleTextTopPadding);
        subtitleTextLayout.draw(canvas);
        canvas.restore();

        /**
         * 生成二维码图片
         */
        Bitmap qrBitmap = createQrCode(context,text,context.getResources().getDimensionPixelSize(R.dimen.deimen_200x));

        if (qrBitmap != null) {
            canvas.drawBitmap(qrBitmap,
                    context.getResources().getDimensionPixelSize(R.dimen.deimen_83x),
                    context.getResources().getDimensionPixelSize(R.dimen.deimen_380x), paint);
        }
        return bitmap;
    }

    /**
     *上报分享
     *
     * @param shareType
     * @param context
     */
    private void reportShare(final int shareType, final Context context) {
        String appChannel = StaticStateUtils.getChannelName(context);
        String appVersion = StaticStateUtils.app_version;

        HashMap<String, String> body = new HashMap<>();
        body.put("app_channel",appChannel);
        body.put("app_version",appVersion);
        //应用的本地版本号
        body.put("app_version_number",AppUtils.getAppVersionName(context) + "");
        body.put("share_type",shareType + "");
        //平台名称
        body.put("platform_name",platformName);
        ApiClient.newInstance().getApiService().shareAccountV2(apiToken,body)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber(App.getContext(), false, true) {
                    public void handleResponse(ApiResponse response) {
                        LogUtils.e("response.isSuccess()----->" + response.isSuccess());
                    }

                    @Override
                    public void onFailure(String message, int code) {
                        LogUtils.e("onFailuremessage----->" + message + "|" + code);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        handleResponse((ApiResponse) o);
                    }
                });
    }

    /**
     * Clearing the field after dismiss makes the next showLoading build a fresh dialog with its
     * own message.
     */
    private void dismissLoading() {
        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }


    /**
     * context must be an Activity because of the cast. Skipping a finishing activity avoids
     * showing a dialog on a window that is going away. A dialog that already exists is shown again
     * with its old message, and msg is ignored.
     */
    private void showLoading(Context context, String msg) {
        if(!((Activity)context).isFinishing()) {
            if(loadingDialog == null) {
                loadingDialog = LoadingDialog.createLoadingDialog(context, true);
                loadingDialog.setMessage(msg);
            }

            loadingDialog.show();
        }
    }


    /**
     * 图片分享功能的使用
     */
    private void shareImage(final Context context, final String title, final String subtitle, final int backgroundResId, String backgroundUrl, final String qrCodeContent, final int qrCodeLogoResId, final View view) {

        //判断是否为空
        if (!StringUtils.isBlank(templateAdapter)) {
            //设置缓存路径
            templateAdapter.picasso = null;
            // picasso is nulled first so getPicasso builds an instance whose cache folder is named
            // after the selected templateId.
            templateAdapter.getPicasso(activity, templateAdapter.cacheDir + File.separator
                    + templateId);
            if(!StringUtils.isBlank(templateAdapter.picasso)) {
                // OFFLINE reads the background only from that cache, and RGB_565 halves memory
                // compared with ARGB_8888. With no cached copy, the load fails and onBitmapFailed
                // runs.
                templateAdapter.picasso
                        .load(backgroundUrl)
                        .config(Bitmap.Config.RGB_565)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .placeholder(R.mipmap.ic_launcher)
                        .into(posterTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // Picasso delivers this on the main thread, so the poster is drawn
                                // and saved there too.
                                imagePath = PicassoUtils.saveImageToGallery(createSharePoster(context, title,subtitle,
                                        backgroundResId,bitmap, qrCodeContent,
                                        qrCodeLogoResId));
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                // Passing null as the background makes createSharePoster use the
                                // bundled backgroundResId image instead.
                                imagePath = PicassoUtils.saveImageToGallery(createSharePoster(context, title,subtitle,
                                        backgroundResId,null, qrCodeContent,
                                        qrCodeLogoResId));

                            }
                        });
            }else{
                ToastUtils.showShortToast("暂无数据，请重新拉取数据", 2);
            }
        }



    }

    /**
     *分享到某个应用
     *
     * @param packageName
     * @param shareType
     *
     */
    private void shareToApp(String packageName,int shareType) {

        if(isAppInstalled(activity, packageName)) {
            if (!shareToPlatform(activity, packageName,shareType)) {
                ToastUtils.showLongToastSafe(R.string.error_sharepromotion_openappfailure);
            }

            reportShare(shareType,activity);
        }else{
            ToastUtils.showLongToastSafe(R.string.prompt_sharepromotion_noinstallapp);
        }
    }

    /**
     * Only the Moments image type goes through ShareSDK, which uploads the saved poster. Every
     * other type just starts the app's launcher activity and passes no content along. true means a
     * share call was made or an activity was started, not that anything was posted. Only the
     * ShareSDK path reports its outcome later, through onComplete, onError or onCancel.
     */
    public boolean shareToPlatform(Activity activity, String packageName,int shareType) {
        if (shareType == friendCircleImageShareType) {
            try {
                //分享的参数设置
                Platform.ShareParams shareparams = new Platform.ShareParams();
                // The image is read from the imagePath field at the moment of sharing.
                shareparams.setImagePath(imagePath);
                shareparams.setShareType(Platform.SHARE_IMAGE);
                //调用分享实现类
                Platform platform = ShareSDK.getPlatform(WechatMoments.NAME);
                //回调
                platform.setPlatformActionListener(this);
                platform.share(shareparams);

                return true;
            } catch (Exception e) {
                LogUtils.e(e.getMessage());

                return false;
            }
        } else {
            // getLaunchIntentForPackage returns null when the package has no launcher activity.
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (StringUtils.isBlank(intent)) {
                return false;
            } else {
                activity.startActivity(intent);
                return true;
            }

        }
    }

    /**
     * PackageManager.getApplicationInfo throws NameNotFoundException for a package that is not
     * installed. The catch turns that into false.
     */
    public boolean isAppInstalled(Context context, String packageName) {
        try {
            return !StringUtils.isBlank(packageName)
                    && !StringUtils.isBlank(context.getPackageManager().getApplicationInfo(packageName, 0));
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
            return false;
        }
    }

    /**
     * 绑定模板
     * @param templates
     */
    private void bindTemplates(final List<SharePromotionTemplateResponse.TemplatesBean> templates) {
        if(StringUtils.isBlank(templateAdapter)){
            //创建一个GridLayoutManager显示形式为2列的方式
            gridLayoutManager = new GridLayoutManager(this,2,GridLayoutManager.VERTICAL,false);
            templateRecycler.setLayoutManager(gridLayoutManager);

            //创建一个adapter
            templateAdapter = new SharePromotionRecyclerGirdAdapter(activity);

            templateAdapter.setTemplates(templates);
            templateRecycler.setAdapter(templateAdapter);

            // These assignments copy the same fields the item-click listener copies, so sharing
            // works before the user taps any template.
            templateId = templates.get(0).getId();
            backgroundImageUrl = templates.get(0).getBackground_image_download_url();
            copyLinkText = templates.get(0).getCopy_link_text();

            textTitle =  templates.get(0).getText_title();
            textContent =  templates.get(0).getText_content();
            textUrl =  templates.get(0).getText_url();


            imageTextContent =  templates.get(0).getImage_text_content();
            imagePromoText =  templates.get(0).getImage_promo_text();
            landingPageQrcodeUrl = templates.get(0).getLanding_page_qrcode_url();
            platformName = templates.get(0).getPlatform_name();
            templates.get(0).getBackground_image_update_at();

            templateRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Rechecks on every scroll whether templates remain below the visible ones.
                    updateTemplateShadow(recyclerView);

                }
            });

            //设置具体的点击事件
            templateAdapter.setOnItemClickListener(new SharePromotionRecyclerGirdAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, SharePromotionRecyclerGirdAdapter.sharePromotionViewHolder sharePromotionViewHolder, int position) {
                    // position indexes the list captured when the listener was created, so it
                    // matches the adapter only while that list is the one being shown.
                    templateId = templates.get(position).getId();
                    backgroundImageUrl = templates.get(position).getBackground_image_download_url();
                    copyLinkText = templates.get(position).getCopy_link_text();
                    textTitle =  templates.get(position).getText_title();

                    textContent =  templates.get(position).getText_content();
                    textUrl =  templates.get(position).getText_url();

                    imageTextContent =  templates.get(position).getImage_text_content();
                    imagePromoText =  templates.get(position).getImage_promo_text();
                    landingPageQrcodeUrl = templates.get(position).getLanding_page_qrcode_url();
                    platformName = templates.get(position).getPlatform_name();
                    templates.get(position).getBackground_image_update_at();
                }
            });
        }else{
            templateAdapter.setTemplates(templates);
            templateAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Shows or hides each platform button from the flags loadTemplates stored, then returns the y
     * offset for showAtLocation. The method always returns 0, so the popup sits flush with the
     * bottom.
     */
    private int updatePlatformVisibility() {
        //获取接口得到的服务器是否开启某渠道分享开关

        boolean weixinEnabled = configPrefs.getBoolean("weixin_enabled", true);
        boolean friendCircleEnabled = configPrefs.getBoolean("friend_circle_enabled", true);
        boolean qqEnabled = configPrefs.getBoolean("qq_enabled", true);
        boolean weiboEnabled = configPrefs.getBoolean("weibo_enabled", true);

        if (weixinEnabled) {
            weixinButton.setVisibility(View.VISIBLE);
        } else {
            weixinButton.setVisibility(View.GONE);
        }
        if (friendCircleEnabled) {
            friendCircleButton.setVisibility(View.VISIBLE);
        } else {
            friendCircleButton.setVisibility(View.GONE);
        }
        if (qqEnabled) {
            qqButton.setVisibility(View.VISIBLE);
        } else {
            qqButton.setVisibility(View.GONE);
        }
        if (weiboEnabled) {
            sinaButton.setVisibility(View.VISIBLE);
        } else {
            sinaButton.setVisibility(View.GONE);
        }

        if(hasNavigationBar()){
            Resources resources = activity.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            resources.getDimensionPixelSize(resourceId);
            getResources().getDimensionPixelSize(R.dimen.deimen_20x);
        }
        return 0;
    }

    /**
     * Sends the update time saved from the previous response, or 0 before any, then caches and
     * binds the returned templates. An empty template list leaves the grid and the adapter
     * untouched. On failure, code 101 opens a TokenErrorDialog with no toast. Code 777 binds
     * templates from the database cache; no receiver is registered here. Every code except 101
     * also shows the message as a toast.
     */
    private void loadTemplates() {
        long lastUpdateTime = configPrefs.getLong("template_update_time", 0);

        HashMap<String,Object> body = new HashMap<>();
        body.put("template_update_time",lastUpdateTime);
        ApiClient.newInstance().getApiService().getSharePromotionTemplates(apiToken,body)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber(activity, true, false) {
                    public void handleResponse(ApiResponse<SharePromotionTemplateResponse> response) {
                        if (!StringUtils.isBlank(response)) {
                            if(!StringUtils.isBlank(response.getData())) {
                                SharePromotionTemplateResponse responseData = response.getData();

                                //App自定义文字部分
                                textLogoUrl = responseData.getText_logo_url();

                                //将模板刷新时间保存到本地
                                configPrefs.put("template_update_time", responseData.getTemplate_update_time());
                                // These flags take effect the next time updatePlatformVisibility
                                // runs, that is, when the popup next opens.
                                configPrefs.put("weixin_enabled", responseData.isWeixin_enabled());
                                configPrefs.put("friend_circle_enabled", responseData.isFriend_circle_enabled());
                                configPrefs.put("qq_enabled", responseData.isQq_enabled());
                                configPrefs.put("weibo_enabled", responseData.isWeibo_enabled());

                                List<SharePromotionTemplateResponse.TemplatesBean> templates = responseData.getTemplates();
                                if (!StringUtils.isBlank(templates) && templates.size() > 0) {
                                    // Saving before binding fills the cache that the code-777
                                    // fallback reads when the network is unavailable.
                                    ShareTemplatesDataSource dataSource = new ShareTemplatesDataSource(new DatabaseHelper(App.getContext()));
                                    dataSource.saveTemplates(templates);
                                    dataSource.close();
                                    bindTemplates(templates);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(String message, int code) {
                        LogUtils.e("onFailuremessage----->" + message + "|" + code);

                        if (code == 101) {
                            new TokenErrorDialog(activity);
                            return;
                        } else if (code == 777) {
                            //从数据库中加载模板数据
                            final ShareTemplatesDataSource dataSource = new ShareTemplatesDataSource(new DatabaseHelper(App.getContext()));
                            List<SharePromotionTemplateResponse.TemplatesBean> templates = dataSource.getTemplates();
                            //绑定数据
                            if(!StringUtils.isBlank(templates) && templates.size() > 0){
                                bindTemplates(templates);
                            }
                            // Closed only after the list has been read and bound.
                            dataSource.close();
                        }
                        ToastUtils.showShortToast(message, 2);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        handleResponse((ApiResponse) o);
                    }
                });
    }

    /**
     *加载用户信息
     *
     */

    private void loadProfile() {
        ApiClient
                .newInstance()
                .getApiService()
                .getProfile(userPrefs.getString("api_token", ""))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber(activity, false, true) {
                    public void handleResponse(ApiResponse<ProfileResponse> response) {
                        // is_pay_success is reset on every response, even one that carries no
                        // data.
                        userPrefs.put("is_pay_success",false);

                        if (response != null && response.getData() != null) {
                            ProfileResponse responseData = response.getData();

                            userPrefs.put("current_coins", responseData.getUser().getCurrent_coins());
                            userPrefs.put("group_id", responseData.getGroup().getId());
                            userPrefs.put("group_need_coins", responseData.getGroup().getNext_need_coins());
                            userPrefs.put("group_level", responseData.getGroup().getLevel());
                            userPrefs.put("group_name",responseData.getGroup().getName());
                            userPrefs.put("next_name",responseData.getGroup().getNext_name());

                            userPrefs.put("promo_users_count", responseData.getUser().getPromo_users_count());
                            userPrefs.put("promo_coins_count", responseData.getUser().getPromo_coins_count());
                            // Reading back from prefs means the screen shows exactly what was
                            // stored, with 0 as the fallback.
                            promoCount = userPrefs.getInt("promo_users_count", 0);
                            currentCoins = userPrefs.getInt("promo_coins_count", 0);

                            //设置用户金币
                            coinsText.setText(currentCoins + "");
                            usersCountText.setText(promoCount + "");

                            // The QR section shows the same two numbers as the header stat row.
                            currentCoinsText.setText(currentCoins + "");
                            currentNutText.setText(promoCount + "");
                        }
                    }

                    @Override
                    public void onFailure(String message, int errorCode) {
                        if (errorCode == 101) {
                            new TokenErrorDialog(activity);
                        } else{
                            if (errorCode == 777) {
                                // 无网络连接，初始化无网络连接的实体类
                                StaticStateUtils.initNetworkTimeoutControls(activity, StaticStateUtils.interface_profile);
                                // 注册接收者监听无网络状态
                                registerReceiver(StaticStateUtils.interface_profile);
                            }
                            ToastUtils.showShortToast(message, 2);
                        }
                    }

                    @Override
                    public void onSuccess(Object o) {
                        handleResponse((ApiResponse) o);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.iv_include_back:
                finish();
                // Called right after finish: 0 gives the screen below no enter animation, and
                // activity_right_out animates this one out.
                overridePendingTransition(0, R.anim.activity_right_out);
                break;
            case R.id.iv_rule:
                if(!PracticalUtil.isFastClick()) {
                    // The code only constructs the dialog here; the reference is not kept.
                    RuleDialog dialog = new RuleDialog(activity);
                }
                break;
            case R.id.iv_profit:
                if(!PracticalUtil.isFastClick()) {
                    ProfitDialog dialog = new ProfitDialog(activity);
                }
                break;

            case R.id.btn_share_bind:
                if(!PracticalUtil.isFastClick()) {
                    //绑定推广码
                    bindPromoCode();
                }
                break;
            //复制推广码
            case R.id.btn_share_copy:

                // This copies the promo code exactly as it is displayed, after trimming.
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText(null, promoCodeText.getText().toString().trim()));
                boolean hasClip = clipboardManager.hasPrimaryClip();
                if (hasClip) {
                    clipboardManager.getPrimaryClip().getItemAt(0).getText();
                }
                ToastUtils.showShortToast(R.string.tv_share_alreadyshared, 1);
                break;
            case R.id.ll_textcopy: {

                // clipboardManager and hasClip are declared in the btn_share_copy case. Java
                // switch scoping lets later cases reuse the names, but each case must assign them
                // before use, as here.
                clipboardManager = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText(null, copyLinkText));
                hasClip = clipboardManager.hasPrimaryClip();
                if (hasClip) {
                    clipboardManager.getPrimaryClip().getItemAt(0).getText();
                }
                //上报分享
                reportShare(textCopyShareType,activity);
                ToastUtils.showShortToast(R.string.tv_textcopy, 1);

                break;
            }
            case R.id.ll_textlink: {
                // The popup opens only if it is not already showing. Link mode hides the image
                // description.
                if (!PracticalUtil.isFastClick() && !StringUtils.isBlank(popupWindow) && !popupWindow.isShowing()) {
                    shareMode = 0;
                    descriptionText.setVisibility(View.GONE);
                    popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, updatePlatformVisibility());
                    popShadow.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.ll_textimage: {
                // Without storage permission this opens PermissionsActivity and returns, so the
                // user must tap again after granting. Once permission is held, the popup opens in
                // image mode and shareImage starts building the poster at the same time.
                if (!PracticalUtil.isFastClick() && !StringUtils.isBlank(popupWindow) && !popupWindow.isShowing()) {
                    PermissionsChecker permissionsChecker = new PermissionsChecker(this);
                    if (permissionsChecker.lacksPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        int[] messageIdsArray = new int[] { R.string.prompt_missing_permission_quit, R.string.settings, R.string.hint, R.string.prompt_missing_permission };
                        PermissionsActivity.startForResult(activity, 0, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        return;
                    }
                    shareMode  = 1;
                    descriptionText.setVisibility(View.VISIBLE);
                    popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, updatePlatformVisibility());
                    popShadow.setVisibility(View.VISIBLE);
                    shareImage(activity, imageTextContent, imagePromoText,
                            R.mipmap.test_share_platform_bg,
                            backgroundImageUrl,landingPageQrcodeUrl,
                            R.mipmap.limao_logo,
                            view);
                }
                break;
            }
            case R.id.tv_rule_title2:
                if(!PracticalUtil.isFastClick()) {
                    RuleDialog dialog = new RuleDialog(activity);
                }
                break;
            case R.id.tv_stencil_title2:
                if(!PracticalUtil.isFastClick()) {
                    ProfitDialog dialog = new ProfitDialog(activity);
                }
                break;
            case R.id.share_forware_share:
            {
                //转发分享
                String landingPageUrl = userPrefs.getString("landing_page_url","");
                // Copies the landing-page URL so the user can paste it in the app the next popup
                // opens.
                clipboardManager = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText(null, landingPageUrl));
                hasClip = clipboardManager.hasPrimaryClip();
                if (hasClip) {
                    clipboardManager.getPrimaryClip().getItemAt(0).getText();
                }
                ToastUtils.showShortToast(R.string.share_text_link_copy, 1);

                // A new popup with app launchers is built on every tap.
                showSharePopup();
                break;
            }
            case R.id.share_record:
            {
                Intent intent = new Intent(activity, ShareRecordActivity.class);
                // CLEAR_TOP reuses a ShareRecordActivity already in the task and removes any
                // activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            case R.id.share_save_qr_image:
            {
                //保存二维码到本地成图片
                PermissionsChecker permissionsChecker = new PermissionsChecker(this);
                if (permissionsChecker.lacksPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    int[] messageIdsArray = new int[] { R.string.prompt_missing_permission_quit, R.string.settings, R.string.hint, R.string.prompt_missing_permission };
                    PermissionsActivity.startForResult(activity, 0, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }

                // Builds and saves the poster on the main thread, using the bundled background and
                // fixed title and subtitle text. The returned path is not stored, and the toast
                // appears whatever the save returned.
                PicassoUtils.saveImageToGallery(createSharePoster(activity, "绑定我的推广码 免费畅玩三天","绑定我的推广码 免费畅玩三天",
                        R.mipmap.test_share_platform_bg,
                        null, userPrefs.getString("landing_page_url",""),
                        R.mipmap.limao_logo));
                ToastUtils.showShortToast(R.string.share_save_image, 1);
                break;
            }

            // Reached only by a view that was given this listener but has no case above.
            default:
                ToastUtils.showShortToast(R.string.prompt_no_such_click_event, 2);
                break;
        }
    }

    /**
     *显示二维码
     *
     */
    public void showQrCode(){
        // The code is built from the landing-page URL already in prefs; an empty string still
        // reaches PicassoUtils.
        String landingPageUrl = userPrefs.getString("landing_page_url","");
        Bitmap  qrCodeBitmap = PicassoUtils.createImageQRCode(activity,landingPageUrl,100);
        qrCodeImage.setImageBitmap(qrCodeBitmap);
        qrCodeBitmap = null;
    }

    /**
     *分享弹窗
     */
    public void showSharePopup(){
        View popupView = LayoutInflater.from(getBaseContext()).inflate(R.layout.popup_share_image, null, false);
        ViewGroup.LayoutParams layoutParams =  popupView.getLayoutParams();

        //创建PopupWindow对象
        final PopupWindow pw = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        pw.setTouchable(true);

        // Returning false lets touches reach the popup's own views normally.
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //返回false，不拦截touch事件
                return false;
            }
        });
        pw.setFocusable(true);
        //显示PopupWindow,第二个参数为PopupWindow相对父窗口的位置，第三个参数为x轴坐标，第四个参数为y轴坐标
        pw.showAtLocation(mainLayout, Gravity.BOTTOM, 0, -200);

        ImageView weixinButton = (ImageView) popupView.findViewById(R.id.share_wechat);
        weixinButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cn);
                    startActivity(intent);

                    //上报分享
                    reportShare(weixinImageShareType,activity);
                } catch (Exception e) {
                    ToastUtils.showShortToast("您尚未安装该应用，请安装后分享", 1);
                }
                pw.dismiss();
            }
        });

        ImageView qqButton = (ImageView) popupView.findViewById(R.id.share_qq);
        qqButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    ComponentName cn = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity");
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cn);
                    startActivity(intent);

                    //上报分享
                    reportShare(7,activity);
                } catch (Exception e) {
                    ToastUtils.showShortToast("您尚未安装该应用，请安装后分享", 1);
                }
                pw.dismiss();
            }
        });

        ImageView sinaButton = (ImageView) popupView.findViewById(R.id.share_sina);
        sinaButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    ComponentName cn = new ComponentName("com.sina.weibo", "com.sina.weibo.MainTabActivity");
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cn);
                    startActivity(intent);

                    //上报分享
                    reportShare(weiboImageShareType,activity);
                } catch (Exception e) {
                    ToastUtils.showShortToast("您尚未安装该应用，请安装后分享", 1);
                }
                pw.dismiss();
            }
        });

        ImageView twitterButton = (ImageView) popupView.findViewById(R.id.share_twitter);
        twitterButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    ComponentName cn = new ComponentName("com.twitter.android", "com.twitter.android.StartActivity");
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cn);
                    startActivity(intent);

                    //上报分享
                    reportShare(18,activity);
                } catch (Exception e) {
                    ToastUtils.showShortToast("您尚未安装该应用，请安装后分享", 1);
                }
                pw.dismiss();
            }
        });

        ImageView facebookButton = (ImageView) popupView.findViewById(R.id.share_facebook);
        facebookButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    ComponentName cn = new ComponentName("com.facebook.katana", "com.facebook.katana.LoginActivity");
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cn);
                    startActivity(intent);

                    //上报分享
                    reportShare(17,activity);
                } catch (Exception e) {
                    ToastUtils.showShortToast("您尚未安装该应用，请安装后分享", 1);
                }
                pw.dismiss();
            }
        });
    }

    //绑定其他人的推广码
    public void bindPromoCode(){
        final String newPromoCode = promoCodeInput.getText().toString().trim();
        if (StringUtils.isBlank(newPromoCode)) {
            ToastUtils.showShortToast(R.string.tv_share_promotioncodeisnull, 2);
            return;
        }

        // The failure path dismisses this dialog as well, so no response leaves it showing.
        showLoading(activity,"发送中...");

        HashMap<String, String> map = new HashMap<>();
        map.put("app_version", StaticStateUtils.app_version);
        map.put("app_version_number", AppUtils.getAppVersionName(activity));
        map.put("app_channel", StaticStateUtils.getChannelName(activity));
        map.put("promo_code", newPromoCode);

        ApiClient
                .newInstance()
                .getApiService()
                .bindPromoCode(apiToken, map)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber(activity, true, true) {
                    public void handleResponse(ApiResponse<BindPromoCodeResponse> response) {
                        dismissLoading();
                        // newPromoCode is final so the anonymous subscriber can capture the value
                        // that was sent.
                        userPrefs.put("binded_promo_code", newPromoCode);
                        ToastUtils.showShortToast(response.getMessage(), 2);
                    }

                    @Override
                    public void onFailure(String message, int code) {
                        dismissLoading();
                        LogUtils.e("onFailure----->" + message + " | "
                        + code);
                        if (code == 101) {
                            new TokenErrorDialog(activity);
                            return;
                        } else if (code == 777) {
                            // 无网络连接，初始化无网络连接的实体类
                            StaticStateUtils.initNetworkTimeoutControls(activity, StaticStateUtils.interface_bind_promo_code);
                            // 注册接收者监听无网络状态
                            registerReceiver(StaticStateUtils.interface_bind_promo_code);
                        }
                        ToastUtils.showShortToast(message, 2);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        handleResponse((ApiResponse) o);
                    }
                });
    }


    /**
     * Inner class, so it can call the activity's request methods. Each action re-runs its request:
     * bind, templates or profile. Only bindPromoCode and loadProfile register actions for it in
     * this class.
     */
    public class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //若有网络状况发生变化，则执行该方法
            if(StaticStateUtils.interface_bind_promo_code.equals(intent.getAction())) {
                bindPromoCode();
            } else if(StaticStateUtils.interface_sharestemplates.equals(intent.getAction())) {
                loadTemplates();
            } else if(StaticStateUtils.interface_profile.equals(intent.getAction())) {
                loadProfile();

            }
        }
    }

    /**
     * Each call registers the one shared receiver through ReceiverManager with a new filter
     * holding just this action. Exceptions are logged, so a failed registration does not crash the
     * screen.
     */
    public void registerReceiver(String action) {
        try{
            if(localReceiver == null) {
                //创建监听类的实例
                localReceiver = new LocalReceiver();
            }
            //过滤需要注册的广播
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            //注册广播
            ReceiverManager.getInstance().registerReceiver(activity, localReceiver, filter);
        }catch(Exception e){
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        }

    }

    /**
     * On API 17 and later, it compares the real display height with the usable height; any
     * difference is taken as a navigation bar. Example: real 1920 and usable 1794 gives true.
     * Older devices are judged to have a soft bar only when they have neither a permanent menu key
     * nor a hardware back key.
     */
    public boolean hasNavigationBar() {
        boolean hasNavigationBar = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = getWindowManager().getDefaultDisplay();

            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);

            hasNavigationBar = (realSize.y != size.y);
            return hasNavigationBar;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            hasNavigationBar = !hasMenuKey && !hasBackKey;
            return hasNavigationBar;
        }
    }

    /** 文字链接分享：type 0 微信，1 朋友圈，2 QQ，3 微博 */
    public void shareTextLink(View v,int type){
        String[] platformNames = {Wechat.NAME, WechatMoments.NAME, QQ.NAME, SinaWeibo.NAME};
        Platform platform = ShareSDK.getPlatform(platformNames[type]);
        // isClientValid is ShareSDK's check that the platform client is installed; if it fails,
        // nothing is shared or reported.
        if (!platform.isClientValid()) {
            ToastUtils.showLongToastSafe(R.string.prompt_sharepromotion_noinstallapp);
            return;
        }
        Platform.ShareParams shareparams = new Platform.ShareParams();
        shareparams.setTitle(textTitle);
        shareparams.setText(textContent);
        shareparams.setUrl(textUrl);
        shareparams.setTitleUrl(textUrl);
        // The logo comes from the template response, not from the selected template, and stays
        // empty until one has arrived.
        shareparams.setImageUrl(textLogoUrl);
        shareparams.setShareType(Platform.SHARE_WEBPAGE);
        platform.setPlatformActionListener(this);
        platform.share(shareparams);
        //上报分享
        reportShare(type, activity);
    }


    //当按了手机的回退确认键的监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Gives the back key the same exit animation as the title-bar back button. The event still
        // passes to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            overridePendingTransition(0, R.anim.activity_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up only after super.onCreate returns, and initData must follow
        // initViews because it writes into those views.
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(localReceiver != null){
            ReceiverManager.getInstance().unregisterReceiver(activity, localReceiver);
            localReceiver = null;
        }

        // 关闭Toast
        ToastUtils.cancelToast();
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
        ToastUtils.showShortToast(R.string.tv_share_sharesuccess, 2);

        dismissLoading();
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        ToastUtils.showShortToast(R.string.tv_share_sharefailed, 2);
        dismissLoading();
    }

    @Override
    public void onCancel(Platform platform, int action) {
        ToastUtils.showShortToast(R.string.tv_share_sharecancel, 2);
        dismissLoading();
    }

}
