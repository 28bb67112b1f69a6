// Stands in for the app's own backend (accounts, sign-in, daily rewards, tickets, shares, cash out),
// which can't be had here: an in-memory HTTP server on 127.0.0.1:18080 (the api_base_url setting).
// Tests start it in-process with BackendStandIn.start(); main() runs it on its own.
package com.telleto.app.zapsurveys.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps all accounts in memory and serves requests one at a time under the instance lock. handle
 * reads the JSON body and the bearer token, and route picks the reply. A Refused exception becomes
 * its status code with a body such as {"status":409}, and any other runtime failure becomes 400.
 * Sign-up and sign-in issue random access tokens that byToken maps to accounts; every path except
 * sign-up, sign-in, facebook and the two reset paths needs one, or it gets 401. A path queued by
 * failNext fails once with 503 before the method is checked; /user takes GET and every other path
 * takes POST. A daily check-in pays 0.01 times the streak, capped at 3, so the third consecutive
 * day and each one after pay 0.03. A gap of two days or more resets the streak to 1.
 */
public class BackendStandIn {
    public static final int PORT = 18080;
    public static final double MIN_CASHOUT = 5.00;
    public static final double SHARE_CREDIT = 0.05;
    /** Transaction types (indexes into the app's transaction_type_descriptions). */
    public static final int TYPE_CASHOUT = 0, TYPE_DAILY = 1, TYPE_SHARE = 2;
    private static final long DAY = 24 * 60 * 60;
    private static BackendStandIn instance;

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> byEmail = new HashMap<>();
    /** Issued access tokens and Facebook tokens, each to its account. */
    private final Map<String, Account> byToken = new HashMap<>();
    /** Reset codes that would have been mailed, by e-mail. */
    private final Map<String, String> outbox = new HashMap<>();
    /** Paths whose next call fails, as on a server that is briefly down. */
    private final Set<String> failNext = new HashSet<>();

    public static synchronized BackendStandIn start() {
        if (instance == null) {
            try {
                instance = new BackendStandIn();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public static void main(String[] args) {
        start();
    }

    private BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        synchronized (BackendStandIn.class) {
            server.stop(0);
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** The last reset code sent to this e-mail, or null. */
    public synchronized String lastResetCode(String email) {
        return outbox.get(email);
    }

    /** Test hook: sets the balance of the account with this e-mail. */
    public synchronized void setBalance(String email, double balance) {
        byEmail.get(email).balance = balance;
    }

    /** Test hook: the next call to this path (e.g. "/user") fails with 503. */
    public synchronized void failNext(String path) {
        failNext.add(path);
    }

    /** Test hook: moves the last check-in of the account with this e-mail (epoch seconds). */
    public synchronized void setLastDaily(String email, long lastDaily) {
        byEmail.get(email).lastDaily = lastDaily;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            JsonElement body = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            JsonObject in = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            synchronized (this) {
                Object out = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), in, bearer);
                reply = out instanceof String ? (String) out : gson.toJson(out);
            }
        } catch (RuntimeException e) {
            status = e instanceof Refused ? ((Refused) e).status : 400;
            reply = "{\"status\":" + status + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object route(String method, String path, JsonObject in, String bearer) {
        if (failNext.remove(path)) {
            throw new Refused(503);
        }
        if (!method.equals(path.equals("/user") ? "GET" : "POST")) {
            throw new Refused(405);
        }
        long now = Instant.now().getEpochSecond();
        switch (path) {
            case "/account/signup":
                return signUp(text(in, "email"), text(in, "password"));
            case "/account/signin": {
                Account account = byEmail.get(text(in, "email"));
                if (account == null || !account.password.equals(text(in, "password"))) {
                    JsonObject error = new JsonObject();
                    error.addProperty("error", "invalid_grant");
                    error.addProperty("error_description", "The e-mail or password is incorrect.");
                    return error;
                }
                return token(account);
            }
            case "/account/facebook":
                return facebook(in.has("AccessToken") ? in.get("AccessToken").getAsString() : "");
            case "/account/reset": {
                String email = text(in, "email");
                if (!byEmail.containsKey(email)) {
                    throw new Refused(404);
                }
                String code = String.format("%06d", random.nextInt(1000000));
                outbox.put(email, code);
                // No mail leaves this machine: the mail is printed where the start command's output goes.
                System.out.println("  mail to " + email + ": your password reset code is " + code);
                return "{\"success\":true}";
            }
            case "/account/reset/confirm": {
                String email = text(in, "email");
                String password = text(in, "password");
                if (!text(in, "code").equals(outbox.get(email)) || password.isEmpty()) {
                    throw new Refused(403);
                }
                outbox.remove(email);
                byEmail.get(email).password = password;
                return "{\"success\":true}";
            }
        }
        Account account = bearer == null ? null : byToken.get(bearer);
        if (account == null) {
            throw new Refused(401);
        }
        switch (path) {
            case "/user":
                return account;
            case "/user/referrer": {
                String referrerId = text(in, "referrerId");
                boolean known = false;
                for (Account other : accounts) {
                    known |= other != account && referrerId.equals(other.referId);
                }
                if (!known) {
                    throw new Refused(404);
                }
                account.reffered = true;
                return account;
            }
            case "/account/password":
                if (!text(in, "currentPassword").equals(account.password) || text(in, "newPassword").isEmpty()) {
                    throw new Refused(403);
                }
                account.password = text(in, "newPassword");
                return "{\"success\":true}";
            case "/user/daily-checkin":
                if (account.lastDaily > 0 && now - account.lastDaily < DAY) {
                    throw new Refused(409);
                }
                account.dailyStreak = account.lastDaily > 0 && now - account.lastDaily < 2 * DAY ? account.dailyStreak + 1 : 1;
                account.lastDaily = now;
                account.book(0.01 * Math.min(account.dailyStreak, 3), TYPE_DAILY, now);
                return account;
            case "/user/ticket":
                for (Account.Entry ticket : account.tickets) {
                    if (day(ticket.date).equals(day(now))) {
                        throw new Refused(409);
                    }
                }
                account.tickets.add(new Account.Entry(null, now, null));
                return account;
            case "/user/first-survey":
                account.finishedFirstSurvey = true;
                return account;
        }
        if (path.startsWith("/cashout/") && path.length() > 9) {
            if (!text(in, "email").contains("@")) {
                throw new Refused(400);
            }
            if (account.balance < MIN_CASHOUT) {
                return "{\"success\":false}";
            }
            account.book(-account.balance, TYPE_CASHOUT, now);
            return "{}";
        }
        if (path.equals("/user/share/facebook") || path.equals("/user/share/twitter")) {
            boolean facebook = path.endsWith("facebook");
            if (!(facebook ? account.facebookShare : account.twitterShare)) {
                account.book(SHARE_CREDIT, TYPE_SHARE, now);
            }
            account.facebookShare |= facebook;
            account.twitterShare |= !facebook;
            return account;
        }
        throw new Refused(404);
    }

    private Object signUp(String email, String password) {
        if (!email.contains("@") || password.isEmpty()) {
            throw new Refused(400);
        }
        if (byEmail.containsKey(email)) {
            throw new Refused(409);
        }
        Account account = newAccount();
        account.email = email;
        account.password = password;
        byEmail.put(email, account);
        return token(account);
    }

    private Object facebook(String facebookToken) {
        JsonObject reply = new JsonObject();
        if (facebookToken.isEmpty()) {
            reply.addProperty("error", "The Facebook token is missing.");
            return reply;
        }
        // The stand-in cannot ask Facebook who this is, so the account is keyed by the token.
        Account account = byToken.get(facebookToken);
        reply.addProperty("created", account == null);
        if (account == null) {
            account = newAccount();
            byToken.put(facebookToken, account);
        }
        reply.add("user", gson.toJsonTree(account));
        return reply;
    }

    private Account newAccount() {
        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.referId = account.id.substring(0, 8).toUpperCase();
        account.peanutId = UUID.randomUUID().toString();
        accounts.add(account);
        return account;
    }

    private JsonObject token(Account account) {
        String accessToken = UUID.randomUUID().toString();
        byToken.put(accessToken, account);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", accessToken);
        token.addProperty("token_type", "bearer");
        token.addProperty("expires_in", 14 * DAY);
        return token;
    }

    private static String text(JsonObject in, String name) {
        return in.has(name) && !in.get(name).isJsonNull() ? in.get(name).getAsString() : "";
    }

    private static LocalDate day(long epochSeconds) {
        return Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status) {
            this.status = status;
        }
    }
}
