// Stand-in for the app's backend (which can't be had here): a small HTTP server on 127.0.0.1 that
// serves trips, trip actions, status codes (paged) and shipping units from a JSON data file
// (stubs/server/data.json), checks the "Authorization: Token ..." header, and keeps what is posted
// to it (statuses, events, files, units added to orders) so that later answers and tests see it.
// Run on its own: java stubs.StandInServer PORT [DATA_FILE]
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request goes through the synchronized handle, which checks the token and then routes GETs
 * to get and POSTs to post by exact path or regex match. A null route result becomes 404, an
 * answer holding "error" becomes 400 (add_file errors still answer 200), and any RuntimeException
 * becomes 400 with its message. Answers are deep copies of data with url fields built from
 * address, so changing an answer leaves data as it was. Posts write current_status, modified and
 * moved shipping units into data itself, and the trip action listing returns only actions whose
 * modified time is later than the query's timestamp.
 */
public class StandInServer {
    public static final String DATA_FILE = "stubs/server/data.json";

    /** The data it serves; tests may change it between requests. */
    public final JsonObject data;
    /** Everything posted, in order: {"path", "body"}. */
    public final List<JsonObject> posted = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    public final String address;

    public StandInServer(int port, JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static JsonObject readData(String file) throws IOException {
        return JsonParser.parseString(Files.readString(Paths.get(file))).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(Integer.parseInt(args[0]), readData(args.length > 1 ? args[1] : DATA_FILE));
        System.out.println("Stand-in server at " + s.address + ", token " + s.data.get("token").getAsString());
    }

    public void stop() {
        server.stop(0);
    }

    /** What was posted to paths ending in the given text, oldest first. */
    public List<JsonObject> postedTo(String pathEnd) {
        List<JsonObject> bodies = new ArrayList<>();
        for (JsonObject p : posted) if (p.get("path").getAsString().endsWith(pathEnd)) bodies.add(p.getAsJsonObject("body"));
        return bodies;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!("Token " + data.get("token").getAsString()).equals(auth)) {
                status = 401;
                answer = error("Invalid token.");
            } else {
                String path = ex.getRequestURI().getPath();
                Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                if ("POST".equals(ex.getRequestMethod())) {
                    JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    JsonObject record = new JsonObject();
                    record.addProperty("path", path);
                    record.add("body", body);
                    // Listed once answered, so a test that sees the post also sees what it changed.
                    try {
                        answer = post(path, body);
                    } finally {
                        posted.add(record);
                    }
                } else {
                    answer = get(path, query);
                }
                if (answer == null) {
                    status = 404;
                    answer = error("Not found.");
                } else if (answer.has("error") && !path.endsWith("/add_file/")) {
                    status = 400;
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject get(String path, Map<String, String> q) {
        Matcher m;
        if (path.equals("/api/v1/transport/trip/")) {
            return list(trips(), t -> (!q.containsKey("current_status__icontains")
                    || status(t).toUpperCase().contains(q.get("current_status__icontains").toUpperCase()))
                    && (!q.containsKey("number") || t.get("number").getAsString().equals(q.get("number"))), this::tripJson);
        }
        if ((m = match("/api/v1/transport/trip/([^/]+)/", path)) != null) {
            JsonObject trip = find(trips(), m.group(1));
            return trip == null ? null : tripJson(trip);
        }
        if (path.equals("/api/v1/transport/tripaction/")) {
            JsonObject trip = find(trips(), q.get("trip"));
            if (trip == null) return null;
            long since = Timestamp.valueOf(q.get("modified")).getTime();
            return list(list(trip.getAsJsonArray("actions")), a -> modified(a) > since
                    && (!q.containsKey("current_status") || status(a).equals(q.get("current_status"))), a -> actionJson(trip, a));
        }
        if ((m = match("/api/v1/transport/tripaction/([^/]+)/", path)) != null) {
            for (JsonObject trip : trips()) {
                JsonObject action = find(list(trip.getAsJsonArray("actions")), m.group(1));
                if (action != null) return actionJson(trip, action);
            }
            return null;
        }
        if (path.equals("/api/v1/generic/status/")) return statusPage(q);
        if (path.equals("/api/v1/transport/shippingunit")) {
            return list(units(), u -> u.get("load_carrier__code").getAsString().equals(q.get("load_carrier__code")), this::unitJson);
        }
        if ((m = match("/api/v1/transport/shippingunit/([^/]+)/", path)) != null) {
            JsonObject unit = find(units(), m.group(1));
            return unit == null ? null : unitJson(unit);
        }
        return null;
    }

    private JsonObject post(String path, JsonObject body) {
        Matcher m;
        if (path.equals("/api/v1/transport/shippingunit/add_to_order/")) return addToOrder(body);
        if ((m = match("/api/v1/transport/trip/([^/]+)/add_events/", path)) != null) {
            return find(trips(), m.group(1)) == null ? null : body.getAsJsonArray("events").size() == 0 ? error("No events.") : new JsonObject();
        }
        if ((m = match("/api/v1/orders/orderaction/([^/]+)/add_file/", path)) != null) {
            if (findOrderAction(m.group(1)) == null) return error("Unknown order action.");
            String file = body.get("file").getAsString();
            if (!file.matches("(?s)data:image/[a-z]+;base64,.+")) return error("The file is no data URI.");
            return new JsonObject();
        }
        if ((m = match("/api/v1/.*/([^/]+)/add_status/", path)) != null) {
            JsonObject code = find(list(data.getAsJsonArray("status_codes")), body.get("type").getAsString());
            if (code == null) return error("Unknown status.");
            JsonObject target = find(trips(), m.group(1));
            if (target == null) target = find(units(), m.group(1));
            JsonObject action = findOrderAction(m.group(1));
            if (action == null) action = findActionWithTask(m.group(1));
            if (target == null && action == null) return null;
            if (action != null) target = action;
            target.addProperty("current_status", code.get("code").getAsString());
            target.addProperty("modified", System.currentTimeMillis());
            return new JsonObject();
        }
        return null;
    }

    private JsonObject addToOrder(JsonObject body) {
        List<JsonObject> units = new ArrayList<>();
        for (JsonObject u : list(data.getAsJsonArray("shipping_units")))
            if (u.get("load_carrier__code").getAsString().equals(body.get("loadcarrier_code").getAsString())) units.add(u);
        if (units.size() != 1) return error("No single unit with that code.");
        for (JsonObject trip : trips()) {
            for (JsonObject action : list(trip.getAsJsonArray("actions"))) {
                JsonObject order = action.getAsJsonObject("order_action");
                if (order != null && order.get("order__number").getAsString().equals(body.get("order_number").getAsString())) {
                    data.getAsJsonArray("shipping_units").remove(units.get(0));
                    order.getAsJsonArray("shipping_units").add(units.get(0));
                    action.addProperty("modified", System.currentTimeMillis());
                    return new JsonObject();
                }
            }
        }
        return error("Unknown order.");
    }

    private JsonObject statusPage(Map<String, String> q) {
        List<JsonObject> codes = new ArrayList<>();
        for (JsonObject c : list(data.getAsJsonArray("status_codes")))
            if (c.get("resource").getAsString().equals(q.get("resources__resource"))) codes.add(c);
        int size = data.get("page_size").getAsInt();
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(codes.size(), page * size); i++) {
            JsonObject c = codes.get(i).deepCopy();
            c.addProperty("url", address + "/api/v1/generic/status/" + c.get("id").getAsString() + "/");
            results.add(c);
        }
        JsonObject pagination = new JsonObject();
        pagination.add("next", page * size < codes.size() ? new com.google.gson.JsonPrimitive(address
                + "/api/v1/generic/status/?resources__resource=" + q.get("resources__resource") + "&page=" + (page + 1)) : JsonNull.INSTANCE);
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        answer.addProperty("total", codes.size());
        answer.add("pagination", pagination);
        return answer;
    }

    private JsonObject tripJson(JsonObject trip) {
        JsonObject t = trip.deepCopy();
        t.addProperty("url", address + "/api/v1/transport/trip/" + id(trip) + "/");
        JsonArray actions = new JsonArray();
        for (JsonObject a : list(trip.getAsJsonArray("actions"))) actions.add(actionJson(trip, a));
        t.add("actions", actions);
        return t;
    }

    private JsonObject actionJson(JsonObject trip, JsonObject action) {
        JsonObject a = action.deepCopy();
        a.addProperty("trip", id(trip));
        a.addProperty("url", address + "/api/v1/transport/tripaction/" + id(action) + "/");
        JsonObject order = a.has("order_action") && a.get("order_action").isJsonObject() ? a.getAsJsonObject("order_action") : null;
        if (order != null) {
            order.addProperty("url", address + "/api/v1/orders/orderaction/" + id(order) + "/");
            order.addProperty("completed", status(action).equals("COMPLETED") ? "true" : "false");
            for (JsonObject address : list(order.getAsJsonArray("addresses")))
                address.addProperty("url", this.address + "/api/v1/orders/address/" + id(address) + "/");
            order.add("shipping_units", unitsJson(order.getAsJsonArray("shipping_units")));
            for (JsonObject line : list(order.getAsJsonArray("order_lines"))) {
                line.addProperty("url", address + "/api/v1/orders/orderline/" + id(line) + "/");
                line.add("shipping_units", unitsJson(line.getAsJsonArray("shipping_units")));
            }
        }
        return a;
    }

    private JsonArray unitsJson(JsonArray units) {
        JsonArray out = new JsonArray();
        for (JsonObject u : list(units)) out.add(unitJson(u));
        return out;
    }

    private JsonObject unitJson(JsonObject unit) {
        JsonObject u = unit.deepCopy();
        u.addProperty("url", address + "/api/v1/transport/shippingunit/" + id(unit) + "/");
        return u;
    }

    private JsonObject list(List<JsonObject> items, Predicate<JsonObject> filter, java.util.function.Function<JsonObject, JsonObject> json) {
        JsonArray results = new JsonArray();
        for (JsonObject item : items) if (filter.test(item)) results.add(json.apply(item));
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        answer.addProperty("total", results.size());
        return answer;
    }

    private List<JsonObject> trips() {
        return list(data.getAsJsonArray("trips"));
    }

    /** Every shipping unit: those of the orders and order lines, and those not linked yet. */
    private List<JsonObject> units() {
        List<JsonObject> units = new ArrayList<>(list(data.getAsJsonArray("shipping_units")));
        for (JsonObject trip : trips()) {
            for (JsonObject action : list(trip.getAsJsonArray("actions"))) {
                JsonObject order = action.has("order_action") && action.get("order_action").isJsonObject() ? action.getAsJsonObject("order_action") : null;
                if (order == null) continue;
                units.addAll(list(order.getAsJsonArray("shipping_units")));
                for (JsonObject line : list(order.getAsJsonArray("order_lines"))) units.addAll(list(line.getAsJsonArray("shipping_units")));
            }
        }
        return units;
    }

    /** The trip action that holds the order action with this id. */
    private JsonObject findOrderAction(String orderActionId) {
        for (JsonObject trip : trips())
            for (JsonObject action : list(trip.getAsJsonArray("actions")))
                if (action.has("order_action") && action.get("order_action").isJsonObject()
                        && id(action.getAsJsonObject("order_action")).equals(orderActionId)) return action;
        return null;
    }

    private JsonObject findActionWithTask(String taskId) {
        for (JsonObject trip : trips())
            for (JsonObject action : list(trip.getAsJsonArray("actions")))
                if (action.has("task") && action.get("task").isJsonObject() && id(action.getAsJsonObject("task")).equals(taskId)) return action;
        return null;
    }

    private static List<JsonObject> list(JsonArray array) {
        List<JsonObject> items = new ArrayList<>();
        if (array != null) for (JsonElement e : array) items.add(e.getAsJsonObject());
        return items;
    }

    private static JsonObject find(List<JsonObject> items, String id) {
        for (JsonObject item : items) if (id(item).equals(id)) return item;
        return null;
    }

    private static String id(JsonObject o) {
        return o.get("id").getAsString();
    }

    private static String status(JsonObject o) {
        return o.has("current_status") ? o.get("current_status").getAsString() : "PLANNED";
    }

    private static long modified(JsonObject o) {
        return o.has("modified") ? o.get("modified").getAsLong() : 0;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static JsonObject error(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("error", message);
        return e;
    }
}
