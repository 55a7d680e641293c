/*
 * Answers every request through one handler from in-memory seed data. The last path segment picks
 * the action and the JSON body supplies the parameters. A failed check becomes a success=false
 * envelope, and an unknown action gets HTTP 404.
 */
package mcserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the membership-card server (HOST_ADDRESS in McNetController), which can't be had here.
 * It runs in-process on a loopback port, keeps its state in memory from a little seed data, and answers
 * each path under app/ with the envelope {"success", "message", "data"} computed from the request.
 * The app reaches it through the JVM's proxy settings (http.proxyHost, http.proxyPort).
 */
public class McServerStub {
    private static final int RSA_BLOCK = 128;
    private static final Gson gson = new Gson();
    private final Random random = new Random();
    private final Map<String, JsonObject> cardSets = new LinkedHashMap<>();
    private final Map<String, JsonObject> members = new LinkedHashMap<>();
    private final Map<String, String> memberOfUser = new LinkedHashMap<>();
    private final Map<String, JsonObject> offers = new LinkedHashMap<>();
    private final JsonArray levels = new JsonArray();
    private final JsonArray gradeRights = new JsonArray();
    private final JsonArray consumeOrders = new JsonArray();
    /** The stand-in's SMS: the last code issued for each phone. */
    public final Map<String, String> captchas = new ConcurrentHashMap<>();
    private HttpServer server;
    private int nextId = 100;

    public McServerStub() {
        JsonObject cardSet = object("id", "1", "name", "金卡", "explain", "凭会员卡消费可享折扣与积分。");
        JsonArray shops = new JsonArray();
        for (int i = 1; i <= 12; i++) {
            shops.add(object("id", "s" + i, "name", "门店" + i));
        }
        cardSet.add("shops", shops);
        cardSets.put("1", cardSet);
        for (int i = 1; i <= 3; i++) {
            JsonObject level = object("id", "l" + i, "name", "等级" + i, "minExperience", 100 * (i - 1));
            JsonArray rights = new JsonArray();
            rights.add(object("name", "折扣", "value", 100 - 5 * i));
            level.add("rights", rights);
            levels.add(level);
            gradeRights.add(object("levelId", "l" + i, "rights", rights));
        }
        offers.put("o1", object("id", "o1", "amount", 100, "give", 10));
        offers.put("o2", object("id", "o2", "amount", 500, "give", 80));
        JsonObject member = newMember("m1", "u1");
        member.addProperty("hasCard", true);
        member.addProperty("membername", "张三");
        member.addProperty("mobile", "13800000000");
        member.addProperty("balance", 150);
        member.addProperty("point", 30);
        member.addProperty("experience", 120);
        member.addProperty("levelId", "l2");
        member.getAsJsonArray("records").add(object("id", "r1", "type", "1", "amount", 100, "status", "paid"));
        member.getAsJsonArray("records").add(object("id", "r2", "type", "2", "amount", 50, "status", "paid"));
        member.getAsJsonArray("points").add(object("change", 20, "reason", "消费"));
        member.getAsJsonArray("points").add(object("change", 10, "reason", "签到"));
        member.getAsJsonArray("experiences").add(object("change", 120, "reason", "消费"));
        consumeOrders.add(object("id", "c1", "userId", "u1", "amount", 35, "status", "wait"));
    }

    /** Starts on 127.0.0.1 at a free port, which it returns. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        JsonObject answer;
        try {
            answer = answer(path.substring(path.lastIndexOf('/') + 1), body);
        } catch (IllegalArgumentException e) {
            answer = envelope(false, e.getMessage(), null);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private synchronized JsonObject answer(String action, byte[] body) {
        if (action.equals("mc_member!savePayPassword") || action.equals("mc_recharge!payOfflineConsumeOrder")) {
            // No private key for PUBLIC_KEY here: only check that the body is whole RSA blocks.
            check(body.length > 0 && body.length % RSA_BLOCK == 0, "请求数据无效");
            return ok(null);
        }
        JsonObject p = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        switch (action) {
            case "mc_card_set!initCardSet.action": {
                String userId = param(p, "termuserId");
                String memberId = memberOfUser.get(userId);
                JsonObject member = memberId != null ? members.get(memberId) : newMember("m" + nextId++, userId);
                JsonObject data = object("memberId", member.get("id").getAsString(),
                        "hasCard", member.get("hasCard").getAsBoolean());
                data.add("cardSet", summary(cardSets.get("1")));
                return ok(data);
            }
            case "captcha!getCaptcha.action": {
                String code = String.format("%06d", random.nextInt(1000000));
                captchas.put(param(p, "phone"), code);
                return ok(null);
            }
            case "mc_member!getCard.action": {
                checkCaptcha(p, "phone");
                cardSet(p);
                JsonObject member = member(p);
                member.addProperty("hasCard", true);
                member.addProperty("membername", param(p, "membername"));
                member.addProperty("mobile", param(p, "phone"));
                return ok(profile(member));
            }
            case "mc_card_set!getExplain.action":
                return ok(cardSet(p).get("explain"));
            case "mc_store!page.action":
                return ok(page(cardSet(p).getAsJsonArray("shops"), p));
            case "mc_member!getProfile":
                return ok(profile(member(p)));
            case "mc_member!saveProfile": {
                checkCaptcha(p, "memberMobile");
                JsonObject member = member(p);
                member.addProperty("membername", param(p, "memberName"));
                member.addProperty("remark", param(p, "memberRemark"));
                member.addProperty("mobile", param(p, "memberMobile"));
                return ok(profile(member));
            }
            case "mc_member!saveMemberName": {
                JsonObject member = member(p);
                member.addProperty("membername", param(p, "memberName"));
                return ok(profile(member));
            }
            case "mc_member!getAccountBalance": {
                JsonObject member = member(p);
                return ok(object("balance", member.get("balance"), "point", member.get("point"),
                        "experience", member.get("experience")));
            }
            case "mc_recharge!listRechargeRecord": {
                JsonArray records = new JsonArray();
                for (JsonElement record : member(p).getAsJsonArray("records")) {
                    if (record.getAsJsonObject().get("type").getAsString().equals(param(p, "type"))) {
                        records.add(record);
                    }
                }
                return ok(page(records, p));
            }
            case "mc_point_log!listPointLog":
                return ok(page(member(p).getAsJsonArray("points"), p));
            case "mc_experience_level!listExperience":
                return ok(page(member(p).getAsJsonArray("experiences"), p));
            case "mc_recharge!getInitRechargeInfo":
                return ok(gson.toJsonTree(offers.values()));
            case "mc_recharge!submitRechargeOrder": {
                JsonObject offer = offers.get(param(p, "rechargePointSetId"));
                check(offer != null, "充值项不存在");
                JsonObject order = object("id", "r" + nextId++, "type", "1", "amount", offer.get("amount"),
                        "payMethod", param(p, "payMethod"), "status", "unpaid");
                member(p).getAsJsonArray("records").add(order);
                return ok(order);
            }
            case "mc_recharge!getRechargeDetail":
                for (JsonElement record : member(p).getAsJsonArray("records")) {
                    if (record.getAsJsonObject().get("id").getAsString().equals(param(p, "id"))) {
                        return ok(record);
                    }
                }
                throw new IllegalArgumentException("记录不存在");
            case "mc_recharge!getWaitForConsumeOrder": {
                JsonArray waiting = new JsonArray();
                for (JsonElement order : consumeOrders) {
                    JsonObject o = order.getAsJsonObject();
                    if (o.get("userId").getAsString().equals(param(p, "userId"))
                            && o.get("status").getAsString().equals("wait")) {
                        waiting.add(o);
                    }
                }
                return ok(waiting);
            }
            case "mc_experience_level!page.action":
                cardSet(p);
                return ok(levels);
            case "mc_module_rights!getGradeRights":
                return ok(gradeRights);
            case "mc_module_rights!getLevelRightsByMember.action": {
                String levelId = memberOfUser(p).get("levelId").getAsString();
                for (JsonElement level : levels) {
                    if (level.getAsJsonObject().get("id").getAsString().equals(levelId)) {
                        return ok(level);
                    }
                }
                throw new IllegalArgumentException("等级不存在");
            }
            case "mc_purchase_use!init.action": {
                JsonObject member = memberOfUser(p);
                return ok(object("orderType", param(p, "orderType"), "balance", member.get("balance")));
            }
            default:
                return null;
        }
    }

    private JsonObject newMember(String memberId, String userId) {
        JsonObject member = object("id", memberId, "userId", userId, "hasCard", false, "membername", "",
                "remark", "", "mobile", "", "balance", 0, "point", 0, "experience", 0, "levelId", "l1");
        member.add("records", new JsonArray());
        member.add("points", new JsonArray());
        member.add("experiences", new JsonArray());
        members.put(memberId, member);
        memberOfUser.put(userId, memberId);
        return member;
    }

    private JsonObject cardSet(JsonObject p) {
        JsonObject cardSet = cardSets.get(param(p, "cardSetId"));
        check(cardSet != null, "会员卡不存在");
        return cardSet;
    }

    private JsonObject member(JsonObject p) {
        JsonObject member = members.get(param(p, "memberId"));
        check(member != null, "会员不存在");
        return member;
    }

    private JsonObject memberOfUser(JsonObject p) {
        String memberId = memberOfUser.get(param(p, "termuserId"));
        check(memberId != null, "会员不存在");
        return members.get(memberId);
    }

    private void checkCaptcha(JsonObject p, String phoneKey) {
        String code = captchas.get(param(p, phoneKey));
        check(code != null && code.equals(param(p, "captchaCode")), "验证码错误");
        captchas.remove(param(p, phoneKey));
    }

    private static JsonObject summary(JsonObject cardSet) {
        return object("id", cardSet.get("id"), "name", cardSet.get("name"));
    }

    private static JsonObject profile(JsonObject member) {
        return object("memberId", member.get("id"), "membername", member.get("membername"),
                "remark", member.get("remark"), "mobile", member.get("mobile"));
    }

    private static JsonObject page(JsonArray all, JsonObject p) {
        int curPage = Integer.parseInt(param(p, "curPage"));
        int pageSize = Integer.parseInt(param(p, "pageSize"));
        JsonArray list = new JsonArray();
        for (int i = (curPage - 1) * pageSize; i < Math.min(all.size(), curPage * pageSize); i++) {
            list.add(all.get(i));
        }
        JsonObject page = object("totalCount", all.size(), "curPage", curPage, "pageSize", pageSize);
        page.add("list", list);
        return page;
    }

    private static String param(JsonObject p, String name) {
        JsonElement value = p.get(name);
        check(value != null && !value.isJsonNull(), "缺少参数 " + name);
        return value.getAsString();
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    private JsonObject ok(JsonElement data) {
        return envelope(true, "成功", data);
    }

    private static JsonObject envelope(boolean success, String message, JsonElement data) {
        JsonObject envelope = object("success", success, "message", message);
        envelope.add("data", data);
        return envelope;
    }

    /** A JSON object from name, value pairs. */
    private static JsonObject object(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : gson.toJsonTree(v));
        }
        return o;
    }
}
