// Replacement for the mobile backend's REST API, which can't be had: HTTP on 127.0.0.1, data in
// memory. Paths under /2013-09-01/: classes/{name}, installations, users, push, files, roles.
// Requests must carry a known application key and the signature that the client makes
// (HmacSHA256 with the client key over "method\npath?query\napplication key\ntimestamp").
// Run: java stubserver.MobileBackendServer <port> [applicationKey clientKey]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileBackendServer {

    static final String PREFIX = "/2013-09-01/";
    private static final Map<String, String> RESOURCES = Map.of("installations", "installation", "users", "user",
            "push", "push", "files", "file", "roles", "role");

    private final HttpServer server;
    private final String applicationKey;
    private final String clientKey;
    // Class name -> objectId -> object.
    private final Map<String, Map<String, JSONObject>> classes = new HashMap<>();
    // Set by a request that created an object (answered with 201).
    private boolean created;

    /** Starts a server on the port (0: a free one) that knows one application key and its client key. */
    public MobileBackendServer(int port, String applicationKey, String clientKey) throws IOException {
        this.applicationKey = applicationKey;
        this.clientKey = clientKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MobileBackendServer s = new MobileBackendServer(Integer.parseInt(args[0]),
                (args.length > 2) ? args[1] : "applicationKey", (args.length > 2) ? args[2] : "clientKey");
        System.out.println("mobile backend on " + s.getBaseUrl());
    }

    /** The API base URL to give the client. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    private static class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            byte[] raw = readAll(exchange.getRequestBody());
            synchronized (this) {
                created = false;
                Object answer = answer(exchange, raw);
                status = created ? 201 : 200;
                body = (answer == null) ? "" : answer.toString();
            }
        } catch (Failure f) {
            status = f.status;
            body = errorBody(f.code, f.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = errorBody("E400001", "JSON is invalid: " + e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, (bytes.length == 0) ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String errorBody(String code, String message) {
        return "{\"code\":" + JSONObject.quote(code) + ",\"error\":" + JSONObject.quote(message) + "}";
    }

    private Object answer(HttpExchange exchange, byte[] raw) throws Failure, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        checkSignature(exchange, method, path + ((query != null) ? "?" + query : ""));
        if (!path.startsWith(PREFIX)) {
            throw new Failure(404, "E404002", "No such application.");
        }
        String[] parts = path.substring(PREFIX.length()).split("/");
        int next = parts[0].equals("classes") ? 2 : 1;
        String className = (next == 2 && parts.length > 1) ? parts[1] : RESOURCES.get(parts[0]);
        if (className == null || parts.length > next + 1) {
            throw new Failure(404, "E404002", "No such path.");
        }
        String objectId = (parts.length > next) ? parts[next] : null;
        JSONObject body = (raw.length > 0) ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
        Map<String, JSONObject> objects = classes.computeIfAbsent(className, k -> new LinkedHashMap<>());
        JSONObject found = (objectId != null) ? objects.get(objectId) : null;
        if (objectId != null && found == null) {
            throw new Failure(404, "E404001", "No data available.");
        }
        // Any request with the right keys may read, change or delete any object here: an "acl"
        // field is stored like any other key and never checked, while the real backend enforces
        // each object's ACL.
        switch (method + (objectId != null ? " one" : "")) {
            case "POST":
                return create(className, objects, body);
            case "PUT one":
                update(found, body);
                return new JSONObject().put("updateDate", now());
            case "DELETE one":
                objects.remove(objectId);
                return null;
            case "GET one":
                return found;
            case "GET":
                return find(className, params(query));
            default:
                throw new Failure(405, "E405001", "Method not allowed.");
        }
    }

    private void checkSignature(HttpExchange exchange, String method, String pathAndQuery) throws Failure {
        String key = exchange.getRequestHeaders().getFirst("X-NCMB-Application-Key");
        String timestamp = exchange.getRequestHeaders().getFirst("X-NCMB-Timestamp");
        String signature = exchange.getRequestHeaders().getFirst("X-NCMB-Signature");
        if (!applicationKey.equals(key)) {
            throw new Failure(404, "E404005", "No such application.");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(clientKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String text = method + "\n" + pathAndQuery + "\n" + key + "\n" + timestamp;
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            if (!expected.equals(signature)) {
                throw new Failure(401, "E401002", "Authentication error by signature incorrect.");
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject create(String className, Map<String, JSONObject> objects, JSONObject body) throws JSONException {
        JSONObject authData = body.optJSONObject("authData");
        if (className.equals("user") && authData != null && authData.length() == 1) {
            // Logging in through a service: the user linked to that service's id, made when missing.
            String service = authData.keys().next();
            Object id = authData.getJSONObject(service).opt("id");
            for (JSONObject user : objects.values()) {
                JSONObject linked = user.optJSONObject("authData");
                if (linked != null && linked.optJSONObject(service) != null
                        && Objects.equals(id, linked.getJSONObject(service).opt("id"))) {
                    linked.put(service, authData.get(service));
                    return new JSONObject(user.toString()).put("sessionToken", UUID.randomUUID().toString());
                }
            }
        }
        JSONObject object = new JSONObject();
        String date = now();
        String objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        object.put("objectId", objectId).put("createDate", date).put("updateDate", date);
        update(object, body);
        objects.put(objectId, object);
        created = true;
        if (className.equals("user")) {
            return new JSONObject(object.toString()).put("sessionToken", UUID.randomUUID().toString());
        }
        return new JSONObject().put("objectId", objectId).put("createDate", date);
    }

    // A null value removes the key; in a user's authData it unlinks that service only.
    private void update(JSONObject object, JSONObject body) throws JSONException {
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = body.get(key);
            if (key.equals("objectId") || key.equals("createDate") || key.equals("updateDate")) {
                continue;
            }
            if (key.equals("authData") && value instanceof JSONObject && object.optJSONObject(key) != null) {
                JSONObject services = object.getJSONObject(key);
                for (Iterator<String> names = ((JSONObject)value).keys(); names.hasNext(); ) {
                    String name = names.next();
                    Object service = ((JSONObject)value).get(name);
                    services.put(name, (service == JSONObject.NULL) ? null : service);
                }
            } else if (value == JSONObject.NULL) {
                object.remove(key);
            } else {
                object.put(key, value);
            }
        }
        object.put("updateDate", now());
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    // A query on a class: where, order, skip, limit, count=1 and include.
    private JSONObject find(String className, Map<String, String> params) throws JSONException, Failure {
        JSONObject where = new JSONObject(params.getOrDefault("where", "{}"));
        List<JSONObject> results = matching(className, where);
        String order = params.get("order");
        if (order != null) {
            Comparator<JSONObject> comparator = null;
            for (String key : order.split(",")) {
                boolean descending = key.startsWith("-");
                String name = descending ? key.substring(1) : key;
                Comparator<JSONObject> byKey = (a, b) -> compareForOrder(a.opt(name), b.opt(name));
                byKey = descending ? byKey.reversed() : byKey;
                comparator = (comparator == null) ? byKey : comparator.thenComparing(byKey);
            }
            results.sort(comparator);
        } else {
            sortByDistance(results, where);
        }
        JSONObject answer = new JSONObject();
        if ("1".equals(params.get("count"))) {
            answer.put("count", results.size());
        }
        int skip = Math.min(Integer.parseInt(params.getOrDefault("skip", "0")), results.size());
        // With no limit this stub returns every match, unlike the real backend, which returns at
        // most 100 by default and caps limit at 1000.
        int limit = Integer.parseInt(params.getOrDefault("limit", "-1"));
        results = results.subList(skip, (limit < 0) ? results.size() : Math.min(results.size(), skip + limit));
        JSONArray array = new JSONArray();
        for (JSONObject result : results) {
            JSONObject copy = new JSONObject(result.toString());
            if (params.containsKey("include")) {
                for (String key : params.get("include").split(",")) {
                    JSONObject pointer = copy.optJSONObject(key);
                    JSONObject target = (pointer != null && "Pointer".equals(pointer.optString("__type")))
                            ? classes.getOrDefault(pointer.optString("className"), Map.of()).get(pointer.optString("objectId"))
                            : null;
                    if (target != null) {
                        copy.put(key, new JSONObject(target.toString()).put("__type", "Object")
                                .put("className", pointer.optString("className")));
                    }
                }
            }
            array.put(copy);
        }
        return answer.put("results", array);
    }

    private List<JSONObject> matching(String className, JSONObject where) throws JSONException, Failure {
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject object : classes.getOrDefault(className, Map.of()).values()) {
            if (matches(object, where)) {
                results.add(object);
            }
        }
        return results;
    }

    private boolean matches(JSONObject object, JSONObject where) throws JSONException, Failure {
        for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object condition = where.get(key);
            if (key.equals("$or")) {
                JSONArray alternatives = (JSONArray)condition;
                boolean any = false;
                for (int i = 0; i < alternatives.length() && !any; i++) {
                    any = matches(object, alternatives.getJSONObject(i));
                }
                if (!any) {
                    return false;
                }
            } else if (isOperators(condition)) {
                JSONObject operators = (JSONObject)condition;
                for (Iterator<String> ops = operators.keys(); ops.hasNext(); ) {
                    String op = ops.next();
                    if (!matchesOperator(object, key, op, operators.get(op), operators)) {
                        return false;
                    }
                }
            } else if (!same(object.opt(key), condition)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOperators(Object condition) {
        if (!(condition instanceof JSONObject) || ((JSONObject)condition).has("__type")) {
            return false;
        }
        Iterator<String> keys = ((JSONObject)condition).keys();
        return keys.hasNext() && keys.next().startsWith("$");
    }

    private boolean matchesOperator(JSONObject object, String key, String op, Object arg, JSONObject operators)
            throws JSONException, Failure {
        Object value = object.opt(key);
        switch (op) {
            case "$ne":
                return !same(value, arg);
            case "$lt":
            case "$lte":
            case "$gt":
            case "$gte": {
                int c = compare(value, arg);
                return c != Integer.MAX_VALUE
                        && (op.equals("$lt") ? c < 0 : op.equals("$lte") ? c <= 0 : op.equals("$gt") ? c > 0 : c >= 0);
            }
            case "$in":
                return contains((JSONArray)arg, value);
            case "$nin":
                return !contains((JSONArray)arg, value);
            case "$exists":
                return (value != null && value != JSONObject.NULL) == (Boolean)arg;
            case "$inArray":
            case "$ninArray":
            case "$all": {
                int found = 0;
                JSONArray values = (value instanceof JSONArray) ? (JSONArray)value : new JSONArray();
                JSONArray wanted = (JSONArray)arg;
                for (int i = 0; i < wanted.length(); i++) {
                    found += contains(values, wanted.get(i)) ? 1 : 0;
                }
                return op.equals("$inArray") ? found > 0 : op.equals("$ninArray") ? found == 0 : found == wanted.length();
            }
            case "$inQuery": {
                JSONObject sub = (JSONObject)arg;
                if (!(value instanceof JSONObject)) {
                    return false;
                }
                for (JSONObject target : matching(sub.getString("className"), sub.optJSONObject("where"))) {
                    if (target.getString("objectId").equals(((JSONObject)value).optString("objectId"))) {
                        return true;
                    }
                }
                return false;
            }
            case "$select": {
                JSONObject sub = ((JSONObject)arg).getJSONObject("query");
                for (JSONObject target : matching(sub.getString("className"), sub.optJSONObject("where"))) {
                    if (same(value, target.opt(((JSONObject)arg).getString("key")))) {
                        return true;
                    }
                }
                return false;
            }
            case "$nearSphere": {
                if (!isGeoPoint(value)) {
                    return false;
                }
                double radians = distance((JSONObject)value, (JSONObject)arg);
                return radians <= operators.optDouble("$maxDistanceInRadians", Double.MAX_VALUE)
                        && radians * 6371.0 <= operators.optDouble("$maxDistanceInKilometers", Double.MAX_VALUE)
                        && radians * 3958.8 <= operators.optDouble("$maxDistanceInMiles", Double.MAX_VALUE);
            }
            case "$maxDistanceInRadians":
            case "$maxDistanceInKilometers":
            case "$maxDistanceInMiles":
                return operators.has("$nearSphere");
            case "$within": {
                JSONArray box = ((JSONObject)arg).getJSONArray("$box");
                if (!isGeoPoint(value)) {
                    return false;
                }
                JSONObject point = (JSONObject)value;
                JSONObject southwest = box.getJSONObject(0);
                JSONObject northeast = box.getJSONObject(1);
                return point.getDouble("latitude") >= southwest.getDouble("latitude")
                        && point.getDouble("latitude") <= northeast.getDouble("latitude")
                        && point.getDouble("longitude") >= southwest.getDouble("longitude")
                        && point.getDouble("longitude") <= northeast.getDouble("longitude");
            }
            // Operators that the real backend accepts, such as $regex and $relatedTo, end up here
            // and get a 400 answer.
            default:
                throw new Failure(400, "E400002", "Unknown operator: " + op);
        }
    }

    private static boolean isGeoPoint(Object value) {
        return value instanceof JSONObject && "GeoPoint".equals(((JSONObject)value).optString("__type"));
    }

    // The angle between two geo points, in radians (haversine).
    private static double distance(JSONObject a, JSONObject b) throws JSONException {
        double lat1 = Math.toRadians(a.getDouble("latitude"));
        double lat2 = Math.toRadians(b.getDouble("latitude"));
        double dLon = Math.toRadians(b.getDouble("longitude") - a.getDouble("longitude"));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // Without an order, a $nearSphere query answers the nearest first.
    private static void sortByDistance(List<JSONObject> results, JSONObject where) throws JSONException {
        for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject operators = where.optJSONObject(key);
            JSONObject center = (operators != null) ? operators.optJSONObject("$nearSphere") : null;
            if (center != null) {
                Map<JSONObject, Double> distances = new HashMap<>();
                for (JSONObject result : results) {
                    distances.put(result, distance(result.getJSONObject(key), center));
                }
                results.sort(Comparator.comparing(distances::get));
                return;
            }
        }
    }

    private static boolean contains(JSONArray array, Object value) {
        for (int i = 0; i < array.length(); i++) {
            if (same(array.opt(i), value)) {
                return true;
            }
        }
        return false;
    }

    // Values as compared: numbers as doubles, dates as their ISO text, objects and arrays (pointers,
    // geo points) as their text with sorted keys.
    private static Object comparable(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof Number) {
            return ((Number)value).doubleValue();
        } else if (value instanceof JSONObject && "Date".equals(((JSONObject)value).optString("__type"))) {
            return ((JSONObject)value).optString("iso");
        } else if (value instanceof JSONObject || value instanceof JSONArray) {
            return sorted(value).toString();
        }
        return value;
    }

    private static Object sorted(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = ((JSONObject)value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, sorted(((JSONObject)value).opt(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray)value).length(); i++) {
                list.add(sorted(((JSONArray)value).opt(i)));
            }
            return list;
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        return Objects.equals(comparable(a), comparable(b));
    }

    // Integer.MAX_VALUE when the values can't be compared (missing, or of different kinds).
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        Object x = comparable(a);
        Object y = comparable(b);
        if (x == null || y == null || x.getClass() != y.getClass() || !(x instanceof Comparable)) {
            return Integer.MAX_VALUE;
        }
        return ((Comparable)x).compareTo(y);
    }

    // Missing values sort first; values of different kinds by their text.
    private static int compareForOrder(Object a, Object b) {
        Object x = comparable(a);
        Object y = comparable(b);
        if (x == null || y == null) {
            return (x == null) ? ((y == null) ? 0 : -1) : 1;
        }
        int c = compare(a, b);
        return (c != Integer.MAX_VALUE) ? c : x.toString().compareTo(y.toString());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
