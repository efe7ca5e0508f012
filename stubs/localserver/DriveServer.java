/*
 * Stand-in for the Google Drive v3 service (a Google server, not reachable here). An HTTP server
 * on 127.0.0.1 (the JDK's own) that keeps files and folders in a local folder, one Drive per
 * signed-in account (the bearer token the sign-in stand-in hands out), and answers just the calls
 * the served Drive client makes in this app: list with the query forms the app uses, get metadata,
 * download (with byte ranges), create (metadata, multipart or resumable upload), update (metadata
 * and content), delete, and the storage quota. The "drive_root_url" setting points the app at it.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Emulates a small part of the Drive v3 REST API over HTTP on the loopback address. Each account's
 * entries sit in an in-memory map that is loaded from that account's index.json on first use and
 * rewritten after each change, while file contents are kept in separate files. Routing runs under
 * one lock, so requests change the maps one at a time. Unlike Drive, this stub accepts any
 * non-empty bearer token and uses it only to name the account. File lists come back whole, with no
 * paging, and the fields parameter is never read, so every file resource carries the same fixed
 * set of fields.
 */
public class DriveServer {

    static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    /**
     * Every account gets this fixed 15 GiB limit, and usage is the sum of the stored content sizes
     * alone. Drive instead reports the account's own limit and usage.
     */
    static final long QUOTA_LIMIT = 15L * 1024 * 1024 * 1024;

    // One file or folder of an account's Drive; the content of a file is kept in <id>.bin.
    static class Entry {
        String id;
        String name;
        String mimeType;
        List<String> parents = new ArrayList<>();
        boolean trashed;
        long createdTime;
        long modifiedTime;
        long size;
    }

    // An upload started with uploadType=resumable, waiting for its bytes.
    static class Upload {
        String account;
        String fileId;
        JsonObject metadata;
        String type;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    private final File folder;
    private final Gson gson = new Gson();
    private final Map<String, Map<String, Entry>> drives = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final HttpServer server;

    private DriveServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // Keeps the Drives in folder and serves them at the address that address() gives.
    public static DriveServer start(File folder) throws IOException {
        return new DriveServer(folder.getAbsoluteFile());
    }

    // "http://127.0.0.1:<port>/", the Drive client's root URL.
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null)
                method = override;
            String path = exchange.getRequestURI().getPath();
            // Media downloads come under download/drive/v3/files/<id>.
            if (path.startsWith("/download/"))
                path = path.substring("/download".length());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String account = account(exchange);
            if (account == null) {
                error(exchange, 401, "Login Required");
                return;
            }
            synchronized (this) {
                route(exchange, method, path, query, account);
            }
        } catch (Exception e) {
            error(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String path, Map<String, String> query, String account) throws IOException {
        Map<String, Entry> drive = drive(account);
        if (path.equals("/drive/v3/about")) {
            long usage = 0;
            for (Entry e : drive.values())
                usage += e.size;
            JsonObject quota = new JsonObject();
            quota.addProperty("limit", String.valueOf(QUOTA_LIMIT));
            quota.addProperty("usage", String.valueOf(usage));
            JsonObject about = new JsonObject();
            about.add("storageQuota", quota);
            json(exchange, 200, about);
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            List<JsonObject> files = new ArrayList<>();
            for (Entry e : drive.values())
                if (matches(e, query.get("q")))
                    files.add(toJson(e));
            JsonObject list = new JsonObject();
            list.add("files", gson.toJsonTree(files));
            json(exchange, 200, list);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            Entry e = create(drive, account, gson.fromJson(readText(exchange), JsonObject.class));
            save(account);
            json(exchange, 200, toJson(e));
        } else if (path.startsWith("/drive/v3/files/")) {
            Entry e = drive.get(path.substring("/drive/v3/files/".length()));
            if (e == null) {
                error(exchange, 404, "File not found");
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                download(exchange, account, e);
            } else if (method.equals("GET")) {
                json(exchange, 200, toJson(e));
            } else if (method.equals("PATCH")) {
                applyMetadata(e, gson.fromJson(readText(exchange), JsonObject.class));
                save(account);
                json(exchange, 200, toJson(e));
            } else if (method.equals("DELETE")) {
                delete(drive, account, e);
                save(account);
                exchange.sendResponseHeaders(204, -1);
            } else {
                error(exchange, 405, method);
            }
        } else if (path.startsWith("/upload/drive/v3/files")) {
            // Resumable chunks are appended in the order they arrive. The start offset in
            // Content-Range is never checked against the bytes already received; only the total
            // after the slash decides between 308 and completion.
            upload(exchange, method, path, query, account, drive);
        } else {
            error(exchange, 404, path);
        }
    }

    // Uploads: multipart in one request, or resumable (a start request, then the bytes).
    private void upload(HttpExchange exchange, String method, String path, Map<String, String> query, String account, Map<String, Entry> drive) throws IOException {
        String fileId = path.length() > "/upload/drive/v3/files/".length() ? path.substring("/upload/drive/v3/files/".length()) : null;
        if (fileId != null && !drive.containsKey(fileId)) {
            error(exchange, 404, "File not found");
            return;
        }
        String uploadId = query.get("upload_id");
        if (uploadId != null) {
            Upload upload = uploads.get(uploadId);
            if (upload == null || !upload.account.equals(account)) {
                error(exchange, 404, "Upload not found");
                return;
            }
            byte[] chunk = readBytes(exchange);
            upload.bytes.write(chunk);
            String range = exchange.getRequestHeaders().getFirst("Content-Range");
            String total = range == null ? "" : range.substring(range.indexOf('/') + 1);
            if (total.equals("*") || (!total.isEmpty() && Long.parseLong(total) > upload.bytes.size())) {
                if (upload.bytes.size() > 0)
                    exchange.getResponseHeaders().add("Range", "bytes=0-" + (upload.bytes.size() - 1));
                exchange.sendResponseHeaders(308, -1);
                return;
            }
            uploads.remove(uploadId);
            Entry e = store(drive, account, upload.fileId, upload.metadata, upload.type, upload.bytes.toByteArray());
            json(exchange, 200, toJson(e));
        } else if ("resumable".equals(query.get("uploadType"))) {
            Upload upload = new Upload();
            upload.account = account;
            upload.fileId = fileId;
            upload.type = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
            String text = readText(exchange);
            upload.metadata = text.isEmpty() ? new JsonObject() : gson.fromJson(text, JsonObject.class);
            String id = UUID.randomUUID().toString();
            uploads.put(id, upload);
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + server.getAddress().getPort()
                    + exchange.getRequestURI().getPath() + "?uploadType=resumable&upload_id=" + id);
            exchange.sendResponseHeaders(200, -1);
        } else if ("multipart".equals(query.get("uploadType"))) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            List<String> types = new ArrayList<>();
            List<byte[]> parts = multipartBodies(readBytes(exchange), boundary, types);
            JsonObject metadata = gson.fromJson(new String(parts.get(0), StandardCharsets.UTF_8), JsonObject.class);
            Entry e = store(drive, account, fileId, metadata, types.get(1), parts.get(1));
            json(exchange, 200, toJson(e));
        } else {
            error(exchange, 400, "Unknown upload type");
        }
    }

    // A new file without a type in its metadata takes its content's type, as on Drive.
    private Entry store(Map<String, Entry> drive, String account, String fileId, JsonObject metadata, String type, byte[] content) throws IOException {
        Entry e = fileId == null ? create(drive, account, metadata) : drive.get(fileId);
        if (fileId != null)
            applyMetadata(e, metadata);
        else if (type != null && (metadata == null || !metadata.has("mimeType")))
            e.mimeType = type;
        try (OutputStream out = new FileOutputStream(contentFile(account, e.id))) {
            out.write(content);
        }
        e.size = content.length;
        e.modifiedTime = System.currentTimeMillis();
        save(account);
        return e;
    }

    private Entry create(Map<String, Entry> drive, String account, JsonObject metadata) {
        Entry e = new Entry();
        e.id = UUID.randomUUID().toString().replace("-", "");
        e.name = "Untitled";
        e.mimeType = "application/octet-stream";
        e.createdTime = e.modifiedTime = System.currentTimeMillis();
        // New entries carry the literal alias "root" as their parent, whereas Drive returns the
        // root folder's own ID in parents. Queries of the form 'root' in parents still match here
        // because the alias is stored as-is.
        e.parents.add("root");
        applyMetadata(e, metadata);
        drive.put(e.id, e);
        return e;
    }

    private void applyMetadata(Entry e, JsonObject metadata) {
        if (metadata == null)
            return;
        if (metadata.has("name"))
            e.name = metadata.get("name").getAsString();
        if (metadata.has("mimeType"))
            e.mimeType = metadata.get("mimeType").getAsString();
        if (metadata.has("trashed"))
            e.trashed = metadata.get("trashed").getAsBoolean();
        if (metadata.has("parents")) {
            e.parents.clear();
            metadata.get("parents").getAsJsonArray().forEach(p -> e.parents.add(p.getAsString()));
        }
        e.modifiedTime = System.currentTimeMillis();
    }

    // A folder goes with everything under it.
    private void delete(Map<String, Entry> drive, String account, Entry e) {
        drive.remove(e.id);
        contentFile(account, e.id).delete();
        for (Entry child : new ArrayList<>(drive.values()))
            if (child.parents.contains(e.id))
                delete(drive, account, child);
    }

    private void download(HttpExchange exchange, String account, Entry e) throws IOException {
        byte[] content = e.mimeType.equals(FOLDER_TYPE) ? new byte[0] : Files.readAllBytes(contentFile(account, e.id).toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0, to = content.length - 1, status = 200;
        if (range != null && range.startsWith("bytes=") && content.length > 0) {
            String[] bounds = range.substring(6).split("-", -1);
            from = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty())
                to = (int) Math.min(to, Long.parseLong(bounds[1]));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
            status = 206;
        }
        exchange.getResponseHeaders().add("Content-Type", e.mimeType);
        int length = Math.max(0, to - from + 1);
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length > 0)
            exchange.getResponseBody().write(content, from, length);
    }

    // The query forms the app sends: clauses joined by "and", each "'id' in parents",
    // "name = 'x'", "mimeType = 'x'", "mimeType != 'x'" or "trashed = true|false".
    static boolean matches(Entry e, String q) {
        if (q == null || q.trim().isEmpty())
            return true;
        for (String clause : splitClauses(q)) {
            clause = clause.trim();
            if (clause.endsWith("in parents")) {
                String parent = unquote(clause.substring(0, clause.length() - "in parents".length()).trim());
                if (!e.parents.contains(parent))
                    return false;
            } else if (clause.startsWith("trashed")) {
                if (e.trashed != clause.endsWith("true"))
                    return false;
            } else {
                // Any clause that is not a parents or trashed test is read as an equality or
                // inequality on name or mimeType. Drive's other fields and operators, such as
                // contains, are not supported by this stub.
                boolean not = clause.contains("!=");
                String[] sides = clause.split(not ? "!=" : "=", 2);
                String field = sides[0].trim();
                String value = unquote(sides[1].trim());
                String actual = field.equals("name") ? e.name : field.equals("mimeType") ? e.mimeType : null;
                if (value.equals(actual) == not)
                    return false;
            }
        }
        return true;
    }

    private static List<String> splitClauses(String q) {
        List<String> clauses = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\\' && i + 1 < q.length()) {
                current.append(c).append(q.charAt(++i));
                continue;
            }
            if (c == '\'')
                quoted = !quoted;
            if (!quoted && q.regionMatches(true, i, " and ", 0, 5)) {
                clauses.add(current.toString());
                current.setLength(0);
                i += 4;
                continue;
            }
            current.append(c);
        }
        clauses.add(current.toString());
        return clauses;
    }

    private static String unquote(String value) {
        if (value.startsWith("'") && value.endsWith("'"))
            value = value.substring(1, value.length() - 1);
        return value.replace("\\'", "'").replace("\\\\", "\\");
    }

    private JsonObject toJson(Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", e.id);
        o.addProperty("name", e.name);
        o.addProperty("mimeType", e.mimeType);
        o.add("parents", gson.toJsonTree(e.parents));
        o.addProperty("trashed", e.trashed);
        o.addProperty("createdTime", rfc3339(e.createdTime));
        o.addProperty("modifiedTime", rfc3339(e.modifiedTime));
        if (!e.mimeType.equals(FOLDER_TYPE))
            o.addProperty("size", String.valueOf(e.size));
        return o;
    }

    private static String rfc3339(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // The account is the bearer token the sign-in stand-in gave out; each has its own folder.
    private static String account(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7)
            return null;
        // The token is only reduced to characters that are safe in a folder name and is never
        // validated. Requests that carry the same token therefore share one Drive, and a new token
        // silently starts an empty one.
        return auth.substring(7).trim().replaceAll("[^A-Za-z0-9@._-]", "_");
    }

    private Map<String, Entry> drive(String account) throws IOException {
        Map<String, Entry> drive = drives.get(account);
        if (drive == null) {
            drive = new LinkedHashMap<>();
            File index = new File(accountFolder(account), "index.json");
            if (index.exists()) {
                List<Entry> entries = gson.fromJson(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8),
                        new TypeToken<List<Entry>>() { }.getType());
                for (Entry e : entries)
                    drive.put(e.id, e);
            }
            drives.put(account, drive);
        }
        return drive;
    }

    private void save(String account) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(accountFolder(account), "index.json"))) {
            out.write(gson.toJson(new ArrayList<>(drives.get(account).values())).getBytes(StandardCharsets.UTF_8));
        }
    }

    private File accountFolder(String account) {
        File dir = new File(folder, account);
        dir.mkdirs();
        return dir;
    }

    private File contentFile(String account, String id) {
        return new File(accountFolder(account), id + ".bin");
    }

    // The bodies of a multipart/related request; each part's Content-Type goes to types.
    private static List<byte[]> multipartBodies(byte[] body, String boundary, List<String> types) {
        List<byte[]> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-')
                break;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0)
                break;
            int contentStart = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart) + 4;
            String type = null;
            for (String header : new String(body, headersStart, contentStart - headersStart, StandardCharsets.ISO_8859_1).split("\r\n"))
                if (header.toLowerCase(Locale.US).startsWith("content-type:"))
                    type = header.substring(13).trim();
            types.add(type);
            int contentEnd = next - 2;
            parts.add(Arrays.copyOfRange(body, contentStart, Math.max(contentStart, contentEnd)));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null)
            return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException ignored) {
            }
        }
        return query;
    }

    // The client gzips larger bodies.
    private static byte[] readBytes(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1)
            out.write(buffer, 0, len);
        return out.toByteArray();
    }

    private static String readText(HttpExchange exchange) throws IOException {
        return new String(readBytes(exchange), StandardCharsets.UTF_8).trim();
    }

    private void json(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        json(exchange, status, body);
    }
}
