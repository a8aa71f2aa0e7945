/*
 * Stand-in for the app's account server: the login (OAuth2 token) server and the core API that
 * the registration module calls (users, password reminders, activity uploads and history, app and
 * firmware versions). It serves HTTPS on localhost with the key store generated at build time
 * (target/stub-server.p12) and keeps users, passwords, tokens and uploads in memory.
 */
package com.dalnonix.stubs.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes (base https://localhost:PORT/):
 * <pre>
 * POST     auth/token                 grant_type=password (user or client account) | refresh_token
 * POST     users                      create a user (client token)
 * any      users/{email}/password     send a password reminder (client token)
 * GET, PUT users/{username}           profile (the user's own token)
 * POST     users/{username}/activities   upload an activity (the user's own token)
 * GET      users/{username}/activities   history: summaryOnly, page (from 1), pageSize
 * GET      apps/{appId}/version       latest app version (settings)
 * GET      firmware/{model}/version   latest firmware version (settings)
 * </pre>
 * Errors are HTTP codes with a JSON body {"error", "error_description"}: 400 bad request, 401 bad
 * credentials or token, 403 token of another account, 404 unknown resource, 405 method, 409 user
 * exists.
 */
public class AccountServerStub {

    public static final int DEFAULT_PORT = 18443;
    /** System property with the path of the server's PKCS12 key store. */
    public static final String KEYSTORE_PROPERTY = "dalnonix.stub.keystore";
    private static final String DEFAULT_KEYSTORE = "target/stub-server.p12";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final int DEFAULT_PAGE_SIZE = 20;

    /** A user account: password, profile JSON (as the API serves it) and uploaded activities. */
    private static class Account {
        final String password;
        final JSONObject profile;
        final List<JSONObject> uploads = Collections.synchronizedList(new ArrayList<JSONObject>());

        Account(String password, JSONObject profile) {
            this.password = password;
            this.profile = profile;
        }
    }

    /** Who a token belongs to: a user (username) or a client account (client id). */
    private static class Grant {
        final String subject;
        final boolean client;

        Grant(String subject, boolean client) {
            this.subject = subject;
            this.client = client;
        }
    }

    /** Failure answered with an HTTP code. */
    private static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // Settings
    private final Map<String, String> clientAccounts = new ConcurrentHashMap<>();
    private final Map<String, String> appVersions = new ConcurrentHashMap<>();
    private final Map<String, String> firmwareVersions = new ConcurrentHashMap<>();

    // State
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final List<String> passwordReminders = Collections.synchronizedList(new ArrayList<String>());

    private HttpsServer server;
    private ExecutorService executor;

    public AccountServerStub() {
        // The app's own client account, with which it creates users and asks for reminders.
        clientAccounts.put("CLIENT_ID_PLACEHOLDER", "CLIENT_SECRET_PLACEHOLDER");
    }

    //region API for tests and the start program

    /** Starts serving HTTPS on localhost:port with the key store named by {@link #KEYSTORE_PROPERTY}. */
    public AccountServerStub start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty(KEYSTORE_PROPERTY, DEFAULT_KEYSTORE))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Latest version served for the app id (null: none published, 404). */
    public void setAppVersion(String appId, String version) {
        putOrRemove(appVersions, appId, version);
    }

    /** Latest firmware version served for the device model (null: none, 404). */
    public void setFirmwareVersion(String model, String version) {
        putOrRemove(firmwareVersions, model, version);
    }

    /**
     * Adds a user with the given profile fields (may be null); returns the stored profile, which
     * gets "id" and "username".
     */
    public JSONObject addUser(String username, String password, JSONObject profile) throws JSONException {
        JSONObject stored = newProfile(username, profile);
        accounts.put(username, new Account(password, stored));
        return stored;
    }

    /** Activities uploaded by the user, in upload order (empty if none or no such user). */
    public List<JSONObject> getUploads(String username) {
        Account account = accounts.get(username);
        return account != null ? new ArrayList<>(account.uploads) : new ArrayList<JSONObject>();
    }

    /** Stored profile of the user, or null. */
    public JSONObject getUser(String username) {
        Account account = accounts.get(username);
        return account != null ? account.profile : null;
    }

    /** E-mails a password reminder was sent to, in order. */
    public List<String> getPasswordReminders() {
        return new ArrayList<>(passwordReminders);
    }

    //endregion

    //region Routing

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        JSONObject body;
        try {
            String[] p = segments(exchange.getRequestURI().getRawPath());
            String method = exchange.getRequestMethod();
            if (p.length == 2 && p[0].equals("auth") && p[1].equals("token")) {
                requireMethod(method, "POST");
                body = token(parseForm(readBody(exchange)));
                code = 200;
            } else if (p.length == 1 && p[0].equals("users")) {
                requireMethod(method, "POST");
                body = createUser(exchange);
                code = 201;
            } else if (p.length == 2 && p[0].equals("users")) {
                Account account = userAccount(exchange, p[1]);
                if (method.equals("PUT")) {
                    updateProfile(account, jsonBody(exchange));
                } else {
                    requireMethod(method, "GET");
                }
                body = account.profile;
                code = 200;
            } else if (p.length == 3 && p[0].equals("users") && p[2].equals("password")) {
                body = rememberPassword(exchange, p[1]);
                code = 200;
            } else if (p.length == 3 && p[0].equals("users") && p[2].equals("activities")) {
                Account account = userAccount(exchange, p[1]);
                if (method.equals("POST")) {
                    JSONObject activity = jsonBody(exchange);
                    activity.put("id", UUID.randomUUID().toString());
                    account.uploads.add(activity);
                    body = new JSONObject().put("id", activity.getString("id"));
                    code = 201;
                } else {
                    requireMethod(method, "GET");
                    body = history(account, parseForm(exchange.getRequestURI().getRawQuery()));
                    code = 200;
                }
            } else if (p.length == 3 && (p[0].equals("apps") || p[0].equals("firmware")) && p[2].equals("version")) {
                requireMethod(method, "GET");
                boolean app = p[0].equals("apps");
                String version = (app ? appVersions : firmwareVersions).get(p[1]);
                if (version == null) {
                    throw new HttpError(404, "no version for " + p[1]);
                }
                body = new JSONObject().put("type", app ? "APP" : "FIRMWARE").put("version", version);
                code = 200;
            } else {
                throw new HttpError(404, "no such resource");
            }
        } catch (HttpError e) {
            code = e.code;
            body = error(e.code, e.getMessage());
        } catch (JSONException e) {
            code = 400;
            body = error(400, e.getMessage());
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    //endregion

    //region Endpoints

    /** Token endpoint: password grant (user or client account) and refresh_token grant. */
    private JSONObject token(Map<String, String> form) throws HttpError, JSONException {
        String grantType = form.get("grant_type");
        Grant grant;
        if ("password".equals(grantType)) {
            String username = required(form, "username");
            String password = required(form, "password");
            Account account = accounts.get(username);
            if (password.equals(clientAccounts.get(username))) {
                grant = new Grant(username, true);
            } else if (account != null && account.password.equals(password)) {
                grant = new Grant(username, false);
            } else {
                throw new HttpError(401, "invalid_grant: bad username or password");
            }
        } else if ("refresh_token".equals(grantType)) {
            // Each refresh token is good for one use: it is swapped for a new pair.
            grant = refreshTokens.remove(required(form, "refresh_token"));
            if (grant == null || (!grant.client && !accounts.containsKey(grant.subject))) {
                throw new HttpError(401, "invalid_grant: refresh token not valid");
            }
        } else {
            throw new HttpError(400, "unsupported_grant_type");
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, grant);
        JSONObject json = new JSONObject()
                .put("access_token", accessToken)
                .put("token_type", "bearer")
                .put("expires_in", 300)
                .put("id_token", UUID.randomUUID().toString())
                .put("session_state", UUID.randomUUID().toString());
        if (!grant.client) {
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, grant);
            json.put("refresh_token", refreshToken);
        }
        return json;
    }

    private JSONObject createUser(HttpExchange exchange) throws HttpError, JSONException, IOException {
        requireClient(exchange);
        JSONObject data = jsonBody(exchange);
        String username = data.optString("username", "");
        String password = data.optString("password", "");
        if (!username.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.isEmpty()) {
            throw new HttpError(400, "username must be an e-mail and password is required");
        }
        data.remove("password");
        // A new account starts at the first level.
        data.put("level", "0");
        JSONObject stored = newProfile(username, data);
        if (accounts.putIfAbsent(username, new Account(password, stored)) != null) {
            throw new HttpError(409, "user exists");
        }
        return stored;
    }

    private JSONObject rememberPassword(HttpExchange exchange, String email) throws HttpError, JSONException {
        requireClient(exchange);
        if (!accounts.containsKey(email)) {
            throw new HttpError(404, "no such user");
        }
        passwordReminders.add(email);
        return new JSONObject().put("sent", true);
    }

    /** Copies the given profile fields; id and username stay as they are. */
    private void updateProfile(Account account, JSONObject changes) throws JSONException {
        synchronized (account.profile) {
            for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("id") && !key.equals("username") && !key.equals("password")) {
                    account.profile.put(key, changes.get(key));
                }
            }
        }
    }

    /**
     * History built from the uploads, newest first: totals over all of them and, unless
     * summaryOnly=true, the requested page of activity summaries.
     */
    private JSONObject history(Account account, Map<String, String> query) throws HttpError, JSONException {
        List<JSONObject> uploads = new ArrayList<>(account.uploads);
        Collections.reverse(uploads);
        int page = intParam(query, "page", 1);
        int pageSize = intParam(query, "pageSize", DEFAULT_PAGE_SIZE);
        if (page < 1 || pageSize < 1) {
            throw new HttpError(400, "page and pageSize start at 1");
        }
        double totalDistance = 0;
        long totalTime = 0;
        for (JSONObject upload : uploads) {
            totalDistance += upload.optDouble("totalDistance", 0);
            totalTime += upload.optLong("totalTime", 0);
        }
        JSONObject json = new JSONObject()
                .put("totalNoOfActivities", uploads.size())
                .put("totalDistance", String.valueOf(totalDistance))
                .put("totalTime", String.valueOf(totalTime));
        if (!"true".equals(query.get("summaryOnly"))) {
            JSONArray activities = new JSONArray();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            for (int i = (page - 1) * pageSize; i < Math.min(uploads.size(), page * pageSize); i++) {
                JSONObject upload = uploads.get(i);
                activities.put(new JSONObject()
                        .put("id", upload.getString("id"))
                        .put("name", upload.optString("sessionType", "INDOOR") + " " + upload.optString("mode", ""))
                        .put("date", dateFormat.format(new Date(upload.optLong("startTime", 0))))
                        .put("type", upload.optString("sessionType", ""))
                        .put("activity", upload.optString("mode", ""))
                        .put("score", 0)
                        .put("effort", 0)
                        .put("distance", upload.optDouble("totalDistance", 0))
                        .put("totalDistance", upload.optDouble("totalDistance", 0))
                        .put("calories", 0)
                        .put("totalAscent", upload.optDouble("climb", 0))
                        .put("time", upload.optInt("totalTime", 0))
                        .put("totalTime", upload.optInt("totalTime", 0)));
            }
            json.put("activities", activities);
        }
        return json;
    }

    //endregion

    //region Helpers

    private Grant bearer(HttpExchange exchange) throws HttpError {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Grant grant = null;
        if (header != null && header.startsWith("Bearer ")) {
            grant = accessTokens.get(header.substring(7).trim());
        }
        if (grant == null) {
            throw new HttpError(401, "missing or invalid bearer token");
        }
        return grant;
    }

    private void requireClient(HttpExchange exchange) throws HttpError {
        if (!bearer(exchange).client) {
            throw new HttpError(403, "needs a client token");
        }
    }

    /** The account named in the path, which must be the bearer token's own. */
    private Account userAccount(HttpExchange exchange, String username) throws HttpError {
        Grant grant = bearer(exchange);
        if (grant.client || !grant.subject.equals(username)) {
            throw new HttpError(403, "token of another account");
        }
        Account account = accounts.get(username);
        if (account == null) {
            throw new HttpError(404, "no such user");
        }
        return account;
    }

    /** Copy of the profile fields with a new "id" and the "username". */
    private static JSONObject newProfile(String username, JSONObject profile) throws JSONException {
        JSONObject stored = profile != null ? new JSONObject(profile.toString()) : new JSONObject();
        stored.put("id", UUID.randomUUID().toString());
        stored.put("username", username);
        return stored;
    }

    private static void requireMethod(String method, String expected) throws HttpError {
        if (!method.equals(expected)) {
            throw new HttpError(405, method + " not allowed");
        }
    }

    private static String required(Map<String, String> form, String name) throws HttpError {
        String value = form.get(name);
        if (value == null || value.isEmpty()) {
            throw new HttpError(400, "missing " + name);
        }
        return value;
    }

    private static int intParam(Map<String, String> query, String name, int fallback) throws HttpError {
        try {
            return query.containsKey(name) ? Integer.parseInt(query.get(name)) : fallback;
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad " + name);
        }
    }

    private static JSONObject jsonBody(HttpExchange exchange) throws IOException, HttpError {
        try {
            return new JSONObject(readBody(exchange));
        } catch (JSONException e) {
            throw new HttpError(400, "body is not a JSON object");
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Parses "a=1&b=2" (form body or query), percent-decoding names and values. */
    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return form;
    }

    /** Path segments without empty ones, each percent-decoded (the app encodes "@" and spaces). */
    private static String[] segments(String rawPath) throws IOException {
        List<String> list = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                list.add(URLDecoder.decode(s, "UTF-8"));
            }
        }
        return list.toArray(new String[0]);
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", code).put("error_description", message);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void putOrRemove(Map<String, String> map, String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    //endregion

    /**
     * Start program: {@code [port]} (default 18443). System properties: dalnonix.stub.keystore
     * (default target/stub-server.p12), and optionally dalnonix.stub.appId plus
     * dalnonix.stub.appVersion to publish an app version.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        AccountServerStub stub = new AccountServerStub().start(port);
        String appVersion = System.getProperty("dalnonix.stub.appVersion");
        if (appVersion != null) {
            stub.setAppVersion(System.getProperty("dalnonix.stub.appId", "dalnonix_indoor"), appVersion);
        }
        System.out.println("Account server stand-in on https://localhost:" + port + "/ (Ctrl-C stops it)");
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        Thread.currentThread().join();
    }
}
