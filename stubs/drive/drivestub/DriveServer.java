/*
 * Replacement for Google Drive v3 (a server that can't be had here): the files list, create,
 * update and delete calls that the sync agent makes, kept in memory and served over HTTPS on
 * 127.0.0.1:443. The test JVM's hosts file points www.googleapis.com here, and the key pair made
 * at build time (system property drive.keystore) is both the server's and the trusted one.
 */
package drivestub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DriveServer {
    public static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)' in parents");
    private static final Pattern COMPARE = Pattern.compile("(\\w+)\\s*(=|>=|<)\\s*'?([^']*)'?");
    private static DriveServer running;

    /**
     * A file or folder as Drive keeps it.
     */
    public static class DriveFile {
        public String id;
        public String name;
        public String mimeType;
        public String description;
        public List<String> parents = new ArrayList<>();
        public boolean trashed;
        public long modifiedTime;
        public String content;
    }

    private final HttpsServer server;
    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    /**
     * Resumable uploads begun and not yet sent: session id to the metadata, and to the file being
     * updated (null for a new file).
     */
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final Map<String, String> uploadTargets = new HashMap<>();
    private int nextId = 1;

    private DriveServer(SSLContext ssl) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * Starts the server, or empties the one already running.
     */
    public static synchronized DriveServer start() throws Exception {
        if (running == null) {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("drive.keystore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            running = new DriveServer(ssl);
        }
        synchronized (running) {
            running.files.clear();
            running.uploads.clear();
            running.uploadTargets.clear();
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /**
     * The file at a path of names from the top, such as "EasyReaderV2/sites/example.com"; null
     * when there is none.
     */
    public synchronized DriveFile find(String path) {
        DriveFile found = null;
        for (String name : path.split("/")) {
            DriveFile parent = found;
            found = null;
            for (DriveFile f : files.values()) {
                if (name.equals(f.name) && (parent == null ? f.parents.contains("root") : f.parents.contains(parent.id))) {
                    found = f;
                }
            }
            if (found == null) {
                return null;
            }
        }
        return found;
    }

    /**
     * Every file's path from the top, with " (trashed)" after a trashed one.
     */
    public synchronized List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (DriveFile f : files.values()) {
            String path = f.name;
            for (DriveFile p = parentOf(f); p != null; p = parentOf(p)) {
                path = p.name + "/" + path;
            }
            paths.add(f.trashed ? path + " (trashed)" : path);
        }
        paths.sort(null);
        return paths;
    }

    private DriveFile parentOf(DriveFile f) {
        return f.parents.isEmpty() ? null : files.get(f.parents.get(0));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) {
            method = exchange.getRequestMethod();
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body;
        boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        try (InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String text = new String(body, StandardCharsets.UTF_8);
        int status = 200;
        String response;
        synchronized (this) {
            if (path.equals("/drive/v3/files") && method.equals("GET")) {
                response = list(params);
            } else if (path.startsWith("/upload/drive/v3/files")) {
                String session = Integer.toString(nextId++);
                uploads.put(session, text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject());
                uploadTargets.put(session, path.equals("/upload/drive/v3/files") ? null : path.substring(path.lastIndexOf('/') + 1));
                exchange.getResponseHeaders().add("Location", "https://www.googleapis.com/upload/session/" + session);
                response = "";
            } else if (path.startsWith("/upload/session/")) {
                String session = path.substring(path.lastIndexOf('/') + 1);
                String target = uploadTargets.remove(session);
                DriveFile f = write(target, uploads.remove(session));
                f.content = text;
                response = toJson(f, params.get("fields"));
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                response = toJson(write(null, JsonParser.parseString(text).getAsJsonObject()), params.get("fields"));
            } else {
                String id = path.substring(path.lastIndexOf('/') + 1);
                if (!files.containsKey(id)) {
                    status = 404;
                    response = "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + "\"}}";
                } else if (method.equals("DELETE")) {
                    delete(id);
                    status = 204;
                    response = "";
                } else if (method.equals("PATCH")) {
                    response = toJson(write(id, JsonParser.parseString(text).getAsJsonObject()), params.get("fields"));
                } else {
                    response = toJson(files.get(id), params.get("fields"));
                }
            }
        }
        byte[] out = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Creates a file (id null) or changes one from the metadata; either way it counts as modified
     * now.
     */
    private DriveFile write(String id, JsonObject meta) {
        DriveFile f = (id == null) ? new DriveFile() : files.get(id);
        if (id == null) {
            f.id = "f" + (nextId++);
            f.mimeType = "text/plain";
            f.parents.add("root");
            files.put(f.id, f);
        }
        if (meta.has("name")) f.name = meta.get("name").getAsString();
        if (meta.has("mimeType")) f.mimeType = meta.get("mimeType").getAsString();
        if (meta.has("description")) f.description = meta.get("description").getAsString();
        if (meta.has("trashed")) f.trashed = meta.get("trashed").getAsBoolean();
        if (meta.has("parents")) {
            f.parents.clear();
            for (int i = 0; i < meta.getAsJsonArray("parents").size(); i++) {
                f.parents.add(meta.getAsJsonArray("parents").get(i).getAsString());
            }
        }
        f.modifiedTime = System.currentTimeMillis();
        return f;
    }

    /**
     * Deleting a folder deletes what is inside it.
     */
    private void delete(String id) {
        files.remove(id);
        for (DriveFile child : new ArrayList<>(files.values())) {
            if (child.parents.contains(id) && files.containsKey(child.id)) {
                delete(child.id);
            }
        }
    }

    private String list(Map<String, String> params) {
        List<DriveFile> found = new ArrayList<>();
        for (DriveFile f : files.values()) {
            if (params.get("q") == null || matches(f, params.get("q"))) {
                found.add(f);
            }
        }
        String orderBy = params.get("orderBy");
        // Any orderBy sorts by modifiedTime alone, with only a trailing desc reversing it; Drive
        // sorts by the keys it names.
        if (orderBy != null) {
            Comparator<DriveFile> byTime = Comparator.comparingLong(f -> f.modifiedTime);
            found.sort(orderBy.endsWith("desc") ? byTime.reversed() : byTime);
        }
        // Page tokens here are plain offsets, such as 100 after a first page of 100, where Drive's
        // are opaque strings.
        int start = params.containsKey("pageToken") ? Integer.parseInt(params.get("pageToken")) : 0;
        int size = params.containsKey("pageSize") ? Integer.parseInt(params.get("pageSize")) : 100;
        int end = Math.min(found.size(), start + size);

        String fields = params.get("fields");
        String fileFields = null;
        if (fields != null && fields.contains("files(")) {
            fileFields = fields.substring(fields.indexOf("files(") + 6, fields.indexOf(')', fields.indexOf("files(")));
        }
        JsonArray list = new JsonArray();
        for (DriveFile f : found.subList(Math.min(start, end), end)) {
            list.add(JsonParser.parseString(toJson(f, fileFields)));
        }
        JsonObject res = new JsonObject();
        res.add("files", list);
        if (end < found.size()) {
            res.addProperty("nextPageToken", Integer.toString(end));
        }
        return res.toString();
    }

    /**
     * The and-joined terms of a query: mimeType, name and trashed equal to a value, an id in
     * parents, and modifiedTime at or after, or before, a UTC time; parentheses only group.
     */
    private boolean matches(DriveFile f, String q) {
        // Only and-joined terms are taken. A term using or, not, contains or != fails both
        // patterns and throws, while Drive accepts these.
        for (String term : q.replace("(", "").replace(")", "").split(" and ")) {
            term = term.trim();
            Matcher m = IN_PARENTS.matcher(term);
            if (m.matches()) {
                if (!f.parents.contains(m.group(1))) return false;
                continue;
            }
            m = COMPARE.matcher(term);
            if (!m.matches()) {
                throw new IllegalArgumentException("query not supported: " + term);
            }
            String field = m.group(1), op = m.group(2), value = m.group(3);
            switch (field) {
                case "mimeType":
                    if (!value.equals(f.mimeType)) return false;
                    break;
                case "name":
                    if (!value.equals(f.name)) return false;
                    break;
                case "trashed":
                    if (Boolean.parseBoolean(value) != f.trashed) return false;
                    break;
                case "modifiedTime":
                    long time = parseUtc(value);
                    if (op.equals(">=") ? f.modifiedTime < time : f.modifiedTime >= time) return false;
                    break;
                default:
                    throw new IllegalArgumentException("query not supported: " + term);
            }
        }
        return true;
    }

    /**
     * Only the leading yyyy-MM-ddTHH:mm:ss is read, as UTC, since SimpleDateFormat ignores
     * trailing text. Milliseconds and any offset are dropped, so 10:00:00.900Z compares as
     * 10:00:00, where Drive reads the full RFC 3339 time.
     */
    private static long parseUtc(String value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(value, e);
        }
    }

    /**
     * The fields named (all that Drive keeps when none are), modifiedByMeTime being the
     * modifiedTime of this one-user Drive.
     */
    private static String toJson(DriveFile f, String fields) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("kind", "drive#file");
        all.put("id", f.id);
        all.put("name", f.name);
        all.put("mimeType", f.mimeType);
        all.put("description", f.description);
        all.put("parents", f.parents);
        all.put("trashed", f.trashed);
        all.put("modifiedTime", format.format(f.modifiedTime));
        all.put("modifiedByMeTime", format.format(f.modifiedTime));
        if (fields == null) {
            fields = "kind,id,name,mimeType";
        }
        Map<String, Object> picked = new LinkedHashMap<>();
        for (String field : Arrays.asList(fields.split(","))) {
            field = field.trim();
            if (all.get(field) != null) {
                picked.put(field, all.get(field));
            }
        }
        return new Gson().toJson(picked);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
