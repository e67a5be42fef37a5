// Stand-in for the game's server that the kit talks to (accounts, verification codes, platform links, news, remote config, product packages, order verification and delivery, the kit's web pages): JSON over HTTP on loopback, everything held in memory.
package com.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The endpoints (the kit's BaseGameKit.Paths and WebURLKit name the same):
 * GET /config, POST /code/send, POST /player/login, POST /player/register, POST /player/connect,
 * POST /player/password, GET /player/platforms, GET /player/news, GET /payment/package,
 * POST /payment/verify, POST /payment/deliver, GET /pages/{terms,privacy,account,support,repayment,forgot-password}.
 * The player's token comes in the X-Player-Token header. An error is a non-200 answer
 * {"exception":{"code":"<int>","message":"…"}}.
 */
public final class GameServer {

    private static final String TOKEN_HEADER = "X-Player-Token";

    static final int BAD_REQUEST = 1000;
    static final int UNKNOWN_ACCOUNT = 1001;
    static final int WRONG_PASSWORD = 1002;
    static final int ACCOUNT_TAKEN = 1003;
    static final int WRONG_CODE = 1004;
    static final int ORDER_REFUSED = 2001;
    static final int UNKNOWN_PRODUCT = 2003;

    private static final String[] PAGES = {"terms", "privacy", "account", "support", "repayment", "forgot-password"};

    /** One player: how it signs in and what it holds. */
    static final class Account {
        final String playerId;
        final String token = UUID.randomUUID().toString();
        final String nickname;
        String email;
        String phone;
        String password;
        final Map<String, String> platforms = new LinkedHashMap<>();
        final List<String> news = new ArrayList<>();

        Account(String playerId, String nickname) {
            this.playerId = playerId;
            this.nickname = nickname;
        }
    }

    /** An order the server has verified: whose it is and which store purchase. */
    static final class Order {
        final Account account;
        final String purchaseToken;

        Order(Account account, String purchaseToken) {
            this.account = account;
            this.purchaseToken = purchaseToken;
        }
    }

    private static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private int nextPlayerId = 100001;
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byPhone = new HashMap<>();
    private final Map<String, Account> byPlatformUser = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();

    private GameServer(JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
    }

    /**
     * Starts a server on a free loopback port with the remote config, products and news of the
     * data file ({"remote_config": {…}, "products": [{product_id, type, pay_price, pay_currency, title}], "news": ["…"]}).
     */
    public static GameServer start(File dataFile) throws IOException {
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
        GameServer server = new GameServer(data);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        String answer;
        try {
            if (path.startsWith("/pages/")) {
                answer = page(path.substring("/pages/".length()));
                type = "text/html; charset=utf-8";
            } else {
                JSONObject body = new JSONObject(readBody(exchange.getRequestBody()));
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String token = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
                synchronized (this) {
                    answer = route(exchange.getRequestMethod() + " " + path, body, query, token).toString();
                }
            }
        } catch (ApiError e) {
            status = e.code == 404 ? 404 : 400;
            answer = error(e.code, e.getMessage());
        } catch (JSONException e) {
            status = 400;
            answer = error(BAD_REQUEST, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = error(BAD_REQUEST, "server error: " + e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String request, JSONObject body, Map<String, String> query, String token)
            throws ApiError, JSONException {
        switch (request) {
            case "GET /config":
                return data.getJSONObject("remote_config");
            case "POST /code/send":
                return sendCode(body.getString("account"));
            case "POST /player/login":
                return player(login(body));
            case "POST /player/register":
                return player(register(body));
            case "POST /player/connect":
                return player(connect(account(token), body));
            case "POST /player/password":
                return player(setPassword(account(token), body));
            case "GET /player/platforms":
                return platforms(account(token));
            case "GET /player/news":
                return new JSONObject().put("count", account(token).news.size());
            case "GET /payment/package":
                return product(query.get("product_id"));
            case "POST /payment/verify":
                return verify(account(token), body);
            case "POST /payment/deliver":
                // Delivery here only checks that the token names a player and answers DELIVERED.
                // Nothing is handed over to the account, and the order does not have to have
                // passed /payment/verify first, whereas the game's server delivers the bought
                // goods.
                account(token);
                return new JSONObject().put("delivery_status", "DELIVERED");
            default:
                throw new ApiError(404, "no such endpoint: " + request);
        }
    }

    private JSONObject sendCode(String account) {
        // The six-digit code is only printed on this process's standard output and kept in memory,
        // rather than sent to the email address or phone number it is for, so a client run against
        // this stub has to read it from the console.
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(account, code);
        synchronized (System.out) {
            System.out.println("verification code for " + account + ": " + code);
            System.out.flush();
        }
        return new JSONObject();
    }

    private void checkCode(String account, String code) throws ApiError {
        if (code == null || !code.equals(codes.get(account))) {
            throw new ApiError(WRONG_CODE, "wrong verification code");
        }
    }

    private Account login(JSONObject body) throws ApiError, JSONException {
        String platform = body.getString("platform");
        switch (platform) {
            case "email":
                return withPassword(byEmail.get(body.getString("email")), body.getString("password"));
            case "phone": {
                String phone = body.getString("phone");
                if (!body.has("code")) {
                    return withPassword(byPhone.get(phone), body.getString("password"));
                }
                // by code, a new number is a new player
                checkCode(phone, body.getString("code"));
                Account account = byPhone.get(phone);
                if (account == null) {
                    account = newAccount(phone);
                    account.phone = phone;
                    byPhone.put(phone, account);
                }
                return account;
            }
            default: {
                // a third-party platform: its user id signs in, a new one is a new player
                String userId = body.getString("user_id");
                Account account = byPlatformUser.get(platform + ":" + userId);
                if (account == null) {
                    account = newAccount(userId);
                    account.platforms.put(platform, userId);
                    byPlatformUser.put(platform + ":" + userId, account);
                }
                return account;
            }
        }
    }

    private Account withPassword(Account account, String password) throws ApiError {
        if (account == null) {
            throw new ApiError(UNKNOWN_ACCOUNT, "no such account");
        }
        if (account.password == null || !account.password.equals(password)) {
            throw new ApiError(WRONG_PASSWORD, "wrong password");
        }
        return account;
    }

    private Account register(JSONObject body) throws ApiError, JSONException {
        String email = body.getString("email");
        if (byEmail.containsKey(email)) {
            throw new ApiError(ACCOUNT_TAKEN, "this email already has an account");
        }
        checkCode(email, body.getString("code"));
        Account account = newAccount(email);
        account.email = email;
        account.password = body.optString("password", null);
        byEmail.put(email, account);
        return account;
    }

    private Account connect(Account account, JSONObject body) throws ApiError, JSONException {
        String platform = body.getString("platform");
        if (platform.equals("email") || platform.equals("phone")) {
            String value = body.getString(platform);
            checkCode(value, body.getString("code"));
            Map<String, Account> index = platform.equals("email") ? byEmail : byPhone;
            Account holder = index.get(value);
            if (holder != null && holder != account) {
                throw new ApiError(ACCOUNT_TAKEN, "this " + platform + " belongs to another player");
            }
            String old = platform.equals("email") ? account.email : account.phone;
            if (old != null) {
                index.remove(old);
            }
            if (platform.equals("email")) {
                account.email = value;
            } else {
                account.phone = value;
            }
            index.put(value, account);
        } else {
            String userId = body.getString("user_id");
            Account holder = byPlatformUser.get(platform + ":" + userId);
            if (holder != null && holder != account) {
                throw new ApiError(ACCOUNT_TAKEN, "this " + platform + " account belongs to another player");
            }
            String old = account.platforms.put(platform, userId);
            if (old != null) {
                byPlatformUser.remove(platform + ":" + old);
            }
            byPlatformUser.put(platform + ":" + userId, account);
        }
        return account;
    }

    private Account setPassword(Account account, JSONObject body) throws ApiError, JSONException {
        String target = body.getString("account");
        if (!target.equals(account.email) && !target.equals(account.phone)) {
            throw new ApiError(UNKNOWN_ACCOUNT, "not this player's email or phone");
        }
        checkCode(target, body.getString("code"));
        account.password = body.getString("password");
        return account;
    }

    private JSONObject platforms(Account account) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray shown = data.getJSONObject("remote_config").optJSONArray("platforms");
        for (int i = 0; shown != null && i < shown.length(); i++) {
            String platform = shown.getString(i);
            String uuid;
            if (platform.equals("email")) {
                uuid = account.email;
            } else if (platform.equals("phone")) {
                uuid = account.phone;
            } else {
                uuid = account.platforms.get(platform);
            }
            list.put(new JSONObject().put("platform", platform).put("uuid", uuid == null ? "" : uuid)
                    .put("nickname", uuid == null ? "" : uuid));
        }
        return new JSONObject().put("platforms", list);
    }

    private JSONObject product(String productId) throws ApiError, JSONException {
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (p.getString("product_id").equals(productId)) {
                return new JSONObject().put("product_id", productId).put("type", p.getString("type"))
                        .put("pay_price", p.getString("pay_price")).put("pay_currency", p.getString("pay_currency"));
            }
        }
        throw new ApiError(UNKNOWN_PRODUCT, "no product " + productId);
    }

    /** Matches the store's purchase (its original JSON) with the order's fields. */
    private JSONObject verify(Account account, JSONObject body) throws ApiError, JSONException {
        String orderId = body.getString("order_id");
        String productId = body.getString("product_id");
        String token = body.optString("purchase_token", "");
        product(productId);
        JSONObject purchase;
        try {
            purchase = new JSONObject(body.optString("original_json", ""));
        } catch (JSONException e) {
            throw new ApiError(ORDER_REFUSED, "no store purchase to match");
        }
        boolean matches = !token.isEmpty()
                && token.equals(purchase.optString("purchaseToken"))
                && productId.equals(purchase.optString("productId"))
                && body.optString("channel_order_id").equals(purchase.optString("orderId"))
                && purchase.optInt("purchaseState", -1) == 1;
        Order known = orders.get(orderId);
        if (known != null && (!known.purchaseToken.equals(token) || known.account != account)) {
            matches = false;
        }
        if (!matches) {
            throw new ApiError(ORDER_REFUSED, "the store purchase does not match order " + orderId);
        }
        orders.put(orderId, new Order(account, token));
        return new JSONObject();
    }

    private Account account(String token) throws ApiError {
        Account account = token == null ? null : byToken.get(token);
        if (account == null) {
            throw new ApiError(UNKNOWN_ACCOUNT, "no player with this token");
        }
        return account;
    }

    private Account newAccount(String nickname) throws JSONException {
        Account account = new Account(String.valueOf(nextPlayerId++), nickname);
        JSONArray news = data.optJSONArray("news");
        for (int i = 0; news != null && i < news.length(); i++) {
            account.news.add(news.getString(i));
        }
        byToken.put(account.token, account);
        return account;
    }

    private static JSONObject player(Account account) throws JSONException {
        return new JSONObject().put("player_id", account.playerId).put("token", account.token)
                .put("nickname", account.nickname)
                .put("should_set_password", account.password == null && (account.email != null || account.phone != null));
    }

    private static String page(String name) throws ApiError {
        for (String p : PAGES) {
            if (p.equals(name)) {
                String title = Character.toUpperCase(name.charAt(0)) + name.substring(1).replace('-', ' ');
                // Each page is generated from its name and holds only a heading and one line, not
                // the text of the game's real terms, privacy or support pages.
                return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                        + "<body><h1>" + title + "</h1><p>Torsavex " + title.toLowerCase() + " page.</p></body></html>";
            }
        }
        throw new ApiError(404, "no page " + name);
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("exception", new JSONObject().put("code", String.valueOf(code))
                    .put("message", message)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? "{}" : text;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
