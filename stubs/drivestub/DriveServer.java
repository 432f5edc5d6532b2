/*
 * Stand-in for the Google Drive server (it can't be reached from here): a small HTTP server on
 * 127.0.0.1 that keeps files (id, name, modifiedTime, trashed) and serves the two Drive v3 calls
 * that the app makes:
 *   GET    drive/v3/files       q "trashed = true", orderBy modifiedTime, pageSize, pageToken
 *                               (the answer holds id, name and modifiedTime, and nextPageToken
 *                               while more remain)
 *   DELETE drive/v3/files/{id}
 * A request without a Bearer token gets 401. The preference "driveRootUrl" points the app at
 * getRootUrl().
 */
package drivestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

public class DriveServer {
    private static final String FILES_PATH = "/drive/v3/files";

    static class DriveFile {
        String id, name;
        long modifiedTime;
        boolean trashed;
    }

    private final List<DriveFile> files = new ArrayList<>();
    private HttpServer server;

    /** Starts on a free port of 127.0.0.1 and returns the root URL to give the app. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(FILES_PATH, this::handle);
        server.start();
        return getRootUrl();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addFile(String id, String name, long modifiedTime, boolean trashed) {
        DriveFile file = new DriveFile();
        file.id = id;
        file.name = name;
        file.modifiedTime = modifiedTime;
        file.trashed = trashed;
        files.add(file);
    }

    public synchronized boolean hasFile(String id) {
        return find(id) != null;
    }

    /** Adds the files of a JSON array of {id, name, modifiedTime (RFC 3339), trashed}. */
    public void load(InputStream json) throws IOException {
        try (Scanner scanner = new Scanner(json, "UTF-8").useDelimiter("\\A")) {
            JSONArray array = new JSONArray(scanner.next());
            for (int i = 0; i < array.length(); i++) {
                JSONObject file = array.getJSONObject(i);
                addFile(file.getString("id"), file.getString("name"),
                        dateFormat().parse(file.getString("modifiedTime")).getTime(), file.optBoolean("trashed"));
            }
        } catch (JSONException | ParseException e) {
            throw new IOException(e);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String path = exchange.getRequestURI().getPath();
            // Any non-empty Bearer token passes; Drive itself checks the token and answers 401 for
            // one it does not accept.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                error(exchange, 401, "Login Required");
            } else if (exchange.getRequestMethod().equals("GET") && path.equals(FILES_PATH)) {
                list(exchange, query(exchange.getRequestURI().getRawQuery()));
            } else if (exchange.getRequestMethod().equals("DELETE") && path.startsWith(FILES_PATH + "/")) {
                DriveFile file = find(path.substring(FILES_PATH.length() + 1));
                if (file == null) {
                    error(exchange, 404, "File not found");
                } else {
                    files.remove(file);
                    exchange.sendResponseHeaders(204, -1);
                }
            } else {
                error(exchange, 404, "Not Found");
            }
        } catch (JSONException e) {
            error(exchange, 500, e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        // Any other q gets 400 here, while Drive evaluates its full search language.
        if (!"trashed = true".equals(query.get("q"))) {
            error(exchange, 400, "Only the query trashed = true is served");
            return;
        }
        List<DriveFile> trashed = new ArrayList<>();
        for (DriveFile file : files) {
            if (file.trashed)
                trashed.add(file);
        }
        // Another orderBy, such as modifiedTime desc, leaves the files in the order they were
        // added, where Drive would sort by it.
        if ("modifiedTime".equals(query.get("orderBy"))) {
            Collections.sort(trashed, new Comparator<DriveFile>() {
                @Override
                public int compare(DriveFile a, DriveFile b) {
                    return Long.compare(a.modifiedTime, b.modifiedTime);
                }
            });
        }
        // The page token is a plain index into the trashed list, where Drive's tokens are opaque
        // strings.
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        int end = Math.min(trashed.size(), start + size);

        JSONArray page = new JSONArray();
        SimpleDateFormat format = dateFormat();
        for (DriveFile file : trashed.subList(Math.min(start, end), end)) {
            // The fields parameter is ignored: modifiedTime is always sent, while Drive v3 returns
            // it only when fields asks for it.
            page.put(new JSONObject().put("id", file.id).put("name", file.name)
                    .put("modifiedTime", format.format(file.modifiedTime)));
        }
        JSONObject result = new JSONObject().put("kind", "drive#fileList").put("files", page);
        if (end < trashed.size())
            result.put("nextPageToken", String.valueOf(end));
        send(exchange, 200, result);
    }

    private DriveFile find(String id) {
        for (DriveFile file : files) {
            if (file.id.equals(id))
                return file;
        }
        return null;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        try {
            send(exchange, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
