/*
 * Declares the backend HTTP endpoints for Retrofit, one method per path. Most return an RxJava
 * Observable of ApiResponse, typed with a payload class or left raw where none is given, while the
 * two download methods return a plain Call of the response body. Authenticated calls take the
 * Authorization header value as a String argument, and parameters travel in the query string,
 * built from maps or single @Query values. ApiSubscriber and ProgressSubscriber in this package
 * consume such Observables by casting each item to ApiResponse.
 */
package com.weltario.extremspeedup.http;

import com.weltario.extremspeedup.config.NavigationConfig;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.AutoRenewResponse;
import com.weltario.extremspeedup.http.model.BindPromoCodeResponse;
import com.weltario.extremspeedup.http.model.ChangePassWordResponse;
import com.weltario.extremspeedup.http.model.CheckinResponse;
import com.weltario.extremspeedup.http.model.ClientLogResponse;
import com.weltario.extremspeedup.http.model.CommonProblemResponse;
import com.weltario.extremspeedup.http.model.CustomerServicesResponse;
import com.weltario.extremspeedup.http.model.DynamicServerFailedResponse;
import com.weltario.extremspeedup.http.model.DynamicServersResponse;
import com.weltario.extremspeedup.http.model.GetFeedbacksDetailResponse;
import com.weltario.extremspeedup.http.model.GetFeedbacksResponseV2;
import com.weltario.extremspeedup.http.model.GooglePayReturnDataResponse;
import com.weltario.extremspeedup.http.model.ModifyAccountResponse;
import com.weltario.extremspeedup.http.model.MyExpensesRecordResponse;
import com.weltario.extremspeedup.http.model.NavigationCarouselResponse;
import com.weltario.extremspeedup.http.model.NodesResponse;
import com.weltario.extremspeedup.http.model.OpenScreenAdResponse;
import com.weltario.extremspeedup.http.model.OrderResponse;
import com.weltario.extremspeedup.http.model.Plansv2Response;
import com.weltario.extremspeedup.http.model.PopUpAdResponse;
import com.weltario.extremspeedup.http.model.ProfileResponse;
import com.weltario.extremspeedup.http.model.ProxyIpResponse;
import com.weltario.extremspeedup.http.model.RegisteredResponse;
import com.weltario.extremspeedup.http.model.RenewResponse;
import com.weltario.extremspeedup.http.model.RoutesResponse;
import com.weltario.extremspeedup.http.model.SelectedLinesServerConnectResponse;
import com.weltario.extremspeedup.http.model.ServerConnectSecondResponsev2;
import com.weltario.extremspeedup.http.model.SharePromotionTemplateResponse;
import com.weltario.extremspeedup.http.model.ShareRecordResponse;
import com.weltario.extremspeedup.http.model.SigninResponseV2;
import com.weltario.extremspeedup.http.model.SpecifiesLineResponse;
import com.weltario.extremspeedup.http.model.TransactionStatusResponse;
import com.weltario.extremspeedup.http.model.VerifyIapResponse;
import com.weltario.extremspeedup.http.model.WebsitesResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import rx.Observable;

/**
 * Every path starts with a slash, so Retrofit resolves it against the host root of the base URL
 * and drops any path the base URL carries. With the Rx adapter nothing is sent until an Observable
 * is subscribed, and each subscription sends its own request.
 */
public interface ApiService {
    /**
     * Sends no Authorization header and no parameters; the reply is parsed as
     * DynamicServersResponse inside the ApiResponse envelope.
     */
    @GET("/api/client/v1/dynamic_servers")
    Observable<ApiResponse<DynamicServersResponse>> getDynamicServers();

    /**
     * The form-urlencoded Content-Type is only a header here, since a GET has no body. The token
     * is sent as the whole Authorization value, exactly as passed, with no prefix added; a null
     * token makes Retrofit omit the header.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("/api/client/v1/nodes")
    Observable<ApiResponse<NodesResponse>> getNodes(@Header("Authorization") String token);

    /**
     * A null orderNumber makes Retrofit leave out the order_number parameter rather than send it
     * empty.
     */
    @GET("/api/client/v1/plans/transaction_status")
    Observable<ApiResponse<TransactionStatusResponse>> getTransactionStatus(
            @Header("Authorization") String token, @Query("order_number") String orderNumber);

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("/api/client/v1/feedbacks")
    Observable<ApiResponse> submitFeedback(@Header("Authorization") String authorization,
                                    @QueryMap Map<String, String> params);

    /**
     * Sent with no Authorization header; the raw ApiResponse leaves any data payload untyped.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("/api/client/v1/users/operation_log")
    Observable<ApiResponse> reportOperationLog(@QueryMap Map<String, String> params);

    /**
     * The platform=android query is fixed inside the relative URL, so every call sends it and no
     * other parameter can be added.
     */
    @GET("/api/client/v3/commons/routes?platform=android")
    Observable<ApiResponse<RoutesResponse>> getRoutes();

    @POST("/api/client/v1/users/checkin")
    Observable<ApiResponse<CheckinResponse>> checkin(@Header("Authorization") String token);

    /**
     * This call carries the caller's token, while resetPassword below sends no Authorization
     * header, only its map entries.
     */
    @POST("/api/client/v1/users/update_password")
    Observable<ApiResponse<ChangePassWordResponse>> updatePassword(
            @Header("Authorization") String authorization, @QueryMap Map<String, String> params);

    @POST("/api/client/v1/reset_password")
    Observable<ApiResponse<ChangePassWordResponse>> resetPassword(@QueryMap Map<String, String> params);

    /**
     * getProfile and getProfileDetails below use the same path, header and reply type, so both
     * build the same request.
     */
    @GET("/api/client/v1/users/profile")
    Observable<ApiResponse<ProfileResponse>> getProfile(@Header("Authorization") String authorization);

    /**
     * Integer map values are written into the query string in their string form; for example, a
     * value of 2 is sent as "2".
     */
    @GET("/api/client/v1/users/promo_details")
    Observable<ApiResponse<ShareRecordResponse>> getPromoDetails(
            @Header("Authorization") String token, @QueryMap Map<String, Integer> params);

    @POST("/api/client/v1/failed_logs/signin_failed")
    Observable<ApiResponse> reportSigninFailed(@QueryMap Map<String, String> params);

    /**
     * The user id goes into the query string of a POST, and no token is sent.
     */
    @POST("/api/client/v1/users/offline")
    Observable<ApiResponse> logOffline(@Query("user_id") String id);

    /**
     * Unlike the failed_logs reports, this connection log carries the user token along with its
     * map.
     */
    @POST("/api/client/v1/nodes/connection_log")
    Observable<ApiResponse> reportConnectionLog(@Header("Authorization") String token,
                                         @QueryMap Map<String, String> map);

    @POST("/api/client/v1/failed_logs/no_operation")
    Observable<ApiResponse> reportNoOperation(@QueryMap Map<String, String> params);

    @GET
    Call<ResponseBody> downloadUrl(@Url String fileUrl);

    @POST("/api/client/v1/users/share")
    Observable<ApiResponse> shareAccount(@Header("Authorization") String token,
                                  @QueryMap Map<String, String> params);

    @POST("/api/client/v1/failed_logs/connection_failed")
    Observable<ApiResponse> reportConnectionFailed(@QueryMap Map<String, String> params);

    @GET("/api/client/v1/users/profile")
    Observable<ApiResponse<ProfileResponse>> getProfileDetails(
            @Header("Authorization") String authorization);

    /**
     * The renewal reply is parsed as RenewResponse; every renewal parameter goes into the query
     * string.
     */
    @POST("/api/client/v1/users/renew")
    Observable<ApiResponse<RenewResponse>> renewSubscription(
            @Header("Authorization") String authorization,
            @QueryMap Map<String, String> params);

    @POST("/api/client/v1/failed_logs/dynamic_server_failed")
    Observable<ApiResponse<DynamicServerFailedResponse>> reportDynamicServerFailed(
            @QueryMap Map<String, String> params);

    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);

    @GET("/api/client/v1/help_manuals")
    Observable<ApiResponse<CommonProblemResponse>> getCommonProblems(
            @Header("Authorization") String token, @QueryMap Map<String, String> params);

    /**
     * Although it posts logs, its reply is parsed as ProxyIpResponse, and no Authorization header
     * is sent.
     */
    @POST("/api/client/v1/logs/client_connection_logs")
    Observable<ApiResponse<ProxyIpResponse>> reportClientConnectionLogs(@QueryMap Map<String, String> params);

    @GET("/api/client/v1/commons/client_log")
    Observable<ApiResponse<ClientLogResponse>> getClientLog(
            @Header("Authorization") String token);

    /**
     * Uses the v2 connect path; its reply is parsed as ServerConnectSecondResponsev2, while
     * connectCustomLine further down has a separate path and reply type.
     */
    @POST("/api/client/v2/nodes/connect")
    Observable<ApiResponse<ServerConnectSecondResponsev2>> connectNode(
            @Header("Authorization") String authorization,
            @QueryMap Map<String, String> params);

    @POST("/api/client/v1/failed_logs/proxy_connection_failed")
    Observable<ApiResponse> reportProxyConnectionFailed(@QueryMap Map<String, String> params);

    @GET("/api/client/v1/customer_services")
    Observable<ApiResponse<CustomerServicesResponse>> getCustomerServices(
            @Header("Authorization") String token);

    @POST("/api/client/v1/users/bind_promo_code")
    Observable<ApiResponse<BindPromoCodeResponse>> bindPromoCode(
            @Header("Authorization") String token, @QueryMap Map<String, String> params);

    /**
     * Sign-in and the signup call below take no token, and every map entry, whatever it holds,
     * ends up in the request URL.
     */
    @POST("/api/client/v4/signin")
    Observable<ApiResponse<SigninResponseV2>> signin(
            @QueryMap Map<String, String> params);

    @GET("/api/client/v1/nodes/customize_lines")
    Observable<ApiResponse<SpecifiesLineResponse>> getCustomLines(
            @Header("Authorization") String token);

    /**
     * Map<String, Object> values are sent in their string form, so any type may be passed, but a
     * null value still makes the request fail to build.
     */
    @GET("/api/client/v1/shares/templates")
    Observable<ApiResponse<SharePromotionTemplateResponse>> getSharePromotionTemplates(
            @Header("Authorization") String token, @QueryMap Map<String, Object> params);

    @GET("/api/client/v1/ads/splash_screen")
    Observable<ApiResponse<OpenScreenAdResponse>> getSplashScreenAd(
            @QueryMap Map<String, String> params);

    @POST("/api/client/v2/users/share")
    Observable<ApiResponse> shareAccountV2(
            @Header("Authorization") String token, @QueryMap Map<String, String> params);

    @POST("/api/client/v1/ads/splash_screen_log")
    Observable<ApiResponse> reportSplashScreenLog(@QueryMap Map<String, String> params);

    /**
     * This method and getWebsitesV2 at the end differ in path version, map value type and reply
     * type: WebsitesResponse versus NavigationConfig.
     */
    @GET("/api/client/v1/websites")
    Observable<ApiResponse<WebsitesResponse>> getWebsites(@Header("Authorization") String token,
                                                   @QueryMap Map<String, Integer> params);

    @GET("/api/client/v1/ads/popup")
    Observable<ApiResponse<PopUpAdResponse>> getPopUpAd(@QueryMap Map<String, String> params);

    @GET("/api/client/v2/feedbacks")
    Observable<ApiResponse<GetFeedbacksResponseV2>> getFeedbacksV2(@Header("Authorization") String token,
                                                           @QueryMap Map<String, Integer> params);

    @POST("/api/client/v1/ads/popup_log")
    Observable<ApiResponse> reportPopUpLog(@QueryMap Map<String, String> params);

    @GET("/api/client/v1/feedbacks/replies")
    Observable<ApiResponse<GetFeedbacksDetailResponse>> getFeedbackReplies(
            @Header("Authorization") String token, @QueryMap Map<String, Integer> params);

    @POST("/api/client/v1/ads/splash_screen_click_log")
    Observable<ApiResponse> reportSplashScreenClick(@QueryMap Map<String, String> params);

    @POST("/api/client/v1/users/set_auto_renew")
    Observable<ApiResponse<AutoRenewResponse>> setAutoRenew(
            @Header("Authorization") String token, @QueryMap Map<String, String> params);

    @POST("/api/client/v1/ads/popup_click_log")
    Observable<ApiResponse> reportPopUpClick(@QueryMap Map<String, String> params);

    @POST("/api/client/v1/feedbacks/reply")
    Observable<ApiResponse> replyFeedback(@Header("Authorization") String token,
                                   @QueryMap Map<String, String> params);

    /**
     * Sent without a token; the raw ApiResponse return type means only the envelope fields are
     * typed.
     */
    @POST("/api/client/v2/send_verification_code")
    Observable<ApiResponse> sendVerificationCode(@QueryMap Map<String, String> params);

    @GET("/api/client/v1/plans/transaction_logs")
    Observable<ApiResponse<OrderResponse>> getTransactionLogs(
            @Header("Authorization") String token, @QueryMap Map<String, Integer> params);

    @POST("/api/client/v3/signup")
    Observable<ApiResponse<RegisteredResponse>> signup(@QueryMap Map<String, String> params);

    @GET("/api/client/v1/plans/consumption_logs")
    Observable<ApiResponse<MyExpensesRecordResponse>> getConsumptionLogs(
            @Header("Authorization") String token, @QueryMap Map<String, String> params);

    /**
     * Adds a parameter map to the token-only getNodes above, and both parse their replies into
     * NodesResponse.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("/api/client/v3/nodes")
    Observable<ApiResponse<NodesResponse>> getNodesV3(@Header("Authorization") String token,
                                               @QueryMap Map<String, String> params);

    @GET("/api/client/v2/plans")
    Observable<ApiResponse<Plansv2Response>> getPlansV2(@Header("Authorization") String token,
                                                 @QueryMap Map<String, String> params);

    /**
     * The path segment comsunny_order is used exactly as spelled; the reply is parsed as
     * VerifyIapResponse.
     */
    @POST("/api/client/v4/plans/comsunny_order")
    Observable<ApiResponse<VerifyIapResponse>> verifyIapOrder(@Header("Authorization") String token,
                                                       @QueryMap Map<String, String> params);

    @POST("/api/client/v1/plans/verify_google_pay")
    Observable<ApiResponse<GooglePayReturnDataResponse>> verifyGooglePay(
            @Header("Authorization") String token, @QueryMap Map<String, String> params);

    @POST("/api/client/v1/nodes/customize_connect")
    Observable<ApiResponse<SelectedLinesServerConnectResponse>> connectCustomLine(
            @Header("Authorization") String token, @QueryMap Map<String, String> params);

    @POST("/api/client/v2/users/update_username")
    Observable<ApiResponse<ModifyAccountResponse>> updateUsername(
            @Header("Authorization") String token, @QueryMap Map<String, String> params);

    /**
     * Like getSharePromotionTemplates and getWebsitesV2, this takes Object map values that are
     * sent in their string form.
     */
    @GET("/api/client/v1/ads/navigation")
    Observable<ApiResponse<NavigationCarouselResponse>> getNavigationCarousel(
            @Header("Authorization") String token, @QueryMap Map<String, Object> params);

    @GET("/api/client/v2/websites")
    Observable<ApiResponse<NavigationConfig>> getWebsitesV2(@Header("Authorization") String token, @QueryMap Map<String, Object> params);

}
