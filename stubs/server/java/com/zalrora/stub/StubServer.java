/*
 * Stand-in for the app's restaurant backend (RestaurantAPI.asmx on api.example, backend.example,
 * ordering-backend.example, orderhost.example and chat-backend.example, over http and https) and for
 * Google's directions service, none of which can be reached here. It keeps the data of seed.json in
 * memory, changes it on requests and answers in the shapes the app parses. The hosts file and trust
 * store beside it point the app here (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore).
 */
package com.zalrora.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's restaurant backend and for Google's directions service. start() loads
 * seed.json into the static db once, fills in each order's derived fields and each seeded chat
 * message, then serves HTTP on port 80 and HTTPS on port 443 from 127.0.0.1. One synchronized
 * handler picks the web method from the last segment of the request path and wraps each result in
 * a "d" string. A failure becomes a 500 reply with a "Message" field. The web-method names asked
 * over plain HTTP, the crash reports and the stamp changes are kept in public arrays that callers
 * can read. Uploaded chat photos go under target/chat-files and are served back under /ChatFiles/.
 */
public class StubServer {
    static final String DIR = System.getProperty("stub.dir", "stubs/server");
    static final char[] PASS = "stubpass".toCharArray();
    static final int PAGE = 5;
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter ADDED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    static final String[] STR = {"orderNo", "customerName", "contactNo", "orderType", "paymentMode", "paymentStatus", "contactTime", "note"};
    static final String[] ADDR = {"deliveryaddress", "deliveryaddress1", "deliveryaddresslandmark", "deliveryaddresscity", "deliveryaddresszipcode", "latitude", "longitude"};
    static final Map<Integer, String> KIND = Map.of(1, "completed", 2, "pending", 3, "cancelled", 6, "new");
    static JSONObject db;
    public static final JSONArray crashReports = new JSONArray();
    public static final JSONArray stampHistory = new JSONArray();
    /** The web methods asked over plain http, in order, as a network could read them. */
    public static final JSONArray plainHttp = new JSONArray();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on 127.0.0.1:80 and :443");
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Starts the server once per JVM; the flag is a system property because several class loaders may load this class. */
    public static synchronized void start() {
        if (System.getProperty("stub.server.started") != null) return;
        System.setProperty("stub.server.started", "true");
        try {
            db = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "seed.json")), StandardCharsets.UTF_8));
            JSONArray os = db.getJSONArray("orders");
            for (int i = 0; i < os.length(); i++) {
                JSONObject o = os.getJSONObject(i);
                for (String k : STR) o.put(k, o.optString(k));
                o.put("suborderstatusId", o.optInt("suborderstatusId")).put("deliverydriverId", o.optInt("deliverydriverId"));
                o.put("orderdate", LocalDateTime.of(LocalDate.now().minusDays(o.getInt("daysAgo")), LocalTime.parse(o.getString("time")))
                        .format(DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm:ss a", Locale.US)));
                o.put("history", new JSONArray());
            }
            JSONArray ms = db.getJSONArray("chatMessages");
            for (int i = 0; i < ms.length(); i++) {
                JSONObject m = ms.getJSONObject(i);
                message(m.put("content", Base64.getEncoder().encodeToString(m.optString("text").getBytes(StandardCharsets.UTF_8))),
                        find("chatSessions", "chatSessionId", m.getInt("chatSessionId")), m.getInt("sendby") == 1,
                        LocalDateTime.of(LocalDate.now().minusDays(m.getInt("daysAgo")), LocalTime.parse(m.getString("time"))));
            }
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(DIR + "/stub.p12")) {
                ks.load(in, PASS);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer s : new HttpServer[]{http, https}) {
                s.createContext("/", StubServer::handle);
                s.createContext("/ChatFiles/", StubServer::chatFile);
                s.start();
            }
        } catch (BindException e) {
            System.out.println("stub server: ports in use, taken as already running");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String m = path.substring(path.lastIndexOf('/') + 1);
        if (!(ex instanceof HttpsExchange)) plainHttp.put(m);
        Object out;
        int code = 200;
        try {
            if (path.equals("/maps/api/directions/json")) {
                out = directions(ex.getRequestURI().getRawQuery());
            } else if (m.equals("userChat")) {
                out = upload(ex);
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                JSONObject q = new JSONObject(body.isEmpty() ? "{}" : body);
                JSONObject r = switch (m) {
                    case "DeliveryAppLoginVerification" -> login(q);
                    case "getOrderListForDeliveryApp" -> list(q, false, false);
                    case "getOrderListForDeliveryAppV1" -> list(q, true, false);
                    case "getPreviousOrderListForDeliveryApp" -> list(q, false, true);
                    case "getPreviousOrderListForDeliveryAppV1" -> list(q, true, true);
                    case "logoutSmartApp" -> logout(q);
                    case "getOrdersInfoForDeliveryApp" -> detail(q);
                    case "updateOrderStatusForDeliveryApp" -> update(q);
                    case "addCrashReportV1" -> crash(q);
                    case "getLocationListForByUserId" -> locations(q);
                    case "clearOrderFile" -> clearOrders(q);
                    case "getCustomerDetailByQRCode" -> customer(q);
                    case "earnStamp" -> stamps(q, false);
                    case "stampRedeem" -> stamps(q, true);
                    case "myChatList" -> chatList(q);
                    case "userChatMessage" -> chat(q);
                    default -> throw new IllegalArgumentException("Unknown web method " + m);
                };
                out = new JSONObject().put("d", r.toString());
            }
        } catch (Exception e) {
            code = 500;
            out = "{\"Message\":" + JSONObject.quote(e.toString()) + "}";
        }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static JSONObject ok(Object result) throws Exception {
        return new JSONObject().put("status", "success").put("result", result);
    }

    static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("status", "fail").put("result", msg);
    }

    static JSONObject find(String table, String key, int id) throws Exception {
        JSONArray a = db.getJSONArray(table);
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).optInt(key) == id) return a.getJSONObject(i);
        return null;
    }

    static JSONArray drivers(int restaurantId) throws Exception {
        JSONArray us = db.getJSONArray("users"), r = new JSONArray();
        for (int i = 0; i < us.length(); i++) {
            JSONObject u = us.getJSONObject(i);
            if (u.getInt("userType") == 3 && u.getInt("restaurantId") == restaurantId)
                r.put(new JSONObject(u, new String[]{"userId", "firstName"}));
        }
        return r;
    }

    static boolean hasType(JSONObject status, int userType) throws Exception {
        JSONArray t = status.getJSONArray("userType");
        for (int i = 0; i < t.length(); i++)
            if (t.getJSONObject(i).getInt("userType") == userType) return true;
        return false;
    }

    static JSONObject login(JSONObject q) throws Exception {
        JSONArray us = db.getJSONArray("users");
        JSONObject u = null;
        for (int i = 0; i < us.length(); i++) {
            JSONObject c = us.getJSONObject(i);
            if (c.getString("username").equals(q.optString("username")) && c.getString("password").equals(q.optString("password"))) u = c;
        }
        if (u == null) return fail("Invalid username or password");
        for (String k : new String[]{"deviceToken", "deviceModel", "deviceName", "appVersion"}) u.put(k, q.optString(k));
        JSONObject r = find("restaurants", "restaurantId", u.getInt("restaurantId"));
        JSONObject d = new JSONObject(u, new String[]{"userId", "username", "userType", "restaurantId"}).put("firstname", u.getString("firstName"))
                .put("restaurantName", r.getString("restaurantName")).put("restaurantLogo", r.getString("restaurantLogo"));
        JSONArray ss = db.getJSONArray("orderStatuses"), st = new JSONArray();
        for (int i = 0; i < ss.length(); i++) {
            if (!hasType(ss.getJSONObject(i), u.getInt("userType"))) continue;
            JSONObject c = new JSONObject(ss.getJSONObject(i).toString());
            c.remove("kind");
            st.put(c.put("deliveryDriverList", c.getBoolean("showdeliverydriver") ? drivers(r.getInt("restaurantId")) : new JSONArray()));
        }
        return ok(new JSONObject().put("userDetail", new JSONArray().put(d)).put("getOrderStatusList", st).put("ischat", r.getInt("ischat")));
    }

    static JSONObject logout(JSONObject q) throws Exception {
        JSONObject u = find("users", "userId", q.optInt("userId"));
        if (u == null) return fail("Invalid user");
        u.put("deviceToken", "");
        return ok("You have been logged out successfully");
    }

    static String kind(JSONObject o) throws Exception {
        return find("orderStatuses", "orderStatusId", o.getInt("orderstatusId")).getString("kind");
    }

    /** Today's (V1: open) or previous (V1: completed) orders of the user's restaurant; previous ones come a page at a time below lastOrderId. */
    static JSONObject list(JSONObject q, boolean v1, boolean previous) throws Exception {
        JSONObject u = find("users", "userId", q.optInt("userId"));
        int rid = q.optInt("restaurantId");
        if (u == null || u.getInt("restaurantId") != rid || u.getInt("userType") != q.optInt("userType")) return fail("Invalid user");
        String search = q.optString("search").trim().toLowerCase(), today = LocalDate.now().format(DAY);
        int status = q.optInt("orderStatus"), last = q.optInt("lastOrderId");
        List<JSONObject> found = new ArrayList<>();
        JSONArray os = db.getJSONArray("orders");
        for (int i = 0; i < os.length(); i++) {
            JSONObject o = os.getJSONObject(i);
            String kind = kind(o);
            boolean past = v1 ? kind.equals("completed") : !o.getString("orderdate").startsWith(today);
            if (o.getInt("restaurantId") == rid && past == previous && (status == 0 || kind.equals(KIND.get(status)))
                    && (u.getInt("userType") != 3 || o.getInt("deliverydriverId") == u.getInt("userId"))
                    && (o.getInt("orderId") + " " + o.getString("orderNo") + " " + o.getString("customerName")).toLowerCase().contains(search))
                found.add(o);
        }
        found.sort((a, b) -> b.optInt("orderId") - a.optInt("orderId"));
        JSONArray rows = new JSONArray();
        for (JSONObject o : found)
            if ((!previous || last == 0 || o.getInt("orderId") < last) && (!previous || rows.length() < PAGE)) rows.put(entry(o));
        if (!previous) return ok(new JSONObject().put("orderList", rows));
        return ok(new JSONObject().put("orderListPreviousDay", rows).put("TotalCnt", found.size()));
    }

    static JSONObject entry(JSONObject o) throws Exception {
        JSONObject r = find("restaurants", "restaurantId", o.getInt("restaurantId"));
        JSONObject st = find("orderStatuses", "orderStatusId", o.getInt("orderstatusId"));
        JSONObject e = new JSONObject(o, STR);
        for (String k : new String[]{"orderId", "orderstatusId", "suborderstatusId", "deliverydriverId", "orderdate"}) e.put(k, o.get(k));
        return e.put("netTotal", netTotal(o)).put("currencycode", r.getString("currencycode")).put("restaurantName", r.getString("restaurantName"))
                .put("locationName", find("locations", "locationId", o.getInt("locationId")).getString("locationName"))
                .put("orderstatustitle", st.getString("orderStatusTitle"))
                .put("isNewOrder", st.getString("kind").equals("new") ? 1 : 0).put("isCancelOrder", st.getString("kind").equals("cancelled") ? 1 : 0);
    }

    /** Unit price (size price plus toppings and extra toppings) times quantity. */
    static double itemTotal(JSONObject it) throws Exception {
        double p = it.getJSONObject("price").getDouble("price");
        for (String k : new String[]{"ToppingsList", "OptionList"}) {
            JSONArray a = it.optJSONArray(k);
            for (int i = 0; a != null && i < a.length(); i++) p += a.getJSONObject(i).getDouble("price");
        }
        return Math.round(p * it.getInt("qty") * 100) / 100.0;
    }

    static double netTotal(JSONObject o) throws Exception {
        double t = o.optDouble("deliveryCharges", 0) + o.optDouble("cardCharge", 0) - o.optDouble("discount", 0);
        JSONArray items = o.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) t += itemTotal(items.getJSONObject(i));
        return Math.round(t * 100) / 100.0;
    }

    static JSONObject detail(JSONObject q) throws Exception {
        JSONObject o = find("orders", "orderId", q.optInt("OrderId"));
        if (o == null) return fail("Order not found");
        JSONArray items = new JSONArray(), src = o.getJSONArray("items");
        for (int i = 0; i < src.length(); i++) {
            JSONObject it = new JSONObject(src.getJSONObject(i).toString());
            for (String k : new String[]{"ToppingsList", "OptionList"}) if (!it.has(k)) it.put(k, new JSONArray());
            for (String k : new String[]{"discount", "deliveryCharges", "cardCharge"}) it.put(k, o.optDouble(k, 0));
            items.put(it.put("totalprice", itemTotal(it)).put("nettotal", netTotal(o)).put("isOfferType", o.optInt("isOfferType")));
        }
        JSONObject a = o.optJSONObject("address"), addr = new JSONObject();
        for (String k : ADDR) addr.put(k, a == null ? "" : a.optString(k));
        JSONArray offers = o.optJSONArray("offers");
        return ok(new JSONObject().put("orderedItems", items).put("orderedOffers", offers == null ? new JSONArray() : offers)
                .put("deliveryAddress", addr).put("orderStatusHistory", o.getJSONArray("history")));
    }

    static JSONObject update(JSONObject q) throws Exception {
        JSONObject o = find("orders", "orderId", q.optInt("orderId"));
        JSONObject st = find("orderStatuses", "orderStatusId", q.optInt("orderstatusId"));
        JSONObject u = find("users", "userId", q.optInt("statuschangedBy"));
        int sub = q.optInt("suborderstatusId"), driver = q.optInt("deliverydriverId");
        if (o == null || o.getInt("restaurantId") != q.optInt("restaurantId")) return fail("Order not found");
        if (u == null || u.getInt("restaurantId") != o.getInt("restaurantId")) return fail("Invalid user");
        if (st == null || !hasType(st, u.getInt("userType"))) return fail("Invalid order status");
        JSONArray subs = st.getJSONArray("subStatus");
        boolean subOk = subs.length() == 0 && sub == 0;
        for (int i = 0; i < subs.length(); i++) subOk |= subs.getJSONObject(i).getInt("orderStatusId") == sub;
        if (!subOk) return fail("Invalid order sub status");
        if (st.getBoolean("showdeliverydriver")) {
            JSONObject d = find("users", "userId", driver);
            if (d == null || d.getInt("userType") != 3 || d.getInt("restaurantId") != o.getInt("restaurantId")) return fail("Invalid delivery driver");
            o.put("deliverydriverId", driver);
        }
        o.put("orderstatusId", st.getInt("orderStatusId")).put("suborderstatusId", sub);
        o.getJSONArray("history").put(new JSONObject().put("orderStatusId", st.getInt("orderStatusId")).put("orderStatusTitle", st.getString("orderStatusTitle"))
                .put("suborderstatusId", sub).put("deliverydriverId", o.getInt("deliverydriverId")).put("operation", q.optInt("operation"))
                .put("statuschangedBy", u.getInt("userId")).put("date", LocalDateTime.now().toString()));
        return ok("Order " + o.getString("orderNo") + " is now " + st.getString("orderStatusTitle"));
    }

    static JSONObject crash(JSONObject q) throws Exception {
        if (q.optString("errorText").isEmpty()) return fail("errorText is required");
        crashReports.put(new JSONObject().put("errorText", q.getString("errorText")).put("date", LocalDateTime.now().toString()));
        return ok("Crash report saved");
    }

    /** The user's locations that still have orders. */
    static JSONObject locations(JSONObject q) throws Exception {
        JSONObject u = find("users", "userId", q.optInt("userId"));
        if (u == null || u.getInt("userType") != q.optInt("userType")) return fail("Invalid user");
        JSONArray ids = u.getJSONArray("locationIds"), r = new JSONArray();
        for (int i = 0; i < ids.length(); i++)
            if (find("orders", "locationId", ids.getInt(i)) != null)
                r.put(new JSONObject(find("locations", "locationId", ids.getInt(i)), new String[]{"locationId", "locationName"}));
        return r.length() == 0 ? fail("No location found") : ok(new JSONObject().put("LocationList", r));
    }

    static JSONObject clearOrders(JSONObject q) throws Exception {
        JSONObject l = find("locations", "locationId", q.optInt("locationId"));
        if (l == null) return fail("Location not found");
        JSONArray os = db.getJSONArray("orders"), kept = new JSONArray();
        for (int i = 0; i < os.length(); i++)
            if (os.getJSONObject(i).getInt("locationId") != l.getInt("locationId")) kept.put(os.getJSONObject(i));
        db.put("orders", kept);
        return ok((os.length() - kept.length()) + " order(s) of " + l.getString("locationName") + " cleared");
    }

    static JSONObject byCode(JSONObject q, String code) throws Exception {
        JSONArray cs = db.getJSONArray("customers");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            if (c.getInt("restaurantId") == q.optInt("restaurantId") && c.getString("qrCode").equals(code)) return c;
        }
        return null;
    }

    static JSONObject customerDetail(JSONObject c) throws Exception {
        return new JSONObject(c, new String[]{"customerId", "firstname", "emailId", "phone", "noOfStamp"});
    }

    /** The restaurant's customer with the given QR code. */
    static JSONObject customer(JSONObject q) throws Exception {
        JSONObject c = byCode(q, q.optString("qrCode"));
        return c == null ? fail("Invalid customer code") : ok(new JSONObject().put("customerDetail", new JSONArray().put(customerDetail(c))));
    }

    /** Adds earnPoint stamps to the customer's card or takes redeemPoint off it, kept in stampHistory with the comment sent; the message goes in "ukdate". */
    static JSONObject stamps(JSONObject q, boolean redeem) throws Exception {
        JSONObject c = byCode(q, q.optString("customerCode")), u = find("users", "userId", q.optInt("managerId"));
        int n = q.optInt(redeem ? "redeemPoint" : "earnPoint");
        if (c == null || c.getInt("customerId") != q.optInt("customerId")) return fail("Invalid customer");
        if (u == null || u.getInt("restaurantId") != c.getInt("restaurantId")) return fail("Invalid user");
        if (n <= 0) return fail("Invalid no of stamps");
        int total = c.getInt("noOfStamp") + (redeem ? -n : n);
        if (total < 0) return fail("Not enough stamps to redeem " + n);
        c.put("noOfStamp", total);
        stampHistory.put(new JSONObject().put("customerId", c.getInt("customerId")).put("stamps", redeem ? -n : n).put("comment", q.optString("comment")).put("date", LocalDateTime.now().toString()));
        return ok(new JSONObject().put("customerDetails", customerDetail(c))).put("ukdate", n + " stamp(s) " + (redeem ? "redeemed" : "added") + ", " + total + " now");
    }

    /** The restaurant user's (customerId) chats whose customer's name holds searchText, a page at a time after lastsessionId. */
    static JSONObject chatList(JSONObject q) throws Exception {
        String search = q.optString("searchText").trim().toLowerCase();
        JSONArray ss = db.getJSONArray("chatSessions"), rows = new JSONArray();
        int total = 0;
        for (int i = 0; i < ss.length(); i++) {
            JSONObject s = ss.getJSONObject(i);
            if (s.getInt("userId") != q.optInt("customerId") || !s.getString("name").toLowerCase().contains(search)) continue;
            total++;
            if (s.getInt("chatSessionId") > q.optInt("lastsessionId") && rows.length() < PAGE) rows.put(s);
        }
        return rows.length() == 0 ? fail("No chats found") : ok(new JSONObject().put("TotalCount", total).put("objChatList", rows));
    }

    /**
     * The chat of a restaurant user (sendby 2) or its customer (sendby 1) with the other: stores a non-blank message while the
     * chat is active and returns the chat's messages after lastAddedDate, a page at a time. A customer's message raises the
     * user's unread count; the user's request clears it.
     */
    static JSONObject chat(JSONObject q) throws Exception {
        boolean byCustomer = q.optInt("sendby") == 1;
        JSONArray ss = db.getJSONArray("chatSessions"), ms = db.getJSONArray("chatMessages"), rows = new JSONArray();
        int user = q.optInt(byCustomer ? "receiver" : "sender"), customer = q.optInt(byCustomer ? "sender" : "receiver");
        JSONObject s = null;
        for (int i = 0; i < ss.length(); i++) {
            JSONObject c = ss.getJSONObject(i);
            if (c.getInt("userId") == user && c.getInt("customerId") == customer && c.getInt("restaurantId") == q.optInt("restaurantId")) s = c;
        }
        if (s == null) return fail("Chat not found");
        int id = s.getInt("chatSessionId");
        if (s.getInt("isChatActive") == 1 && !new String(Base64.getDecoder().decode(q.optString("content")), StandardCharsets.UTF_8).trim().isEmpty()) {
            ms.put(message(new JSONObject().put("chatContentId", ms.getJSONObject(ms.length() - 1).getInt("chatContentId") + 1).put("chatSessionId", id)
                    .put("chatType", q.optInt("chatType")).put("content", q.getString("content")), s, byCustomer, LocalDateTime.now()));
            if (byCustomer) s.put("isUnreadCount", s.getInt("isUnreadCount") + 1);
        }
        if (!byCustomer) s.put("isUnreadCount", 0);
        String last = q.optString("lastAddedDate");
        int more = 0;
        for (int i = 0; i < ms.length(); i++) {
            JSONObject m = ms.getJSONObject(i);
            if (m.getInt("chatSessionId") != id || m.getString("addedDate").compareTo(q.optString("lastAddedDate")) <= 0) continue;
            if (rows.length() == PAGE) {
                more = 1;
            } else {
                rows.put(m);
                last = m.getString("addedDate");
            }
        }
        return ok(new JSONObject().put("chatSessionId", id).put("lastAddedDate", last).put("isPaging", more).put("isChatActive", s.getInt("isChatActive"))
                .put("isChatActiveMessage", s.optString("isChatActiveMessage")).put("chatList", rows));
    }

    /** Fills in a message of chat s, sent by its customer or its restaurant user at the given time. */
    static JSONObject message(JSONObject m, JSONObject s, boolean byCustomer, LocalDateTime at) throws Exception {
        String[] names = {s.getString("name"), find("users", "userId", s.getInt("userId")).getString("firstName")};
        int[] ids = {s.getInt("customerId"), s.getInt("userId")};
        int from = byCustomer ? 0 : 1;
        return m.put("sender", ids[from]).put("receiver", ids[1 - from]).put("senderName", names[from]).put("receiverName", names[1 - from])
                .put("chatType", m.optInt("chatType")).put("file", m.optString("file")).put("localLink", m.optString("localLink"))
                .put("isUploading", "0").put("isExists", 0).put("createDate", at.toLocalDate().toString())
                .put("createTime", at.format(DateTimeFormatter.ofPattern("HH:mm:ss"))).put("addedDate", at.format(ADDED));
    }

    /** One route from origin to destination: first along the meridian, then along the parallel. */
    static JSONObject directions(String query) throws Exception {
        Map<String, String> p = new HashMap<>();
        for (String kv : (query == null ? "" : query).split("&"))
            if (kv.indexOf('=') > 0) p.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
        double[] a, b;
        try {
            a = latLng(p.get("origin"));
            b = latLng(p.get("destination"));
        } catch (Exception e) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray());
        }
        // Google's service follows roads, but this route has at most two straight steps: first
        // north or south, then east or west. Both legs use 111195 m per degree, and the east-west
        // leg is scaled by the cosine of the mean latitude. For example, origin 0,0 and
        // destination 0.01,0.01 give "Head north" for about 1112 m, then "Turn right heading east"
        // for about 1112 m. Points less than 1 m apart on both axes give ZERO_RESULTS.
        double ns = (b[0] - a[0]) * 111195, ew = (b[1] - a[1]) * 111195 * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
        String ewWay = ew >= 0 ? "east" : "west";
        JSONArray steps = new JSONArray();
        if (Math.abs(ns) >= 1) steps.put(step("Head <b>" + (ns >= 0 ? "north" : "south") + "</b>", Math.abs(ns)));
        if (Math.abs(ew) >= 1) steps.put(step(steps.length() == 0 ? "Head <b>" + ewWay + "</b>"
                : "Turn <b>" + ((ns >= 0) == (ew >= 0) ? "right" : "left") + "</b> heading <b>" + ewWay + "</b>", Math.abs(ew)));
        if (steps.length() == 0) return new JSONObject().put("status", "ZERO_RESULTS").put("routes", new JSONArray());
        JSONObject leg = new JSONObject().put("steps", steps).put("start_address", p.get("origin")).put("end_address", p.get("destination"));
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
    }

    static double[] latLng(String s) {
        String[] v = s.split(",");
        double lat = Double.parseDouble(v[0].trim()), lng = Double.parseDouble(v[1].trim());
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new IllegalArgumentException(s);
        return new double[]{lat, lng};
    }

    static JSONObject step(String html, double meters) throws Exception {
        // The duration uses a fixed speed of 8.33 m/s rather than road or traffic data. For 1112 m
        // that gives 133 s, which is shown as "2 mins", and any step is shown as at least 1 min.
        long sec = Math.round(meters / 8.33), min = Math.max(1, Math.round(sec / 60.0));
        return new JSONObject().put("html_instructions", html)
                .put("distance", new JSONObject().put("text", meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.US, "%.1f km", meters / 1000)).put("value", Math.round(meters)))
                .put("duration", new JSONObject().put("text", min + (min == 1 ? " min" : " mins")).put("value", sec));
    }

    /** Where uploaded chat photos are kept, served back under /ChatFiles/. */
    static final Path FILES = Paths.get("target", "chat-files");

    /**
     * The chat photo upload, multipart form data: the file "Photo" and the message's fields. Keeps the photo, stores it as an
     * image message of the chat and replies, without the "d" wrapper, the chat's messages after lastAddedDate and the
     * uploaded photo's localLink.
     */
    static JSONObject upload(HttpExchange ex) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> p = new HashMap<>();
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher h = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
            if (end < 0 || !h.find() || h.start() > end) continue;
            String v = part.substring(end + 4, part.length() - 2);
            if (h.group(3) != null) p.put("filename", h.group(3));
            p.put(h.group(1), h.group(3) != null ? v : new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        JSONObject s = find("chatSessions", "chatSessionId", Integer.parseInt(p.get("chatSessionId")));
        boolean byCustomer = "1".equals(p.get("sendby"));
        if (s == null || s.getInt(byCustomer ? "customerId" : "userId") != Integer.parseInt(p.get("sender"))) return fail("Chat not found");
        JSONArray ms = db.getJSONArray("chatMessages");
        int id = ms.getJSONObject(ms.length() - 1).getInt("chatContentId") + 1;
        String name = id + "_" + p.get("filename");
        Files.createDirectories(FILES);
        Files.write(FILES.resolve(name), p.get("Photo").getBytes(StandardCharsets.ISO_8859_1));
        ms.put(message(new JSONObject().put("chatContentId", id).put("chatSessionId", s.getInt("chatSessionId")).put("chatType", p.get("chatType"))
                .put("content", p.get("content")).put("file", "https://chat-backend.example/ChatFiles/" + name).put("localLink", p.get("localLink")),
                s, byCustomer, LocalDateTime.now()));
        return chat(new JSONObject().put("sendby", p.get("sendby")).put("sender", p.get("sender")).put("receiver", s.getInt(byCustomer ? "userId" : "customerId"))
                .put("restaurantId", s.getInt("restaurantId")).put("content", "").put("lastAddedDate", p.get("lastAddedDate")))
                .put("uploadedImagePath", new JSONArray().put(p.get("localLink")));
    }

    /** An uploaded chat photo, by its URL. */
    static void chatFile(HttpExchange ex) throws IOException {
        Path f = FILES.resolve(Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
        byte[] b = Files.exists(f) ? Files.readAllBytes(f) : new byte[0];
        ex.sendResponseHeaders(b.length > 0 ? 200 : 404, b.length > 0 ? b.length : -1);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
