/*
 * Each request body is parsed as a URL-encoded form, and everything is handled inside the
 * synchronized handle method, so the seed tree and the code, session, profile and score maps are
 * only touched by one request at a time. Send-code stores a six-digit code per mobile, and verify
 * swaps it for a UUID token and a per-mobile copy of the seeded profile. Later calls must carry
 * that token with its mobile before route acts on the seed data in place. Any RuntimeException
 * becomes a 400, and errors are answered as plain text of their message.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the contractor server, which is not to be had: it answers every call of the app's
 * ContractorApi and ApiService from memory, seeded at start from stubs/server/seed.json. Sign-in
 * codes are logged, as an SMS gateway would send them. Every call but the sign-in ones needs the
 * mobile and token fields of a verified session, else 401.
 */
public class StubServer {
    private static final int PAGE_SIZE = 10;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, JsonObject> profiles = new HashMap<>();
    private final Map<String, String> scores = new HashMap<>();

    public StubServer(String seedFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Listens on 127.0.0.1 at the port (0 for any free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** The code last sent to the mobile, as the SMS would carry it. */
    public synchronized String codeFor(String mobile) {
        return codes.get(mobile);
    }

    /** The server's copy of a contractor's profile. */
    public synchronized JsonObject profile(String mobile) {
        return profiles.get(mobile);
    }

    /** A seeded list by name, as it stands now. */
    public synchronized JsonArray list(String name) {
        return data.getAsJsonArray(name);
    }

    /** A seeded object by name, as it stands now. */
    public synchronized JsonObject object(String name) {
        return data.getAsJsonObject(name);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        System.out.println("stub server: " + path + " " + form.keySet());
        try {
            if (path.equals("/auth/send-code")) sendCode(exchange, form);
            else if (path.equals("/auth/verify")) verify(exchange, form);
            else if (!form.getOrDefault("mobile", "").equals(sessions.get(form.get("token")))) reply(exchange, 401, status(401, "unauthorized"));
            else route(exchange, path, form);
        } catch (RuntimeException e) {
            reply(exchange, 400, status(400, String.valueOf(e.getMessage())));
        }
    }

    private void route(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        String mobile = form.get("mobile");
        switch (path) {
            case "/contractor/profile":
                if (profiles.containsKey(mobile)) reply(exchange, 200, profiles.get(mobile));
                else notFound(exchange);
                break;
            case "/contractor/profile/update":
                JsonObject profile = profiles.get(mobile);
                for (String key : new String[]{"mode", "firstName", "lastName", "fatherName", "nationalCode", "stateCode", "stateName",
                        "cityCode", "cityName", "address", "mainBoss", "bossMobile", "coordinator", "coordinatorMobile", "phone", "fax",
                        "mail", "website", "postalCode"}) {
                    if (form.containsKey(key)) profile.addProperty(key, form.get(key));
                }
                reply(exchange, 200, status(200, "پروفایل به روز شد"));
                break;
            case "/contractor/verification":
                profiles.get(mobile).addProperty("descriptionContractor", "در انتظار تایید");
                reply(exchange, 200, status(200, "درخواست تایید ثبت شد"));
                break;
            case "/contractor/device":
                profiles.get(mobile).addProperty("fcmToken", form.get("fcmToken"));
                reply(exchange, 200, status(200, "ok"));
                break;
            case "/contractor/availability":
                profiles.get(mobile).addProperty("available", form.get("status"));
                reply(exchange, 200, status(200, "ok"));
                break;
            case "/cargo/offers":
                reply(exchange, 200, page(list("offers"), form.get("page")));
                break;
            case "/cargo/agreements":
                reply(exchange, 200, page(list("agreements"), form.get("page")));
                break;
            case "/cargo/finished":
                reply(exchange, 200, page(list("finished"), form.get("page")));
                break;
            case "/cargo/bills":
                JsonArray companyBills = data.getAsJsonObject("companyBills").getAsJsonArray(form.get("cargoId"));
                if (companyBills == null) notFound(exchange);
                else reply(exchange, 200, companyBills);
                break;
            case "/cargo/freight":
            case "/cargo/bid":
                JsonObject bill = companyBill(form.get("freightId"));
                if (bill == null) notFound(exchange);
                else {
                    if (path.equals("/cargo/bid")) bill.addProperty("bid", form.get("amount"));
                    else bill.addProperty("requested", true);
                    reply(exchange, 200, status(200, "درخواست ثبت شد"));
                }
                break;
            case "/cargo/cancel":
                cancel(exchange, form.get("id"));
                break;
            case "/cargo/cancel-bid":
                JsonArray bids = data.getAsJsonObject("companyBills").getAsJsonArray(form.get("id"));
                if (bids == null) notFound(exchange);
                else {
                    bids.forEach(bid -> bid.getAsJsonObject().remove("bid"));
                    reply(exchange, 200, status(200, "پیشنهاد لغو شد"));
                }
                break;
            case "/cargo/add":
                if (form.getOrDefault("cityCode", "").isEmpty() || form.getOrDefault("targetCityCode", "").isEmpty()) {
                    reply(exchange, 400, status(400, "شهر مبدا و مقصد را انتخاب کنید"));
                    break;
                }
                JsonObject cargo = new JsonObject();
                form.forEach(cargo::addProperty);
                cargo.remove("token");
                list("added").add(cargo);
                reply(exchange, 200, status(200, "بار ثبت شد"));
                break;
            case "/redress/submit":
                addRedress(form);
                reply(exchange, 200, status(200, "درخواست خسارت ثبت شد"));
                break;
            case "/redress/list":
                reply(exchange, 200, wrap(page(list("redress"), form.get("page"))));
                break;
            case "/redress/followups":
                JsonArray followUps = data.getAsJsonObject("followUps").getAsJsonArray(form.get("id"));
                if (followUps == null) notFound(exchange);
                else reply(exchange, 200, wrap(followUps));
                break;
            case "/wallet":
                reply(exchange, 200, data.get("wallet"));
                break;
            case "/bills":
                reply(exchange, 200, page(list("bills"), form.get("page")));
                break;
            case "/messages":
                list("messages").add(gson.toJsonTree(form));
                reply(exchange, 200, status(200, "پیام دریافت شد"));
                break;
            case "/company/score":
                score(exchange, form);
                break;
            case "/company/comments":
                JsonArray comments = data.getAsJsonObject("comments").getAsJsonArray(form.get("companyUserId"));
                if (comments == null) notFound(exchange);
                else reply(exchange, 200, page(comments, form.get("page")));
                break;
            default:
                notFound(exchange);
        }
    }

    private void sendCode(HttpExchange exchange, Map<String, String> form) throws IOException {
        String mobile = form.getOrDefault("mobile", "");
        if (!mobile.matches("09\\d{9}")) {
            reply(exchange, 400, status(400, "شماره موبایل نامعتبر است"));
            return;
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(mobile, code);
        System.out.println("stub server: SMS to " + mobile + ": code " + code);
        reply(exchange, 200, status(200, "کد ارسال شد"));
    }

    private void verify(HttpExchange exchange, Map<String, String> form) throws IOException {
        String mobile = form.getOrDefault("mobile", "");
        if (codes.get(mobile) == null || !codes.get(mobile).equals(form.get("code"))) {
            reply(exchange, 400, status(400, "کد وارد شده صحیح نیست"));
            return;
        }
        codes.remove(mobile);
        String token = UUID.randomUUID().toString();
        sessions.put(token, mobile);
        profiles.computeIfAbsent(mobile, m -> {
            JsonObject seeded = data.getAsJsonObject("profile").deepCopy();
            seeded.addProperty("mobile", m);
            return seeded;
        });
        send(exchange, 200, "text/plain", token);
    }

    private void cancel(HttpExchange exchange, String id) throws IOException {
        for (String name : new String[]{"offers", "agreements"}) {
            JsonArray rows = list(name);
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getAsJsonObject().get("cargoID").getAsString().equals(id)) {
                    rows.remove(i);
                    reply(exchange, 200, status(200, "بار لغو شد"));
                    return;
                }
            }
        }
        notFound(exchange);
    }

    private void score(HttpExchange exchange, Map<String, String> form) throws IOException {
        String company = form.getOrDefault("companyUserId", "");
        if (!data.getAsJsonObject("comments").has(company)) {
            notFound(exchange);
            return;
        }
        String key = form.get("mobile") + "/" + form.get("cargoId");
        if (scores.containsKey(key)) {
            reply(exchange, 402, status(402, "already scored"));
            return;
        }
        scores.put(key, form.get("rate"));
        JsonObject comment = new JsonObject();
        comment.addProperty("name", profiles.get(form.get("mobile")).get("firstName").getAsString());
        comment.addProperty("text", form.getOrDefault("description", ""));
        comment.addProperty("rate", form.get("rate"));
        comment.addProperty("items", form.get("items"));
        comment.addProperty("date", "");
        data.getAsJsonObject("comments").getAsJsonArray(company).add(comment);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 201);
        answer.addProperty("response", "امتیاز ثبت شد");
        reply(exchange, 200, answer);
    }

    private void addRedress(Map<String, String> form) {
        JsonArray redress = list("redress");
        JsonObject row = new JsonObject();
        form.forEach(row::addProperty);
        row.remove("token");
        row.remove("password");
        String id = String.valueOf(1000 + redress.size() + 1);
        row.addProperty("ID", id);
        row.addProperty("RedressCode", "R" + id);
        row.addProperty("RedressStatus", "ثبت شده");
        redress.add(row);
        data.getAsJsonObject("followUps").add(id, new JsonArray());
    }

    private JsonObject companyBill(String freightId) {
        for (Map.Entry<String, JsonElement> cargo : data.getAsJsonObject("companyBills").entrySet()) {
            for (JsonElement bill : cargo.getValue().getAsJsonArray()) {
                if (bill.getAsJsonObject().get("freightID").getAsString().equals(freightId)) return bill.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray page(JsonArray rows, String page) {
        int from = (Integer.parseInt(page) - 1) * PAGE_SIZE;
        JsonArray result = new JsonArray();
        for (int i = Math.max(from, 0); i < Math.min(from + PAGE_SIZE, rows.size()); i++) result.add(rows.get(i));
        return result;
    }

    private static JsonObject wrap(JsonArray rows) {
        JsonObject result = new JsonObject();
        result.add("data", rows);
        return result;
    }

    private static JsonObject status(int status, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        result.addProperty("message", message);
        return result;
    }

    private void notFound(HttpExchange exchange) throws IOException {
        reply(exchange, 404, status(404, "not found"));
    }

    /** Answers JSON; an error answers its message as plain text, which the app shows. */
    private void reply(HttpExchange exchange, int code, JsonElement body) throws IOException {
        if (code >= 400) send(exchange, code, "text/plain", body.getAsJsonObject().get("message").getAsString());
        else send(exchange, code, "application/json", gson.toJson(body));
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Runs the server on 127.0.0.1 at the port given (8080 by default) until the process ends. */
    public static void main(String[] args) throws IOException {
        int port = new StubServer("stubs/server/seed.json").start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server: listening on 127.0.0.1:" + port);
    }
}
