/*
 * Stand-in for the order-pickup API server, which cannot be had here. It serves every path of
 * FlyBuyEndpoints from in-memory state seeded from a JSON file (app settings, sites, orders) and
 * does the real work on that state: customers with their tokens and passwords, orders claimed and
 * updated by their customer, events recorded, sites searched by text or by distance. Tests and the
 * app's start run it in-process on the port that the app's flybuy_base_url resource names.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class FlyBuyServer {
    private static final Pattern ORDER = Pattern.compile("/m/v1/orders/([^/]+)(/edit)?");

    private final HttpServer server;
    private final JsonObject seed;
    public final List<JsonObject> customers = new ArrayList<>();
    public final List<JsonObject> orders = new ArrayList<>();
    public final List<JsonObject> sites = new ArrayList<>();
    public final List<JsonObject> events = new ArrayList<>();
    private int nextId = 1000;

    /** A failure answered to the client as {"errors": {field: [message]}}. */
    private static final class HttpError extends RuntimeException {
        final int status;
        final String field;

        HttpError(int status, String field, String message) {
            super(message);
            this.status = status;
            this.field = field;
        }
    }

    private FlyBuyServer(int port, Reader seedReader) throws IOException {
        seed = JsonParser.parseReader(seedReader).getAsJsonObject();
        seed.getAsJsonArray("sites").forEach(s -> sites.add(s.getAsJsonObject()));
        seed.getAsJsonArray("orders").forEach(o -> orders.add(o.getAsJsonObject()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized FlyBuyServer start(int port, Reader seed) throws IOException {
        return new FlyBuyServer(port, seed);
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JsonObject orderByCode(String code) {
        return orders.stream().filter(o -> code.equals(str(o, "redemptionCode"))).findFirst().orElse(null);
    }

    /** The token a password reset request sent to the customer's email. */
    public synchronized String resetTokenFor(String email) {
        return customers.stream().filter(c -> email.equals(str(c, "email")))
                .map(c -> str(c, "resetPasswordToken")).findFirst().orElse(null);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        Object body;
        try {
            JsonObject request = method.equals("GET") ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            checkApp(exchange);
            Object[] answer = route(exchange, method, path, request);
            status = (int) answer[0];
            body = answer[1];
        } catch (HttpError e) {
            status = e.status;
            JsonObject errors = new JsonObject();
            JsonArray messages = new JsonArray();
            messages.add(e.getMessage());
            errors.add(e.field, messages);
            JsonObject error = new JsonObject();
            error.add("errors", errors);
            body = error;
        } catch (RuntimeException e) {
            status = 400;
            body = null;
        }
        System.out.println("stand-in: " + method + " " + path + " " + status);
        byte[] bytes = body == null ? new byte[0] : new GsonBuilder().disableHtmlEscaping().create().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void checkApp(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.equals("Token " + str(seed, "appToken"))) {
            throw new HttpError(401, "app", "Invalid app token");
        }
        String version = exchange.getRequestHeaders().getFirst("X-App-Version");
        if (compareVersions(version == null ? "0" : version, str(seed, "minAppVersion")) < 0) {
            throw new HttpError(425, "app", "Please update the app");
        }
    }

    private Object[] route(HttpExchange exchange, String method, String path, JsonObject request) {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher order = ORDER.matcher(path);
        switch (method + " " + path) {
            case "GET /m/v1/app":
                return ok(200, seed.get("app"));
            case "GET /m/v1/sites":
                return ok(200, findSites(query));
            case "POST /m/v1/customer":
                return ok(201, createCustomer(request));
            case "POST /m/v1/customer/sign_in":
                return ok(200, customers.stream().filter(c -> str(request, "email").equals(str(c, "email"))
                        && str(request, "password").equals(str(c, "password"))).findFirst()
                        .orElseThrow(() -> new HttpError(401, "sign_in", "Invalid email or password")));
            case "PATCH /m/v1/customer/sign_up": {
                JsonObject customer = customer(exchange);
                customer.addProperty("email", required(request, "email"));
                customer.addProperty("password", required(request, "password"));
                return ok(200, customer);
            }
            case "POST /m/v1/customer/password": {
                JsonObject customer = customers.stream().filter(c -> str(request, "email").equals(str(c, "email")))
                        .findFirst().orElseThrow(() -> new HttpError(404, "email", "Unknown email"));
                customer.addProperty("resetPasswordToken", UUID.randomUUID().toString());
                return new Object[]{204, null};
            }
            case "PATCH /m/v1/customer/password": {
                customer(exchange);
                JsonObject customer = customers.stream()
                        .filter(c -> str(request, "resetPasswordToken").equals(str(c, "resetPasswordToken"))).findFirst()
                        .orElseThrow(() -> new HttpError(422, "resetPasswordToken", "Invalid reset token"));
                customer.addProperty("password", required(request, "password"));
                customer.remove("resetPasswordToken");
                return ok(200, customer);
            }
            case "PATCH /m/v1/customer": {
                JsonObject customer = customer(exchange);
                request.getAsJsonObject("customer").entrySet().forEach(e -> customer.add(e.getKey(), e.getValue()));
                return ok(200, customer);
            }
            case "GET /m/v1/customer":
                return ok(200, customer(exchange));
            case "GET /m/v1/orders": {
                String id = str(customer(exchange), "id");
                return ok(200, orders.stream().filter(o -> id.equals(str(o, "customerId")))
                        .map(this::withSite).collect(Collectors.toList()));
            }
            case "POST /m/v1/orders":
                return ok(201, createOrder(customer(exchange), request.getAsJsonObject("data")));
            case "POST /m/v1/events": {
                JsonObject data = request.getAsJsonObject("data");
                ownOrder(customer(exchange), data.get("orderId").getAsInt());
                events.add(data);
                return new Object[]{204, null};
            }
            default:
                break;
        }
        if (order.matches() && method.equals("GET") && order.group(2) != null) {
            JsonObject found = orderByCode(order.group(1));
            if (found == null) throw new HttpError(404, "redemption_code", "Order not found");
            return ok(200, withSite(found));
        }
        if (order.matches() && method.equals("PATCH") && order.group(2) == null) {
            return ok(200, claim(customer(exchange), order.group(1), request.getAsJsonObject("data")));
        }
        if (order.matches() && method.equals("PUT") && order.group(2) == null) {
            JsonObject found = ownOrder(customer(exchange), Integer.parseInt(order.group(1)));
            request.getAsJsonObject("data").entrySet().forEach(e -> found.add(e.getKey(), e.getValue()));
            found.addProperty("updatedAt", Instant.now().toString());
            return ok(200, withSite(found));
        }
        throw new HttpError(404, "path", "No route for " + method + " " + path);
    }

    private JsonObject createCustomer(JsonObject request) {
        JsonObject info = request.getAsJsonObject("customer");
        if (info == null || str(info, "name") == null || str(info, "name").trim().isEmpty()) {
            throw new HttpError(422, "name", "Name can't be blank");
        }
        if (!request.get("termsOfService").getAsBoolean()) {
            throw new HttpError(422, "termsOfService", "Terms of service must be accepted");
        }
        if (!request.get("ageVerification").getAsBoolean()) {
            throw new HttpError(422, "ageVerification", "Age must be verified");
        }
        JsonObject customer = info.deepCopy();
        customer.addProperty("id", nextId++);
        customer.addProperty("apiToken", UUID.randomUUID().toString());
        if (request.has("email")) customer.add("email", request.get("email"));
        if (request.has("password")) customer.add("password", request.get("password"));
        customers.add(customer);
        return customer;
    }

    private JsonObject createOrder(JsonObject customer, JsonObject data) {
        int siteId = data.get("siteId").getAsInt();
        if (sites.stream().noneMatch(s -> s.get("id").getAsInt() == siteId)) {
            throw new HttpError(422, "siteId", "Site not found");
        }
        JsonObject created = new JsonObject();
        int id = nextId++;
        created.addProperty("id", id);
        created.addProperty("siteId", siteId);
        created.addProperty("redemptionCode", "RC" + id);
        created.addProperty("state", "created");
        created.addProperty("customerState", "created");
        created.addProperty("customerId", str(customer, "id"));
        created.add("customer", data.get("customer"));
        created.add("pickupType", data.get("pickupType"));
        created.add("partnerIdentifier", data.get("partnerIdentifier"));
        created.addProperty("createdAt", Instant.now().toString());
        created.addProperty("locationTrackingEnabled", true);
        orders.add(created);
        return withSite(created);
    }

    private JsonObject claim(JsonObject customer, String code, JsonObject data) {
        JsonObject found = orderByCode(code);
        if (found == null) throw new HttpError(404, "redemption_code", "Order not found");
        String owner = str(found, "customerId");
        if (owner != null && !owner.equals(str(customer, "id"))) {
            throw new HttpError(422, "redemption_code", "Order already claimed");
        }
        found.addProperty("customerId", str(customer, "id"));
        found.add("customer", data.get("customer"));
        found.add("pickupType", data.get("pickupType"));
        found.addProperty("updatedAt", Instant.now().toString());
        return withSite(found);
    }

    private JsonObject ownOrder(JsonObject customer, int id) {
        return orders.stream().filter(o -> o.get("id").getAsInt() == id && str(customer, "id").equals(str(o, "customerId")))
                .findFirst().orElseThrow(() -> new HttpError(404, "order", "Order not found"));
    }

    private JsonObject customer(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("X-Customer-Token");
        return customers.stream().filter(c -> token != null && token.equals(str(c, "apiToken"))).findFirst()
                .orElseThrow(() -> new HttpError(401, "customer", "Invalid customer token"));
    }

    /** Sites whose name or address holds q, or that lie within radius metres, nearest first. */
    private List<JsonObject> findSites(Map<String, String> query) {
        List<JsonObject> found;
        if (query.containsKey("latitude")) {
            double lat = Double.parseDouble(query.get("latitude"));
            double lng = Double.parseDouble(query.get("longitude"));
            double radius = Double.parseDouble(query.get("radius"));
            Map<JsonObject, Double> distances = new HashMap<>();
            sites.forEach(s -> distances.put(s, distance(lat, lng,
                    Double.parseDouble(str(s, "latitude")), Double.parseDouble(str(s, "longitude")))));
            found = sites.stream().filter(s -> distances.get(s) <= radius)
                    .sorted(Comparator.comparing(distances::get)).collect(Collectors.toList());
        } else {
            String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            found = sites.stream().filter(s -> (str(s, "name") + " " + str(s, "fullAddress")).toLowerCase(Locale.ROOT).contains(q))
                    .collect(Collectors.toList());
        }
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int per = Integer.parseInt(query.getOrDefault("per", "20"));
        return found.stream().skip((long) (page - 1) * per).limit(per).collect(Collectors.toList());
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private JsonObject withSite(JsonObject order) {
        JsonObject copy = order.deepCopy();
        int siteId = order.get("siteId").getAsInt();
        sites.stream().filter(s -> s.get("id").getAsInt() == siteId).findFirst().ifPresent(s -> copy.add("site", s));
        return copy;
    }

    /** Answers data; a customer's password and reset token never leave the server. */
    private static Object[] ok(int status, Object data) {
        JsonElement tree = new Gson().toJsonTree(data);
        if (tree.isJsonObject() && tree.getAsJsonObject().has("apiToken")) {
            tree.getAsJsonObject().remove("password");
            tree.getAsJsonObject().remove("resetPasswordToken");
        }
        JsonObject body = new JsonObject();
        body.add("data", tree);
        return new Object[]{status, body};
    }

    private static String required(JsonObject request, String field) {
        String value = str(request, field);
        if (value == null || value.isEmpty()) throw new HttpError(422, field, field + " can't be blank");
        return value;
    }

    private static String str(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }
}
