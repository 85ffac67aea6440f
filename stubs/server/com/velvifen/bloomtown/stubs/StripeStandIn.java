/*
 * A stand-in for Stripe's API server, written for this project (it is not Stripe and shares no
 * code with it). It answers only the REST endpoints the app's Backend calls through stripe-java:
 * customers and their card sources, charges, and coupon lookups. State is kept in memory per
 * instance; coupons are read once from <bloomtown.seed.dir|stubs/seed>/coupons.json.
 * Charges are declined (402 card_declined, nothing paid) unless a test subclass overrides
 * chargeSucceeds(); there is deliberately no other switch.
 */
package com.velvifen.bloomtown.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StripeStandIn {

    /** Thrown inside a handler to answer with a Stripe-shaped error. */
    @SuppressWarnings("serial")
    private static final class ApiError extends RuntimeException {
        final int status; final String type; final String code;
        ApiError(int status, String type, String code, String message) {
            super(message); this.status = status; this.type = type; this.code = code;
        }
    }

    private static final class Customer {
        final String id; String description; String defaultSource;
        final Map<String, Map<String, Object>> cards = new LinkedHashMap<>();
        Customer(String id) { this.id = id; }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Map<String, Customer> customers = new HashMap<>();
    private final Map<String, JsonObject> coupons = new HashMap<>();
    private int nextCustomer = 1, nextCard = 1, nextCharge = 1;
    private HttpServer server;

    public StripeStandIn start() {
        loadCoupons();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Decides whether a charge is paid. Declines by default; only a test subclass may change this. */
    protected boolean chargeSucceeds(Map<String, String> form) {
        return false;
    }

    private void loadCoupons() {
        Path file = Path.of(System.getProperty("bloomtown.seed.dir", "stubs/seed"), "coupons.json");
        try {
            JsonObject all = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (String id : all.keySet()) coupons.put(id, all.getAsJsonObject(id));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read coupon seed " + file.toAbsolutePath(), e);
        }
    }

    /**
     * No API key is read here, so every request is served. Stripe answers 401 to a request without
     * a valid key.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            String raw = ex.getRequestURI().getRawQuery();
            Map<String, String> form = parseForm(raw);
            if ("POST".equals(ex.getRequestMethod())) {
                try (InputStream in = ex.getRequestBody()) {
                    form.putAll(parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
            body = route(ex.getRequestMethod(), ex.getRequestURI().getPath().split("/"), form);
        } catch (ApiError e) {
            status = e.status;
            Map<String, Object> err = obj("type", e.type, "code", e.code, "message", e.getMessage());
            if ("card_declined".equals(e.code)) err.put("decline_code", "generic_decline");
            body = Map.of("error", err);
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** parts[0] is "" because the path starts with '/'. */
    private Object route(String method, String[] p, Map<String, String> form) {
        boolean get = "GET".equals(method), post = "POST".equals(method);
        if (p.length < 3 || !"v1".equals(p[1])) throw notFound("Unrecognized request URL.");
        String res = p[2];
        if (res.equals("customers")) {
            if (p.length == 3 && post) return createCustomer(form);
            if (p.length == 4 && get) return customerJson(customer(p[3]));
            if (p.length == 4 && post) return updateCustomer(customer(p[3]), form);
            if (p.length == 5 && p[4].equals("sources") && get)
                return sourcesJson(customer(p[3]), form.getOrDefault("object", "card"));
            if (p.length == 5 && p[4].equals("sources") && post) return addCard(customer(p[3]), form);
            if (p.length == 6 && p[4].equals("sources") && post) return updateCard(customer(p[3]), p[5], form);
        } else if (res.equals("charges") && p.length == 3 && post) {
            return createCharge(form);
        } else if (res.equals("coupons") && p.length == 4 && get) {
            JsonObject c = coupons.get(p[3]);
            if (c == null) throw notFound("No such coupon: '" + p[3] + "'");
            return c;
        }
        throw notFound("Unrecognized request URL (" + method + ": " + String.join("/", p) + ").");
    }

    private Object createCustomer(Map<String, String> form) {
        // Ids come from counters, so the first customer is cus_1 and the next is cus_2. Stripe
        // issues random ids.
        Customer c = new Customer("cus_" + nextCustomer++);
        c.description = form.get("description");
        customers.put(c.id, c);
        if (form.containsKey("source") || form.containsKey("source[object]")) addCard(c, form);
        return customerJson(c);
    }

    private Object updateCustomer(Customer c, Map<String, String> form) {
        if (form.containsKey("default_source")) c.defaultSource = card(c, form.get("default_source")).get("id").toString();
        if (form.containsKey("description")) c.description = form.get("description");
        return customerJson(c);
    }

    private Map<String, Object> addCard(Customer c, Map<String, String> form) {
        // Stripe also takes a token or card id as a plain source value. Here, any source without
        // source[object]=card fails with 400 parameter_missing.
        if (!"card".equals(form.get("source[object]")))
            throw badRequest("parameter_missing", "The stand-in only accepts card details as source[object]=card.");
        // The number gets no Luhn check, and exp_month is not held to 1 to 12. Input that Stripe
        // would refuse with incorrect_number or invalid_expiry_month is stored here as given.
        String number = required(form, "source[number]").replaceAll("[\\s-]", "");
        Map<String, Object> card = obj("id", "card_" + nextCard++, "object", "card", "brand", brand(number),
                "last4", number.length() >= 4 ? number.substring(number.length() - 4) : number,
                "exp_month", number(required(form, "source[exp_month]"), "exp_month"),
                "exp_year", year(required(form, "source[exp_year]")),
                "name", form.get("source[name]"), "customer", c.id);
        c.cards.put(card.get("id").toString(), card);
        if (c.defaultSource == null) c.defaultSource = card.get("id").toString();
        return card;
    }

    private Map<String, Object> updateCard(Customer c, String cardId, Map<String, String> form) {
        Map<String, Object> card = card(c, cardId);
        if (form.containsKey("name")) card.put("name", form.get("name"));
        if (form.containsKey("exp_month")) card.put("exp_month", number(form.get("exp_month"), "exp_month"));
        if (form.containsKey("exp_year")) card.put("exp_year", year(form.get("exp_year")));
        return card;
    }

    private Object createCharge(Map<String, String> form) {
        // Any integer amount passes, zero and negative ones too, and currency may be any non-empty
        // string. Stripe requires a supported currency and a positive amount above its minimum.
        long amount = number(required(form, "amount"), "amount");
        String currency = required(form, "currency");
        Customer c = customer(required(form, "customer"));
        String sourceId = form.getOrDefault("source", c.defaultSource);
        if (sourceId == null) throw badRequest("missing", "Cannot charge a customer that has no active card");
        Map<String, Object> card = card(c, sourceId);
        if (!chargeSucceeds(form)) throw new ApiError(402, "card_error", "card_declined", "Your card was declined.");
        return obj("id", "ch_" + nextCharge++, "object", "charge", "amount", amount, "currency", currency,
                "customer", c.id, "description", form.get("description"),
                "created", System.currentTimeMillis() / 1000, "paid", true, "status", "succeeded", "source", card);
    }

    private Map<String, Object> customerJson(Customer c) {
        return obj("id", c.id, "object", "customer", "description", c.description,
                "default_source", c.defaultSource, "sources", sourcesJson(c, "card"));
    }

    private Map<String, Object> sourcesJson(Customer c, String object) {
        // An object other than card gives an empty list, and has_more is always false because
        // there is no limit or paging. Stripe pages such lists by limit.
        return obj("object", "list", "url", "/v1/customers/" + c.id + "/sources", "has_more", false,
                "data", "card".equals(object) ? new ArrayList<>(c.cards.values()) : List.of());
    }

    private Customer customer(String id) {
        Customer c = customers.get(id);
        if (c == null) throw notFound("No such customer: '" + id + "'");
        return c;
    }

    private static Map<String, Object> card(Customer c, String id) {
        Map<String, Object> card = c.cards.get(id);
        if (card == null) throw notFound("No such source: '" + id + "'");
        return card;
    }

    static String brand(String n) {
        if (n.startsWith("4")) return "Visa";
        if (n.startsWith("34") || n.startsWith("37")) return "American Express";
        int two = n.length() >= 2 ? prefix(n, 2) : -1, four = n.length() >= 4 ? prefix(n, 4) : -1;
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return "MasterCard";
        // Discover, JCB, Diners Club and UnionPay numbers all come out as Unknown here. Stripe
        // names each of them by its brand.
        return "Unknown";
    }

    private static int prefix(String n, int len) {
        try { return Integer.parseInt(n.substring(0, len)); } catch (NumberFormatException e) { return -1; }
    }

    /** Two-digit years are taken as 20xx, so "27" and "2027" are stored alike as 2027. */
    private static long year(String v) {
        long y = number(v, "exp_year");
        return y < 100 ? y + 2000 : y;
    }

    private static long number(String v, String param) {
        try { return Long.parseLong(v.trim()); } catch (NumberFormatException e) {
            throw badRequest("parameter_invalid_integer", "Invalid integer: " + v + " (" + param + ")");
        }
    }

    private static String required(Map<String, String> form, String key) {
        String v = form.get(key);
        if (v == null || v.isEmpty()) throw badRequest("parameter_missing", "Missing required param: " + key + ".");
        return v;
    }

    private static ApiError notFound(String message) {
        return new ApiError(404, "invalid_request_error", "resource_missing", message);
    }

    private static ApiError badRequest(String code, String message) {
        return new ApiError(400, "invalid_request_error", code, message);
    }

    /** An ordered JSON object from alternating keys and values (values may be null). */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
