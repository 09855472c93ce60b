/*
 * Wraps an IabHelper to buy a consumable in-app product for a numeric id and to send each purchase
 * to the app's server for verification. initPay must run first: it creates the helper from the
 * public key stored in the "config" preferences. queryInventory then names the product and checks
 * the inventory for an unconsumed purchase of it. A leftover purchase is verified and consumed
 * before a new purchase flow starts, and a fresh purchase goes through the same verification and
 * consumption. The queryflag field tells the consume listener whether a purchase should follow,
 * and onDestroy nulls the helper so that late callbacks stop early.
 */
package com.weltario.extremspeedup.utils.googleplayutils;

import android.app.Activity;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.GooglePayReturnDataResponse;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CustomizeGooglePayUtils {

    /**
     * Request code handed to launchPurchaseFlow, which identifies the purchase result when it
     * comes back to the activity.
     */
    public static final int RC_REQUEST = 10001;
    /**
     * Null until initPay runs and again after onDestroy; each listener returns early when it finds
     * it null.
     */
    public IabHelper mHelper;
    /**
     * Replaced in initPay by the key read from the "config" preferences.
     */
    private String base64EncodedPublicKey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
    private Activity mActivity;
    /**
     * True while a purchase found by the inventory query is being verified and consumed, so that
     * the consume listener then launches a new purchase.
     */
    private boolean queryflag;
    /**
     * Google Play SKU of the current product, set by queryInventory and empty until then.
     */
    private String product_id = "";


    public CustomizeGooglePayUtils(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * 初始化支付
     */
    public void initPay() {
        // The key is read on every call, but the helper is built only once, so a key stored later
        // has no effect until onDestroy clears the helper.
        SPUtils spUtils = new SPUtils("config");
        base64EncodedPublicKey = spUtils.getString("google_pay_pubkey", "");
        if (mHelper == null) {
            LogUtils.i("创建IAB助手.");
            mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
            mHelper.enableDebugLogging(false);
            LogUtils.i("开始设置");
            // Setup runs asynchronously and its outcome is only logged, so callers get no signal
            // before they call queryInventory.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                @Override
                public void onIabSetupFinished(IabResult result) {
                    LogUtils.i("设置完成");
                    if (!result.isSuccess()) {
                        LogUtils.e("设置应用内结算时出现问题: " + result);
                        return;
                    }
                    // Checked because onDestroy may have cleared the helper before this callback
                    // arrived.
                    if (mHelper == null) {
                        LogUtils.e("mHelper为空");
                        return;
                    }
                    LogUtils.i("安装成功，可以开始查询库存");
                }
            });
        }

    }

    /**
     * 启动支付
     */
    public void launchPurchase() {

        try {
            // Buys whatever product_id the latest queryInventory call set; the outcome arrives in
            // mPurchaseFinishedListener.
            mHelper.launchPurchaseFlow(mActivity, product_id, RC_REQUEST, mPurchaseFinishedListener, "");
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            LogUtils.e("启动购买流程时出错。 另一个异步操作正在进行中");
        }
    }

    /**
     * 销毁
     */
    public void onDestroy() {
        if (mHelper != null) {
            // disposeWhenFinished lets a running async operation end before the helper is
            // released, and nulling the field makes the listeners return early.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    /**
     * 查询库存
     */
    public void queryInventory(int productId) {

        // Product ids map to SKUs by prefix: productId 12 becomes "gp_12". Setting queryflag first
        // means that a leftover purchase found below is followed by a new purchase once it is
        // consumed.
        queryflag = true;
        product_id = "gp_" + productId;
        try {
            // Any exception, including one raised because another operation is still running, is
            // only logged, so no purchase starts in that case.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("查询库存时出错。 另一个异步操作正在进行中。");
        }

    }

    /**
     * 查询库存完成监听器
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            LogUtils.i("查询库存已完成");
            if (mHelper == null) {
                LogUtils.e("mHelper为空");
                return;
            }

            if (result.isFailure()) {
                LogUtils.e("无法查询库存: " + result);
                return;
            }
            LogUtils.i("查询库存成功.");

            Purchase purchase;
            // The SKU details are only logged; the branch below depends only on whether the
            // inventory holds a purchase of product_id.
            SkuDetails skuDetails = inventory.getSkuDetails(product_id);
            if (skuDetails != null) {
                LogUtils.i("skuDetails my:" + skuDetails);
            }
            purchase = inventory.getPurchase(product_id);
            LogUtils.i("purchase----->" + purchase);
            // An unconsumed purchase of this product is verified and consumed first; otherwise a new purchase starts
            if (purchase != null && verifyDeveloperPayload(purchase)) {
                LogUtils.i("属于SKU_GAS");
                queryflag = true;
                verify_google_pay(purchase.getOriginalJson(), purchase.getSignature(), purchase);
            } else {
                launchPurchase();
            }

            LogUtils.i("查询完成; 接下来可以操作UI线程了");
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogUtils.i("消费完了. 产品: " + purchase + ", 结果: " + result);
            LogUtils.i("消费完了--Signature--->" + purchase.getSignature());

            if (mHelper == null) {
                LogUtils.e("mHelper为空");
                return;
            }

            // After consuming a leftover purchase found by the inventory query, start the new purchase
            if (result.isSuccess()) {

                if (queryflag) {
                    launchPurchase();
                }
            }
        }
    };

    /**
     * 购买完成监听器
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LogUtils.i("购买操作完成: " + result + ", 产品: " + purchase);

            if (mHelper == null) {
                LogUtils.e("mHelper为空");
                return;
            }

            // On failure nothing is sent to the server and queryflag keeps its value.
            if (result.isFailure()) {
                LogUtils.i("购买失败" + result);

                return;
            }
            // Cleared before verification, so the consumption that follows ends the flow instead
            // of launching another purchase.
            queryflag = false;

            verify_google_pay(purchase.getOriginalJson(), purchase.getSignature(), purchase);


            LogUtils.i("购买成功");
        }
    };

    /**
     * 验证
     *
     * @param p the purchase to check
     * @return always true
     */
    public boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    /**
     * 验证谷歌支付信息
     *
     * @param receipt_data the purchase's original JSON
     */
    public void verify_google_pay(String receipt_data, String signature, final Purchase purchase) {
        // The api_token from the "user" preferences goes as its own argument, while the receipt
        // JSON, its signature and both version strings go in a string map; the Purchase is kept
        // only to check its SKU and consume it after the reply.
        final SPUtils spUtils = new SPUtils("user");
        String api_token = spUtils.getString("api_token", "");
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_version", StaticStateUtils.app_version);
        map.put("app_version_number", AppUtils.getAppVersionName(mActivity));
        map.put("receipt_data", receipt_data);
        map.put("signature", signature);
        // The request runs on the io scheduler and its callbacks run on the Android main thread,
        // so the preference writes and consumeAsync below happen on the UI thread.
        ApiClient.newInstance()
                .getApiService()
                .verifyGooglePay(api_token, map)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber<ApiResponse<GooglePayReturnDataResponse>>(App.getContext(), false, true) {
                    @Override
                    public void onFailure(String msg, int errorCode) {
                        // A failed request is only logged, so the purchase stays unconsumed and
                        // the next inventory query for the same product finds it and sends it
                        // again.
                        LogUtils.i("onFailure----->" + msg + " | " + errorCode);
                    }

                    @Override
                    public void onSuccess(ApiResponse<GooglePayReturnDataResponse> stringApiResponse) {
                        if (stringApiResponse.isSuccess() && stringApiResponse.getData() != null) {
                            GooglePayReturnDataResponse googlePayReturnDataResponse = stringApiResponse.getData();

                            // Group and coin values from a successful reply are saved to the same
                            // "user" preferences the token was read from.
                            spUtils.put("group_id", googlePayReturnDataResponse.getGroup().getId());
                            spUtils.put("group_name", googlePayReturnDataResponse.getGroup().getName());
                            spUtils.put("group_level", googlePayReturnDataResponse.getGroup().getLevel());
                            spUtils.put("group_need_coins", googlePayReturnDataResponse.getGroup().getNeed_coins());
                            spUtils.put("current_coins", googlePayReturnDataResponse.getUser().getCurrent_coins());
                        }

                        // Consumption follows any reply that reaches onSuccess, even one whose
                        // success flag is false. It is skipped if another queryInventory call has
                        // changed product_id in the meantime, which leaves that purchase for a
                        // later query of its product.
                        if (purchase.getSku().equals(product_id)) {
                            try {
                                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                                LogUtils.e("消耗时出错。 另一个异步操作正在进行中。");
                            }
                        }
                    }
                });


    }
}
