/*
 * Shows purchase plans as RecyclerView rows and starts a purchase when a row's buy button is
 * tapped. onBindViewHolder fills each row from the plan at its position, switching the optional
 * description views and the recommended icon on or off. The buy listener sends the plan id to the
 * static googlePay object on BuyDiamondActivity2 when the channel name is "google", and to
 * createOrder otherwise. createOrder posts the plan and app details on an IO thread, then on the
 * main thread opens PayCSH5Activity with the returned payment URL and order number. The plan list,
 * token and activity are kept as given at construction and read at bind and click time.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.Plansv2Response;
import com.weltario.extremspeedup.http.model.VerifyIapResponse;
import com.weltario.extremspeedup.ui.activity.BuyDiamondActivity2;
import com.weltario.extremspeedup.ui.activity.PayCSH5Activity;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class BuyDiamondRecyclerAdapter extends RecyclerView.Adapter<BuyDiamondRecyclerAdapter.BuyDiamondViewHolder> {
    /**
     * Must not be null, because getItemCount and every bind read it directly; the adapter holds
     * the caller's list rather than a copy.
     */
    private List<Plansv2Response.TabsBean.PlansBean> plans;
    private LayoutInflater inflater;
    /**
     * Token captured at construction and handed to createOrder on every non-google purchase, so a
     * changed token needs a new adapter.
     */
    private String apiToken;
    private Activity activity;

    public BuyDiamondRecyclerAdapter(Activity activity, List<Plansv2Response.TabsBean.PlansBean> plans, String apiToken) {
        this.activity = activity;
        this.plans = plans;
        this.apiToken = apiToken;
        inflater = LayoutInflater.from(activity);
    }

    @NonNull
    @Override
    public BuyDiamondRecyclerAdapter.BuyDiamondViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params resolve.
        View view = inflater.inflate(R.layout.recycler_buydiamond2, parent, false);
        return new BuyDiamondViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BuyDiamondRecyclerAdapter.BuyDiamondViewHolder holder, final int position) {
        // Both branches set visibility because a recycled holder keeps the icon state of the row
        // it showed before.
        if (plans.get(position).isIs_recommend()) {
            holder.hotIcon.setVisibility(View.VISIBLE);
        } else {
            holder.hotIcon.setVisibility(View.GONE);
        }
        holder.name.setText(plans.get(position).getName());
        holder.mark.setText(plans.get(position).getCurrency_symbol());
        holder.price.setText(plans.get(position).getPrice());
        // A blank description1 hides the view; otherwise text containing the
        // tv_buydiamond_drilling string is drawn plain and any other text is struck through.
        if (!StringUtils.isBlank(plans.get(position).getDescription1())) {
            holder.description1.setText(plans.get(position).getDescription1());
            if (plans.get(position).getDescription1().contains(App.getContext().getString(R.string.tv_buydiamond_drilling))) {
                // Clearing every paint flag removes a strike-through left over from a recycled
                // row.
                holder.description1.getPaint().setFlags(0);
            } else {
                // strike through the text
                holder.description1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            }
            holder.description1.setVisibility(View.VISIBLE);
        } else {
            holder.description1.setVisibility(View.GONE);
        }
        // Shown only when non-blank, and hidden otherwise so recycled rows drop stale text.
        if (!StringUtils.isBlank(plans.get(position).getDescription2())) {
            holder.description2.setText(plans.get(position).getDescription2());
            holder.description2.setVisibility(View.VISIBLE);
        } else {
            holder.description2.setVisibility(View.GONE);
        }
        if (!StringUtils.isBlank(plans.get(position).getDescription3())) {
            holder.description3.setVisibility(View.VISIBLE);
            // The currency symbol is prepended, so symbol "$" and description "9.99" display as
            // "$9.99".
            holder.description3.setText(plans.get(position).getCurrency_symbol() + plans.get(position).getDescription3());
        } else {
            holder.description3.setVisibility(View.GONE);
        }
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that PracticalUtil.isFastClick reports as too quick show a toast and start
                // nothing.
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(activity.getResources().getString(R.string.error_norepeatedclick), 1 * 1);
                    return;
                }
                // On the "google" channel the purchase goes through BuyDiamondActivity2.googlePay,
                // which is static and has to be set before any tap; every other channel creates a
                // server order.
                if ("google".equals(StaticStateUtils.getChannelName(activity))) {
                    // The position is the one captured at bind time, so the click acts on whatever
                    // plan sits at that index when it fires.
                    BuyDiamondActivity2.googlePay.queryInventory(plans.get(position).getId());
                } else {
                    createOrder(plans.get(position).getId(), apiToken, activity);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    /**
     * 创建支付订单并打开支付页面
     *
     * @param diamond 套餐 id
     */
    public void createOrder(final int diamond, String api_token, final Activity activity) {
        // Request fields; plan_id carries the diamond argument as text, e.g. 12 becomes "12", and
        // app_version_number is filled from AppUtils.getAppVersionName.
        Map<String, String> maps = new HashMap<>();
        maps.put("platform", "android");
        maps.put("app_channel", StaticStateUtils.getChannelName(activity));
        maps.put("app_version", StaticStateUtils.app_version);
        maps.put("app_version_number", "" + AppUtils.getAppVersionName(activity));
        maps.put("plan_id", "" + diamond);
        // Work runs on the IO scheduler and results are observed on the main thread, so the Intent
        // below is started from the UI thread.
        ApiClient.newInstance().getApiService().verifyIapOrder(api_token, maps)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber(activity, true, true) {
                    public void handleResponse(ApiResponse<VerifyIapResponse> response) {
                        // Only a successful response with data opens the payment page; anything
                        // else does nothing here.
                        if (response.isSuccess() && response.getData() != null) {
                            // Assumes the transaction log is present whenever data is.
                            VerifyIapResponse.TransactionLogBean transactionLogBean = response.getData().getTransaction_log();
                            String orderNumber = transactionLogBean.getOrder_number();
                            String url = transactionLogBean.getPayment_url();
                            Intent intent = new Intent(activity, PayCSH5Activity.class);
                            // If PayCSH5Activity is already in the task, the activities above it
                            // are closed before it is shown.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("payment_url", url);
                            intent.putExtra("order_number", orderNumber);
                            activity.startActivity(intent);
                        }
                    }

                    @Override
                    public void onFailure(String error, int code) {
                        // Code 101 opens the token error dialog; any other failure shows the
                        // server's error text.
                        if (code == 101) {
                            new TokenErrorDialog(activity);
                        } else {
                            ToastUtils.showLongToast(error);
                        }
                    }

                    @Override
                    public void onSuccess(Object o) {
                        // The cast assumes this subscriber is only ever handed ApiResponse
                        // objects.
                        handleResponse((ApiResponse) o);
                    }
                });
    }

    /**
     * Views are looked up once per inflated row and reused on every bind; the buy control is a
     * TextView with a click listener.
     */
    public class BuyDiamondViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView mark;
        public TextView price;
        public TextView description1;
        public TextView description2;
        public TextView description3;
        private ImageView hotIcon;
        public TextView buyButton;

        public BuyDiamondViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.tv_buydiamond_name);
            mark = (TextView) view.findViewById(R.id.tv_buydiamond_mark);
            price = (TextView) view.findViewById(R.id.tv_buydiamond_price);
            description1 = (TextView) view.findViewById(R.id.tv_buydiamond_description1);
            description2 = (TextView) view.findViewById(R.id.tv_buydiamond_description2);
            description3 = (TextView) view.findViewById(R.id.tv_buydiamond_description3);
            hotIcon = (ImageView) view.findViewById(R.id.iv_buydiamond_hot);
            buyButton = (TextView) view.findViewById(R.id.tv_buydiamond_buy);
        }
    }
}
