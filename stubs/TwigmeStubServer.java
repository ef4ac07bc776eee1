/*
 * Stand-in for the app's backend, which can't be had here: a small working server for the /v17/{tag}/...
 * API the app calls. Every answer is computed from stubs/twigme-data.json and from what the request sends;
 * changes (actions, records, uploads, location) live in memory only. JDK only, bound to 127.0.0.1.
 * Run from the project root: java stubs/TwigmeStubServer.java [port]
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

public class TwigmeStubServer {

    private static final String NOT_OBJECT = "body is not a JSON object";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final String base;
    private final Path uploadDir;
    private final Map<String, Object> data;
    private final List<String> log = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> stored = new LinkedHashMap<>();
    private Map<String, Object> lastLocation;
    private long nextRecordId = 1;
    private long nextUpload = 1;

    private TwigmeStubServer(int port, Map<String, Object> data, Path uploadDir) throws IOException {
        this.data = data;
        this.uploadDir = uploadDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        base = "http://localhost:" + server.getAddress().getPort();
        server.start();
    }

    public static TwigmeStubServer start(int port, Path dataFile, Path uploadDir) throws IOException {
        Map<String, Object> data = parseObject(Files.readString(dataFile, UTF_8), "bad data file");
        Files.createDirectories(uploadDir);
        return new TwigmeStubServer(port, data, uploadDir);
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(log);
    }

    public synchronized List<Map<String, Object>> records(String collection) {
        List<Map<String, Object>> copy = new ArrayList<>();
        stored.getOrDefault(collection, List.of()).forEach(r -> copy.add(new LinkedHashMap<>(r)));
        return copy;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        TwigmeStubServer s = start(port, Path.of("stubs/twigme-data.json"), Path.of("target/stub-uploads"));
        System.out.println("Stub server listening on " + s.base);
    }

    @SuppressWarnings("serial")
    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        synchronized (this) {
            log.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
        }
        int status = 200;
        Object answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            List<String> seg = new ArrayList<>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    seg.add(URLDecoder.decode(s.replace("+", "%2B"), UTF_8));
                }
            }
            Map<String, String> q = new LinkedHashMap<>();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
            }
            answer = route(method, seg, q, body);
        } catch (HttpError e) {
            status = e.status;
            answer = obj("message", e.getMessage());
        } catch (RuntimeException | IOException e) {
            status = e instanceof IllegalArgumentException ? 400 : 500;
            answer = obj("message", e.toString());
        }
        boolean raw = answer instanceof byte[];
        byte[] out = raw ? (byte[]) answer : toJson(answer).getBytes(UTF_8);
        String type = raw ? "application/octet-stream" : "application/json; charset=utf-8";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized Object route(String method, List<String> seg, Map<String, String> q, String body)
            throws IOException {
        if (method.equals("GET") && seg.size() == 2 && seg.get(0).equals("files")) {
            String name = seg.get(1);
            if (name.contains("/") || name.contains("\\") || name.contains("..")) {
                throw new HttpError(400, "bad file name");
            } else if (!Files.isRegularFile(uploadDir.resolve(name))) {
                throw new HttpError(404, "no such file");
            }
            return Files.readAllBytes(uploadDir.resolve(name));
        }
        if (seg.size() < 3 || !seg.get(0).equals("v17")) {
            throw new HttpError(404, "not found");
        }
        String api = base + "/v17/" + seg.get(1);
        List<String> p = seg.subList(2, seg.size());
        switch (method + " " + p.get(0) + "/" + p.size()) {
            case "GET home/1":
                return obj("error", false, "error_code", 0, "message", "", "data", home(api));
            case "GET tables/2":
                return obj("data", rows(need("tables", p.get(1), 404), q));
            case "POST search/1":
                return search(api, q, body);
            case "GET gantt/2":
                return obj("data", obj("tasks", need("gantts", p.get(1), 404).get("tasks")));
            case "GET workflows/4":
                return obj("data", obj("tasks", workflowTasks(p.get(1), p.get(2), p.get(3))));
            case "POST actions/2":
                return obj("message", apply(parseObject(body, NOT_OBJECT)));
            case "POST records/2":
                Map<String, Object> record = new LinkedHashMap<>(parseObject(body, NOT_OBJECT));
                record.put("id", nextRecordId++);
                stored.computeIfAbsent(p.get(1), k -> new ArrayList<>()).add(record);
                return obj("data", obj("id", record.get("id")));
            case "GET records/2":
                return obj("data", records(p.get(1)));
            case "POST uploads/1":
                return obj("data", obj("file_url", upload(parseObject(body, NOT_OBJECT))));
            case "POST location/1":
                lastLocation = parseObject(body, NOT_OBJECT);
                return obj("data", obj("saved", true));
            case "GET location/1":
                if (lastLocation == null) {
                    throw new HttpError(404, "no location yet");
                }
                return obj("data", lastLocation);
            default:
                throw new HttpError(404, "not found");
        }
    }

    private Map<String, Object> home(String api) {
        List<Object> cards = new ArrayList<>();
        for (Object c : list(data.get("cards"))) {
            List<Object> rows = list(need("tables", str(map(c).get("table")), 500).get("rows"));
            long hits = rows.stream().filter(r -> matches(map(r), map(map(c).get("where")))).count();
            cards.add(obj("title", map(c).get("title"),
                    "text", hits + " of " + rows.size() + " " + str(map(c).get("label"))));
        }
        List<Object> actions = new ArrayList<>();
        for (Object a : list(data.get("actions"))) {
            actions.add(obj("title", map(a).get("title"), "url", api + "/actions/" + str(map(a).get("id")),
                    "method", "POST", "jsondata", toJson(map(a).get("jsondata"))));
        }
        return obj("elements", cards, "table", obj("tabs", tabs(api, "", false)),
                "searchAndFilter", searchAndFilter(api, "", Map.of(), ""), "actions", actions,
                "filters", obj("wid", new ArrayList<>(map(data.get("workflows")).keySet())));
    }

    private List<Object> tabs(String api, String params, boolean tablesOnly) {
        List<Object> tabs = new ArrayList<>();
        for (Object t : list(data.get("tabs"))) {
            String id = str(map(t).get("id"));
            boolean gantt = "gantt".equals(map(t).get("type"));
            if (!gantt || !tablesOnly) {
                Object title = need(gantt ? "gantts" : "tables", id, 500).get("title");
                String url = api + (gantt ? "/gantt/" : "/tables/") + id + params;
                tabs.add(obj("type", gantt ? "gantt" : "table", "title", title, "url", url, "method", "GET",
                        "jsondata", "{}"));
            }
        }
        return tabs;
    }

    private Map<String, Object> searchAndFilter(String api, String text, Map<String, Object> chosen, String sort) {
        List<Object> filters = new ArrayList<>();
        for (Object f : list(data.get("filters"))) {
            String key = str(map(f).get("key"));
            TreeSet<String> distinct = new TreeSet<>();
            for (Object r : list(need("tables", str(map(f).get("table")), 500).get("rows"))) {
                distinct.add(str(map(r).get(key)));
            }
            List<Object> values = new ArrayList<>();
            for (String v : distinct) {
                values.add(obj("value", v, "selected", among(chosen.get(key), v)));
            }
            filters.add(obj("key", key, "title", map(f).get("title"), "values", values));
        }
        List<Object> sorts = new ArrayList<>();
        for (Object s : list(data.get("sorts"))) {
            String key = str(map(s).get("key"));
            sorts.add(obj("key", key, "title", map(s).get("title"), "selected", key.equals(sort)));
        }
        return obj("search", obj("url", api + "/search", "method", "POST",
                "jsondata", toJson(obj("searchQuery", text))), "filters", filters, "sorts", sorts);
    }

    private Map<String, Object> search(String api, Map<String, String> q, String body) {
        String text = q.getOrDefault("searchQuery", "");
        if (text.isEmpty() && body.trim().startsWith("{")) {
            text = str(parseObject(body, NOT_OBJECT).get("searchQuery"));
        }
        Map<String, Object> chosen = filterParam(q);
        String sort = q.getOrDefault("fns_sort", "");
        String params = "";
        for (String[] kv : new String[][] {{"fns_filter", q.getOrDefault("fns_filter", "")},
                {"fns_sort", sort}, {"searchQuery", text}}) {
            if (!kv[1].isEmpty()) {
                params += (params.isEmpty() ? "?" : "&") + kv[0] + "=" + URLEncoder.encode(kv[1], UTF_8);
            }
        }
        return obj("data", obj("table", obj("tabs", tabs(api, params, true)),
                "searchAndFilter", searchAndFilter(api, text, chosen, sort)));
    }

    private Map<String, Object> rows(Map<String, Object> table, Map<String, String> q) {
        Map<String, Object> filter = filterParam(q);
        String sort = q.getOrDefault("fns_sort", "");
        String needle = q.getOrDefault("searchQuery", "").toLowerCase();
        List<String> keys = new ArrayList<>();
        List<Object> titles = new ArrayList<>();
        for (Object c : list(table.get("columns"))) {
            keys.add(str(map(c).get("key")));
            titles.add(map(c).get("title"));
        }
        List<List<String>> rows = new ArrayList<>();
        for (Object r : list(table.get("rows"))) {
            List<String> cells = new ArrayList<>();
            boolean ok = true;
            for (String k : keys) {
                cells.add(str(map(r).get(k)));
                ok &= !filter.containsKey(k) || among(filter.get(k), str(map(r).get(k)));
            }
            if (ok && cells.stream().anyMatch(cell -> cell.toLowerCase().contains(needle))) {
                rows.add(cells);
            }
        }
        int col = keys.indexOf(sort.startsWith("-") ? sort.substring(1) : sort);
        if (col >= 0) {
            Comparator<List<String>> order = Comparator.comparing(cells -> cells.get(col));
            rows.sort(sort.startsWith("-") ? order.reversed() : order);
        }
        return obj("columns", titles, "rows", rows);
    }

    private Object workflowTasks(String wid, String elements, String element) {
        Object flow = map(data.get("workflows")).get(wid);
        int cut = element.indexOf(":WFID_");
        if (flow == null || !elements.equals("elements") || cut < 0 || !element.substring(cut + 6).equals(wid)) {
            throw new HttpError(404, "not found");
        }
        return map(flow).getOrDefault(element.substring(0, cut), List.of());
    }

    private String apply(Map<String, Object> body) {
        String id = str(body.get("table"));
        Map<String, Object> table = need("tables", id, 400);
        Map<String, Object> set = map(body.get("set"));
        if (set.isEmpty()) {
            throw new HttpError(400, "nothing to set");
        }
        int count = 0;
        for (Object r : list(table.get("rows"))) {
            if (matches(map(r), map(body.get("where")))) {
                map(r).putAll(set);
                count++;
            }
        }
        StringJoiner values = new StringJoiner(", ");
        set.values().forEach(v -> values.add(str(v)));
        return count + " " + id + " set to " + values;
    }

    private String upload(Map<String, Object> body) throws IOException {
        String media = str(body.get("media"));
        String ext = body.get("media_ext") == null ? "bin" : str(body.get("media_ext"));
        if (media.isEmpty() || !ext.matches("[A-Za-z0-9]{1,10}")) {
            throw new HttpError(400, media.isEmpty() ? "media is missing" : "bad media_ext");
        }
        byte[] bytes = Base64.getMimeDecoder().decode(media); // bad base64 answers 400 via handle()
        if (bytes.length == 0) {
            throw new HttpError(400, "media is not base64");
        }
        String name = (nextUpload++) + "." + ext;
        Files.write(uploadDir.resolve(name), bytes);
        return base + "/files/" + name;
    }

    private Map<String, Object> need(String kind, String id, int status) {
        for (Object o : list(data.get(kind))) {
            if (id.equals(map(o).get("id"))) {
                return map(o);
            }
        }
        throw new HttpError(status, status == 404 ? "not found" : "no such id in " + kind + ": " + id);
    }

    private static boolean matches(Map<String, Object> row, Map<String, Object> where) {
        return where.entrySet().stream().allMatch(e -> str(row.get(e.getKey())).equals(str(e.getValue())));
    }

    private static Map<String, Object> filterParam(Map<String, String> q) {
        String text = q.getOrDefault("fns_filter", "");
        return text.isBlank() ? Map.of() : parseObject(text, "bad fns_filter");
    }

    private static boolean among(Object values, String value) {
        List<Object> all = values instanceof List ? list(values) : values == null ? List.of() : List.of(values);
        return all.stream().anyMatch(v -> str(v).equals(value));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    // ---- tiny JSON: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Long or Double ----

    static Map<String, Object> parseObject(String text, String error) {
        try {
            JsonReader r = new JsonReader(text);
            Object v = r.value();
            if (v instanceof Map && r.peek() == 0 && r.i == text.length()) {
                return map(v);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            // answered below
        }
        throw new HttpError(400, error);
    }

    private static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return i < s.length() ? s.charAt(i) : 0;
        }

        boolean eat(char c) {
            if (peek() != c) {
                return false;
            }
            i++;
            return true;
        }

        void need(char c) {
            if (!eat(c)) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
        }

        Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (!eat('}')) {
                    do {
                        String key = string();
                        need(':');
                        m.put(key, value());
                    } while (eat(','));
                    need('}');
                }
                return m;
            }
            if (eat('[')) {
                List<Object> a = new ArrayList<>();
                if (!eat(']')) {
                    do {
                        a.add(value());
                    } while (eat(','));
                    need(']');
                }
                return a;
            }
            if (peek() == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eEtrufalsn".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            }
            if (word.equals("null")) {
                return null;
            }
            return word.matches("-?\\d{1,18}") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        String string() {
            need('"');
            StringBuilder sb = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') {
                    sb.append(c);
                } else if (s.charAt(i) == 'u') {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 5;
                } else {
                    int k = "bfnrt".indexOf(s.charAt(i));
                    sb.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : s.charAt(i));
                    i++;
                }
            }
            return sb.toString();
        }
    }

    static String toJson(Object v) {
        if (v instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else {
                    sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return sb.append('"').toString();
        }
        if (v instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            map(v).forEach((k, x) -> j.add(toJson(k) + ":" + toJson(x)));
            return j.toString();
        }
        if (v instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            list(v).forEach(x -> j.add(toJson(x)));
            return j.toString();
        }
        return String.valueOf(v); // Long, Double, Boolean or null
    }
}
