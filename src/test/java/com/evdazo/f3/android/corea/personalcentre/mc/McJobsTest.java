/*
 * Robolectric tests that run McNetController calls and the membership-card screens against
 * McServerStub, an HTTP server inside the test process. Before each test the server starts and the
 * JVM's http proxy properties point at its port, so requests to the example hosts reach it; after
 * each test both are undone. Calls go through HttpManager with an anonymous Got subclass whose
 * type argument drives parsing. Answers are posted to the paused main looper, so the helpers pump
 * that looper until a response or an error arrives. The later tests cover cancellation on destroy,
 * an unreachable server, failure replies, a wrong captcha, an HTTP error and unparsable data.
 */
package com.evdazo.f3.android.corea.personalcentre.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evdazo.f3.android.corea.entity.Response4Java;
import com.evdazo.f3.android.corea.manager.HttpManager;
import com.evdazo.f3.android.util.RSAUtils;
import com.evdazo.f3.ec603597.android.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import mcserver.McServerStub;

/** Each job of the screens and McNetController against the server stand-in, then the error paths they rest on. */
@RunWith(RobolectricTestRunner.class)
public class McJobsTest {
    /**
     * JUnit makes a new instance per test, so each test starts from the server's seed data.
     */
    private final McServerStub server = new McServerStub();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Keeps what a call got back; an anonymous subclass names the answer's type. */
    static class Got<T> extends HttpManager.ResultCallback<T> {
        /**
         * Both fields are written on the main thread by deliver; await waits until either one is
         * set.
         */
        T response;
        Exception error;

        @Override
        public void onError(Request request, Exception e) {
            error = e;
        }

        @Override
        public void onResponse(T response) {
            this.response = response;
        }
    }

    @Before
    public void startServer() throws Exception {
        proxyTo(server.start());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so later tests don't route through a port that is now closed.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Runs the main looper until done holds, or the time is up; returns done. */
    private static boolean loopUntil(BooleanSupplier done, long millis) {
        // Shadow.extract gives the paused-looper shadow, whose queue runs only when the test asks.
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // poll waits up to 50 ms for a posted message, then idle runs everything due,
            // including HttpManager's delivery runnables.
            looper.poll(50);
            looper.idle();
        }
        // Rechecked after the loop, so a result that came in on the last pass still counts.
        return done.getAsBoolean();
    }

    /** One McNetController call, handed the callback. */
    interface Send {
        /**
         * Each test supplies a lambda that starts one request with the given callback.
         */
        void to(Got<Response4Java<JsonElement>> callback) throws Exception;
    }

    private static <T> T await(Got<T> got) {
        // Waits up to 10 seconds. An error fails the test here instead of surfacing later as a
        // null response.
        assertTrue("no callback", loopUntil(() -> got.response != null || got.error != null, 10000));
        assertNull(got.error);
        return got.response;
    }

    private static Response4Java<JsonElement> answer(Send send) throws Exception {
        // The empty braces make an anonymous subclass; without them HttpManager would read Got's
        // type variable T instead of Response4Java<JsonElement>.
        Got<Response4Java<JsonElement>> got = new Got<Response4Java<JsonElement>>() { };
        send.to(got);
        return await(got);
    }

    private static JsonElement ok(Send send) throws Exception {
        Response4Java<JsonElement> response = answer(send);
        // The server's message is the failure text when success is false.
        assertTrue(response.getMessage(), response.success());
        return response.getData();
    }

    private static JsonObject okObject(Send send) throws Exception {
        return ok(send).getAsJsonObject();
    }

    private static int total(Send send) throws Exception {
        // Paged replies carry totalCount beside the current page's list.
        return okObject(send).get("totalCount").getAsInt();
    }

    private static <A extends Activity> ActivityController<A> open(Class<A> screen, String extra, String id) {
        // setup() runs create, start and resume, as a user opening the screen would.
        return Robolectric.buildActivity(screen, new Intent().putExtra(extra, id)).setup();
    }

    private static String waitForText(Activity screen) {
        // A toast is taken as the sign that the screen handled the answer; only then is info_tv
        // read.
        assertTrue("no toast", loopUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        return ((TextView) screen.findViewById(R.id.info_tv)).getText().toString();
    }

    @Test
    public void manualScreenShowsTheCardSetsExplanation() {
        Activity screen = open(MemberShipCartManualInfoUI.class, "card_set_id", "1").get();
        // Card set 1's explain text comes from the server's seed, and "成功" is the message of every
        // successful envelope.
        assertEquals("凭会员卡消费可享折扣与积分。", waitForText(screen));
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shopsScreenShowsTheShopCount() {
        Activity screen = open(MemberShipCartShopsUI.class, "member_id", "1").get();
        // Card set 1 is seeded with 12 shops; totalCount counts them all, whatever the page size.
        assertEquals("店铺数量为:12", waitForText(screen));
    }

    @Test
    public void claimingACardTakesTheSmsCaptcha() throws Exception {
        // u9 is not in the seed, so initCardSet creates a new member without a card and returns
        // its id.
        JsonObject init = okObject(cb -> McNetController.getInitData("u9", cb, this));
        String memberId = init.get("memberId").getAsString();
        assertFalse(init.get("hasCard").getAsBoolean());
        ok(cb -> McNetController.getCaptcha("13900000009", cb, this, 4));
        // The code is read straight from the server's captchas map instead of an SMS.
        String code = server.captchas.get("13900000009");
        // getCard checks and consumes the captcha, then returns the member's profile; the test
        // expects membername to equal the phone number.
        JsonObject card = okObject(cb -> McNetController.getCard("1", memberId, "13900000009", code, cb, this));
        assertEquals("13900000009", card.get("membername").getAsString());
        // A second init for u9 finds the same member, which now has a card.
        assertTrue(okObject(cb -> McNetController.getInitData("u9", cb, this)).get("hasCard").getAsBoolean());
    }

    @Test
    public void profileIsReadAndSaved() throws Exception {
        // saveProfile checks the captcha against memberMobile, so a code is requested for that
        // number first.
        ok(cb -> McNetController.getCaptcha("13911111111", cb, this, 2));
        String code = server.captchas.get("13911111111");
        ok(cb -> McNetController.submitProfile("王五", "常客", "13911111111", code, "m1", cb, this));
        JsonObject profile = okObject(cb -> McNetController.getProfile("u1", "m1", cb, this));
        assertEquals("常客", profile.get("remark").getAsString());
        assertEquals("13911111111", profile.get("mobile").getAsString());
        // Renaming needs no captcha.
        ok(cb -> McNetController.saveUserName("李四", "m1", cb, this));
        profile = okObject(cb -> McNetController.getProfile("u1", "m1", cb, this));
        assertEquals("李四", profile.get("membername").getAsString());
    }

    @Test
    public void balanceAndHistories() throws Exception {
        assertEquals(150, okObject(cb -> McNetController.getMineBalance("m1", cb, this)).get("balance").getAsInt());
        // Member m1 is seeded with record r1 of type "1" and r2 of type "2", so filtering on type
        // "2" leaves 1. Two point logs and one experience log are seeded.
        assertEquals(1, total(cb -> McNetController.getOrderHistory(1, "m1", "2", cb, this)));
        assertEquals(2, total(cb -> McNetController.getPointHistory(1, "m1", cb, this)));
        assertEquals(1, total(cb -> McNetController.getExperienceHistory(1, "m1", cb, this)));
        // Record r2 is the seeded 50-amount record.
        JsonObject record = okObject(cb -> McNetController.getBalanceOrderDetail("m1", "r2", cb, this));
        assertEquals(50, record.get("amount").getAsInt());
    }

    @Test
    public void rechargeLeavesAnUnpaidOrder() throws Exception {
        assertEquals(2, ok(cb -> McNetController.getInitRechargeData(cb, this)).getAsJsonArray().size());
        // Offer o2 has amount 500. The new unpaid order is added to m1's records with type "1",
        // which raises that count from 1 to 2.
        JsonObject order = okObject(cb -> McNetController.submitRechargeOrder("o2", "m1", cb, this));
        assertEquals("unpaid", order.get("status").getAsString());
        assertEquals(500, order.get("amount").getAsInt());
        assertEquals(2, total(cb -> McNetController.getOrderHistory(1, "m1", "1", cb, this)));
        String orderId = order.get("id").getAsString();
        // The payment URL is expected to end with the new order's id.
        assertTrue(McNetController.createAliPayUrl(orderId).endsWith("&orderId=" + orderId));
        // Consume order c1 is seeded for u1 in status "wait".
        JsonArray waiting = ok(cb -> McNetController.getNoHanderOrder("u1", cb, this)).getAsJsonArray();
        assertEquals("c1", waiting.get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void rightsAndLevels() throws Exception {
        // Three levels are seeded, each with one discount right; u1's member m1 is at level l2.
        assertEquals(3, ok(cb -> McNetController.getExperienceLever("1", cb, this)).getAsJsonArray().size());
        assertEquals(3, ok(cb -> McNetController.getGradeRights(cb, this)).getAsJsonArray().size());
        assertEquals("l2", okObject(cb -> McNetController.getModuleRights("u1", cb, this)).get("id").getAsString());
        JsonObject info = okObject(cb -> McNetController.getPurchaseBalanceInfo("u1", 2, cb, this));
        // orderType comes back as the string "2" although the int 2 was passed.
        assertEquals("2", info.get("orderType").getAsString());
        assertEquals(150, info.get("balance").getAsInt());
    }

    @Test
    public void payPasswordAndOfflinePaymentGoRsaEncrypted() throws Exception {
        // The server can't decrypt these bodies and only accepts a non-empty body made of whole
        // 128-byte blocks, so both calls pass only if the payload was RSA-encrypted.
        ok(cb -> McNetController.savePayPwd("u1", "123456", "123456", "000000", cb, this));
        ok(cb -> McNetController.payOfflineConsumeOrder("m1", "c1", "123456", "店", "1", cb, this));
    }

    @Test
    public void cardDetailOpensTheExplainPage() {
        McNetController.viewCardDetail(app, "1", 2);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        // The page is expected on the mc-wap.example host, with the card set id and type in the
        // query.
        assertEquals("http://mc-wap.example/wx/mc_weixin!memberExplain.action?cardSetId=1&ecid=603597&type=2",
                intent.getDataString());
        assertEquals(app.getString(R.string.membership_card_explain), intent.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void rsaEncryptsBlockByBlock() throws Exception {
        String body = "x".repeat(200);
        // 200 bytes need two 117-byte chunks, so 256 bytes are expected. The MIME decoder accepts
        // line breaks that the encoded text may contain.
        assertEquals(256, Base64.getMimeDecoder().decode(McNetController.rsaEncodeByPubKeyBase64(body)).length);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit pair gives 128-byte blocks, matching what the server checks.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        byte[] sealed = RSAUtils.encryptByPublicKey(body.getBytes(),
                Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // Each 128-byte block is decrypted on its own; the pieces, 117 and 83 characters, join
        // back into the input.
        String opened = new String(cipher.doFinal(sealed, 0, 128)) + new String(cipher.doFinal(sealed, 128, 128));
        assertEquals(body, opened);
    }

    @Test
    public void closingAScreenCancelsItsRequest() throws Exception {
        // Only create() runs; the screen is destroyed before the main looper is ever pumped.
        ActivityController<MemberShipCartManualInfoUI> screen = Robolectric.buildActivity(
                MemberShipCartManualInfoUI.class, new Intent().putExtra("card_set_id", "1")).create();
        Thread.sleep(1000); // the answer comes back and waits for the main looper
        // Destroying the screen is expected to cancel its tag, so the queued delivery finds no
        // pending call.
        screen.destroy();
        // The test passes only if no toast appears within 1.5 seconds.
        assertFalse(loopUntil(() -> ShadowToast.getLatestToast() != null, 1500));
    }

    @Test
    public void unreachableServerShowsTheServerError() throws Exception {
        // Port 0 gets a free port; closing the socket leaves nothing listening, so connections are
        // refused and onFailure runs.
        try (ServerSocket closed = new ServerSocket(0)) {
            proxyTo(closed.getLocalPort());
        }
        // The text stays empty and a toast still appears, which is what waitForText waits for.
        assertEquals("", waitForText(open(MemberShipCartManualInfoUI.class, "card_set_id", "1").get()));
        assertEquals(app.getString(R.string.msg_error_server), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failureAnswerToastsTheMessageAndKeepsTheText() {
        // Card set 404 is not seeded. The server answers HTTP 200 with success false and the
        // message "会员卡不存在".
        Activity screen = open(MemberShipCartManualInfoUI.class, "card_set_id", "404").get();
        assertEquals("", waitForText(screen));
        assertEquals("会员卡不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongCaptchaFailsGetCard() throws Exception {
        ok(cb -> McNetController.getCaptcha("13922222222", cb, this, 4));
        // Picks a six-digit code that differs from the one issued.
        String wrong = server.captchas.get("13922222222").equals("000000") ? "000001" : "000000";
        Response4Java<JsonElement> response = answer(cb -> McNetController.getCard("1", "m1", "13922222222", wrong, cb, this));
        assertFalse(response.success());
        // The captcha check fails before consuming the code, and the failure arrives as a normal
        // reply, not through onError.
        assertEquals("验证码错误", response.getMessage());
    }

    @Test
    public void errorStatusAndUnparsableAnswerReachOnError() {
        Got<Response4Java<JsonElement>> missing = new Got<Response4Java<JsonElement>>() { };
        // The server has no none.action, so it answers 404, which HttpManager turns into an
        // IOException.
        HttpManager.postAsync("http://mc-api.example/app/none.action", "{}", missing, this);
        Got<Response4Java<Integer>> misread = new Got<Response4Java<Integer>>() { };
        // The explain data is a Chinese string, which cannot be read as an Integer, so parsing
        // fails with JsonParseException.
        McNetController.getManual("1", misread, this);
        assertTrue(loopUntil(() -> missing.error != null && misread.error != null, 10000));
    }
}
