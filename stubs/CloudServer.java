// Stand-in for the app's cloud server (Global mode), which this repository does not hold: a small
// working replacement written from what the app sends and reads. It hands out 6-digit PINs, keeps
// the bytes uploaded for each PIN in a temporary file and serves them back by PIN.
// Start: java stubs/CloudServer.java [port]   (port 8080 by default, bound to 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer {
    /** What the server knows of one PIN: the name given with its upload link, and its bytes once they arrived. */
    static class Entry {
        volatile String filename;
        volatile Path data;
    }

    static final Map<String, Entry> entries = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static final Pattern FILENAME = Pattern.compile("\"filename\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CloudServer::handle);
        server.start();
        System.out.println("Cloud server on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String[] parts = ex.getRequestURI().getPath().split("/");
            String method = ex.getRequestMethod();
            String route = parts.length > 1 ? parts[1] : "";
            Entry entry = parts.length > 2 ? entries.get(parts[2]) : null;
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");

            if (method.equals("GET") && route.equals("request-pin")) {
                String pin;
                do {
                    pin = String.format("%06d", random.nextInt(1_000_000));
                } while (entries.putIfAbsent(pin, new Entry()) != null);
                send(ex, 200, "{\"pin\":\"" + pin + "\"}");
            } else if (entry == null) {
                send(ex, 404, "{\"error\":\"unknown PIN\"}");
            } else if (method.equals("POST") && route.equals("upload-link")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = FILENAME.matcher(body);
                entry.filename = m.find() ? unescape(m.group(1)) : "file";
                send(ex, 200, "{\"upload_url\":\"" + base + "/upload/" + parts[2] + "\"}");
            } else if (method.equals("PUT") && route.equals("upload")) {
                Path file = Files.createTempFile("cloud-" + parts[2], ".bin");
                file.toFile().deleteOnExit();
                Files.copy(ex.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
                entry.data = file;
                send(ex, 200, "{}");
            } else if (method.equals("GET") && route.equals("check")) {
                send(ex, 200, entry.data == null ? "{\"status\":\"waiting\"}"
                        : "{\"status\":\"ready\",\"filename\":\"" + escape(entry.filename) + "\"}");
            } else if (entry.data == null) {
                send(ex, 404, "{\"error\":\"not ready\"}");
            } else if (method.equals("GET") && route.equals("download-link")) {
                send(ex, 200, "{\"download_url\":\"" + base + "/download/" + parts[2] + "\"}");
            } else if (method.equals("GET") && route.equals("download")) {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, Files.size(entry.data));
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(entry.data, out);
                }
            } else {
                send(ex, 404, "{\"error\":\"not found\"}");
            }
        }
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Reads a JSON string's escapes: \" \\ \/ \n \t and the like, and \\uXXXX. */
    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        return out.toString();
    }

    static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }
}
