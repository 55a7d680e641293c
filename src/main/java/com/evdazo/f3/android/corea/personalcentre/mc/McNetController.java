/*
 * Builds and sends every membership-card server request through static calls that keep no state of
 * their own. Most request methods fill a fresh HashMap with the fixed client and ecid values plus
 * their own fields. They turn it into one JSON object with Gson and hand it to
 * HttpManager.postAsync with the caller's callback and tag. savePayPwd and payOfflineConsumeOrder
 * instead RSA-encrypt that JSON with the embedded public key and post the cipher bytes, while
 * createAliPayUrl and viewCardDetail build query-string URLs instead of posting. The tag ties
 * requests to their caller so destroyAllTask can cancel them together, as the screens below do in
 * onDestroy.
 */
package com.evdazo.f3.android.corea.personalcentre.mc;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.evdazo.f3.android.corea.manager.Engine;
import com.evdazo.f3.android.corea.manager.HttpManager;
import com.evdazo.f3.android.util.LogManager;
import com.evdazo.f3.android.util.RSAUtils;
import com.evdazo.f3.ec603597.android.R;

import java.util.HashMap;

/**
 * 会员卡网络请求控制器，提供所有网络请求API
 */
public class McNetController {
    /**
     * Base for every endpoint constant except GET_CARD_DETAIL_API, which viewCardDetail joins to
     * WAP_ADDRESS instead.
     */
    private static final String HOST_ADDRESS = "http://mc-api.example/";
    private static final String WAP_ADDRESS = "http://mc-wap.example/";
    /**
     * Sent as client and ecid in every JSON body and in both URLs built here.
     */
    private static final String PROTOCAL_CLIENT = "android";
    private static final String ECID = "603597";
    private static final String INIT_DATA_API = HOST_ADDRESS + "app/mc_card_set!initCardSet.action";
    private static final String GET_CAPTCHA = HOST_ADDRESS + "app/captcha!getCaptcha.action";
    private static final String MEMBER_GET_CARD = HOST_ADDRESS + "app/mc_member!getCard.action";
    private static final String GET_MANUAL = HOST_ADDRESS + "app/mc_card_set!getExplain.action";
    private static final String GET_SHOPS_API = HOST_ADDRESS + "app/mc_store!page.action";
    private static final String GET_PROFILE_API = HOST_ADDRESS + "app/mc_member!getProfile";
    private static final String SUBMIT_PROFILE_API = HOST_ADDRESS + "app/mc_member!saveProfile";
    /**
     * Relative path with no base; only viewCardDetail uses it, prefixing WAP_ADDRESS, so adding
     * HOST_ADDRESS here would give the URL two bases.
     */
    private static final String GET_CARD_DETAIL_API = "wx/mc_weixin!memberExplain.action";
    private static final String GET_BALANCE_API = HOST_ADDRESS + "app/mc_member!getAccountBalance";
    private static final String GET_ORDER_HISTORY_API = HOST_ADDRESS + "app/mc_recharge!listRechargeRecord";
    private static final String GET_POINT_HISTORY_API = HOST_ADDRESS + "app/mc_point_log!listPointLog";
    private static final String GET_EXPERIENCE_HISTORY_API = HOST_ADDRESS + "app/mc_experience_level!listExperience";
    private static final String GET_INIT_RECHARGE_DATA_API = HOST_ADDRESS + "app/mc_recharge!getInitRechargeInfo";
    private static final String GET_EXPERIENCE_LEVER_API = HOST_ADDRESS + "app/mc_experience_level!page.action";
    private static final String GET_NO_HANDER_ORDER_API = HOST_ADDRESS + "app/mc_recharge!getWaitForConsumeOrder";
    private static final String SUBMIT_RECHARGE_ORDER_API = HOST_ADDRESS +
            "app/mc_recharge!submitRechargeOrder";
    private static final String GET_ALIPAY_ORDER_API = HOST_ADDRESS +
            "app/mc_recharge!alipayOrder";
    private static final String SAVE_MEMBER_NAME = HOST_ADDRESS + "app/mc_member!saveMemberName";
    private static final String GET_GRADE_RIGHTS_API = HOST_ADDRESS + "app/mc_module_rights!getGradeRights";
    private static final String POST_PAY_PASSWORD_API = HOST_ADDRESS + "app/mc_member!savePayPassword";
    private static final String GET_PURCHASE_BALANCE_INFO_API = HOST_ADDRESS + "app/mc_purchase_use!init.action";
    private static final String GET_LEVEL_RIGHTS_API = HOST_ADDRESS + "app/mc_module_rights!getLevelRightsByMember.action";
    private static final String GET_BALANCE_ORDER_DETAIL = HOST_ADDRESS + "app/mc_recharge!getRechargeDetail";
    private static final String PAY_OFFLINE_CONSUME_ORDER = HOST_ADDRESS + "app/mc_recharge!payOfflineConsumeOrder";
    /**
     * Kept as a string because every map value is a string; getShops and the three history methods
     * send it beside curPage.
     */
    private static final String PAGE_SIZE = "10";
    /**
     * Base64 text of the RSA public key that RSAUtils.encryptByPublicKey uses in postWithRsa,
     * savePayPwd and rsaEncodeByPubKeyBase64.
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKB" +
            "gQDsiBdCx1KOXsYyVCnukPWb15QeqpmtMrF6POd8hd0NGS3igUjPzOlhpJMn+pwoL/pzx55/" +
            "/SYrqM229g2hwQUHCjsefG3toeCuNJCiIbMAxKDe31W+3nKvVBq0tEwIQd8TWw4bgN/avpVa" +
            "ZKY3afFR9OegtRfcVjiX3AnRsaw8cQIDAQAB";
    /**
     * 销毁所有请求
     *
     * @param tag
     */
    public static void destroyAllTask(Object tag) {
        // Cancels every pending request posted with this tag; screens pass themselves both as the
        // request tag and as this argument from onDestroy.
        HttpManager.cancelTag(tag);
    }

    /**
     * Encrypts the whole body with PUBLIC_KEY and posts the cipher bytes, not the JSON text. If
     * encryption throws, the exception reaches the caller and nothing is posted, because postAsync
     * runs only after encryption succeeds. getBytes uses the platform default charset, which is
     * UTF-8 on Android.
     */
    public static void postWithRsa(String url, String bodyStr,
                                     HttpManager.ResultCallback callback, Object tag) throws Exception {
        byte[] data = RSAUtils.encryptByPublicKey(bodyStr.getBytes(), PUBLIC_KEY);
        HttpManager.postAsync(url, data, callback, tag);
    }

    /**
     * Returns a GET URL rather than sending anything; orderId is appended as given with no URL
     * encoding, so orderId 42 yields a URL ending in orderId=42 after the client and ecid pairs.
     */
    public static String createAliPayUrl(String orderId) {
        StringBuilder url = new StringBuilder(GET_ALIPAY_ORDER_API);
        url.append("?client=").append(PROTOCAL_CLIENT);
        url.append("&ecid=").append(ECID);
        url.append("&orderId=").append(orderId);
        return url.toString();
    }

    /**
     * 获取初始化数据
     *
     * @param callback
     * @param tag
     */
    public static void getInitData(String userId, HttpManager.ResultCallback callback, Object tag) {
        // A fresh map per call keeps requests independent. Gson writes it as one flat JSON object
        // of string values in HashMap order, so the server must read fields by name. With Gson's
        // default settings a null value, such as a missing userId, is left out of the JSON rather
        // than sent as null.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        // The user id goes under termuserId here, as in getPurchaseBalanceInfo and
        // getModuleRights, while getProfile, getNoHanderOrder and savePayPwd send it as userId.
        mapParams.put("termuserId", userId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        // Logs the JSON body at debug level; getMineBalance and every method after it skip this
        // step.
        LogManager.d("UI--->getInitData Params: " + paramStr);
        HttpManager.postAsync(INIT_DATA_API, paramStr, callback, tag);
    }

    public static void getCaptcha(String phone, HttpManager.ResultCallback callback, Object tag,
                                  int operType) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        // operType comes from the caller here, whereas getCard always sends "4".
        mapParams.put("operType", String.valueOf(operType));
        mapParams.put("phone", phone);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        LogManager.d("UI--->getCaptcha Params: " + paramStr);
        HttpManager.postAsync(GET_CAPTCHA, paramStr, callback, tag);
    }

    /**
     * Sends the phone number twice, as phone and as membername, together with the card set id, the
     * member id and the captcha code.
     */
    public static void getCard(String cardSetId, String mcMemberId, String phone, String captchaCode,
                               HttpManager.ResultCallback callback, Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("cardSetId", cardSetId);
        mapParams.put("phone", phone);
        mapParams.put("captchaCode", captchaCode);
        mapParams.put("operType", "4");
        mapParams.put("membername", phone);
        mapParams.put("memberId", mcMemberId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        LogManager.d("UI--->getCard Params: " + paramStr);
        HttpManager.postAsync(MEMBER_GET_CARD, paramStr, callback, tag);
    }


    public static void getManual(String cardSetId, HttpManager.ResultCallback callback, Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("cardSetId", cardSetId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        LogManager.d("UI--->getManual Params: " + paramStr);
        HttpManager.postAsync(GET_MANUAL, paramStr, callback, tag);
    }

    /**
     * Always asks for page 1 with PAGE_SIZE rows; unlike the history methods it takes no page
     * argument.
     */
    public static void getShops(String memberId, HttpManager.ResultCallback callback, Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("curPage", "1");
        mapParams.put("pageSize", PAGE_SIZE);
        mapParams.put("cardSetId", memberId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        LogManager.d("UI--->getShops Params: " + paramStr);
        HttpManager.postAsync(GET_SHOPS_API, paramStr, callback, tag);
    }

    public static void getProfile(String userId, String memberId,
                                  HttpManager.ResultCallback callback, Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("userId", userId);
        mapParams.put("memberId", memberId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        LogManager.d("UI--->getProfile Params: " + paramStr);
        HttpManager.postAsync(GET_PROFILE_API, paramStr, callback, tag);
    }

    /**
     * Sends name, remark, mobile and captcha code in one body keyed by memberId; saveUserName
     * sends only the name, to a separate endpoint.
     */
    public static void submitProfile(String name, String remark,
                                     String mobile, String captcha, String memberId, HttpManager.ResultCallback
                                             callback, Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("memberId", memberId);
        mapParams.put("memberName", name);
        mapParams.put("memberRemark", remark);
        mapParams.put("memberMobile", mobile);
        mapParams.put("captchaCode", captcha);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        LogManager.d("UI--->submitProfile Params: " + paramStr);
        HttpManager.postAsync(SUBMIT_PROFILE_API, paramStr, callback, tag);
    }

    public static void saveUserName(String name, String memberId, HttpManager.ResultCallback
            callback, Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("memberId", memberId);
        mapParams.put("memberName", name);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        LogManager.d("UI--->submitProfile Params: " + paramStr);
        HttpManager.postAsync(SAVE_MEMBER_NAME, paramStr, callback, tag);
    }

    /**
     * Sends only the common fields plus memberId, and logs no body.
     */
    public static void getMineBalance(String memberId, HttpManager.ResultCallback callback,
                                      Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("memberId", memberId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(GET_BALANCE_API, paramStr, callback, tag);
    }

    /**
     * curPage is turned into text and sent with PAGE_SIZE, so curPage 2 becomes "curPage":"2"
     * beside "pageSize":"10"; the caller tracks which page to ask for next. type is passed through
     * unchanged.
     */
    public static void getOrderHistory(int curPage, String memberId, String type,
                                       HttpManager.ResultCallback callback, Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("memberId", memberId);
        mapParams.put("type", type);
        mapParams.put("curPage", String.valueOf(curPage));
        mapParams.put("pageSize", PAGE_SIZE);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(GET_ORDER_HISTORY_API, paramStr, callback, tag);
    }

    /**
     * Same paging body as getOrderHistory, without the type field.
     */
    public static void getPointHistory(int curPage, String memberId,
                                       HttpManager.ResultCallback callback, Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("memberId", memberId);
        mapParams.put("curPage", String.valueOf(curPage));
        mapParams.put("pageSize", PAGE_SIZE);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(GET_POINT_HISTORY_API, paramStr, callback, tag);
    }

    /**
     * Same body as getPointHistory, posted to the experience history endpoint.
     */
    public static void getExperienceHistory(int curPage, String memberId,
                                            HttpManager.ResultCallback callback, Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("memberId", memberId);
        mapParams.put("curPage", String.valueOf(curPage));
        mapParams.put("pageSize", PAGE_SIZE);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(GET_EXPERIENCE_HISTORY_API, paramStr, callback, tag);
    }

    /**
     * The body holds only client and ecid; no member or page is sent.
     */
    public static void getInitRechargeData(HttpManager.ResultCallback callback,
                                           Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(GET_INIT_RECHARGE_DATA_API, paramStr, callback, tag);
    }

    /**
     * payMethod is fixed to "1" for every recharge order submitted here.
     */
    public static void submitRechargeOrder(String rechargePointSetId, String memberId,
                                           HttpManager.ResultCallback callback, Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("rechargePointSetId", rechargePointSetId);
        mapParams.put("memberId", memberId);
        mapParams.put("payMethod", "1");
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(SUBMIT_RECHARGE_ORDER_API, paramStr, callback, tag);
    }

    public static void getExperienceLever(String cardSetId,
                                          HttpManager.ResultCallback callback, Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("cardSetId", cardSetId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(GET_EXPERIENCE_LEVER_API, paramStr,
                callback, tag);
    }

    public static void getNoHanderOrder(String userId, HttpManager.ResultCallback callback,
                                        Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("userId", userId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(GET_NO_HANDER_ORDER_API, paramStr,
                callback, tag);
    }

    /**
     * The body holds only client and ecid, like getInitRechargeData.
     */
    public static void getGradeRights(HttpManager.ResultCallback callback,
                                        Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(GET_GRADE_RIGHTS_API, paramStr,
                callback, tag);
    }

    /**
     * Builds the JSON like the other requests, then encrypts it with PUBLIC_KEY and posts the
     * cipher bytes, the same steps postWithRsa takes. Encryption errors are thrown to the caller
     * and no request is sent; payOfflineConsumeOrder instead reports them to the callback.
     */
    public static void savePayPwd(String userId, String pwd, String pwdConfirm, String captcha,
                                  HttpManager.ResultCallback callback, Object tag) throws Exception {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("userId", userId);
        mapParams.put("payPassword", pwd);
        mapParams.put("confirmPayPassword", pwdConfirm);
        mapParams.put("captchaCode", captcha);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        byte[] data = RSAUtils.encryptByPublicKey(paramStr.getBytes(), PUBLIC_KEY);
        HttpManager.postAsync(POST_PAY_PASSWORD_API, data,
                callback, tag);
    }

    /**
     * type is sent as the text of orderType, so 2 becomes "orderType":"2".
     */
    public static void getPurchaseBalanceInfo(String userId, int type,
                                              HttpManager.ResultCallback callback, Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("termuserId", userId);
        mapParams.put("orderType", String.valueOf(type));
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(GET_PURCHASE_BALANCE_INFO_API, paramStr,
                callback, tag);
    }

    /**
     * Posts to GET_LEVEL_RIGHTS_API with termuserId, whereas getGradeRights sends no user at all.
     */
    public static void getModuleRights(String userId, HttpManager.ResultCallback callback, Object
            tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("termuserId", userId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(GET_LEVEL_RIGHTS_API, paramStr,
                callback, tag);
    }

    /**
     * The order id travels under the key id.
     */
    public static void getBalanceOrderDetail(String memberId, String orderId, HttpManager.ResultCallback
            callback, Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("memberId", memberId);
        mapParams.put("id", orderId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(GET_BALANCE_ORDER_DETAIL, paramStr,
                callback, tag);
    }

    /**
     * Encrypts the body through postWithRsa; appName is sent as ecname and orderId as id.
     */
    public static void payOfflineConsumeOrder(String memberId, String orderId,
                                        String pwd,String appName, String moduleType, HttpManager.ResultCallback callback, Object tag) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", PROTOCAL_CLIENT);
        mapParams.put("ecid", ECID);
        mapParams.put("memberId", memberId);
        mapParams.put("id", orderId);
        mapParams.put("payPassword", pwd);
        mapParams.put("moduleType", moduleType);
        mapParams.put("ecname", appName);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        try {
            postWithRsa(PAY_OFFLINE_CONSUME_ORDER, paramStr, callback, tag);
        } catch (Exception e) {
            e.printStackTrace();
            // An encryption failure becomes onError with a null request, so the caller handles it
            // like a failed network call; with a null callback the failure is only printed.
            if (callback != null) {
                callback.onError(null, e);
            }
        }
    }

    /**
     * Opens a page instead of posting. The URL is WAP_ADDRESS plus the relative path, with
     * cardSetId, ecid and type as query parameters, so cardSetId 7 and type 1 give
     * ?cardSetId=7&ecid= followed by ECID and then &type=1. Engine.viewUrl shows it with the
     * membership card explanation string as its title, which is why a Context is needed.
     */
    public static void viewCardDetail(Context context, String cardSetId, int type) {
        StringBuilder url = new StringBuilder(WAP_ADDRESS);
        url.append(GET_CARD_DETAIL_API)
                .append("?cardSetId=").append(cardSetId)
                .append("&ecid=").append(ECID)
                .append("&type=").append(type);
        Engine.viewUrl(context, url.toString(),context.getString(R.string
                .membership_card_explain));
    }

    /**
     * Returns the RSA cipher as Base64 text, or null when encryption throws, since res then keeps
     * its initial null. Base64.DEFAULT wraps lines and ends with a newline, so callers that embed
     * the result get those line breaks too.
     */
    public static String rsaEncodeByPubKeyBase64(String paramStr) {
        String res = null;
        try {
            res = Base64.encodeToString(RSAUtils.encryptByPublicKey(paramStr.getBytes(), PUBLIC_KEY), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
